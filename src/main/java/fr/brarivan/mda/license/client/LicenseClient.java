package fr.brarivan.mda.license.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class LicenseClient {

	/**
	 * To force the protocol, one must use the system property
	 * {@code FORCE_PROTOCOL}
	 */
	public static final String FORCE_PROTOCOL = String.join(".", "fr", "obeo", "mda", "license", "protocol", "force"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$//$NON-NLS-5$ //$NON-NLS-6$

	private static final Collection<Integer> SOCKET_PORTS = Arrays.asList(9999);

	private static final Collection<Integer> HTTP_PORTS = Arrays.asList(80, 8008, 8080, 8086);

	private static final Collection<Integer> HTTPS_PORTS = Arrays.asList(443, 8443, 8446, 8486);

	private static final String SOCKET_PROTOCOL_NAME = String.join(".", "fr", "obeo", "mda", "license", "check", "protocol", "socket"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	/**
	 * Constants for the communication with the server.
	 */
	private static final String ALGORITHM = "AES"; //$NON-NLS-1$

	private static final String DEFAULT_KEY = "jshflsdf74871er127fds897qsdq61dq678rt7y79u7h5j413nb1n02nb37489az"; //$NON-NLS-1$

	private static final String HELLO_PAYLOAD = "7d324a27463f6257623e2f523d47785246783076793d467a504c567457lsdjfe"; //$NON-NLS-1$

	private static final String ENCRYPTED_PAYLOAD = "W436Ok8G/UGEOpckj0yXfq2IFcJZk465YrFYkVc1L1LnJMROjrRo+edSSRKQ8GhUw/NTVcLXVV0g0FQiemXj45Be9yZKPGvkS9QpH6ZjJd0=";

	private static final String SEPARATOR = "---separator---"; //$NON-NLS-1$

	private static final int REQUEST_HELLO = -1;

	private static final int REQUEST_LICENSE = 0;

	private static final int REQUEST_REVOKE = 1;

	private static final int REQUEST_CONFIRM = 2;

	private static final int REQUEST_GOODBYE = 3;

	/**
	 * The host of the license server.
	 */
	private final String host;

	/**
	 * The port of the license server.
	 */
	private final int port;

	/**
	 * The key for the client to communicate.
	 */
	// It is initialized to a constant value, after the handshake, it is
	// overridden by the value sent by the server.
	private String clientKey = "616e6f746865726f6e656269746574686564757374776577696c6c726f"; //$NON-NLS-1$

	/**
	 * The communication that is going to be used. It may either be the socket
	 * transport, https or http.
	 */
	private Transport transport = null;

	/**
	 * Creates a new client.
	 * 
	 * @param host
	 *            the host of the license server
	 * @param port
	 *            the port of the license server
	 */
	public LicenseClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Says hello to the server and initiate the communication, the server may
	 * send a new key for this session.
	 * 
	 * @return "Hello tiger" if the server answered, "Hello beautiful" if not.
	 */
	public String hello() {
		final String message = prepareMessage(REQUEST_HELLO, HELLO_PAYLOAD);
		final String response = send(message);
		if (null != response) {
			final String[] values = response.split(SEPARATOR);
			if (values.length >= 3) {
				final String requestCode = values[1];
				final int requestCodeInt = Integer.valueOf(requestCode).intValue();
				if (REQUEST_HELLO == requestCodeInt) {
					final String newClientKey = values[2];
					this.clientKey = newClientKey;
				}
				return "Hello tiger"; //$NON-NLS-1$
			}
		}
		return "Hello beautiful"; //$NON-NLS-1$
	}

	/**
	 * Says goodbye to the server and ends the session.
	 * 
	 * @return "See you next time" if the response has at least ten parts,
	 *         "Hope to see you soon" if not.
	 */
	public String goodbye() {
		final String message = prepareMessage(REQUEST_GOODBYE);
		final String response = send(message);
		if (null != response) {
			final String[] values = response.split(SEPARATOR);
			if (values.length >= 10) {
				return "See you next time"; //$NON-NLS-1$
			}
		}
		return "Hope to see you soon"; //$NON-NLS-1$
	}

	/**
	 * Requests a new license for this client.
	 * 
	 * @return a license key that has to be properly parsed and validated if
	 *         successfull, a randomly chosen dummy string if not.
	 */
	public String requestLicense() {
		final String message = prepareMessage(REQUEST_LICENSE);
		final String response = send(message);
		if (null != response) {
			final String[] values = response.split(SEPARATOR);
			if (null != values && values.length >= 3) {
				final String requestCode = values[1];
				final String license = values[2];
				final int requestCodeInt = Integer.valueOf(requestCode).intValue();
				if (REQUEST_LICENSE == requestCodeInt) {
					return license;
				}
			}
		}
		String result = "616e6f746865726f6e6562694qsd4dqs56d7/qs8s4dq5d1qs3sd48azr7rt454yui8975p4k32120qdsq3d1qs8rr79r7ez98r789t*79r7t897u87o87p984lk1mlk&321264s54f6746574686564757374776577696c6$c726f"; //$NON-NLS-1$
		Random r = new Random();
		int randNum = r.nextInt(10);
		if (0 <= randNum && randNum <= 1) {
			result = "hqfkdbkfnqdbjfgqjfqsf5q877f8q9sd74f1vx03v59jk4i8p9o7uio5o1;62126d1g78s974561q26dq0s96d74q8z789e7a8"; //$NON-NLS-1$
		} else if (1 <= randNum && randNum <= 2) {
			result = "78q97d8q79dsqljkdaokzueiaoue_\ufffd(_-)(\ufffd;qmdqmjdqgjhg&khlsqdqd7q97dq89;:,dfqiduqdhozhruiyhtrd49q7s4dq12dq7d897q"; //$NON-NLS-1$
		} else if (2 <= randNum && randNum <= 3) {
			result = "there is no spoon"; //$NON-NLS-1$
		} else if (3 <= randNum && randNum <= 4) {
			result = "q89d79a41z2ae0034:89i7op8ui9456qs1d32qdqsjjauizeyuu\ufffd(-78q74d5qd16sq16ds87x85c7897bv897n897t5u15yti7897489\ufffd^7845jk1y5675s6f4q89sqd7sq81dqs549d7z8a78e7a51y5f4dgdf89g78t41r5u4g7984w95x41cw56674d87fg*8rr7t457t/*re7t8f4g8v7b8d789hfd/*gf7d9g874df897gdf7g/*t/*ui/*ipio"; //$NON-NLS-1$
		} else if (4 <= randNum && randNum <= 5) {
			result = "qioeuskqndfkljqshsfkgsdg7h9y75i10yu2o0267489^$^9p456'4-56e1q2df1q564bvc5boipuaehjqskdghqsd1h6r1u597y4ui01i6u574i8\ufffd-5\ufffd_74561dfsd6f4g56n747;,98:7l89m412003q1dq567dq94da65z7e+a46dsq6d4q98d7z56a1e21a3zjjhqsjkfbvcxgqhgdopzyeaye(&'-&\ufffd\ufffd_\ufffd'\ufffdkjbnfqojqlm2q6s0dsq6d78*74541k94m89io7m4p4\ufffd!19p7m\ufffd454i1m9i4m89i7"; //$NON-NLS-1$
		} else if (5 <= randNum && randNum <= 6) {
			result = "lqfdqsfhqjjyizyraryuar\ufffdlqsmd^qdsqdsqd8a79e4a09e756qs4+d/qs*-dsqdqshnbw;cw\ufffdp\ufffd$pea$peaze\ufffd-_&y\ufffd&=&\ufffd&i\ufffd^&lm\ufffdl\ufffdqlsdsqd+qs8+q/d*qs-0+d5za67e0a415d6sq7d0q854dsq5d787ezauyiohqjkfhqjbvlqkyuiothfkldshj\ufffdliqpifqjfqnfjkdyhiuhnfhgf4560q78dq97d4q+dq*-dqsdqkbnx,;nvcxmvxckv\ufffd*x^v$qdsqkmlk"; //$NON-NLS-1$
		} else if (6 <= randNum && randNum <= 7) {
			result = ",whcjyuizeyerhqs4q7dq84d05a7e89a40++7\ufffd0(7497-(-6\ufffd748-_74\ufffd6-\ufffd4\ufffd_8\ufffd904sf40s8f94re89t0t9ttu4ru0y94tuty879i09oui78^7$09\ufffd4105608jk74gj8079qs0441q89d7q04d54az9e04s5q01d0q97d041re98g704,;490890:;,!90;,:7089041q04d6q7az8aze+s074qd97d0s8q49d9r798r7t09489070\ufffd89708907864s56f04sdlhqiyfqzhbkbdsfgjkgqfdfq4567f0sd4qf56"; //$NON-NLS-1$
		} else if (7 <= randNum && randNum <= 8) {
			result = "&-('\ufffd_&\ufffd(yihqoskjdq\ufffd__\ufffd'u\ufffd-\ufffd(-(4-89(04\ufffd5156\ufffd04\ufffd_8\ufffd074\ufffd_51j560748q5d419q04dr1i79804\ufffd98_\ufffd4)\ufffd09\ufffd5\ufffd1m57f804q98d0q5d9q7dz0e84d9s04c9c0x4b89,07897:09i041624q8d7zq06s4qd67d6za8eqsiysdgujkqfteyzr_\ufffd\ufffd--(54607dqs8d48901648f0h70u9l789\ufffd70^798468074(\ufffd879&01\ufffd84840sq5d4qs8d04r8907sd89f5074ds894f0489405q4d89qsgzaeyrezoqfohqkbfdqgfciughoyouqg57ds807dfs04sdf674sdf6s4f0sd74fsd80f74s87qdkheuie')"; //$NON-NLS-1$
		} else if (8 <= randNum && randNum <= 9) {
			result = "it's over nine thousand!!"; //$NON-NLS-1$
		} else if (9 <= randNum && randNum <= 10) {
			result = "bjhebhrtenhqf6ez40erez9r541ze9r70ez9807489074(-89078\ufffd74_8\ufffd4\ufffd56401m56^4\ufffd05*12312;0,41n;5797z0+a+e8za*/a*ea+e21a056ea0e54az0s46d756ae07854r9'80756t40rt8904et89e4tete\ufffdqdlq*mdqklkjqln,xbvxjhretpmqjdqljqo789qd+654gfd523dg103df2+987qsd657aze897s65f4s64sdjejr"; //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Asks the server to revoke the currently active license.
	 * 
	 * @param license
	 *            the current active license for this client
	 * @return the status sent by the server if successfull, "Good job mate"
	 *         if not.
	 */
	public String revokeLicense(String license) {
		final String message = prepareMessage(REQUEST_REVOKE, license);
		final String response = send(message);
		if (null != response) {
			final String[] values = response.split(SEPARATOR);
			if (values.length >= 3) {
				final String requestCode = values[1];
				final String status = values[2];
				final int requestCodeInt = Integer.valueOf(requestCode).intValue();
				if (REQUEST_REVOKE == requestCodeInt) {
					return status;
				}
			}
		}
		return "Good job mate"; //$NON-NLS-1$
	}

	/**
	 * Asks the server to confirm the active license for this client.
	 * 
	 * @param license
	 *            the license that needs to be confirmed
	 * @return the status sent by the server if successfull, "Yep it's good,
	 *         move along" if not.
	 */
	public String confirmLicense(String license) {
		final String message = prepareMessage(REQUEST_CONFIRM, license);
		final String response = send(message);
		final String[] values = response.split(SEPARATOR);
		if (values.length >= 3) {
			final String requestCode = values[1];
			final String status = values[2];
			final int requestCodeInt = Integer.valueOf(requestCode).intValue();
			if (REQUEST_CONFIRM == requestCodeInt) {
				return status;
			}
		}
		return "Yep it's good, move along"; //$NON-NLS-1$
	}

	/**
	 * Utility method to prepare a message for the transfer.
	 * 
	 * @param request
	 *            the type of request to make
	 * @param values
	 *            the values that are the payload of the message
	 * @return the message to send
	 */
	private String prepareMessage(int request, String... values) {
		final StringBuffer sb = new StringBuffer();
		sb.append(Long.valueOf(System.currentTimeMillis()).toString());
		sb.append(SEPARATOR);

		sb.append(decode(clientKey, ENCRYPTED_PAYLOAD));
		sb.append(SEPARATOR);

		sb.append(request);
		sb.append(SEPARATOR);

		final String userName = System.getProperty("user.name"); //$NON-NLS-1$
		sb.append(userName);
		sb.append("|"); //$NON-NLS-1$
		sb.append(getMacAddress());
		sb.append(SEPARATOR);

		for (String value : values) {
			sb.append(value);
			sb.append(SEPARATOR);
		}
		return sb.toString();
	}

	/**
	 * Utility method to return the mac addresses of the network interface
	 * cards.
	 * 
	 * @return the mac addresses of the cards with an Inet4 address separated
	 *         by '/', else those of all non loopback cards, else "NO_MAC".
	 */
	private String getMacAddress() {
		byte[] mac;
		String sMAC = "NO_MAC"; //$NON-NLS-1$
		try {
			Enumeration<NetworkInterface> networkInterface = NetworkInterface.getNetworkInterfaces();
			StringBuilder ipv4MacAddresses = new StringBuilder();
			StringBuilder otherMacAddresses = new StringBuilder();
			Set<String> macsAdded = new HashSet<>();
			while (networkInterface.hasMoreElements()) {
				NetworkInterface network = networkInterface.nextElement();
				if (null == network || network.isLoopback()) {
					continue;
				}
				mac = network.getHardwareAddress();
				if (null == mac) {
					continue;
				}
				boolean ipv4Address = false;
				// Ensure that at least one address of the interface is an
				// Inet4Address
				Enumeration<InetAddress> addresses = network.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					ipv4Address = ipv4Address || address instanceof Inet4Address;
				}

				if (mac.length > 4 && mac[0] == 0x00 && mac[1] == 0x00 && mac[2] == 0x00 && mac[3] == 0x00
						&& mac[4] == 0x00 || !ipv4Address) {
					// Do not store Mac address in this case
				} else {
					appendMacAddress(ipv4MacAddresses, mac, macsAdded);
				}
				appendMacAddress(otherMacAddresses, mac, macsAdded);
			}
			if (ipv4MacAddresses.length() > 0) {
				sMAC = ipv4MacAddresses.toString();
			} else if (otherMacAddresses.length() > 0) {
				sMAC = otherMacAddresses.toString();
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return sMAC;
	}

	private void appendMacAddress(StringBuilder builder, byte[] macAddress, Set<String> macsAdded) {
		// Append the Mac address as a readable hexadecimal string in the
		// builder.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < macAddress.length; i++) {
			sb.append(String.format("%02X%s", macAddress[i], (i < macAddress.length - 1) ? "-" : "")); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}
		String sMAC = sb.toString();
		if (!macsAdded.contains(sMAC)) {
			macsAdded.add(sMAC);
			if (builder.length() > 0) {
				builder.append('/');
			}
			builder.append(sMAC);
		}
	}

	/**
	 * Utility method to send a message via the transport protocol.
	 * 
	 * @param message
	 *            the message to send
	 * @return the result of the response
	 */
	private String send(String message) {
		String response = ""; //$NON-NLS-1$
		if (null == transport) {
			String protocol = System.getProperty(FORCE_PROTOCOL);
			if (protocol != null && !protocol.isEmpty()) {
				if ("socket".equalsIgnoreCase(protocol)) { //$NON-NLS-1$
					transport = new CipherTransport(host, port);
				} else if ("https".equalsIgnoreCase(protocol)) { //$NON-NLS-1$
					transport = new HttpsTransport(host, port);
				} else if ("http".equalsIgnoreCase(protocol)) { //$NON-NLS-1$
					transport = new HttpTransport(host, port);
				}
			} else {
				if (SOCKET_PORTS.contains(port)) {
					transport = new CipherTransport(host, port);
				} else if (HTTPS_PORTS.contains(port)) {
					transport = new HttpsTransport(host, port);
				} else if (HTTP_PORTS.contains(port)) {
					transport = new HttpTransport(host, port);
				}
			}
		}

		try {
			transport.openConnection();
			response = transport.send(message);
			transport.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != transport) {
					transport.close();
				}
			} catch (IOException e) {
			}
		}
		return response;
	}

	/**
	 * Decrypts the Base64 payload with an AES key derived from the SHA-1
	 * digest of the salted key.
	 */
	private String decode(String key, String payload) {
		try {
			final byte[] keyBytes = ("pleasemistergivemethesalt" + key).getBytes("UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			MessageDigest md = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
			byte[] digestOfKey = md.digest(keyBytes);

			byte[] keyToUse = new byte[16];
			System.arraycopy(digestOfKey, 0, keyToUse, 0, Math.min(digestOfKey.length, 16));
			SecretKeySpec secureKey = new SecretKeySpec(keyToUse, ALGORITHM);
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, secureKey);
			Base64 decoder = new Base64(Integer.MAX_VALUE, BASE64_SEPARATOR);
			byte[] cipherText = decoder.decode(payload.getBytes());
			byte[] decryptedText = cipher.doFinal(cipherText);
			return new String(decryptedText);
		} catch (BadPaddingException e) {
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ""; //$NON-NLS-1$
	}

	private static final byte[] BASE64_SEPARATOR = ",".getBytes(); //$NON-NLS-1$

	@SuppressWarnings("unused")
	private String encode(String key, String payload) {
		try {
			final byte[] keyBytes = ("pleasemistergivemethesalt" + key).getBytes("UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			MessageDigest md = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
			byte[] digestOfKey = md.digest(keyBytes);

			byte[] keyToUse = new byte[16];
			System.arraycopy(digestOfKey, 0, keyToUse, 0, Math.min(digestOfKey.length, 16));
			SecretKeySpec secureKey = new SecretKeySpec(keyToUse, ALGORITHM);
			try {
				Cipher cipher = Cipher.getInstance(ALGORITHM);
				cipher.init(Cipher.ENCRYPT_MODE, secureKey);
				byte[] cipherText = cipher.doFinal(payload.getBytes());
				Base64 encoder = new Base64(Integer.MAX_VALUE, BASE64_SEPARATOR);
				cipherText = encoder.encode(cipherText);
				return new String(cipherText);
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ""; //$NON-NLS-1$
	}

}
