package fr.brarivan.mda.license.client;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Implementation dependent communication method.
 */
public interface Transport {

	/**
	 * Implementation dependent method to open the connection.
	 * 
	 * @throws IOException
	 *             if the connection cannot be opened
	 */
	public void openConnection() throws IOException;

	/**
	 * Implementation dependent method to create a {@link OutputStreamWriter}.
	 * 
	 * @return the writer used to send the message
	 * @throws UnsupportedEncodingException
	 *             if the encoding is not supported
	 * @throws IOException
	 *             if the writer cannot be created
	 */
	public OutputStreamWriter createWriter() throws UnsupportedEncodingException, IOException;

	/**
	 * Implementation dependent method to create a {@link InputStreamReader}.
	 * 
	 * @return the reader used to read the response
	 * @throws UnsupportedEncodingException
	 *             if the encoding is not supported
	 * @throws IOException
	 *             if the reader cannot be created
	 */
	public InputStreamReader createReader() throws UnsupportedEncodingException, IOException;

	/**
	 * Implementation dependent method to perform the cleanup.
	 * 
	 * @throws IOException
	 *             if the cleanup fails
	 */
	public void close() throws IOException;

	/**
	 * Sends the payload of the given message and returns the processed result. The response is read up to a carriage
	 * return, the end of the stream or a timeout; the streams used for the message sending are closed afterwards.
	 * 
	 * @param message
	 *            the message to send
	 * @return the return value
	 */
	public default String send(String message) throws UnsupportedEncodingException, IOException {
		final OutputStreamWriter writer = createWriter();
		writer.write(message + "\r"); //$NON-NLS-1$
		writer.flush();
		final InputStreamReader reader = createReader();
		final StringBuffer buffer = new StringBuffer();
		final long timeout = 6000;
		long deadline = System.currentTimeMillis() + timeout;
		boolean timeouted = false;
		int value = reader.read();
		while (value != '\r' && value != -1 && !timeouted) {
			buffer.append((char)value);
			value = reader.read();
			timeouted = System.currentTimeMillis() > deadline;
		}
		reader.close();
		writer.close();
		return buffer.toString();
	}
}
