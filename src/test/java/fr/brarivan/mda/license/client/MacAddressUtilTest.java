package fr.brarivan.mda.license.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * {@link MacAddressUtil} on this machine.
 */
class MacAddressUtilTest {

	@Test
	void readsAndValidatesOwnAddressesOnly() throws Exception {
		String macAddresses = MacAddressUtil.getMacAddress();
		for (String macAddress : macAddresses.split("/")) {
			assertTrue(macAddress.matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}"), macAddress);
			assertTrue(MacAddressUtil.validateMacAddress(macAddress), macAddress);
		}
		assertFalse(MacAddressUtil.validateMacAddress("0e:0d:0c:0b:0a:09"));
		assertFalse(MacAddressUtil.validateMacAddress(null));
		assertFalse(MacAddressUtil.validateMacAddress(""));
	}
}
