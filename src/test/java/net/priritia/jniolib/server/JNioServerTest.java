/*
 * Drives JNioServer through real loopback sockets and checks the listener events it fires.
 * Recorder stores each event as a string in a shared blocking queue, tagged with the attachment
 * set on connect. Tests read the events in order through event(), which waits up to 5 seconds and
 * yields null on timeout. server() and connect() keep every server and socket, so stop() can shut
 * the servers down, wait up to 5 seconds for each and close the sockets after every test.
 */
package net.priritia.jniolib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import net.priritia.jniolib.example.JNioTestMain;

/**
 * Listener events and channel rules of JNioServer, on free loopback ports.
 */
public class JNioServerTest
{
	/**
	 * The action a Recorder runs on each receive; any exception it throws is recorded as an event
	 * instead of a data event.
	 */
	private interface Reply
	{
		void to(JNioChannel cli) throws IOException;
	}

	/**
	 * Records each event with the channel's attachment; the reply decides what a receive does.
	 */
	private class Recorder implements JNioEventListener
	{
		private final Reply reply;

		Recorder(Reply reply)
		{
			this.reply = reply;
		}

		@Override
		public void onClientConnected(JNioChannel cli)
		{
			// The attachment "A" set here shows up in later data and disconnect events, so the
			// channel keeps it across callbacks.
			cli.attach("A");
			events.add("connect");
		}

		@Override
		public void onDataRecieved(JNioChannel cli)
		{
			try
			{
				reply.to(cli);
				events.add("data " + cli.attachment());
			}
			catch (Exception ex)
			{
				// Only the simple class name goes in, e.g. "BufferOverflowException" in
				// bindingRulesAndWriteOverflow.
				events.add(ex.getClass().getSimpleName());
			}
		}

		@Override
		public void onClientDisconnected(JNioChannel cli, boolean cleanDisconnect)
		{
			events.add("disconnect " + cleanDisconnect + " " + cli.attachment());
		}
	}

	/**
	 * Reads at most 16 bytes; the flip limits the write to exactly the bytes read, at most 3 in
	 * these tests.
	 */
	private static final Reply ECHO = cli ->
	{
		ByteBuffer buf = ByteBuffer.allocate(16);
		cli.read(buf);
		buf.flip();
		cli.write(buf);
	};

	private final InetAddress host = InetAddress.getLoopbackAddress();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private final List<JNioServer> servers = new ArrayList<>();
	private final List<Socket> sockets = new ArrayList<>();

	@After
	public void stop() throws Exception
	{
		for (JNioServer server : servers)
		{
			server.shutdown();
			server.join(5000);
		}
		for (Socket s : sockets)
		{
			s.close();
		}
	}

	private JNioServer server(int bufSize) throws IOException
	{
		// The size passed in is the constructor's first argument; bindingRulesAndWriteOverflow
		// uses 16 so that a 17-byte write fails.
		JNioServer server = new JNioServer(bufSize, 2);
		servers.add(server);
		return server;
	}

	private int bind(JNioServer server, JNioServer.JNioBindingParameters params) throws Exception
	{
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		server.bindListeningAddress(host, port, params);
		return port;
	}

	private Socket connect(int port) throws IOException
	{
		Socket s = new Socket(host, port);
		// A 5-second read timeout makes a missing reply fail the test instead of hanging it.
		s.setSoTimeout(5000);
		sockets.add(s);
		return s;
	}

	private static void send(Socket s, String text) throws IOException
	{
		s.getOutputStream().write(text.getBytes("US-ASCII"));
	}

	private static String receive(Socket s, int length) throws IOException
	{
		byte[] buf = new byte[length];
		// One read may return fewer bytes than asked for, so this loops until length bytes have
		// arrived; end of stream before that throws.
		for (int n = 0; n < length; )
		{
			int r = s.getInputStream().read(buf, n, length - n);
			if (r == -1)
			{
				throw new IOException("end of stream after " + n + " bytes");
			}
			n += r;
		}
		return new String(buf, "US-ASCII");
	}

