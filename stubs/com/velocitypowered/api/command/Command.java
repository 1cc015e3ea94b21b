// Stand-in for the Velocity proxy's API, written from this plug-in's calls alone; not the real API.
package com.velocitypowered.api.command;

/** A command that can be registered with the CommandManager. */
public interface Command {
}
