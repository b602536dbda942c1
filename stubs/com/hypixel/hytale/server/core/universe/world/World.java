// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A world: its entities, touched only from its own thread. */
public class World {
    private final EntityStore entityStore;
    private final ExecutorService thread;

    public World(String name, ComponentRegistry<EntityStore> registry) {
        this.entityStore = new EntityStore(registry);
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "world-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    /** Queues work onto the world's thread. */
    public void execute(Runnable task) {
        thread.execute(task);
    }

    /** Runs work on the world's thread and waits for it; its exception is thrown here. */
    public void run(Runnable task) {
        try {
            thread.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }
}
