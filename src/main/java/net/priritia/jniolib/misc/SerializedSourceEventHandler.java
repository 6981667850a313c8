/*
 * Callback that receives each dispatched event together with the source it was dispatched for.
 */
package net.priritia.jniolib.misc;

public interface SerializedSourceEventHandler<S,E> {
    
    void handleEvent(S source, E event);
    
}
