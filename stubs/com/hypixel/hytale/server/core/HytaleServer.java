// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.joml.Vector3d;

/**
 * The server's start and console: loads the plugin named by manifest.json into a new universe with
 * one world, "default", and plays the host from console lines (see the README).
 */
public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1, task -> {
        Thread t = new Thread(task, "scheduler");
        t.setDaemon(true);
        return t;
    });

    private final JavaPlugin plugin;
    private final World world;
    private final Store<EntityStore> store;
    private final List<Ref<EntityStore>> entities = new ArrayList<>();
    private final Map<String, PlayerRef> players = new HashMap<>();

    /** Does what the server does with a plugin jar: builds its manifest's Main class, then setup() and start(). */
    public HytaleServer(Path dataDirectory) throws Exception {
        world = new Universe().addWorld("default");
        store = world.getEntityStore().getStore();
        JsonObject manifest;
        try (Reader in = new InputStreamReader(HytaleServer.class.getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(in).getAsJsonObject();
        }
        Class<?> main = Class.forName(manifest.get("Main").getAsString());
        plugin = (JavaPlugin) main.getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDirectory));
        plugin.enable();
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = new HytaleServer(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            try {
                String reply = server.perform(line);
                if (reply != null) System.out.println(reply);
            } catch (RuntimeException e) {
                System.out.println("bad line: " + line.trim() + " (" + e.getMessage() + ")");
            }
        }
        server.stop();
    }

    public void stop() {
        plugin.disable();
    }

    /** Does one console line, on the world's thread but for wait; returns what it prints, or null. */
    public String perform(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].equals("wait")) {
            try {
                Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
        String[] reply = new String[1];
        world.run(() -> reply[0] = act(w, line.trim()));
        return reply[0];
    }

    private String act(String[] w, String line) {
        switch (w[0]) {
            case "player": return join(w[1], w.length > 2 && w[2].equals("op"));
            case "give": {
                Inventory inventory = inventory(player(w[1]).getReference());
                inventory.getHotbar().setItemStackForSlot(inventory.getActiveHotbarSlot(), new ItemStack(w[2], Integer.parseInt(w[3])));
                return null;
            }
            case "npc": {
                StringJoiner made = new StringJoiner(" ");
                for (int i = w.length > 4 ? Integer.parseInt(w[4]) : 1; i > 0; i--) {
                    spawnNpc(store, w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                    made.add(String.valueOf(entities.size()));
                }
                return made.toString();
            }
            case "hit": {
                Damage damage = new Damage(new Damage.EntitySource(player(w[1]).getReference()), 1);
                return store.invoke(entity(w[2]), damage) ? "damage cancelled" : "damage dealt";
            }
            case "ride":
                store.addComponent(entity(w[2]), NPCMountComponent.getComponentType(), new NPCMountComponent(player(w[1])));
                return null;
            case "kill":
                store.addComponent(entity(w[1]), DeathComponent.getComponentType(), new DeathComponent());
                return null;
            case "remove":
                store.removeEntity(entity(w[1]), w.length > 2 ? RemoveReason.valueOf(w[2]) : RemoveReason.REMOVE);
                return null;
            case "craft": {
                CraftRecipeEvent.Pre craft = new CraftRecipeEvent.Pre(new CraftingRecipe(new MaterialQuantity(w[2])));
                return store.invoke(player(w[1]).getReference(), craft) ? "craft cancelled" : "crafted";
            }
            case "place": {
                Ref<EntityStore> ref = player(w[1]).getReference();
                PlaceBlockEvent place = new PlaceBlockEvent(inventory(ref).getActiveHotbarItem());
                return store.invoke(ref, place) ? "place cancelled" : "placed";
            }
            case "list": return list();
            default:
                if (w.length < 2 || !w[1].startsWith("/")) throw new IllegalArgumentException("unknown line");
                Universe.get().getCommandRegistry().dispatch(player(w[0]), line.substring(line.indexOf('/') + 1));
                return null;
        }
    }

    private String join(String name, boolean op) {
        Ref<EntityStore> ref = store.addEntity(AddReason.SPAWN);
        UUID uuid = UUID.nameUUIDFromBytes(("Player:" + name).getBytes(StandardCharsets.UTF_8));
        PlayerRef player = new PlayerRef(uuid, name, ref, world);
        store.addComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(uuid));
        store.addComponent(ref, PlayerRef.getComponentType(), player);
        store.addComponent(ref, Player.getComponentType(), new Player());
        if (op) PermissionsModule.get().addPermission(uuid, "*");
        Universe.get().addPlayer(player);
        players.put(name, player);
        entities.add(ref);
        return name + " is " + entities.size();
    }

    /** Spawns an NPC younger than all before it, numbered after them; call it on the store's world thread. */
    public Ref<EntityStore> spawnNpc(Store<EntityStore> into, String role, double x, double z) {
        Ref<EntityStore> ref = into.addEntity(AddReason.SPAWN);
        into.addComponent(ref, NPCEntity.getComponentType(), new NPCEntity(role, Instant.now().plusNanos(entities.size())));
        into.addComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        into.addComponent(ref, TransformComponent.getComponentType(), new TransformComponent(new Vector3d(x, 0, z)));
        into.addComponent(ref, DespawnComponent.getComponentType(), new DespawnComponent());
        entities.add(ref);
        return ref;
    }

    private String list() {
        StringJoiner lines = new StringJoiner("\n");
        for (int i = 0; i < entities.size(); i++) {
            Ref<EntityStore> ref = entities.get(i);
            if (!ref.isValid()) continue;
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            if (npc != null) {
                Vector3d pos = store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
                lines.add((i + 1) + " " + npc.getRoleName() + " " + (int) Math.floor(pos.x() / 32) + ":" + (int) Math.floor(pos.z() / 32)
                        + (store.getComponent(ref, DespawnComponent.getComponentType()) != null ? " despawns" : ""));
            } else {
                PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
                lines.add((i + 1) + " " + player.getUsername() + " holds "
                        + inventory(ref).getActiveHotbarItem());
            }
        }
        return lines.toString();
    }

    private Inventory inventory(Ref<EntityStore> player) {
        return store.getComponent(player, Player.getComponentType()).getInventory();
    }

    /** Entity number n, as the console counts them from 1. */
    public Ref<EntityStore> entity(String n) {
        int i = Integer.parseInt(n);
        if (i < 1 || i > entities.size() || !entities.get(i - 1).isValid()) throw new IllegalArgumentException("no entity " + n);
        return entities.get(i - 1);
    }

    public PlayerRef player(String name) {
        PlayerRef player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    public World getWorld() {
        return world;
    }
}
