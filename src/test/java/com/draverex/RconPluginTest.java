/*
 * Drives the RCON plugin end to end. Each test writes a config with a free loopback port and the
 * password pw, then builds a StandInProxy that injects and initializes the plugin. The tests then
 * talk to the plugin over real sockets with RconPacket, and through console commands whose
 * collected output run returns. Type 3 packets log in and type 2 packets run commands, and a reply
 * id of -1 marks a refused login or a command sent before login. stopProxy shuts the proxy down
 * after each test, so every test has to call start.
 */
package com.draverex;

import com.draverex.command.RconCommandSource;
import com.draverex.rcon.RconPacket;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.proxy.StandInProxy;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tests through RconPlugin as the stand-in proxy creates and starts it. */
class RconPluginTest {

    @TempDir
    Path dataDirectory;

    /**
     * Replaced by each start, so a test that starts twice shuts the first proxy down itself first.
     */
    private StandInProxy proxy;
    private int port;

    @AfterEach
    void stopProxy() {
        proxy.shutdown();
    }

    private void writeConfig(String extra) throws IOException {
        // Binding port 0 lets the system pick a free port. The socket is closed right away so the
        // plugin can bind that port, and the number is kept for connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The file is overwritten with only host, port and password plus extra; every other key
        // comes from the defaults, such as max-clients 5.
        Files.writeString(dataDirectory.resolve("config.properties"),
                "host=127.0.0.1\nport=" + port + "\npassword=pw\n" + extra);
    }

    private void start(String extra) throws IOException {
        writeConfig(extra);
        proxy = new StandInProxy(dataDirectory);
    }

    private String run(String line) {
        RconCommandSource source = new RconCommandSource();
        // An unknown or refused command completes false and fails the test, and join rethrows any
        // exception the command threw.
        assertTrue(proxy.getCommandManager().executeAsync(source, line).join());
        return source.getOutput();
    }

    private static RconPacket exchange(Socket socket, int requestId, int type, String body) throws IOException {
        RconPacket.write(socket.getOutputStream(), requestId, type, body);
        return RconPacket.read(new DataInputStream(socket.getInputStream()));
    }

