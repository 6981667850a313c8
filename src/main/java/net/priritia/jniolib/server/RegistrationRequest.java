/*
 * Carries a bound, non-blocking server socket and its binding parameters from a caller's thread to
 * the selector thread, which polls the queue and registers the channel with that attachment.
 */
package net.priritia.jniolib.server;

import java.nio.channels.ServerSocketChannel;

final class RegistrationRequest
{
    private final ServerSocketChannel channel;
    private final Object attachment;
    
    RegistrationRequest(ServerSocketChannel chan, Object attachment)
    {
        assert(chan != null);
        assert(attachment != null);
        
        this.channel = chan;
        this.attachment = attachment;
    }
    
    public ServerSocketChannel getChannel()
    {
        return this.channel;
    }
    
    public Object getAttachment()
    {
        return this.attachment;
    }
}
