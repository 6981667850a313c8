package net.priritia.jniolib.ssl;

import static java.nio.ByteBuffer.allocate;
import static java.nio.ByteBuffer.allocateDirect;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.FINISHED;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_TASK;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NEED_WRAP;
import static javax.net.ssl.SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
import static javax.net.ssl.SSLEngineResult.Status.BUFFER_OVERFLOW;
import static javax.net.ssl.SSLEngineResult.Status.BUFFER_UNDERFLOW;
import static javax.net.ssl.SSLEngineResult.Status.CLOSED;
import static javax.net.ssl.SSLEngineResult.Status.OK;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;

/**
 * SocketChannel that TLS-encrypts traffic through an SSLEngine over a wrapped channel. Socket
 * setup and options pass through to that channel; reads and writes first drive any pending
 * handshake.
 */
public final class SSLChannel extends SocketChannel
{
	private static final Logger LOG = Logger.getLogger( SSLChannel.class.getName() );
	/**
	 * One daemon thread shared by all instances, so listener callbacks never run on the I/O
	 * caller's thread, each channel's start notice is queued before its completion notice, and the
	 * thread does not keep the JVM alive.
	 */
	private static final Executor eventDispatch = Executors.newSingleThreadExecutor( run -> { Thread t = new Thread( run ); t.setDaemon( true ); return t; } );
	
	// Backing socket channel.
	private final SocketChannel sockChan;
	
	private final SSLEngine engine;
	
	// Executor to run tasks on
	private final Executor executor;
	
	// Handshake status tracking
	private HandshakeStatus previousStatus = NOT_HANDSHAKING;
	
	// Channel buffers
	private final ByteBuffer inAppBuffer, inNetBuffer;
	/**
	 * Not final because write() replaces it with a larger buffer on BUFFER_OVERFLOW.
	 */
	private ByteBuffer outNetBuffer;
	
	
	// Channel event notification.
	
	// Copy on write, so the dispatch thread can iterate while listeners are added or removed.
	private final CopyOnWriteArrayList<SSLListener> listeners = new CopyOnWriteArrayList<>();
	
	public synchronized void addListener( SSLListener list ) { listeners.add( list ); }
	public synchronized void removeListener( SSLListener list ) { listeners.remove( list ); }
	
	private final Runnable startNotifyTask =
		( ) ->
		{
			for ( SSLListener list : listeners )
			try { list.onHandshakeStart( this ); }
			catch ( Exception ex )
			{ LOG.log( Level.WARNING, "Exception in SSLListener.", ex ); }
		};
	
	private final Runnable completeNotifyTask =
		new Runnable()
		{
			@Override
			public void run()
			{
				for ( SSLListener list : listeners )
				try { list.onHandshakeCompleted( SSLChannel.this ); }
				catch ( Exception ex )
				{ LOG.log( Level.WARNING, "Exception in SSLListener.", ex ); }
			}
		};
	
	/**
	 * A null executor makes delegated handshake tasks run inline on the thread doing the read or
	 * write.
	 */
	public SSLChannel( SocketChannel chan, SSLEngine eng, Executor exec )
	{
		super( chan.provider() );
		if ( eng == null ) throw new NullPointerException( "SSLEngine must not be NULL." );
		
		sockChan = chan;
		engine = eng;
		
		// Set up buffers.
		inAppBuffer = allocateDirect( engine.getSession().getApplicationBufferSize() );
		inNetBuffer = allocateDirect( engine.getSession().getPacketBufferSize() );
		outNetBuffer = allocateDirect( engine.getSession().getPacketBufferSize() );
		
		if ( exec != null ) executor = exec;
		else executor = new Executor() { @Override public void execute( Runnable command ) { command.run(); } };
	}
	
	@Override public Socket socket() { return sockChan.socket(); }
	@Override public boolean isConnected() { return sockChan.isConnected(); }
	@Override public boolean isConnectionPending() { return sockChan.isConnectionPending(); }
	@Override public boolean connect( SocketAddress remote ) throws IOException { return sockChan.connect( remote ); }
	@Override public boolean finishConnect() throws IOException { return sockChan.finishConnect(); }
	@Override public SocketChannel bind( SocketAddress local ) throws IOException { sockChan.bind( local ); return this; }
	@Override public <T> SocketChannel setOption( SocketOption<T> name, T value ) throws IOException { sockChan.setOption( name, value ); return this; }
	@Override public SocketChannel shutdownInput() throws IOException { sockChan.shutdownInput(); return this; }
	@Override public SocketChannel shutdownOutput() throws IOException { sockChan.shutdownOutput(); return this; }
	@Override public SocketAddress getRemoteAddress() throws IOException { return sockChan.getRemoteAddress(); }
	@Override public SocketAddress getLocalAddress() throws IOException { return sockChan.getLocalAddress(); }
	@Override public <T> T getOption( SocketOption<T> name ) throws IOException { return sockChan.getOption( name ); }
	@Override public Set<SocketOption<?>> supportedOptions() { return sockChan.supportedOptions(); }