    private Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        // The five-second read timeout stops a missing reply from hanging the test.
        socket.setSoTimeout(5000);
        return socket;
    }

    private Socket login() throws IOException {
        Socket socket = connect();
        // A successful login echoes the request id, 1 here.
        assertEquals(1, exchange(socket, 1, 3, "pw").getRequestId());
        return socket;
    }

    private static void assertClosed(Socket socket) {
        // A socket closed by the server hits the end of stream on the first readInt, which throws
        // EOFException.
        assertThrows(EOFException.class, () -> RconPacket.read(new DataInputStream(socket.getInputStream())));
    }

    @Test
    void startReadsConfigRegistersCommandAndListensWhenEnabled() throws IOException {
        start("");
        // No client has logged in yet, so the count is 0. The same command answers to draverex
        // here and to vrcon below.
        assertEquals("RCON server: running\nPort: " + port + "\nConnections: 0", run("draverex status"));
        login().close();
        proxy.shutdown();

        // The second proxy reads enabled=false, so nothing listens on the new port, but the
        // command is still registered.
        start("enabled=false\n");
        assertThrows(ConnectException.class, this::connect);
        assertTrue(run("vrcon status").startsWith("RCON server: stopped"));
    }

    @Test
    void loginRepliesOnceAndRefusesWrongPasswordAndEarlyCommands() throws IOException {
        start("");
        try (Socket socket = connect()) {
            // A command sent before login is answered with id -1 instead of 4.
            assertEquals(-1, exchange(socket, 4, 2, "vrcon status").getRequestId());
            RconPacket reply = exchange(socket, 7, 3, "pw");
            assertEquals(7, reply.getRequestId());
            assertEquals(2, reply.getType());
            // The only reply to the login: the next packet answers the next command.
            assertEquals(8, exchange(socket, 8, 2, " ").getRequestId());
        }
        try (Socket socket = connect()) {
            // A wrong password gets id -1, and then the server closes the connection.
            assertEquals(-1, exchange(socket, 7, 3, "wrong").getRequestId());
            assertClosed(socket);
        }
    }

    @Test
    void runsProxyCommandsAndReportsTheirOutcome() throws IOException {
        // Every reply is held back at least 200 ms, which the elapsed-time check below measures in
        // nanoseconds.
        start("response-delay-ms=200\n");
        proxy.getCommandManager().register(proxy.getCommandManager().metaBuilder("two").build(),
                (SimpleCommand) invocation -> {
                    invocation.source().sendMessage(Component.text("one"));
                    invocation.source().sendMessage(Component.text("two"));
                });
        proxy.getCommandManager().register(proxy.getCommandManager().metaBuilder("boom").build(),
                (SimpleCommand) invocation -> {
                    throw new IllegalStateException("boom");
                });
        try (Socket socket = login()) {
            long before = System.nanoTime();
            RconPacket reply = exchange(socket, 5, 2, "two");
            assertTrue(System.nanoTime() - before >= 200_000_000L);
            assertEquals(5, reply.getRequestId());
            assertEquals(0, reply.getType());
            // Each message sent to the source becomes one line of the reply body.
            assertEquals("one\ntwo", reply.getBody());
            // An unknown command still gets a reply, carrying this text.
            assertEquals("Unknown or unexecutable command: nope", exchange(socket, 6, 2, "nope").getBody());
            // A blank command gets an empty body rather than the unknown-command text.
            assertEquals("", exchange(socket, 7, 2, "  ").getBody());
            // A command that throws still gets a reply, and it starts with this prefix.
            assertTrue(exchange(socket, 8, 2, "boom").getBody().startsWith("Error while executing command: "));
        }
    }

    @Test
    void closesDisallowedAddressesAndClientsBeyondMaxClients() throws IOException {
        start("max-clients=1\n");
        // With max-clients=1, the logged-in first client fills the only slot, so the second is
        // closed without a reply.
        try (Socket first = login(); Socket second = connect()) {
            assertClosed(second);
        }
        writeConfig("allowed-ips=10.9.8.7\n");
        run("vrcon reload");
        try (Socket socket = connect()) {
            assertClosed(socket);
        }
    }

    @Test
    void statusShowsStatePortAndConnections() throws IOException {
        start("");
        try (Socket socket = login()) {
            // The logged-in socket is still open, so it counts as one connection.
            assertEquals("RCON server: running\nPort: " + port + "\nConnections: 1", run("vrcon status"));
        }
    }

    @Test
    void reloadTakesNewPortAndPassword() throws IOException {
        start("");
        int oldPort = port;
        // writeConfig chooses a fresh port, and the replace turns password=pw into password=new,
        // so both change before the reload.
        writeConfig("");
        Files.writeString(dataDirectory.resolve("config.properties"),
                Files.readString(dataDirectory.resolve("config.properties")).replace("pw", "new"));
        assertEquals("RCON config reloaded.", run("vrcon reload"));
        try (Socket socket = connect()) {
            assertEquals(1, exchange(socket, 1, 3, "new").getRequestId());
        }
        // After the reload nothing listens on the old port any more, so connecting there is
        // refused.
        port = oldPort;
        assertThrows(ConnectException.class, this::connect);
    }

    @Test
    void stopAndStart() throws IOException {
        start("");
        assertEquals("RCON server stopped.", run("vrcon stop"));
        assertThrows(ConnectException.class, this::connect);
        // START in capitals is accepted, and the login below shows the server is listening again.
        assertEquals("RCON server start requested.", run("vrcon START"));
        login().close();
    }

    @Test
    void misuseGetsUsageUnknownSubcommandOrRefusal() throws IOException {
        start("");
        assertEquals("Usage: /vrcon <reload|status|start|stop>", run("vrcon"));
        assertEquals("Unknown subcommand: Bogus", run("vrcon Bogus"));
        // This source is denied every permission. executeAsync completing false shows the command
        // refused it, and the later login shows vrcon stop never ran.
        CommandSource player = new CommandSource() {
            @Override
            public Tristate getPermissionValue(String permission) {
                return Tristate.FALSE;
            }
        };
        assertFalse(proxy.getCommandManager().executeAsync(player, "vrcon stop").join());
        login().close();
    }

    @Test
    void shutdownClosesListenerAndClients() throws IOException {
        start("");
        try (Socket socket = login()) {
            // Shutdown has to close connected clients as well as the listener.
            proxy.shutdown();
            assertClosed(socket);
        }
        assertThrows(ConnectException.class, this::connect);
    }
}
