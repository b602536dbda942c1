// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** An NPC that a player rides. */
public class NPCMountComponent {
    private static final ComponentType<EntityStore, NPCMountComponent> COMPONENT_TYPE = new ComponentType<>(NPCMountComponent.class);
    private final PlayerRef ownerPlayerRef;

    public NPCMountComponent(PlayerRef ownerPlayerRef) {
        this.ownerPlayerRef = ownerPlayerRef;
    }

    public PlayerRef getOwnerPlayerRef() {
        return ownerPlayerRef;
    }

    public static ComponentType<EntityStore, NPCMountComponent> getComponentType() {
        return COMPONENT_TYPE;
    }
}
