// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashMap;
import java.util.Map;

/** One run of a command: who typed it and the words bound to its arguments. */
public class CommandContext {
    private final PlayerRef sender;
    private final Map<Object, String> arguments = new HashMap<>();

    public CommandContext(PlayerRef sender) {
        this.sender = sender;
    }

    public PlayerRef getSender() {
        return sender;
    }

    public void bind(Object argument, String word) {
        arguments.put(argument, word);
    }

    public String getWord(Object argument) {
        return arguments.get(argument);
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }
}
