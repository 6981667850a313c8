/*
 * Checks that a JNioServer using the example listener lets every JNioTestClient finish at least
 * one round trip, on loopback ports chosen at run time. The constructor creates the server and
 * each test binds one or two addresses to it. assertAllRoundTrip then starts the clients and polls
 * their counts until a deadline. After every test, stop shuts the server down and waits up to 5
 * seconds for it. The TLS test binds a plain and a TLS address side by side on the same server and
 * listener.
 */
package net.priritia.jniolib.example;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import net.priritia.jniolib.server.JNioServer;

/**
 * The example's jobs, joined as JNioTestMain joins them, on free loopback ports.
 */
public class JNioTestClientTest
{
	private final InetAddress host = InetAddress.getLoopbackAddress();
	private final JNioServer server;
	private final JNioTestListener listener = new JNioTestListener();

	public JNioTestClientTest() throws Exception
	{
		server = new JNioServer();
	}

	@After
	public void stop() throws InterruptedException
	{
		server.shutdown();
		server.join(5000);
	}

	private static int freePort() throws Exception
	{
		// Binding port 0 lets the OS pick an unused port; the socket is closed before returning,
		// so the port is only known to be free at that moment.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * Starts the clients and waits until each has made a round trip.
	 */
	private static void assertAllRoundTrip(List<JNioTestClient> clients, long millis) throws InterruptedException
	{
		for (JNioTestClient cli : clients)
		{
			cli.start();
		}
		// Each pass drops every client whose count is above zero, then sleeps 50 ms; with 21
		// clients and 3 still at zero when time runs out, the message reads "3 of 21 clients made
		// no round trip".
		long deadline = System.currentTimeMillis() + millis;
		List<JNioTestClient> waiting = new ArrayList<>(clients);
		while (!waiting.isEmpty() && System.currentTimeMillis() < deadline)
		{
			waiting.removeIf(cli -> cli.getCount() > 0);
			Thread.sleep(50);
		}
		assertTrue(waiting.size() + " of " + clients.size() + " clients made no round trip", waiting.isEmpty());
	}

	@Test
	public void plainClientsRoundTrip() throws Exception
	{
		int port = freePort();
		server.bindListeningAddress(host, port, new JNioServer.JNioBindingParameters(listener));
		List<JNioTestClient> clients = new ArrayList<>();
		for (int x = 0; x < 5; ++x)
		{
			clients.add(new JNioTestClient(host, port));
		}
		assertAllRoundTrip(clients, 5000);
	}

	@Test
	public void sslClientsRoundTripBesidePlainBinding() throws Throwable
	{
		int port = freePort();
		int sslPort = freePort();
		JNioServer.JNioBindingParameters sslParams = new JNioServer.JNioBindingParameters(listener);
		sslParams.setSSLContext(JNioTestMain.loadServerSSLContext());
		server.bindListeningAddress(host, port, new JNioServer.JNioBindingParameters(listener));
		server.bindListeningAddress(host, sslPort, sslParams);

		List<JNioTestClient> clients = new ArrayList<>();
		clients.add(new JNioTestClient(host, port));
		for (int x = 0; x < 20; ++x)
		{
			// x % 4 == 0 holds for x = 0, 4, 8, 12 and 16, so 5 of the 20 TLS clients get true as
			// the last argument and 15 get false.
			clients.add(new JNioTestClient(host, sslPort, JNioTestMain.loadClientSSLContext(), x % 4 == 0));
		}
		// The 21 clients here get 10 seconds, twice the limit of the plain test.
		assertAllRoundTrip(clients, 10000);
	}
}
