package com.draverex.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.permission.Tristate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Command source used for commands executed through RCON clients.
 *
 * Messages are collected into a buffer that is flushed back as the RCON response body.
 * This source grants every permission.
 */
public final class RconCommandSource implements CommandSource {

    /**
     * Copy-on-write because output may be added on other threads than the one that reads it in
     * getOutput.
     */
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(Component message) {
        if (message != null) {
            messages.add(message);
        }
    }

    @Override
    public void sendMessage(ComponentLike message) {
        if (message != null) {
            messages.add(message.asComponent());
        }
    }

    @Override
    public Tristate getPermissionValue(String permission) {
        // Every permission check succeeds, so RCON clients can run any proxy command.
        return Tristate.TRUE;
    }

    /**
     * Returns all collected output as a plain-text string.
     */
    public String getOutput() {
        StringBuilder builder = new StringBuilder();
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        for (Component message : messages) {
            // Messages are joined by single newlines; no messages gives an empty string.
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(plain.serialize(message));
        }
        return builder.toString();
    }
}
