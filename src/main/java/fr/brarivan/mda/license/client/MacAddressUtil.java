package fr.brarivan.mda.license.client;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This Class does take care of collecting all the information about the local
 * Computer's MAC addresses and eventually compare them with a MAC list
 */
public final class MacAddressUtil {

    /**
     * Prevent generation of instances.
     */
    private MacAddressUtil() {
    }
	
	/*
	 * Checks whether one of the given '/'-separated MAC addresses appears in the
	 * network configuration of the current computer. Windows, Linux and MacOS
	 * each use a different procedure.
	 */
	public static final boolean validateMacAddress(final String macAddresses) throws IOException {
		if (macAddresses != null && macAddresses.length() > 0) {
			final String osName = System.getProperty("os.name").toLowerCase();
			if (osName.indexOf("win") > -1) { // Windows
				final String windowsIpConfig = getWindowsIpConfig();
				final StringTokenizer st = new StringTokenizer(macAddresses, "/");
				while (st.hasMoreTokens()) {
					final String macAddress = st.nextToken().trim();
					if (windowsIpConfig.indexOf(macAddress) > -1) {
						return true;
					}
				}
			} else if (osName.indexOf("linux") > -1) { // Linux
				final String linuxIpConfig = getLinuxIpConfig();
				final StringTokenizer st = new StringTokenizer(macAddresses, "/");
				while (st.hasMoreTokens()) {
					final String macAddress = st.nextToken().trim();
					if (linuxIpConfig.indexOf(macAddress) > -1) {
						return true;
					}
				}
			} else if (osName.indexOf("mac") > -1) { // MAC OS
				final String macOsIpConfig = getMacOsIpConfig();
				final StringTokenizer st = new StringTokenizer(macAddresses, "/");
				while (st.hasMoreTokens()) {
					final String macAddress = st.nextToken().trim();
					if (macOsIpConfig.indexOf(macAddress) > -1) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static final String getMacAddress() throws IOException, ParseException {
		final String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("win") > -1) {
			return parseWindowsMacAddresses(getWindowsIpConfig());
		} else if (osName.indexOf("linux") > -1) {
			return parseLinuxMacAddresses(getLinuxIpConfig());
		} else if (osName.indexOf("mac") > -1) {
			return parseMacOsMacAddresses(getMacOsIpConfig());
		}
		throw new IOException("The system isn't valid : "+osName);
	}

	public static final String getIpConfig() {
		try {
			final String osName = System.getProperty("os.name").toLowerCase();
			if (osName.indexOf("win") > -1) { // Windows
				return getWindowsIpConfig();
			} else if (osName.indexOf("linux") > -1) { // Linux
				return getLinuxIpConfig();
			} else if (osName.indexOf("mac") > -1) { // MAC OS
				return getMacOsIpConfig();
			}
		} catch (final IOException e) {
		}
		return "";
	}
	
	private static final String getWindowsIpConfig() throws IOException {
		final Process process = Runtime.getRuntime().exec("ipconfig /all");
		final InputStream in = new BufferedInputStream(process.getInputStream());
		final StringBuffer stringBuffer = new StringBuffer();
		while (true) {
			final int ch = in.read();
			if (ch == -1) {
				break;
			}
			stringBuffer.append((char) ch);
		}
		final String ipConfig = stringBuffer.toString();
		in.close();
		return ipConfig;
	}

	
	/**
     * Gets the linux ip config.
     *
     * @return the linux ip config
     */
    private static final String getLinuxIpConfig() throws IOException {
        try {  //Collect MAC Address from linux using command ip (standard way)
        	return execCommand("ip link show");
        } catch (IOException e) {
        	try { //Try to collect MAC Address using command ifconfig (second way)
        		return execCommand("ifconfig");
        	} catch (IOException e1) {
        		try { //Try to collect MAC Address using command ifconfig (third way)
        			return execCommand("/sbin/ifconfig");
        		} catch (IOException e2) {
        			try { //Try to collect MAC Address using command ifconfig (fourth way)
        				return execCommand("/usr/sbin/ifconfig");
        			} catch (IOException e3) {
        				//All the ways failed: report the error of the first one.
        				throw e;
        			}
        		}
        	}
        }
    }

	/**
     * Exec command.
     *
     * @param command
     *            the command
     * @return the output of the command
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private static final String execCommand(final String command) throws IOException {
        final Process process = Runtime.getRuntime().exec(command);
        final InputStream in = new BufferedInputStream(
        		process.getInputStream());
        final StringBuffer stringBuffer = new StringBuffer();
        while (true) {
            final int ch = in.read();
            if (ch == -1) {
                break;
            }
            stringBuffer.append((char) ch);
        }
        final String ipConfig = stringBuffer.toString();
        in.close();
        return ipConfig;
    }

	private static final String getMacOsIpConfig() throws IOException {
		String result = execCommand("ifconfig en0 ether");
		if (result.isEmpty()) {
			result = execCommand("ifconfig");
		}
		return result;
	}
	
	private static final String parseWindowsMacAddresses(final String ipConfig) throws ParseException {
		final StringTokenizer st = new StringTokenizer(ipConfig, "\n");
		final StringBuffer macAddressSb = new StringBuffer("");
		final Set<String> macAddresses = new LinkedHashSet<String>();
		while (st.hasMoreTokens()) {
			final String line = st.nextToken().trim();
			final int idx = line.indexOf(":");
			if (idx <= 0) {
				continue;
			}
			final String macAddress = line.substring(idx + 1).trim();
			if (isMacAddress(macAddress) && !macAddresses.contains(macAddress)) {
				if (macAddressSb.length() > 0) {
					macAddressSb.append("/");
				}
				macAddressSb.append(macAddress);
				macAddresses.add(macAddress);
			}
		}
		final String result;
		if (macAddressSb.length() > 0) {
			result = macAddressSb.toString();
		} else {
			throw new ParseException("cannot read MAC address from [" + ipConfig + "]", 0);
		}
		return result;
	}

	private static final String parseLinuxMacAddresses(final String ipConfig) throws ParseException {
		final StringTokenizer st = new StringTokenizer(ipConfig, "\n");
		final StringBuffer macAddressSb = new StringBuffer("");
		final Set<String> macAddresses = new LinkedHashSet<String>();
		while (st.hasMoreTokens()) {
			final String line = st.nextToken().trim();
			final int idx = line.indexOf("ether");
			final int altidx = line.indexOf("HWaddr");
			if (idx >= 0 || altidx > 0) {
				String macAddress = "";
				if (idx >= 0) {
					macAddress = line.substring(idx + "ether".length() + 1, idx + "ether".length() + 18).trim();
				} else if (altidx > 0) {
					macAddress = line.substring(altidx + "HWaddr".length()).trim();
				}
				if (isMacAddress(macAddress) && !macAddresses.contains(macAddress)) {
					if (macAddressSb.length() > 0) {
						macAddressSb.append("/");
					}
					macAddressSb.append(macAddress);
					macAddresses.add(macAddress);
				}
			}
		}

		final String result;
		if (macAddressSb.length() > 0) {
			result = macAddressSb.toString();
		} else {
			throw new ParseException("cannot read MAC address from [" + ipConfig + "]", 0);
		}
		return result;
	}

	private static final String parseMacOsMacAddresses(final String ipConfig) throws ParseException {
		String localHostAdress = null;
		try {
			localHostAdress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new ParseException(e.getMessage(), 0);
		}
		final StringTokenizer st = new StringTokenizer(ipConfig, "\n");
		while (st.hasMoreTokens()) {
			final String line = st.nextToken().trim();
			final int idx = line.indexOf("ether");
			if (idx == 0) {
				final String macAddress = line.substring(idx + "ether".length() + 1).trim();
				if (isMacAddress(macAddress)) {
					return macAddress;
				}
			}
		}
		throw new ParseException(
				"cannot read MAC address for " + localHostAdress + " from [" + ipConfig + "]", 0);
	}
	
	/**
     * Validate MAC address.
     *
     * @param macAddress
     *            the mac address
     * @return true, if the string is a MAC address
     */
    private static final boolean isMacAddress(final String macAddress) {

        final String macPattern = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";

        final Pattern p = Pattern.compile(macPattern);
        final Matcher m = p.matcher(macAddress);

        return m.matches();
    }
	
}
