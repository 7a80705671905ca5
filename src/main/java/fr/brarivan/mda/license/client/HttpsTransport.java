package fr.brarivan.mda.license.client;

/**
 * {@link HttpTransport} that posts the messages over HTTPS.
 */
class HttpsTransport extends HttpTransport {

	/**
	 * Base constructor.
	 * 
	 * @param host
	 *            The host of the server.
	 * @param port
	 *            The port of the server.
	 */
	public HttpsTransport(String host, int port) {
		super(host, port);
		this.protocol = "https://"; //$NON-NLS-1$
	}
}
