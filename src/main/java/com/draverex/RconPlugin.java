/*
 * Ties the RCON listener to the proxy lifecycle. On proxy initialization it loads the config,
 * registers the /vrcon admin command and calls reload(); on proxy shutdown it stops the listener.
 * reload(), startRcon() and stopRcon() are synchronized on the plugin, so the admin command and
 * the lifecycle events cannot start or stop listeners at the same time. RconConnection reaches the
 * proxy's command manager and the shared executor through this object.
 */
package com.draverex;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;
import com.draverex.command.RconAdminCommand;
import com.draverex.config.RconConfig;
import com.draverex.rcon.RconServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

/**
 * Velocity RCON plugin.
 *
 * Adds a Minecraft-compatible RCON (Remote Console) server to a Velocity proxy,
 * allowing all proxy commands to be executed remotely.
 */
@Plugin(
        id = "velocity-rcon",
        name = "Velocity RCON",
        version = "1.0.0",
        description = "Adds an RCON (Remote Console) server to the Velocity proxy.",
        url = "https://plugins.example/remote-console",
        authors = {"SampleTeam", "SampleDev"}
)
public class RconPlugin {

    private final ProxyServer server;
    private final Path dataDirectory;
    private final Logger logger;
    // Injected executor that RconConnection uses to write command replies, reached through
    // getExecutor().
    private final ExecutorService executor;

    // Both fields are volatile so the unsynchronized getters see what the synchronized lifecycle
    // methods last wrote. Each getter copies the field into a local so that its null check and its
    // call use the same object.
    private volatile RconConfig config;
    private volatile RconServer rconServer;

    @Inject
    public RconPlugin(ProxyServer server,
                      @DataDirectory Path dataDirectory,
                      Logger logger,
                      ExecutorService executor) {
        this.server = server;
        this.dataDirectory = dataDirectory;
        this.logger = logger;
        this.executor = executor;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // The config is loaded here so it is set before /vrcon can run. reload() below then reads
        // the file again and starts the server.
        config = RconConfig.load(dataDirectory, logger);

        server.getCommandManager().register(
                server.getCommandManager().metaBuilder("vrcon")
                        .aliases("draverex")
                        .plugin(this)
                        .build(),
                new RconAdminCommand(this)
        );

        reload();
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        stopRcon();
    }

    /**
     * Reloads the configuration and (re)starts the RCON server if it is enabled.
     */
    public synchronized void reload() {
        // The old listener is stopped first so its port is free before the new one binds. An
        // RconServer keeps the config it was built with, so a restart is what carries changed
        // settings to the listener.
        stopRcon();
        config = RconConfig.load(dataDirectory, logger);
        if (!config.isEnabled()) {
            logger.warn("RCON is disabled (enabled=false), the RCON server will not start.");
            return;
        }
        startRcon();
    }

    /**
     * Starts the RCON server if not already running.
     */
    public synchronized void startRcon() {
        if (rconServer != null && rconServer.isRunning()) {
            logger.info("RCON server is already running.");
            return;
        }
        // The new server gets the current config snapshot. rconServer is assigned only after
        // start() succeeds, so a failed bind leaves it null and isRconRunning() reports false.
        RconServer next = new RconServer(this, config, logger);
        try {
            next.start();
            rconServer = next;
        } catch (IOException e) {
            logger.error("Failed to start RCON server on {}:{}: {}",
                    config.getHost(), config.getPort(), e.getMessage());
            rconServer = null;
        }
    }

    /**
     * Stops the RCON server if running.
     */
    public synchronized void stopRcon() {
        if (rconServer != null) {
            rconServer.shutdown();
            rconServer = null;
        }
    }

    /**
     * Returns whether the RCON server is currently running.
     */
    public boolean isRconRunning() {
        RconServer current = rconServer;
        return current != null && current.isRunning();
    }

    /**
     * Returns the configured RCON port, or -1 if none.
     */
    public int getRconPort() {
        RconConfig current = config;
        // -1 appears only before the first config load. After that the configured port is returned
        // even while the server is stopped.
        return current != null ? current.getPort() : -1;
    }

    /**
     * Returns the current number of active RCON connections.
     */
    public int getRconConnectionCount() {
        RconServer current = rconServer;
        return current != null ? current.getConnectionCount() : 0;
    }

    public ProxyServer getServer() {
        return server;
    }

    public RconConfig getConfig() {
        return config;
    }

    public Logger getLogger() {
        return logger;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
