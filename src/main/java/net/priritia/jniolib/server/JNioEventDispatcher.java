package net.priritia.jniolib.server;

import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.priritia.jniolib.misc.SerializedSourceEventDispatcher;
import net.priritia.jniolib.misc.SerializedSourceEventHandler;

/**
 * "Private" event dispatcher class.
 *
 * {@link JNioEventDispatcher} wraps a {@link SerializedSourceEventDispatcher} to dispatch JNio events.
 * 
 * No events related to a particular {@link JNioChannel} will be delivered concurrently, however there is no guarantee that events related to different {@link JNioChannel}s will be delivered in the order of occurence.
 */
final class JNioEventDispatcher
{
    /**
     * Runs the listener callback that matches each event; the serialized dispatcher decides when
     * it runs.
     */
    private static final class EventHandler implements SerializedSourceEventHandler<JNioChannel, EventType>
    {
        @Override
        public void handleEvent(JNioChannel source, EventType event)
        {
            try
            {
                switch (event)
                {
                    case CONNECT: source.getListener().onClientConnected(source); break;
                    case RECIEVE: source.getListener().onDataRecieved(source); break;
                    case DISCONNECT_CLEAN: source.getListener().onClientDisconnected(source, true); break;
                    case DISCONNECT_UNCLEAN: source.getListener().onClientDisconnected(source, false); break;
                }
            }
            catch (Exception ex)
            {
                // Listener exceptions are logged here instead of propagating into the dispatcher,
                // so a failing callback does not end event handling.
                Logger.getLogger(JNioEventDispatcher.class.getName()).log(Level.WARNING, "Exception in event listener.", ex);
            }
        }
    }
    
    private final SerializedSourceEventDispatcher<JNioChannel, EventType> dispatch;
    
    public JNioEventDispatcher(Executor exec)
    {
        dispatch = new SerializedSourceEventDispatcher<JNioChannel, EventType>(new EventHandler(), exec);
    }
    
    public void notifyConnect(JNioChannel cli)
    {
        // The channel is registered before its CONNECT event is queued, so CONNECT is the first
        // event delivered for it.
        dispatch.register(cli);
        dispatch.dispatch(cli, EventType.CONNECT);
    }
    
    public void notifyRecieve(JNioChannel cli)
    {
        dispatch.dispatch(cli, EventType.RECIEVE);
    }
    
    public void notifyDisconnect(JNioChannel cli, boolean clean)
    {
        final EventType type = clean ? EventType.DISCONNECT_CLEAN : EventType.DISCONNECT_UNCLEAN;
        
        // The disconnect event is queued while the channel is still registered; unregistering
        // afterwards makes it the last event for this channel.
        dispatch.dispatch(cli, type);
        dispatch.unregister(cli);
    }
    
    /*********************/
    /* Private classes   */
    /*********************/
    
    private static enum EventType
    {
        CONNECT,
        RECIEVE,
        DISCONNECT_CLEAN,
        DISCONNECT_UNCLEAN;
    }
}
