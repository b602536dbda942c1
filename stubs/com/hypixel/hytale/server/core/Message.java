// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core;

/** A chat message. */
public class Message {
    private final String text;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public String getText() {
        return text;
    }
}
