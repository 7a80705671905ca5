/*
 * Carries one exchange with the license server as an HTTP POST to the path /ol, and goes through a
 * proxy when the Eclipse proxy service offers one. Callers call openConnection first, then
 * createWriter to send the body and createReader to read the reply, and close last. All of these
 * share the connection field. Text is ASCII-encoded and passed through the ciphers from
 * CipherHelper, so the body is encrypted in both directions.
 */
package fr.brarivan.mda.license.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

class HttpTransport implements Transport {
	private final CipherHelper cipherHelper = new CipherHelper();
	private final int port;
	private final String host;
	private HttpURLConnection connection;
	/**
	 * Scheme prefix that getUrl puts before the host; it is protected, so a subclass may replace
	 * the default http.
	 */
	protected String protocol;

	/**
	* Base constructor.
	* @param host The host of the server.
	* @param port The port of the server.
	*/
	public HttpTransport(String host, int port) {
		this.host = host;
		this.port = port;
		this.protocol = "http://"; //$NON-NLS-1$
	}

	@Override
	public void openConnection() throws IOException {
		URL url = getUrl();
		connection = doOpenConnection(url);
		connection.setRequestMethod("POST"); //$NON-NLS-1$
		connection.setRequestProperty("Content-Type", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$
		connection.setRequestProperty("Cache-Control", "no-store"); //$NON-NLS-1$//$NON-NLS-2$ 
	}

	private Optional<IProxyService> getProxyService() {
		IProxyService service = null;

		// The service is looked up through the bundle holding Plugin. With no bundle or context,
		// the result is empty and a direct connection follows.
		Bundle bundle = FrameworkUtil.getBundle(Plugin.class);
		BundleContext bundleContext = null;
		if (bundle != null) {
			bundleContext = bundle.getBundleContext();
		}
		if (bundleContext != null) {
			ServiceTracker<IProxyService, IProxyService> tracker = new ServiceTracker<>(bundleContext,
					IProxyService.class, null);
			// The tracker stays open only long enough to fetch the current service.
			tracker.open();
			service = tracker.getService();
			tracker.close();
		}

		return Optional.ofNullable(service);
	}

	/**
	 * Gets the proxy for the given URL.
	 *
	 * @param url
	 *            The URL.
	 * @param service
	 *            The proxy service.
	 * @return The proxy data.
	 */
	protected Optional<IProxyData> getProxy(URL url, IProxyService service) {
		try {
			// Only the first proxy selected for this URI is used. A null or empty selection, or a
			// URL that is not a valid URI, means no proxy.
			IProxyData[] proxyData = service.select(url.toURI());
			if (proxyData != null && proxyData.length != 0) {
				return Optional.of(proxyData[0]);
			}
		} catch (URISyntaxException e) {
			// Ignore exception, use no proxy
		}
		return Optional.empty();
	}

	/**
	 * Open the connection for the given URL, depending on the environment.
	 *
	 * @param url
	 *            The target URL.
	 * @return The connection.
	 * @throws IOException
	 *             If the connection cannot be opened.
	 */
	protected HttpURLConnection doOpenConnection(URL url) throws IOException {
		HttpURLConnection connection = null;

		Proxy proxy = null;
		// First, try to get proxy data
		Optional<IProxyService> service = getProxyService();
		if (service.isPresent()) {
			Optional<IProxyData> proxyData = getProxy(url, service.get());
			if (proxyData.isPresent()) {
				InetSocketAddress proxyAddress = new InetSocketAddress(proxyData.get().getHost(),
						proxyData.get().getPort());
				// The proxy type is HTTP whatever kind the proxy data describes.
				proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
			}
		}

		if (proxy != null) {
			connection = (HttpURLConnection) url.openConnection(proxy);
			// The service is present here, because proxy is only set inside the branch that found
			// it.
			connection.setAuthenticator(new ProxyAuthenticator(service.get()));
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}

		return connection;
	}

	private URL getUrl() throws MalformedURLException {
		return new URL(protocol + host + ":" + port + "/ol"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public OutputStreamWriter createWriter() throws UnsupportedEncodingException, IOException {
		// Written chars are encoded as ASCII, encrypted, then buffered, so closing the writer
		// flushes the final bytes to the connection.
		connection.setDoOutput(true);
		OutputStream out = new CipherOutputStream(new BufferedOutputStream(connection.getOutputStream()),
				cipherHelper.getEncryptCipher());
		return new OutputStreamWriter(out, "US-ASCII"); //$NON-NLS-1$
	}

	@Override
	public InputStreamReader createReader() throws UnsupportedEncodingException, IOException {
		// The reply is decrypted with a fresh keystream from getDecryptCipher before it is decoded
		// as ASCII.
		InputStream bis = new CipherInputStream(new BufferedInputStream(connection.getInputStream()),
				cipherHelper.getDecryptCipher());
		return new InputStreamReader(bis, "US-ASCII"); //$NON-NLS-1$
	}

	@Override
	public void close() throws IOException {
		// The null check lets close run even if openConnection was never called.
		if (connection != null) {
			connection.disconnect();
		}
	}
}
