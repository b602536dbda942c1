// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Marks an entity that despawns naturally. */
public class DespawnComponent {
    private static final ComponentType<EntityStore, DespawnComponent> COMPONENT_TYPE = new ComponentType<>(DespawnComponent.class);

    public static ComponentType<EntityStore, DespawnComponent> getComponentType() {
        return COMPONENT_TYPE;
    }
}
