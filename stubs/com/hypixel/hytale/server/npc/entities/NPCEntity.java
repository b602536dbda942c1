// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

/** An NPC: its role and when it spawned. */
public class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> COMPONENT_TYPE = new ComponentType<>(NPCEntity.class);
    private final String roleName;
    private final Instant spawnInstant;

    public NPCEntity(String roleName, Instant spawnInstant) {
        this.roleName = roleName;
        this.spawnInstant = spawnInstant;
    }

    public String getRoleName() {
        return roleName;
    }

    public Instant getSpawnInstant() {
        return spawnInstant;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return COMPONENT_TYPE;
    }
}
