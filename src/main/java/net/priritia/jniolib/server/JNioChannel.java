package net.priritia.jniolib.server;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.ByteChannel;

/**
 * Represents a client connection.
 * 
 * {@link JNioChannel} is similar to {@link ByteChannel}, but may be extended to support encryption or other non-blocking network protocols.<br><br>
 * It also provides a single volatile attachment slot to store a single piece of client related information without the use of external data structures.<br>
 *  
 * {@link JNioChannel} is safe to use from multiple threads (in the same way {@link ByteChannel} is).
 */
public abstract class JNioChannel implements ByteChannel
{
    /**
     * Fixed at construction; the dispatcher reads it through getListener for every event on this
     * channel.
     */
    private final JNioEventListener listener;
    /**
     * Volatile because events for one channel are delivered by dispatch pool threads, so a value
     * attached while handling one event must be visible to a later event that runs on another
     * thread.
     */
    private volatile Object attachment;
    
    /*****************/
    /* Constructors  */
    /*****************/
    
    /**
     * Construct a {@link JNioChannel}.
     * 
     * @param listener Listener to handle socket events
     */
    JNioChannel(JNioEventListener listener)
    {
        this.listener = listener;
        this.attachment = null;
    }
    
    /****************/
    /* Package API  */
    /****************/
    
    /**
     * Retrieve the event listener.
     * 
     * @return Reference to an event listener.
     */
    JNioEventListener getListener()
    {
        return listener;
    }
    
    /************/
    /* Public   */
    /************/
    
    /**
     * Associate an arbitrary object with this channel.
     * 
     * Attachments may be used by higher level protocol code to maintain state information related to this particular connection.
     * 
     * @param obj An arbitrary object to store.
     */
    public final void attach(Object obj)
    {
        // Only volatile visibility is given: concurrent calls leave whichever value was written
        // last.
        this.attachment = obj;
    }
    
    /**
     * Return the object associated with this channel.
     * 
     * Returns the object stored in the most recent call to {@link #attach} or null if no objects have been attached.
     * 
     * @return Reference to an arbitrary object or null.
     * @see #attach(java.lang.Object) 
     */
    public final Object attachment()
    {
        return this.attachment;
    }
    
    /**
     * Same as {@link java.nio.channels.SocketChannel#close}.
     * 
     * Prevents future calls to {@link #write} and closes the channel after reaching the end of the current internal buffer.
     * 
     * @see java.nio.channels.SocketChannel#close()
     */
    @Override
    public abstract void close();
    
    public abstract InetAddress getInetAddress();
    
    public abstract InetAddress getLocalAddress();
    
    public abstract int getPort();
    
    public abstract int getLocalPort();
    
    /**
     * Writes buffered outgoing data to the underlying socket.
     */
    protected abstract void writePendingData() throws IOException;
    
    /**
     * Returns the bytes pulled from the socket, or -1 at end of stream; the server reports -1 as a
     * clean disconnect and an IOException as an unclean one.
     */
    protected abstract int readPendingData() throws IOException;
}
