// Stand-in for the Velocity proxy's API, written from this plug-in's calls alone; not the real API.
package com.velocitypowered.api.command;

import java.util.Collection;

/** The aliases a command is registered under. */
public interface CommandMeta {
    Collection<String> getAliases();

    /** Made by CommandManager.metaBuilder. */
    interface Builder {
        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
