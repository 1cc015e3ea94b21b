// Stand-in for the Velocity proxy: starts this plug-in and feeds it console commands; not the real proxy.
package com.velocitypowered.proxy;

import com.draverex.RconPlugin;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Creates RconPlugin with Guice, sends it the proxy's events and runs commands. */
public final class StandInProxy implements ProxyServer {

    /** The console: holds every permission and prints each message as plain text. */
    private static final CommandSource CONSOLE = new CommandSource() {
        @Override
        public void sendMessage(Component message) {
            System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }

        @Override
        public Tristate getPermissionValue(String permission) {
            return Tristate.TRUE;
        }
    };

    private final StandInCommandManager commandManager = new StandInCommandManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final RconPlugin plugin;

    public StandInProxy(Path dataDirectory) {
        Logger logger = LoggerFactory.getLogger("velocity-rcon");
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(ExecutorService.class).toInstance(executor);
        }).getInstance(RconPlugin.class);
        fire(new ProxyInitializeEvent());
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of(args.length > 0 ? args[0] : "plugins/velocity-rcon"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            try {
                if (!proxy.commandManager.executeAsync(CONSOLE, line).join()) {
                    System.out.println("Unknown command.");
                }
            } catch (CompletionException e) {
                e.getCause().printStackTrace();
            }
        }
        proxy.shutdown();
    }

    /** Calls each of the plug-in's @Subscribe methods that takes this event. */
    private void fire(Object event) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)
                    && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    // A @Subscribe method that throws is wrapped and propagates to whoever fired
                    // the event. Velocity instead logs a listener's exception and goes on.
                    method.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Sends ProxyShutdownEvent and shuts the plug-in executor down. */
    public void shutdown() {
        fire(new ProxyShutdownEvent());
        executor.shutdown();
    }

    @Override
    public CommandManager getCommandManager() {
        return commandManager;
    }
}
