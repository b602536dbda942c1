// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The running server: its worlds, online players, and what plugins registered. */
public class Universe {
    private static volatile Universe instance;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();
    private final ComponentRegistry<EntityStore> entityStoreRegistry = new ComponentRegistry<>();
    private final CommandRegistry commandRegistry = new CommandRegistry();

    /** A new universe, with no worlds yet, becomes the current one, with permissions of its own. */
    public Universe() {
        new PermissionsModule();
        instance = this;
    }

    public static Universe get() {
        return instance;
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }

    public World addWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new World(n, entityStoreRegistry));
    }

    public PlayerRef getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public void addPlayer(PlayerRef player) {
        players.put(player.getUuid(), player);
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }
}