	/**
	 * Returns 0 while the handshake still needs network data, and -1 once inbound is done or the
	 * peer closed, with nothing left to decrypt or to hand over.
	 */
	@Override
	public synchronized int read( ByteBuffer dst ) throws IOException
	{
		if ( ! isConnected() ) throw new NotYetConnectedException();
		if ( sockChan.socket().isInputShutdown() ) throw new ClosedChannelException();
		if ( engine.isInboundDone() && inAppBuffer.position() == 0 ) return -1;
		
		// Can not read while handshake is in progress. After the peer's close only decrypted bytes
		// are left to hand over, and the engine's close reply waits for close().
		if ( ! engine.isInboundDone() && ! doHandshake( true ) ) return 0;
			
		// Perform actual read.
		if ( doRead() == -1 && inNetBuffer.position() == 0 && inAppBuffer.position() == 0 ) return -1;
			
		// Decrypt and move as much as possible of encrypted data into the app buffer for transfer into the user's buffer.
		while ( inNetBuffer.position() != 0 )
		{
			inNetBuffer.flip();
			SSLEngineResult result;
			// Compacting in finally leaves inNetBuffer ready for the next socket read even if
			// unwrap throws.
			try { result = engine.unwrap( inNetBuffer, inAppBuffer ); }
			finally { inNetBuffer.compact(); }
				
			// Stop when more network data is needed or the app buffer is full.
			if ( result.getStatus() == BUFFER_UNDERFLOW || result.getStatus() == BUFFER_OVERFLOW ) break;
			else if ( result.getStatus() == CLOSED )
			{
				// The peer's close_notify ends the stream: -1 now, or once the decrypted bytes are read.
				if ( inAppBuffer.position() == 0 ) return -1;
				break;
			}
			else if ( result.getHandshakeStatus() == NEED_TASK )
			{
				// Delegated tasks run, then decrypting stops for this call; bytes still in
				// inNetBuffer wait for the next read.
				doTasks();
				break;
			}
			// The engine has handshake data to send; until it is wrapped, unwraps consume nothing.
			else if ( result.getHandshakeStatus() == NEED_WRAP ) doHandshakeWrap();
		}
			
		// Transfer data from the inner app buffer to the user buffer.
		inAppBuffer.flip();
		int bytesToTransfer = inAppBuffer.remaining();
		// With 100 decrypted bytes and 40 free in dst, 40 are moved and compact() keeps the other
		// 60 for the next call.
		if ( bytesToTransfer > dst.remaining() ) bytesToTransfer = dst.remaining(); // Make sure we transfer only as much data as we have space for
		ByteBuffer slice = inAppBuffer.slice();
		slice.limit( inAppBuffer.position() + bytesToTransfer );
		slice.position( inAppBuffer.position() );
		
		// Move bytes from internal slice to user buffer.
		dst.put( slice );
		
		// Sync buffers by skipping through internal slice, and removing used data from internal buffer.
		inAppBuffer.position( slice.position() );
		inAppBuffer.compact();
		
		return bytesToTransfer;
	}

	@Override
	public synchronized long read( ByteBuffer[] dsts, int offset, int length ) throws IOException
	{
		long totalRead = 0;
		int numRead;
			
		// A -1 is returned only if end of stream comes before any byte was read; a later -1 is
		// ignored and the loop goes on.
		for ( int x = 0; x < length; x++ )
		if ( dsts[ x + offset ].hasRemaining() )
		{
			numRead = read( dsts[ x + offset ] );
			if ( numRead != -1 ) totalRead += numRead;
			else if ( totalRead == 0 ) return -1;
		}
			
		return totalRead;
	}

	@Override
	public synchronized int write( ByteBuffer src ) throws IOException
	{
		if ( ! isConnected() ) throw new NotYetConnectedException();
		if ( socket().isOutputShutdown() ) throw new ClosedChannelException();
	
		// Can not write while handshake is in progress.
		if ( ! doHandshake( false ) ) return 0;
		
		int numWritten = 0;
		while ( src.remaining() > 0 )
		{
			SSLEngineResult result = engine.wrap( src, outNetBuffer );
			// Counts plaintext taken from src, not bytes sent; ciphertext the socket does not
			// accept stays in outNetBuffer.
			numWritten += result.bytesConsumed();
			// While the handshake waits for the peer, wrap takes nothing; the rest waits for a later call.
			if ( result.getStatus() == OK && result.bytesConsumed() == 0 && result.bytesProduced() == 0 ) break;
			
			switch ( result.getStatus() )
			{
				case OK: doTasks(); break;
				// Closes the channel, then falls through to throw the same exception as
				// BUFFER_UNDERFLOW.
				case CLOSED: close();
				case BUFFER_UNDERFLOW:
					throw new SSLException( "Problem encrypting data: " + result.getStatus() );
				case BUFFER_OVERFLOW:
				{
					ByteBuffer old = outNetBuffer;
					// Doubles capacity, keeps the ciphertext already buffered, and lets the loop
					// retry the wrap.
					outNetBuffer = allocateDirect( 2 * old.capacity() );
					old.flip();
					outNetBuffer.put( old );
				}
			}
		}
		
		// Try to write to output channel. Buffer any data that can not be sent.
		doWrite();
		return numWritten;
	}

