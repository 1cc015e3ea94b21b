// Stand-in for the Velocity proxy's API, written from this plug-in's calls alone; not the real API.
package com.velocitypowered.api.plugin;

/** Describes a plug-in to the proxy. */
public @interface Plugin {
    String id();

    String name();

    String version();

    String description();

    String url();

    String[] authors();
}
