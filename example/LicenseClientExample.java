import fr.brarivan.mda.license.client.LicenseClient;
import fr.brarivan.mda.license.client.MacAddressUtil;

/**
 * Example of the library: one session of {@link LicenseClient} with a licence server, then the MAC addresses of this
 * machine from {@link MacAddressUtil}.
 */
public final class LicenseClientExample {

	/**
	 * Runs the example.
	 * 
	 * @param args
	 *            the host and port of the licence server, and optionally the protocol to force: socket, http or https
	 * @throws Exception
	 *             if the MAC addresses can't be read
	 */
	public static void main(String[] args) throws Exception {
		if (args.length > 2) {
			System.setProperty(LicenseClient.FORCE_PROTOCOL, args[2]);
		}
		LicenseClient client = new LicenseClient(args[0], Integer.parseInt(args[1]));
		System.out.println("hello: " + client.hello());
		String license = client.requestLicense();
		System.out.println("requestLicense: " + license);
		System.out.println("confirmLicense: " + client.confirmLicense(license));
		System.out.println("revokeLicense: " + client.revokeLicense(license));
		System.out.println("goodbye: " + client.goodbye());
		String macAddresses = MacAddressUtil.getMacAddress();
		System.out.println("getMacAddress: " + macAddresses);
		System.out.println("validateMacAddress: " + MacAddressUtil.validateMacAddress(macAddresses));
	}
}