	@Override
	public synchronized long write( ByteBuffer[] srcs, int offset, int length ) throws IOException
	{
		long totalWritten = 0;
		int numWritten;
			
		for ( int x = 0; x < length; x++ )
		if ( srcs[ x + offset ].hasRemaining() )
		{
			numWritten = write( srcs[ x + offset ] );
			if ( numWritten != -1 ) totalWritten += numWritten;
			else if ( totalWritten == 0 ) return -1;
		}

		return totalWritten;
	}

	/**
	 * True while ciphertext is still queued or a handshake is running, so a caller can keep write
	 * interest until both are done.
	 */
	public synchronized boolean needWrite() { return outNetBuffer.position() > 0 || engine.getHandshakeStatus() != FINISHED && engine.getHandshakeStatus() != NOT_HANDSHAKING; }
	
	/**
	 * Invalidating the session first stops the new handshake from resuming it.
	 */
	public synchronized void renegotiate() throws SSLException { engine.getSession().invalidate(); engine.beginHandshake(); }
	
	@Override
	protected synchronized void implCloseSelectableChannel() throws IOException
	{
		// The empty wrap after closeOutbound produces the close message; the socket is closed in
		// finally even if sending it fails.
		try { engine.closeOutbound(); engine.wrap( allocate( 0 ), outNetBuffer ); doWrite(); }
		finally { sockChan.close(); }
	}

	@Override
	protected void implConfigureBlocking( boolean block ) throws IOException { sockChan.configureBlocking( block ); }

	/**
	 * One write attempt; anything the socket does not take stays queued after compact().
	 */
	private int doWrite() throws IOException
	{
		outNetBuffer.flip();
		
		try { return sockChan.write( outNetBuffer ); }
		finally { outNetBuffer.compact(); }
	}

	private int doRead() throws IOException
	{
		// End of stream marks engine inbound done; an I/O error closes this channel before
		// rethrowing.
		try { int numRead = sockChan.read( inNetBuffer ); if ( numRead == -1 ) engine.closeInbound(); return numRead; }
		catch ( IOException ex ) { close(); throw ex; }
	}

	// SSL HANDSHAKE
	
	private void doTasks()
	{ for ( Runnable run = engine.getDelegatedTask(); run != null; run = engine.getDelegatedTask() ) executor.execute( run ); }
	
	/**
	 * Performs at most one handshake step per call. Returns false only when an unwrap step needs
	 * more network data.
	 */
	private boolean doHandshake( boolean enableRead ) throws IOException
	{
		// Ping thread event dispatch on handshake start.
		if ( previousStatus == NOT_HANDSHAKING && engine.getHandshakeStatus() != NOT_HANDSHAKING ) notifyHandshakeStart();
		// Updated every call so the start notice fires once per change away from NOT_HANDSHAKING.
		previousStatus = engine.getHandshakeStatus();
		
			   if ( engine.getHandshakeStatus() == NEED_TASK   ) doTasks();
		else if ( engine.getHandshakeStatus() == NEED_WRAP   ) doHandshakeWrap();
		else if ( engine.getHandshakeStatus() == NEED_UNWRAP ) return doHandshakeUnwrap( enableRead );
		
		return true;
	}
	
	private void doHandshakeWrap() throws IOException
	{
		assert engine.getHandshakeStatus() == NEED_WRAP;
		
		SSLEngineResult result = engine.wrap( allocate( 0 ), outNetBuffer );
		if ( result.getHandshakeStatus() == FINISHED ) notifyHandshakeComplete();
		if ( result.getStatus() != OK ) throw new SSLException( "Problem performing handshake: " + result.getStatus() );
		doWrite();
	}

	private boolean doHandshakeUnwrap( boolean enableRead ) throws IOException
	{
		assert engine.getHandshakeStatus() == NEED_UNWRAP;
		
		// From write() no socket read happens; the unwrap can use only bytes already buffered.
		if ( enableRead ) doRead();
		inNetBuffer.flip();
		SSLEngineResult result;
		try { result = engine.unwrap( inNetBuffer, inAppBuffer ); }
		finally { inNetBuffer.compact(); }
		if ( result.getHandshakeStatus() == FINISHED ) notifyHandshakeComplete();
			
		if ( result.getStatus() == BUFFER_UNDERFLOW ) return false;
		else if ( result.getStatus() == BUFFER_OVERFLOW || result.getStatus() == CLOSED )
		throw new IOException( "Problem performing handshake: " + result.getStatus() );

		return true;
	}

	// HANDSHAKE EVENTS

	private void notifyHandshakeStart() { eventDispatch.execute( startNotifyTask ); }
	private void notifyHandshakeComplete() { eventDispatch.execute( completeNotifyTask ); }
}
