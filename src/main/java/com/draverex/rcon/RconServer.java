/*
 * Owns the listening socket for one RCON session. start() binds the configured host and port and
 * starts a daemon accept thread. That thread checks each client against the allowed addresses and
 * the client limit before handing it to a cached thread pool as an RconConnection. The running
 * flag gates start, the accept loop and shutdown. The connections list, guarded by its own
 * monitor, is shared by the accept thread, the connection threads that remove themselves and
 * shutdown().
 */
package com.draverex.rcon;

import com.draverex.RconPlugin;
import com.draverex.config.RconConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Listens for RCON client connections and spawns a handler per client.
 */
public final class RconServer {

    private final RconPlugin plugin;
    private final RconConfig config;
    private final Logger logger;

    /**
     * Set true only after a successful bind and cleared only by shutdown's compare-and-set, so a
     * second shutdown() returns at once.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final List<RconConnection> connections = new ArrayList<>();

    private ServerSocket serverSocket;
    private ExecutorService clientExecutor;
    private Thread acceptThread;

    public RconServer(RconPlugin plugin, RconConfig config, Logger logger) {
        this.plugin = plugin;
        this.config = config;
        this.logger = logger;
    }

    /**
     * Starts listening for connections on the configured host/port.
     *
     * @throws IOException if the socket cannot be bound
     */
    public void start() throws IOException {
        if (running.get()) {
            return;
        }

        ServerSocket socket = new ServerSocket();
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(config.getHost(), config.getPort()));
        } catch (IOException | RuntimeException e) {
            // A failed bind leaves the socket open; it is closed so each failed start frees it.
            socket.close();
            throw e;
        }
        this.serverSocket = socket;
        // The cached pool adds a daemon thread per live client, bounded by the max-clients check
        // in onAccept. Daemon threads do not keep the JVM alive.
        this.clientExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "velocity-rcon-client");
            t.setDaemon(true);
            return t;
        });
        // Set before the accept thread starts so its first loop check sees true.
        running.set(true);

        acceptThread = new Thread(this::acceptLoop, "velocity-rcon-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();

        logger.info("RCON server listening on {}:{}", config.getHost(), config.getPort());
    }

    private void acceptLoop() {
        while (running.get()) {
            try {
                Socket socket = serverSocket.accept();
                onAccept(socket);
            } catch (IOException e) {
                // Once shutdown() closes the socket, accept throws. The running check keeps that
                // expected exception out of the log.
                if (running.get()) {
                    logger.warn("Error accepting RCON connection", e);
                }
            }
        }
    }

    private void onAccept(Socket socket) {
        InetSocketAddress remote = (InetSocketAddress) socket.getRemoteSocketAddress();
        // A missing remote address becomes "?", which is then checked against allowed-ips like any
        // other string.
        String ip = remote != null ? remote.getAddress().getHostAddress() : "?";

        if (!config.isAddressAllowed(ip)) {
            logger.warn("Rejected RCON connection from {}: not in allowed-ips.", ip);
            closeSilently(socket);
            return;
        }

        synchronized (connections) {
            // The size check and the add share one lock, so two accepts cannot both pass it. With
            // max-clients 2 and two live connections, a third is closed; a limit of 0 refuses
            // everyone.
            if (connections.size() >= config.getMaxClients()) {
                logger.warn("Rejected RCON connection from {}: max clients ({}) reached.", ip, config.getMaxClients());
                closeSilently(socket);
                return;
            }

            RconConnection connection = new RconConnection(this, socket, ip);
            connections.add(connection);
            try {
                clientExecutor.execute(connection);
            } catch (RejectedExecutionException e) {
                // If the pool refuses the task, the entry is undone so no slot is held by a
                // connection that never runs.
                connections.remove(connection);
                closeSilently(socket);
            }
        }
    }

    /**
     * Removes a connection from the active list once it has finished.
     */
    void removeConnection(RconConnection connection) {
        synchronized (connections) {
            connections.remove(connection);
        }
    }

    /**
     * Stops the server and closes all client connections.
     */
    public void shutdown() {
        if (!running.compareAndSet(true, false)) {
            return;
        }

        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        try {
            // The port is released only once the accept thread has left accept; waiting for it
            // lets a restart bind the same port at once.
            acceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        synchronized (connections) {
            for (RconConnection connection : connections) {
                // Each client thread then fails its read and calls removeConnection(). That call
                // waits for this lock and finds the entry already cleared.
                connection.close();
            }
            connections.clear();
        }

        if (clientExecutor != null) {
            // shutdownNow() also interrupts client threads still busy after their sockets closed.
            clientExecutor.shutdownNow();
        }

        logger.info("RCON server stopped.");
    }

    public boolean isRunning() {
        return running.get();
    }

    public int getConnectionCount() {
        synchronized (connections) {
            return connections.size();
        }
    }

    RconPlugin getPlugin() {
        return plugin;
    }

    RconConfig getConfig() {
        return config;
    }

    Logger getLogger() {
        return logger;
    }

    private static void closeSilently(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
