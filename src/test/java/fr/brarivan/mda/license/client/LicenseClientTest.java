package fr.brarivan.mda.license.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import licenseserver.LicenseServer;

/**
 * Sessions of {@link LicenseClient} with the licence-server stand-in over each transport, and without a server.
 */
class LicenseClientTest {

	private static LicenseServer byPort;

	private static LicenseServer forced;

	@BeforeAll
	static void startServers() throws Exception {
		byPort = new LicenseServer(9999, 8080, 8443);
		forced = new LicenseServer(19999, 18080, 18443);
		System.setProperty("javax.net.ssl.trustStore", LicenseServer.KEYSTORE.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", LicenseServer.PASSWORD);
	}

	@AfterAll
	static void stopServers() throws Exception {
		byPort.stop();
		forced.stop();
	}

	@ParameterizedTest
	@CsvSource({ "9999,", "8080,", "8443,", "19999,socket", "18080,http", "18443,https" })
	void sessionIsRefusedByServer(int port, String protocol) {
		if (protocol != null) {
			System.setProperty(LicenseClient.FORCE_PROTOCOL, protocol);
		}
		try {
			LicenseClient client = new LicenseClient("localhost", port);
			assertEquals("Hello tiger", client.hello());
			String license = client.requestLicense();
			assertEquals("REFUSED", license);
			assertEquals("REFUSED", client.confirmLicense(license));
			assertEquals("REFUSED", client.revokeLicense(license));
			assertEquals("See you next time", client.goodbye());
		} finally {
			System.clearProperty(LicenseClient.FORCE_PROTOCOL);
		}
	}

	@Test
	void callsFallBackWithoutServer() {
		LicenseClient client = new LicenseClient("localhost", 8086);
		assertEquals("Hello beautiful", client.hello());
		String license = client.requestLicense();
		assertFalse(license.isEmpty());
		assertNotEquals("REFUSED", license);
		assertEquals("Yep it's good, move along", client.confirmLicense(license));
		assertEquals("Good job mate", client.revokeLicense(license));
		assertEquals("Hope to see you soon", client.goodbye());
	}
}
