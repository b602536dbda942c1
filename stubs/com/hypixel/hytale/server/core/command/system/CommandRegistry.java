// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The root commands that plugins registered, by name. */
public class CommandRegistry {
    private final Map<String, CommandBase> commands = new ConcurrentHashMap<>();

    public void registerCommand(CommandBase command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    /** Runs a line a player typed, such as "gpop tagreset Bob". */
    public void dispatch(PlayerRef sender, String line) {
        String[] words = line.trim().split("\\s+");
        CommandBase command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + words[0]));
        } else {
            command.run(sender, words, 1, "/" + command.getName());
        }
    }
}
