// Stand-in for the Velocity proxy's API, written from this plug-in's calls alone; not the real API.
package com.velocitypowered.api.event.proxy;

/** Sent when the proxy stops. */
public final class ProxyShutdownEvent {
}
