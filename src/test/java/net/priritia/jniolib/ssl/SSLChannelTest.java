package net.priritia.jniolib.ssl;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

import net.priritia.jniolib.example.JNioTestMain;

public class SSLChannelTest
{
	@Test(timeout = 10000)
	public void handshakesThenEchoesOverANonBlockingSocket() throws Throwable
	{
		InetAddress host = InetAddress.getLoopbackAddress();
		try (ServerSocketChannel listening = ServerSocketChannel.open().bind(new InetSocketAddress(host, 0));
			SSLSocket client = (SSLSocket)JNioTestMain.loadClientSSLContext().getSocketFactory().createSocket(host, listening.socket().getLocalPort()))
		{
			client.setSoTimeout(5000);
			SocketChannel accepted = listening.accept();
			accepted.configureBlocking(false);
			SSLEngine engine = JNioTestMain.loadServerSSLContext().createSSLEngine();
			engine.setUseClientMode(false);
			// Delegated tasks run on other threads, as JNioServer runs them.
			SSLChannel chan = new SSLChannel(accepted, engine, task -> new Thread(task).start());
			BlockingQueue<String> events = new LinkedBlockingQueue<>();
			chan.addListener(new SSLListener()
			{
				@Override
				public void onHandshakeStart(SSLChannel c) { events.add("start on daemon " + Thread.currentThread().isDaemon()); }
				@Override
				public void onHandshakeCompleted(SSLChannel c) { events.add("completed"); }
			});

			CompletableFuture<String> echoed = CompletableFuture.supplyAsync(() ->
			{
				try
				{
					client.getOutputStream().write("hello".getBytes("US-ASCII"));
					byte[] back = new byte[5];
					new DataInputStream(client.getInputStream()).readFully(back);
					return new String(back, "US-ASCII");
				}
				catch (Exception ex)
				{
					throw new RuntimeException(ex);
				}
			});

			// Each read and write takes one handshake step; the pauses between them let the peer
			// answer, as on a busy server. Writing the empty buffer flushes the handshake.
			ByteBuffer buf = ByteBuffer.allocate(64);
			long deadline = System.currentTimeMillis() + 5000;
			while (!echoed.isDone() && System.currentTimeMillis() < deadline)
			{
				chan.read(buf);
				Thread.sleep(20);
				buf.flip();
				chan.write(buf);
				buf.compact();
				Thread.sleep(20);
			}
			assertEquals("hello", echoed.get(1, TimeUnit.SECONDS));
			assertEquals("start on daemon true", events.poll(5, TimeUnit.SECONDS));
			assertEquals("completed", events.poll(5, TimeUnit.SECONDS));

			// An orderly close after more data: byte-sized reads get all of it, then end of stream.
			client.getOutputStream().write("bye".getBytes("US-ASCII"));
			// close() waits this long for the server's close_notify, which comes only from chan.close().
			client.setSoTimeout(100);
			client.close();
			StringBuilder rest = new StringBuilder();
			ByteBuffer one = ByteBuffer.allocate(1);
			int n;
			while ((n = chan.read(one)) != -1 && System.currentTimeMillis() < deadline + 5000)
			{
				for (one.flip(); one.hasRemaining(); )
				{
					rest.append((char)one.get());
				}
				one.clear();
			}
			assertEquals("bye", rest.toString());
			assertEquals(-1, n);
			chan.close();
		}
	}
}
