package fr.brarivan.mda.license.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.net.Authenticator.RequestorType;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.Map;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.junit.jupiter.api.Test;

/**
 * {@link ProxyAuthenticator} with a proxy service such as the one that Eclipse hands in.
 */
class ProxyAuthenticatorTest {

	private static <T> T answering(Class<T> type, Map<String, Object> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answers.get(method.getName())));
	}

	private static PasswordAuthentication request(int port, IProxyData... data) {
		IProxyService service = answering(IProxyService.class, Map.of("getProxyData", data));
		return new ProxyAuthenticator(service).requestPasswordAuthenticationInstance("localhost",
				InetAddress.getLoopbackAddress(), port, "http", "", "basic", null, RequestorType.PROXY);
	}

	@Test
	void givesCredentialsOfMatchingProxyOnly() {
		IProxyData data = answering(IProxyData.class,
				Map.of("getHost", "localhost", "getPort", 3128, "getUserId", "user", "getPassword", "secret"));
		PasswordAuthentication credentials = request(3128, data);
		assertEquals("user", credentials.getUserName());
		assertArrayEquals("secret".toCharArray(), credentials.getPassword());
		assertNull(request(3129, data));
		assertNull(request(3128, answering(IProxyData.class, Map.of("getHost", "localhost", "getPort", 3128))));
	}
}
