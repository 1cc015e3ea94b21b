// Stand-in for the Velocity proxy's command manager, written from this plug-in's calls alone.
package com.velocitypowered.proxy;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps commands by alias (case ignored) and runs them off the caller's thread. */
public final class StandInCommandManager implements CommandManager {

    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                // The plugin argument is ignored here, unlike Velocity, which ties the command to
                // that plugin.
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> aliases;
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) {
            // Each command is cast to SimpleCommand here, so other kinds fail, unlike Velocity,
            // which also takes raw and Brigadier commands.
            commands.put(alias.toLowerCase(Locale.ROOT), (SimpleCommand) command);
        }
    }

    @Override
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine) {
        return CompletableFuture.supplyAsync(() -> {
            String[] words = cmdLine.trim().split(" +");
            SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
            SimpleCommand.Invocation invocation =
                    new Invocation(source, Arrays.copyOfRange(words, 1, words.length));
            if (command == null || !command.hasPermission(invocation)) {
                return false;
            }
            command.execute(invocation);
            return true;
        });
    }

    private record Invocation(CommandSource source, String[] arguments)
            implements SimpleCommand.Invocation {
    }
}
