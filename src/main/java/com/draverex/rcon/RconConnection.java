/*
 * Serves one RCON client socket on its own thread. run() reads packets in a loop, and handle()
 * dispatches auth and command packets, which share the authenticated flag. Each command goes to
 * the proxy's command manager with a fresh RconCommandSource. When it completes, the reply is
 * written from the plugin's executor, so replies can go out while the read loop waits for the next
 * packet. Every write passes through send(), which serializes on the output stream. On exit the
 * socket is closed and the connection removes itself from its RconServer.
 */
package com.draverex.rcon;

import com.draverex.RconPlugin;
import com.draverex.command.RconCommandSource;
import com.draverex.config.RconConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;

/**
 * Handles a single RCON client connection.
 *
 * Implements a subset of the Valve RCON protocol (as used by Minecraft):
 * authentication (SERVERDATA_AUTH), command execution (SERVERDATA_EXECCOMMAND)
 * and responses (SERVERDATA_RESPONSE_VALUE / SERVERDATA_AUTH_RESPONSE).
 */
public final class RconConnection implements Runnable {

    /** Valve RCON packet types. */
    static final int TYPE_RESPONSE_VALUE = 0;
    /**
     * Auth responses and exec commands share the value 2. Only the server sends the former, so
     * handle() treats an incoming 2 as a command.
     */
    static final int TYPE_AUTH_RESPONSE = 2;
    static final int TYPE_EXEC_COMMAND = 2;
    static final int TYPE_AUTH = 3;

    /** Request id returned for failed authentication. */
    static final int AUTH_FAILED_ID = -1;

    /** Socket read timeout so the thread can observe shutdowns (seconds). */
    private static final int READ_TIMEOUT_SECONDS = 30;

    /** Maximum number of characters returned for a single command response. */
    private static final int MAX_RESPONSE_LENGTH = 65536;

    private final RconServer server;
    private final RconPlugin plugin;
    private final RconConfig config;
    private final Logger logger;

    private final Socket socket;
    private final String remoteIp;

    private DataInputStream in;
    private OutputStream out;
    private volatile boolean authenticated;

    RconConnection(RconServer server, Socket socket, String remoteIp) {
        this.server = server;
        this.plugin = server.getPlugin();
        this.config = server.getConfig();
        this.logger = server.getLogger();
        this.socket = socket;
        this.remoteIp = remoteIp;
    }

    @Override
    public void run() {
        try {
            // The timeout lets the loop re-check isClosed instead of blocking forever.
            socket.setSoTimeout(READ_TIMEOUT_SECONDS * 1000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());

            while (!socket.isClosed()) {
                RconPacket packet;
                try {
                    packet = RconPacket.read(in);
                } catch (SocketTimeoutException timeout) {
                    // No data within the timeout window; keep waiting.
                    continue;
                } catch (EOFException eof) {
                    // Client closed the connection.
                    break;
                } catch (SocketException e) {
                    // Thrown when the socket is closed from another thread, for example by a
                    // failed auth or RconServer.shutdown(), or when it is reset. The loop ends
                    // quietly.
                    break;
                }
                handle(packet);
            }
        } catch (IOException e) {
            logger.debug("RCON connection from {} closed: {}", remoteIp, e.toString());
        } finally {
            close();
            // This runs on every exit path, including errors, so the slot counted against
            // max-clients is always freed.
            server.removeConnection(this);
        }
    }

    private void handle(RconPacket packet) {
        switch (packet.getType()) {
            case TYPE_AUTH -> handleAuth(packet);
            case TYPE_EXEC_COMMAND -> handleCommand(packet);
            default -> {
                // Unknown packet type: log and ignore it.
                logger.debug("RCON client {} sent unknown packet type {}", remoteIp, packet.getType());
            }
        }
    }

    private void handleAuth(RconPacket packet) {
        if (authenticated) {
            // Already authenticated; repeated auth packets are ignored.
            return;
        }

        try {
            // The body is compared exactly, with no trimming. A match echoes the client's request
            // id. A mismatch replies with id -1 and closes the socket, which ends the read loop.
            if (config.getPassword().equals(packet.getBody())) {
                authenticated = true;
                send(packet.getRequestId(), TYPE_AUTH_RESPONSE, "");
                logger.info("RCON client {} authenticated.", remoteIp);
            } else {
                send(AUTH_FAILED_ID, TYPE_AUTH_RESPONSE, "");
                logger.warn("RCON client {} failed authentication.", remoteIp);
                // Disconnect after a failed attempt.
                close();
            }
        } catch (IOException e) {
            close();
        }
    }

    private void handleCommand(RconPacket packet) {
        if (!authenticated) {
            try {
                // Commands sent before authenticating get the failed-auth reply, id -1, but the
                // connection stays open so the client can still authenticate.
                send(AUTH_FAILED_ID, TYPE_AUTH_RESPONSE, "");
            } catch (IOException e) {
                close();
            }
            return;
        }

        // A body that is only whitespace gets an empty reply at once instead of reaching the
        // command manager.
        String command = packet.getBody().trim();
        if (command.isEmpty()) {
            try {
                send(packet.getRequestId(), TYPE_RESPONSE_VALUE, "");
            } catch (IOException e) {
                close();
            }
            return;
        }

        executeAsync(packet.getRequestId(), command);
    }

    private void executeAsync(int requestId, String command) {
        RconCommandSource source = new RconCommandSource();
        plugin.getServer().getCommandManager()
                .executeAsync(source, command)
                .whenComplete((success, error) -> {
                    try {
                        // The reply moves off whichever thread completed the command future, so
                        // the optional sleep below blocks only an executor thread.
                        plugin.getExecutor().execute(() -> {
                            try {
                                if (error != null) {
                                    send(requestId, TYPE_RESPONSE_VALUE,
                                            "Error while executing command: " + error);
                                    return;
                                }

                                // Errors are sent before this point without delay. Successful and
                                // unknown-command replies wait first: with 250 configured, a reply
                                // is written about 250 ms after the command finishes. A value of 0
                                // or less sends at once.
                                long delayMs = config.getResponseDelayMs();
                                if (delayMs > 0) {
                                    try {
                                        Thread.sleep(delayMs);
                                    } catch (InterruptedException ignored) {
                                        // An interrupt cuts the delay short, but the reply is
                                        // still sent and the interrupt flag is restored for the
                                        // executor thread.
                                        Thread.currentThread().interrupt();
                                    }
                                }

                                if (!success) {
                                    send(requestId, TYPE_RESPONSE_VALUE,
                                            "Unknown or unexecutable command: " + command);
                                    return;
                                }

                                send(requestId, TYPE_RESPONSE_VALUE, source.getOutput());
                            } catch (IOException e) {
                                close();
                            }
                        });
                    } catch (RejectedExecutionException rejected) {
                        // The executor no longer accepts tasks.
                        close();
                    }
                });
    }

    private void send(int requestId, int type, String body) throws IOException {
        // Locking on the stream keeps auth replies from the reader thread and command replies from
        // executor threads from interleaving inside one packet.
        synchronized (out) {
            // Truncate oversized responses.
            if (body != null && body.length() > MAX_RESPONSE_LENGTH) {
                // The limit counts Java chars, not encoded bytes: a 70000-char output is cut to
                // its first 65536 chars.
                body = body.substring(0, MAX_RESPONSE_LENGTH);
            }
            RconPacket.write(out, requestId, type, body);
        }
    }

    void close() {
        try {
            // Closing the socket is the only stop signal: the blocked read fails and run() leaves
            // through its finally block.
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
