// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/** A command with its sub-commands and required arguments; it needs the permission "command.NAME" unless told otherwise. */
public abstract class CommandBase {
    private final String name;
    private final String description;
    private String permission;
    private final Map<String, CommandBase> subCommands = new LinkedHashMap<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();

    protected CommandBase(String name, String description) {
        this.name = name;
        this.description = description;
        this.permission = "command." + name;
    }

    public String getName() {
        return name;
    }

    protected void requireNoPermission() {
        permission = null;
    }

    public void addSubCommand(CommandBase command) {
        subCommands.put(command.name.toLowerCase(Locale.ROOT), command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        requiredArgs.add(arg);
        return arg;
    }

    protected abstract void executeSync(CommandContext ctx);

    /** Runs the typed words from index i on: the sub-command they name, else this command with its arguments bound. */
    public void run(PlayerRef sender, String[] words, int i, String path) {
        if (i < words.length) {
            CommandBase sub = subCommands.get(words[i].toLowerCase(Locale.ROOT));
            if (sub != null) {
                sub.run(sender, words, i + 1, path + " " + sub.name);
                return;
            }
        }
        if (permission != null && !PermissionsModule.get().hasPermission(sender.getUuid(), permission)) {
            sender.sendMessage(Message.raw("You do not have permission to use this command!"));
            return;
        }
        if (words.length - i != requiredArgs.size()) {
            StringBuilder usage = new StringBuilder("Usage: " + path);
            for (RequiredArg<?> arg : requiredArgs) usage.append(" <").append(arg.getName()).append(">");
            if (!subCommands.isEmpty()) usage.append(" [").append(String.join("|", subCommands.keySet())).append("]");
            sender.sendMessage(Message.raw(usage + " - " + description));
            return;
        }
        CommandContext ctx = new CommandContext(sender);
        for (RequiredArg<?> arg : requiredArgs) ctx.bind(arg, words[i++]);
        executeSync(ctx);
    }
}
