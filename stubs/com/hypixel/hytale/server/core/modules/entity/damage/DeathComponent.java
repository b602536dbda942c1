// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Added to an entity when it dies. */
public class DeathComponent {
    private static final ComponentType<EntityStore, DeathComponent> COMPONENT_TYPE = new ComponentType<>(DeathComponent.class);

    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return COMPONENT_TYPE;
    }
}
