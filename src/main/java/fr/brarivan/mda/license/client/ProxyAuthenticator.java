/*
 * Supplies proxy credentials to java.net connections from the entries of an Eclipse proxy service.
 * An entry is used only if it has a user id and a host, its port equals the requesting port, and
 * its host resolves to the requesting site's address; the first such entry wins, otherwise no
 * credentials are given.
 */
package fr.brarivan.mda.license.client;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.UnknownHostException;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;

/**
 * {@link Authenticator} that provides the credentials of the matching proxy
 * data of the {@link IProxyService}.
 *
 */
public class ProxyAuthenticator extends Authenticator {

	private final IProxyService proxyService;

	ProxyAuthenticator(IProxyService proxyService) {
		this.proxyService = proxyService;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		IProxyData[] proxyDatas = proxyService.getProxyData();
		if (proxyDatas == null) {
			return null;
		}
		for (IProxyData data : proxyDatas) {
			if (data.getUserId() == null || data.getHost() == null) {
				continue;
			}
			if (data.getPort() != getRequestingPort()) {
				continue;
			}
			if (matchesProxyHost(data)) {
				return toPasswordAuthentication(data);
			}
		}
		// No matching proxy data
		return null;
	}

	private PasswordAuthentication toPasswordAuthentication(IProxyData proxyData) {
		String user = proxyData.getUserId();
		String password = proxyData.getPassword();
		// A missing password becomes an empty array, so a user id alone still yields credentials.
		char[] pw = password != null ? password.toCharArray() : new char[0];
		return new PasswordAuthentication(user, pw);
	}

	private boolean matchesProxyHost(IProxyData proxyData) {
		try {
			InetAddress proxyAdr = InetAddress.getByName(proxyData.getHost());
			InetAddress requestingAdr = getRequestingSite();
			// With no site address given, the requesting host name is resolved instead.
			if (requestingAdr == null) {
				requestingAdr = InetAddress.getByName(getRequestingHost());
			}
			// Addresses are compared, so a host name and its IP literal match.
			return proxyAdr.equals(requestingAdr);
		} catch (UnknownHostException e) {
			// An unresolvable host counts as no match, and the loop tries the next entry.
			return false;
		}
	}

}