	private String event() throws InterruptedException
	{
		return events.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void eventsOfAnEchoedClientCarryItsAttachment() throws Exception
	{
		Socket s = connect(bind(server(64), new JNioServer.JNioBindingParameters(new Recorder(ECHO))));
		send(s, "hi");
		assertEquals("hi", receive(s, 2));
		s.close();
		assertEquals("connect", event());
		assertEquals("data A", event());
		// true is the cleanDisconnect flag reported when the client closes its own socket.
		assertEquals("disconnect true A", event());
	}

	@Test
	public void replyThenCloseReachesTheClientBeforeEndOfStream() throws Exception
	{
		Socket s = connect(bind(server(64), new JNioServer.JNioBindingParameters(new Recorder(cli ->
		{
			ECHO.to(cli);
			// Closing right after the write must not lose the reply: the client has to read "bye"
			// before end of stream.
			cli.close();
		}))));
		send(s, "bye");
		assertEquals("bye", receive(s, 3));
		assertEquals(-1, s.getInputStream().read());
	}

	@Test
	public void bindingRulesAndWriteOverflow() throws Exception
	{
		JNioServer server = server(16);
		// The 17-byte buffer is one byte more than the 16 given to server(16), so the write throws
		// and Recorder records the exception.
		Socket s = connect(bind(server, new JNioServer.JNioBindingParameters(new Recorder(cli -> cli.write(ByteBuffer.allocate(17))))));
		send(s, "x");
		assertEquals("connect", event());
		assertEquals("BufferOverflowException", event());

		try
		{
			// s.getPort() is the port bound just above, so binding it again must throw
			// IOException; this overload takes the listener directly.
			server.bindListeningAddress(host, s.getPort(), new Recorder(ECHO));
			fail("bound a port twice");
		}
		catch (IOException expected)
		{
		}
		try
		{
			new JNioServer.JNioBindingParameters(new Recorder(ECHO)).setTimeout(-1);
			fail("negative timeout taken");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void idleClientTimesOutButBusyOneStays() throws Exception
	{
		JNioServer.JNioBindingParameters params = new JNioServer.JNioBindingParameters(new Recorder(ECHO));
		// Sends about 100 ms apart keep the client past the 300 ms timeout for 15 exchanges; once
		// sending stops, the server closes it, reporting false.
		params.setTimeout(300);
		Socket s = connect(bind(server(64), params));
		for (int x = 0; x < 15; ++x)
		{
			send(s, "k");
			assertEquals("k", receive(s, 1));
			Thread.sleep(100);
		}
		assertEquals(-1, s.getInputStream().read());
		assertEquals("connect", event());
		for (int x = 0; x < 15; ++x)
		{
			assertEquals("data A", event());
		}
		assertEquals("disconnect false A", event());
	}

	@Test
	public void tlsGreetingBeforeTheHandshakeArrivesThenTheIdleClientTimesOut() throws Throwable
	{
		JNioServer.JNioBindingParameters params = new JNioServer.JNioBindingParameters(new Recorder(ECHO)
		{
			@Override
			public void onClientConnected(JNioChannel cli)
			{
				// The anonymous subclass also records whether the callback thread is a daemon and
				// writes a greeting before any TLS handshake has run.
				super.onClientConnected(cli);
				// Dispatch threads must not keep the JVM alive after shutdown.
				events.add("daemon " + Thread.currentThread().isDaemon());
				try
				{
					cli.write(ByteBuffer.wrap("hi".getBytes()));
				}
				catch (IOException ex)
				{
					events.add(ex.toString());
				}
			}
		});
		params.setSSLContext(JNioTestMain.loadServerSSLContext());
		// Long enough for a first handshake on a busy machine.
		params.setTimeout(1000);
		int port = bind(server(64), params);
		// The client comes from the TLS context's socket factory, and the handshake takes place
		// with its first read.
		Socket s = JNioTestMain.loadClientSSLContext().getSocketFactory().createSocket(host, port);
		s.setSoTimeout(5000);
		sockets.add(s);
		assertEquals("hi", receive(s, 2));
		// The client sends nothing after the handshake, so the 1000 ms timeout closes it and the
		// read sees end of stream.
		assertEquals(-1, s.getInputStream().read());
		assertEquals("connect", event());
		assertEquals("daemon true", event());
		assertEquals("disconnect false A", event());
	}

	@Test
	public void shutdownEndsTheWorkerAndFreesThePort() throws Exception
	{
		JNioServer server = server(64);
		Socket s = connect(bind(server, new JNioServer.JNioBindingParameters(new Recorder(ECHO))));
		send(s, "ok");
		assertEquals("ok", receive(s, 2));
		// No join here: the open client must still see end of stream and a disconnect reported
		// with false.
		server.shutdown();
		assertEquals(-1, s.getInputStream().read());
		assertEquals("connect", event());
		assertEquals("data A", event());
		assertEquals("disconnect false A", event());

		// A client that leaves just before shutdown is reported by its last pass; cleanup must not
		// report it again.
		for (int x = 0; x < 20; ++x)
		{
			server = server(64);
			int port = bind(server, new JNioServer.JNioBindingParameters(new Recorder(ECHO)));
			s = connect(port);
			send(s, "ok");
			assertEquals("ok", receive(s, 2));
			s.close();
			server.shutdown();
			// Twenty rounds give the close-then-shutdown race many chances to show; after the join
			// the worker must have ended, and opening a ServerSocket on the same port throws
			// unless the server released it.
			server.join(5000);
			assertFalse(server.isAlive());
			new ServerSocket(port, 50, host).close();
		}
	}
}
