// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Permissions each player holds; "*" (an operator's) holds them all. */
public class PermissionsModule {
    private static PermissionsModule instance;
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();

    /** Made by each new universe, and from then on the current one. */
    public PermissionsModule() {
        instance = this;
    }

    public static PermissionsModule get() {
        return instance;
    }

    public void addPermission(UUID player, String permission) {
        permissions.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public boolean hasPermission(UUID player, String permission) {
        Set<String> held = permissions.getOrDefault(player, Set.of());
        return held.contains("*") || held.contains(permission);
    }
}
