package net.priritia.jniolib.server;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link JNioChannel} implementation for standard streaming sockets.
 * 
 * {@link JNioTCPChannel} is not thread-safe, but provides locks for it's internal buffers to make the pseudo-streaming interface thread-safe.
 */
public class JNioTCPChannel extends JNioChannel
{
    /*************************/
    /* Fields & Constructors */
    /*************************/
    
    private final SelectionKey key;
    
    /* Used by read */
    private final Lock inBufferLock;
    /**
     * Both buffers stay in fill mode between calls, with position at the end of buffered data;
     * code that flips one compacts or clears it before releasing the lock.
     */
    private final ByteBuffer inBuffer;
    /* Used by write */
    private final Lock outBufferLock;
    private final ByteBuffer outBuffer;
    
    /**
     * Set once by close; afterwards isOpen turns false as soon as no received bytes remain.
     */
    private final AtomicBoolean closeCalled;
    
    JNioTCPChannel(SelectionKey k, int bufSize, JNioEventListener listener)
    {
        super(listener);
        
        assert(k != null);
        assert(bufSize > 0);
        assert(k.channel() instanceof SocketChannel);
        
        this.key = k;
        this.outBuffer = ByteBuffer.allocateDirect(bufSize);
        this.outBufferLock = new ReentrantLock();
        this.inBuffer = ByteBuffer.allocateDirect(bufSize);
        this.inBufferLock = new ReentrantLock();
        this.closeCalled = new AtomicBoolean(false);
    }
    
    /*********************************/
    /* Override-able public methods */
    /*********************************/
    
    @Override
    public boolean isOpen()
    {
        // Only unread input keeps a closed channel open: after close with 10 unread bytes, isOpen
        // stays true until read consumes them.
        if (this.remaining() == 0 && (!this.getChannel().isOpen() || this.closeCalled.get()))
        {
            return false;
        }
        return true;
    }
    
    @Override
    public void close()
    {
        // Can't close immediately because we don't know if a write was called before the selector was signaled.
        // This would result in some data being "lost" (but not really, it just wouldn't get sent over the wire).
        // For this reason, the connection will not be closed until all pending data is written.
        if (this.closeCalled.getAndSet(true))
        {
            return;
        }
        this.outBufferLock.lock();
        try
        {
            this.outBuffer.flip();
            if (this.outBuffer.hasRemaining())
            {
                this.outBuffer.compact();
            }
            else
            {
                this.key.cancel();
                try
                {
                    this.getChannel().close();
                }
                catch (IOException ex)
                {
                    Logger.getLogger(JNioChannel.class.getName()).log(Level.WARNING, "IOException while disconnecting client.", ex);
                }
            }
        }
        finally
        {
            this.outBufferLock.unlock();
        }
    }
    
    /*****************/
    /* Public Method */
    /*****************/
    
    public InetAddress getInetAddress()
    {
        return getChannel().socket().getInetAddress();
    }
    
    public InetAddress getLocalAddress()
    {
        return getChannel().socket().getLocalAddress();
    }
    
    public int getPort()
    {
        return getChannel().socket().getPort();
    }
    
    public int getLocalPort()
    {
        return getChannel().socket().getLocalPort();
    }
    
    /*****************/
    /* IO Interface  */
    /*****************/
    
    @Override
    public int write(ByteBuffer src) throws ClosedChannelException
    {
        if (!this.isOpen())
        {
            throw new ClosedChannelException();
        }
        int bytesToTransfer = src.remaining();
        
        this.outBufferLock.lock();
        try
        {
            // All or nothing: if the source exceeds the free space, nothing is copied. Example:
            // bufSize 8192 with 8000 bytes pending accepts at most 192.
            if (bytesToTransfer > this.outBuffer.remaining())
            {
                throw new BufferOverflowException();
            }
            
            this.outBuffer.put(src);
            if (this.key.isValid())
            {
                // OP_WRITE makes the worker call writePendingData; wakeup lets a select already in
                // progress see the new interest set.
                this.key.interestOps(SelectionKey.OP_WRITE|SelectionKey.OP_READ);
                this.key.selector().wakeup();
            }
        }
        finally
        {
            this.outBufferLock.unlock();
        }
        
        // Always the full source size, since partial writes are refused.
        return bytesToTransfer;
    }
    
