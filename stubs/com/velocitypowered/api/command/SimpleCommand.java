// Stand-in for the Velocity proxy's API, written from this plug-in's calls alone; not the real API.
package com.velocitypowered.api.command;

/** A command that gets its arguments split on spaces. */
public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    /** One run of the command. */
    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
