// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** An entity's lasting UUID. */
public class UUIDComponent {
    private static final ComponentType<EntityStore, UUIDComponent> COMPONENT_TYPE = new ComponentType<>(UUIDComponent.class);
    private final UUID uuid;

    public UUIDComponent(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
        return COMPONENT_TYPE;
    }
}
