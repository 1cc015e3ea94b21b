// Stand-in for the Velocity proxy's API, written from this plug-in's calls alone; not the real API.
package com.velocitypowered.api.command;

import com.velocitypowered.api.permission.Tristate;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: it receives the messages and holds permissions. */
public interface CommandSource extends Audience {
    Tristate getPermissionValue(String permission);

    default boolean hasPermission(String permission) {
        return getPermissionValue(permission) == Tristate.TRUE;
    }
}
