package net.priritia.jniolib.server;

/**
 * Implement this interface to listen for {@link JNioServer} events.
 * 
 * {@link JNioEventListener} guarantees that only one "event-related" method will be invoked concurrently for each distinct {@link JNioChannel}.<br>
 * No such guarantees can be made for events across different channels.
 * 
 * Implementations may be invoked from several dispatch threads and should be thread-safe and return quickly.<br>
 * 
 * If the above traits do NOT apply, it may be beneficial to use in-handler locking to prevent "zombie" calls to use a disconnected client.
 */
public interface JNioEventListener
{
    /**
     * Invoked on successful connection.
     */
    public void onClientConnected(JNioChannel cli);
    
    /**
     * Invoked when data has been received from the client.
     */
    public void onDataRecieved(JNioChannel cli);
    
    /**
     * Invoked on disconnect.
     * 
     * @param cli {@link JNioChannel} that has been disconnected.
     * @param cleanDisconnect {@code true} if both parties performed a clean disconnect.<br>
     *                        {@code false} if JNio disconnected the client due to an error <em>or</em> the client disconnected unexpectedly (they no longer exist).
     */
    public void onClientDisconnected(JNioChannel cli, boolean cleanDisconnect);
}
