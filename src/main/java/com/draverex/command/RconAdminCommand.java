/*
 * Handles /vrcon for sources with draverex.admin. It maps the first argument, ignoring case, to
 * the plugin's reload, status, start and stop operations and answers the sender with coloured
 * text. Arguments after the first are ignored, and an empty call gets the usage line.
 */
package com.draverex.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.draverex.RconPlugin;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Admin command (/vrcon) to manage the RCON server at runtime.
 */
public final class RconAdminCommand implements SimpleCommand {

    private final RconPlugin plugin;

    public RconAdminCommand(RconPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        if (args.length == 0) {
            source.sendMessage(Component.text(
                    "Usage: /vrcon <reload|status|start|stop>", NamedTextColor.RED));
            return;
        }

        // Locale.ROOT keeps lowercasing independent of the server locale, so "RELOAD" and "Reload"
        // both select reload.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                plugin.reload();
                source.sendMessage(Component.text("RCON config reloaded.", NamedTextColor.GREEN));
            }
            case "status" -> {
                // The running state is read once so the label and its colour agree. Port and
                // connection count show -1 and 0 when there is no config or server.
                boolean running = plugin.isRconRunning();
                source.sendMessage(Component.text()
                        .append(Component.text("RCON server: ",
                                running ? NamedTextColor.GREEN : NamedTextColor.RED)
                                .append(Component.text(running ? "running" : "stopped",
                                        running ? NamedTextColor.GREEN : NamedTextColor.RED)))
                        .append(Component.newline())
                        .append(Component.text("Port: " + plugin.getRconPort()))
                        .append(Component.newline())
                        .append(Component.text("Connections: " + plugin.getRconConnectionCount()))
                        .build());
            }
            case "start" -> {
                plugin.startRcon();
                // The reply says only "requested" because startRcon() reports "already running"
                // and bind failures to the log, not to the sender.
                source.sendMessage(Component.text("RCON server start requested.", NamedTextColor.GREEN));
            }
            case "stop" -> {
                plugin.stopRcon();
                source.sendMessage(Component.text("RCON server stopped.", NamedTextColor.GREEN));
            }
            default -> source.sendMessage(Component.text(
                    "Unknown subcommand: " + args[0], NamedTextColor.RED));
        }
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return invocation.source().hasPermission("draverex.admin");
    }
}
