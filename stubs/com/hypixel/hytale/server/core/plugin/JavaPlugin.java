// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

/** A plugin the server loads: set up, started, and shut down with the server. */
public abstract class JavaPlugin {
    private final Path dataDirectory;

    protected JavaPlugin(JavaPluginInit init) {
        this.dataDirectory = init.getDataDirectory();
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return Universe.get().getEntityStoreRegistry();
    }

    public CommandRegistry getCommandRegistry() {
        return Universe.get().getCommandRegistry();
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    /** What the server does once it built the plugin: setup(), then start(). */
    public final void enable() {
        setup();
        start();
    }

    /** What the server does when it stops. */
    public final void disable() {
        shutdown();
    }
}
