/*
 * Layers TLS onto a client connection: the inherited TCP buffering reads and writes through an
 * SSLChannel wrapping the accepted socket, and after each selector-driven read or write, write
 * interest is re-armed while the SSL layer still holds outbound bytes.
 */
package net.priritia.jniolib.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import net.priritia.jniolib.ssl.SSLChannel;

public final class JNioSSLChannel extends JNioTCPChannel
{
	private final SelectionKey key;
	private final SSLChannel sockChan;
	
	JNioSSLChannel(SelectionKey k, SSLChannel chan, int bufSize, JNioEventListener listener)
	{
		super(k, bufSize, listener);
		assert(chan != null);
		key = k;
		sockChan = chan;
	}
	
	@Override
	public int write(ByteBuffer src) throws ClosedChannelException
	{
		int numWritten = super.write(src);
		if (key.isValid())
		{
			key.interestOps(SelectionKey.OP_WRITE|SelectionKey.OP_READ);
			key.selector().wakeup();
		}
		return numWritten;
	}
	
	/**
	 * The parent routes reads, writes, close and address lookups through this method, so all of
	 * them pass through the SSL layer.
	 */
	@Override
	protected SocketChannel getChannel()
	{
		return sockChan;
	}
	
	@Override
	protected void writePendingData() throws IOException
	{
		// The parent drops interest to OP_READ once its own buffer empties, which would strand
		// encrypted bytes still queued in the SSL layer.
		super.writePendingData();
		if (sockChan.needWrite())
		{	// The SSL layer still has data to send
			key.interestOps(SelectionKey.OP_WRITE|SelectionKey.OP_READ);
		}
	}
	
	@Override
	protected int readPendingData() throws IOException
	{
		int read = super.readPendingData();
		if (sockChan.needWrite())
		{	// The SSL layer still has data to send
			key.interestOps(SelectionKey.OP_WRITE|SelectionKey.OP_READ);
		}
		return read;
	}
}
