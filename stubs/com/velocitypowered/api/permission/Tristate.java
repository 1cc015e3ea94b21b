// Stand-in for the Velocity proxy's API, written from this plug-in's calls alone; not the real API.
package com.velocitypowered.api.permission;

/** A permission check's answer. */
public enum Tristate {
    TRUE, FALSE
}