    /**
     * Returns the number of received bytes buffered and available to read.
     */
    public int remaining()
    {
        // Flip then compact leaves the contents unchanged.
        int numBytes;
        this.inBufferLock.lock();
        try
        {
            this.inBuffer.flip();
            numBytes = this.inBuffer.remaining();
            this.inBuffer.compact();
        }
        finally
        {
            this.inBufferLock.unlock();
        }
        
        return numBytes;
    }
    
    @Override
    public int read(ByteBuffer dst) throws ClosedChannelException
    {
        if (!this.isOpen())
        {
            throw new ClosedChannelException();
        }
        int bytesToTransfer;
        
        this.inBufferLock.lock();
        
        try
        {
            this.inBuffer.flip();
            
            // Get bytes to read
            bytesToTransfer = this.inBuffer.remaining();
            // Copies the smaller amount. Example: 100 bytes buffered and 30 free in dst copies 30
            // and keeps 70.
            if (bytesToTransfer > dst.remaining())
            { // Find the smaller buffer
                bytesToTransfer = dst.remaining();
            }
            
            // dst.put(buf) results in the modification of buf's position
            ByteBuffer slice = this.inBuffer.slice();
            // These offsets match slice offsets only because flip set inBuffer's position to 0.
            slice.limit(this.inBuffer.position()+bytesToTransfer);
            slice.position(this.inBuffer.position());
            dst.put(slice);
            
            // The slice's position does not carry over to inBuffer so we must do it manually
            this.inBuffer.position(slice.position());
            this.inBuffer.compact();
        }
        finally
        {
            this.inBufferLock.unlock();
        }
        
        return bytesToTransfer;
    }
    
    /**********************/
    /* Protected Methods  */
    /**********************/
    
    protected SocketChannel getChannel()
    {
        return (SocketChannel)key.channel();
    }
    
    /** 
     * Not thread safe.
     * 
     * Do not call multiple times concurrently (it doesn't make sense anyway).
     */
    @Override
    protected void writePendingData() throws IOException
    {
        // If a writer or close holds the lock, this flush is skipped; OP_WRITE stays set, so the
        // selector retries on a later pass.
        if (!this.outBufferLock.tryLock())
        {
            return;
        }
        try // finally
        {
            this.outBuffer.flip();
            try
            {
                this.getChannel().write(this.outBuffer);
            }
            finally
            {
                // Runs even if the socket write throws, so the buffer always returns to fill mode.
                if (this.outBuffer.hasRemaining())
                { // Partial write; keep the rest for the next attempt.
                    this.outBuffer.compact();
                }
                else if (this.closeCalled.get())
                { // Finish the disconnect process
                    // Completes a close that close() deferred while output was pending.
                    this.key.cancel();
                    try
                    {
                        this.getChannel().close();
                    }
                    catch (IOException ex)
                    {
                        Logger.getLogger(JNioChannel.class.getName()).log(Level.WARNING, "IOException while disconnecting client.", ex);
                    }
                }
                else
                { // Most "normal" code path
                    this.outBuffer.clear();
                    // Drops OP_WRITE so the selector does not keep reporting a writable socket
                    // with nothing to send.
                    this.key.interestOps(SelectionKey.OP_READ);
                }
            }
        }
        finally
        {
            this.outBufferLock.unlock();
        }
    }
    
    @Override
    protected int readPendingData() throws IOException
    {
        int numRead = 0;
        this.inBufferLock.lock();
        try
        {
            // Fills inBuffer directly; returns 0 when inBuffer is full, leaving the data in the
            // socket, and -1 at end of stream.
            numRead = this.getChannel().read(this.inBuffer);
        }
        finally
        {
            this.inBufferLock.unlock();
        }
        return numRead;
    }

    @Override
    public String toString()
    {
        return this.getChannel().socket().toString();
    }
}
