/*
 * Supplies ARC4 stream ciphers from the Bouncy Castle provider, one for encrypting and one for
 * decrypting; each is created lazily and then kept on the instance.
 */
package fr.brarivan.mda.license.client;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.NullCipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

class CipherHelper {
	private Cipher eCipher;
	private Cipher dCipher;

	static {
		// Registering the provider when the class loads is what lets the name ARC4 resolve in
		// Cipher.getInstance.
		Security.addProvider(new BouncyCastleProvider());
	}

	protected Cipher getDecryptCipher() {
		if (dCipher == null) {
			try {
				dCipher = Cipher.getInstance("ARC4");
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			}
		}
		// Initialising again on every call resets the ARC4 keystream, so each stream built on the
		// returned cipher starts from the key's initial state.
		try {
			dCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("DECRYPTION_KEY_PLACEHOLDER".getBytes("UTF-8"), "ARC4"));
		} catch (InvalidKeyException | UnsupportedEncodingException e) {
			e.printStackTrace();
			// If the key cannot be built or is rejected, a NullCipher is used instead, and it
			// passes bytes through unchanged.
			dCipher = new NullCipher();
		}
		return this.dCipher;
	}

	protected Cipher getEncryptCipher() {
		if (eCipher == null) {
			try {
				eCipher = Cipher.getInstance("ARC4");
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			}
		}
		try {
			eCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("ENCRYPTION_KEY_PLACEHOLDER".getBytes("UTF-8"), "ARC4"));
		} catch (InvalidKeyException | UnsupportedEncodingException e) {
			e.printStackTrace();
			eCipher = new NullCipher();
		}
		return this.eCipher;
	}
}
