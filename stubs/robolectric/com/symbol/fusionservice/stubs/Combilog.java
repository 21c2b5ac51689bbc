/*
 * Stand-in for the device's combined-logging daemon combilog: listens on its local socket
 * /enterprise/usr/persist/combilog (under the folder in device.root), reads one command per
 * connection, answers and closes. It keeps the log folder and whether logging runs; while it runs,
 * each command it handles is appended to combilog.log in the log folder.
 */
package com.symbol.fusionservice.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Combilog implements Closeable {

    public static final String SOCKET = "/enterprise/usr/persist/combilog";
    public static final String LOG_FILE = "combilog.log";

    private final ServerSocketChannel server;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private volatile String logDir;
    private volatile boolean logging;

    /** Starts listening, in a thread of its own. */
    public Combilog() throws IOException {
        Path socket = Paths.get(ShadowLocalSocket.devicePath(SOCKET));
        Files.createDirectories(socket.getParent());
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Thread thread = new Thread(this::serve, "combilog");
        thread.setDaemon(true);
        thread.start();
    }

    /** The commands handled, oldest first. */
    public BlockingQueue<String> received() {
        return received;
    }

    public boolean isLogging() {
        return logging;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (server.isOpen()) {
            try (SocketChannel client = server.accept()) {
                ByteBuffer buffer = ByteBuffer.allocate(4096);
                client.read(buffer);
                String command = new String(buffer.array(), 0, buffer.position(),
                        StandardCharsets.UTF_8).trim();
                String answer = handle(command);
                client.write(ByteBuffer.wrap(answer.getBytes(StandardCharsets.UTF_8)));
                received.add(command);
            } catch (IOException e) {
                // a client gone, or the daemon closed
            }
        }
    }

    private synchronized String handle(String command) throws IOException {
        String[] words = command.split(" +");
        String dir = words.length > 1 ? words[words.length - 1] : logDir;
        switch (words[0]) {
            case "run":
                if (words.length != 3) {
                    return "FAIL";
                }
                if (words[1].equals("delete")) {
                    deleteLogs(dir);
                }
                logDir = dir;
                logging = true;
                break;
            case "stop":
                log(command);
                logging = false;
                return "OK";
            case "delete":
                deleteLogs(dir);
                return "OK";
            case "append":
                logging = logDir != null;
                break;
            case "query_path":
                return logDir == null ? "FAIL" : logDir;
            default:
                return "FAIL";
        }
        log(command);
        return "OK";
    }

    private void log(String line) throws IOException {
        if (logging) {
            Path dir = Files.createDirectories(Paths.get(logDir));
            Files.write(dir.resolve(LOG_FILE), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private void deleteLogs(String dir) {
        File[] logs = dir == null ? null : new File(dir).listFiles(File::isFile);
        for (int i = 0; logs != null && i < logs.length; i++) {
            logs[i].delete();
        }
    }
}
