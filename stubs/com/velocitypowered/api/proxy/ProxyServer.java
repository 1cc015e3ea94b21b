// Stand-in for the Velocity proxy's API, written from this plug-in's calls alone; not the real API.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;

/** The proxy, as a plug-in sees it. */
public interface ProxyServer {
    CommandManager getCommandManager();
}
