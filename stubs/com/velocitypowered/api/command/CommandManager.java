// Stand-in for the Velocity proxy's API, written from this plug-in's calls alone; not the real API.
package com.velocitypowered.api.command;

import java.util.concurrent.CompletableFuture;

/** Registers and runs the proxy's commands. */
public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);

    /** Completes false for an unknown or refused command, exceptionally when it throws. */
    CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine);
}
