/*
 * Stand-in for Android's local sockets, which cannot connect under Robolectric: a shadow of
 * android.net.LocalSocket over Java's UNIX-domain sockets. A FILESYSTEM name is taken under the
 * folder in the system property device.root, so that the device's fixed paths land on this machine.
 */
package com.symbol.fusionservice.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    private SocketChannel channel;
    private PipedInputStream input;

    public static String devicePath(String name) {
        return Paths.get(System.getProperty("device.root", "/"), name).toString();
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(UnixDomainSocketAddress.of(devicePath(endpoint.getName())));
        // A thread moves what arrives into a pipe, whose available() tells what has arrived.
        PipedOutputStream arrived = new PipedOutputStream();
        input = new PipedInputStream(arrived);
        Thread reader = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            try (PipedOutputStream out = arrived) {
                while (channel.read(buffer) > 0) {
                    out.write(buffer.array(), 0, buffer.position());
                    out.flush();
                    buffer.clear();
                }
            } catch (IOException e) {
                // the peer or the reader is gone
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        checkConnected();
        return input;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        checkConnected();
        return Channels.newOutputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }

    private void checkConnected() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
    }
}
