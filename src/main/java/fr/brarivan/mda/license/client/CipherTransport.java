package fr.brarivan.mda.license.client;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * {@link Transport} that sends the messages over a plain socket, ciphered with
 * the ARC4 stream of the {@link CipherHelper}.
 */
class CipherTransport implements Transport {
	private final CipherHelper cipherHelper = new CipherHelper();
	private final String host;
	private final int port;
	private Socket socket;

	/**
	 * Base constructor.
	 * 
	 * @param host
	 *            The host of the server.
	 * @param port
	 *            The port of the server.
	 */
	public CipherTransport(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public void openConnection() throws IOException {
		socket = new Socket(host, port);
	}

	@Override
	public OutputStreamWriter createWriter() throws UnsupportedEncodingException, IOException {
		return new OutputStreamWriter(new CipherOutputStream(socket.getOutputStream(), cipherHelper.getEncryptCipher()),
				"US-ASCII"); //$NON-NLS-1$
	}

	@Override
	public InputStreamReader createReader() throws UnsupportedEncodingException, IOException {
		return new InputStreamReader(new CipherInputStream(socket.getInputStream(), cipherHelper.getDecryptCipher()),
				"US-ASCII"); //$NON-NLS-1$
	}

	@Override
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}
}
