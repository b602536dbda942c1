// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** An online player: who they are, their entity and world, and the chat lines they got. */
public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> COMPONENT_TYPE = new ComponentType<>(PlayerRef.class);
    private final UUID uuid;
    private final String username;
    private final Ref<EntityStore> reference;
    private final World world;
    private final List<String> chat = new CopyOnWriteArrayList<>();

    public PlayerRef(UUID uuid, String username, Ref<EntityStore> reference, World world) {
        this.uuid = uuid;
        this.username = username;
        this.reference = reference;
        this.world = world;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return COMPONENT_TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public World getWorld() {
        return world;
    }

    public List<String> getChat() {
        return chat;
    }

    /**
     * This stub keeps each message's text in its chat list and prints it to standard output,
     * unlike the real server, which sends the message to the player's client.
     */
    public void sendMessage(Message message) {
        chat.add(message.getText());
        System.out.println("[" + username + "] " + message.getText());
    }
}
