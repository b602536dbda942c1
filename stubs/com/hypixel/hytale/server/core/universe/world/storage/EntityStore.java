// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;

/** A world's entity storage. */
public class EntityStore {
    private final Store<EntityStore> store;

    public EntityStore(ComponentRegistry<EntityStore> registry) {
        this.store = new Store<>(registry);
    }

    public Store<EntityStore> getStore() {
        return store;
    }
}
