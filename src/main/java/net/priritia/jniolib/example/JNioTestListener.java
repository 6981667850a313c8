/*
 * Echoes all data back to each client. Each connection gets its own direct buffer as its
 * attachment, and incoming bytes are read into it and written straight back.
 */
package net.priritia.jniolib.example;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.priritia.jniolib.server.JNioChannel;
import net.priritia.jniolib.server.JNioEventListener;
import net.priritia.jniolib.server.JNioServer;

public final class JNioTestListener implements JNioEventListener {

    @Override
    public void onClientConnected(JNioChannel client) {
        client.attach(ByteBuffer.allocateDirect(JNioServer.DEFAULT_BUFFER_SIZE));
    }

    @Override
    public void onDataRecieved(JNioChannel client) {
        try {
            ByteBuffer buffer = (ByteBuffer)client.attachment();
            client.read(buffer);
            buffer.flip();
            client.write(buffer);
            // compact moves any bytes the write did not send to the start and restores write mode,
            // so they go out on the next call.
            buffer.compact();
        } catch (IOException ex) {
            // Any read or write failure closes the channel.
            client.close();
        }
    }

    @Override
    public void onClientDisconnected(JNioChannel client, boolean clean) {}

}
