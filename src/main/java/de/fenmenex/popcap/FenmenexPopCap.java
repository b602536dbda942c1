package de.fenmenex.popcap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.mounts.NPCMountComponent;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * FenmenexPopCap - Limits the number of NPCs per chunk column.
 *
 * In a configurable interval the plugin scans all NPCs in all loaded chunks of all
 * worlds. If a 32x32 column holds more NPCs than allowed, the youngest surplus ones
 * are removed, so at most the configured count remains.
 *
 * Exempted from the cap - neither counted nor removed:
 *   - creatures ridden by a player,
 *   - creatures a player marked with a Pet Tag,
 *   - NPCs whose role is listed in exemptRoles (exact name, or a prefix ending in *).
 *
 * Pet Tag: hit a creature with it in hand to tag it, which consumes one tag. Hitting
 * your own tagged creature again untags it; no tag is given back. The hit itself deals
 * no damage. Tagged creatures get their DespawnComponent removed.
 */
public class FenmenexPopCap extends JavaPlugin {

    private static FenmenexPopCap INSTANCE;

    // Pet Tag item
    static final String TAG_ITEM = "Fenmenex_Pet_Tag";

    // Roles the cap must never count or remove: Fenmenex's display NPCs that some plugin
    // re-creates anyway - culling those only makes them blink. Entries ending with
    // a star match a whole set (prefix). Animal/mob roles are NOT listed.
    static final List<String> DEFAULT_EXEMPT_ROLES = List.of(
            "FenmenexArmorStandStatic",
            "FenmenexMerchantNPC",
            "FenmenexMerchantMarker",
            "FenmenexMed_FurnitureMerchant",
            "FenmenexPetsShopNPC",
            "FenmenexPets_Pet",
            "FenmenexText_Char",
            "FenmenexFakePlayer",
            "FenmenexZooNPC"
    );

    // Config
    private static class PopCapConfig {
        int maxEntitiesPerChunk = 30;
        int scanIntervalSeconds = 30;
        int maxTaggedPerPlayer = 10;        // how many creatures one player can have tagged at once
        boolean craftingEnabled = true;
        List<String> exemptRoles = new ArrayList<>(DEFAULT_EXEMPT_ROLES);
    }

    // Documentation written next to each config key as "_<key>"
    static final Map<String, String> CONFIG_DOCS = new LinkedHashMap<>();

    /* Prebuilt index of config.exemptRoles (lower-cased exact names and prefixes), so the
       per-NPC check is a set lookup. Rebuilt in loadConfig() and replaced as a whole;
       volatile so the scan threads see the current index. */
    private volatile Set<String> exemptExact = Set.of();
    private volatile List<String> exemptPrefixes = List.of();

    // Rebuilds the exempt index from config.exemptRoles. Duplicate entries collapse in the set.
    private void rebuildExemptIndex() {
        Set<String> exact = new HashSet<>();
        List<String> prefixes = new ArrayList<>();
        if (config.exemptRoles != null) {
            for (String role : config.exemptRoles) {
                if (role == null) continue;
                // Entries are trimmed and lower-cased with Locale.ROOT so that matching does not
                // depend on the server's locale. isExemptRole lowers the role the same way.
                String r = role.trim().toLowerCase(Locale.ROOT);
                if (r.isEmpty()) continue;
                if (r.endsWith("*")) {
                    // A lone "*" is dropped rather than turned into an empty prefix, which would
                    // have matched every role.
                    if (r.length() > 1) prefixes.add(r.substring(0, r.length() - 1));
                } else {
                    exact.add(r);
                }
            }
        }
        // Both fields are replaced with new collections and never mutated in place. A scan reading
        // the old index during a rebuild therefore still sees a complete set.
        exemptExact = exact;
        exemptPrefixes = prefixes;
    }

    // Case-insensitive match against the exempt index.
    boolean isExemptRole(String roleName) {
        // A null role is never exempt, so that NPC stays subject to the cap.
        if (roleName == null) return false;
        String role = roleName.toLowerCase(Locale.ROOT);
        if (exemptExact.contains(role)) return true;
        for (String prefix : exemptPrefixes) {
            if (role.startsWith(prefix)) return true;
        }
        return false;
    }

    // State
    private PopCapConfig config = new PopCapConfig();
    private ScheduledFuture<?> scanTask = null;

    // NPC info for scan logic
    private static class NPCInfo {
        final Ref<EntityStore> ref;
        final Instant spawnInstant;
        NPCInfo(Ref<EntityStore> ref, Instant spawnInstant) {
            this.ref = ref;
            this.spawnInstant = spawnInstant;
        }
    }

    // Pet tags - up to maxTaggedPerPlayer per player, persisted to tags.json in the data directory.
    // A tagged creature gets its DespawnComponent removed.
    // Untagging gives no tag back (no refund).
    // Maps are concurrent: systems, commands and the scan may run on different threads.

    // on-disk shape: {"players": { "<playerUUID>": {"name": "...", "entities": ["<entityUUID>", ...]} } }
    private static class TagPlayerData {
        String name = "";
        List<String> entities = new ArrayList<>();
    }
    private static class TagFile {
        Map<String, TagPlayerData> players = new LinkedHashMap<>();
    }

    private final Map<UUID, Set<UUID>> tagsByPlayer = new ConcurrentHashMap<>();   // playerUUID -> tagged entity UUIDs
    private final Map<UUID, UUID> tagOwner = new ConcurrentHashMap<>();            // entityUUID -> playerUUID (reverse index)
    private final Map<UUID, String> tagPlayerNames = new ConcurrentHashMap<>();    // playerUUID -> name (shown even offline)

    static {
        CONFIG_DOCS.put("maxEntitiesPerChunk",
                "Most living NPCs allowed per chunk column (32x32 blocks). Every scan removes the youngest NPCs above this number. 0 = remove every NPC that is not ridden, pet-tagged or an exempt role. Default 30");
        CONFIG_DOCS.put("scanIntervalSeconds",
                "Seconds between two scans of all loaded chunks in all worlds. Minimum 10. Default 30");
        CONFIG_DOCS.put("maxTaggedPerPlayer",
                "Pet Tag slots per player = creatures one player may mark as exempt from the cap and from natural despawning. Default 10");
        CONFIG_DOCS.put("craftingEnabled",
                "true = the Pet Tag can be crafted at the Farming Bench, false = recipe disabled (tags already in the world keep working). Default true");
        CONFIG_DOCS.put("exemptRoles",
                "NPC role names the cap never counts and never removes: shop keepers, armor stands, pets, holograms and other NPCs their plugins re-create within seconds anyway (culling those only makes them blink). Exact role name, or a name ending in * to cover a whole family (e.g. FenmenexMerchant*). Default = the Fenmenex display NPCs listed here");
    }

    public FenmenexPopCap(@Nonnull JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // INSTANCE must be set before the systems and commands are registered, because the static
        // systems and commands reach config and the tag maps only through it.
        INSTANCE = this;
        loadConfig();
        // Tags are loaded before the systems are registered, so the first hit, death or removal
        // already sees the persisted owners.
        loadTags();

        getEntityStoreRegistry().registerSystem(new TagDamageSystem());  // tag a creature by hitting it
        getEntityStoreRegistry().registerSystem(new TagDeathSystem());   // untag on death + no tag back
        getEntityStoreRegistry().registerSystem(new TagRemoveSystem());  // untag when the entity is removed
        getEntityStoreRegistry().registerSystem(new CraftBlockSystem()); // disable recipe if crafting is disabled
        getEntityStoreRegistry().registerSystem(new PlaceCancelSystem()); // prevent the pet tag item from being placed

        getCommandRegistry().registerCommand(new Root());
    }

    @Override
    protected void start() {
        final int scanIntervalSeconds = config.scanIntervalSeconds;

        // The interval is read once here. A later change to scanIntervalSeconds needs a restart to
        // change the schedule. The first scan runs one full interval after start.
        scanTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                Universe universe = Universe.get();
                // Each world is scanned on its own thread through world.execute rather than on the
                // scheduler thread. An exception in one world is swallowed, so it neither stops
                // other worlds nor cancels the repeating task.
                universe.getWorlds().forEach((worldName, world) -> {
                    world.execute(() -> {
                        try { scanWorld(world); } catch (Exception ignore) {}
                    });
                });
            } catch (Exception ignore) {}
        }, scanIntervalSeconds, scanIntervalSeconds, TimeUnit.SECONDS);
    }

    @Override
    protected void shutdown() {
        if (scanTask != null) {
            // false lets a scan dispatch already running finish. Scans that were already queued
            // with world.execute are not affected by this cancel.
            scanTask.cancel(false);
        }
    }

    // Config persistence

    private void loadConfig() {
        Path data = getDataDirectory();
        Path configFile = data.resolve("config.json");

        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        String original = null;
        JsonObject existing = new JsonObject();
        boolean unreadable = false;
        try {
            if (Files.exists(configFile)) {
                original = Files.readString(configFile);
                // Keys missing from the file keep the field defaults from PopCapConfig. An
                // unreadable file leaves the previous or default config, and the sanitize step
                // below still applies; the file itself is then left as it is.
                PopCapConfig loaded = gson.fromJson(original, PopCapConfig.class);
                if (loaded != null) config = loaded;
                try {
                    JsonElement el = JsonParser.parseString(original);
                    if (el.isJsonObject()) existing = el.getAsJsonObject();
                } catch (Exception ignore) {}
            } else {
                Files.createDirectories(data);
            }
        } catch (Exception e) { unreadable = true; }

        // Sanitize
        if (config.maxEntitiesPerChunk < 0) config.maxEntitiesPerChunk = 0;
        // Values below 10 are raised to 10. This keeps the scan from running on every short tick,
        // since each scan walks every NPC in every world.
        if (config.scanIntervalSeconds < 10) config.scanIntervalSeconds = 10;
        if (config.maxTaggedPerPlayer < 0) config.maxTaggedPerPlayer = 0;
        // An explicit null in the file restores the default list. An empty list is kept as it is
        // and exempts no roles.
        if (config.exemptRoles == null) config.exemptRoles = new ArrayList<>(DEFAULT_EXEMPT_ROLES);
        rebuildExemptIndex();

        // Rewrite the canonical file (documentation comments + current values), preserving Keys we do not know
        try {
            JsonObject merged = new JsonObject();
            JsonObject valuesJson = gson.toJsonTree(config).getAsJsonObject();
            for (var doc : CONFIG_DOCS.entrySet()) {
                // Each value is written right after its "_key" documentation line. The doc text is
                // regenerated every load, so edits to "_" keys are overwritten.
                merged.addProperty("_" + doc.getKey(), doc.getValue());
                merged.add(doc.getKey(), valuesJson.get(doc.getKey()));
            }
            for (var entry : existing.entrySet()) {
                String key = entry.getKey();
                if (merged.has(key)) continue;
                // Stale "_key" doc entries for known keys are dropped here. Unknown keys,
                // including unknown "_" keys, are carried over unchanged.
                if (key.startsWith("_") && CONFIG_DOCS.containsKey(key.substring(1))) continue;
                merged.add(key, entry.getValue());
            }
            String now = gson.toJson(merged);
            // The file is only rewritten when its content differs, so a file that is already
            // canonical is left untouched. Writing to a temp file and then moving it avoids
            // leaving a half-written config.
            if (!unreadable && !now.equals(original)) {
                Path tmp = configFile.resolveSibling("config.json.tmp");
                Files.writeString(tmp, now);
                Files.move(tmp, configFile, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (Exception ignore) {}
    }

    // Pet-tag persistence ----------------------------------------------------

    private Path tagFilePath() {
        return getDataDirectory().resolve("tags.json");
    }

    // Loads persisted tags into memory on startup.
    private void loadTags() {
        Path file = tagFilePath();
        if (!Files.exists(file)) return;
        try {
            Gson gson = new Gson();
            TagFile data = gson.fromJson(new String(Files.readAllBytes(file)), TagFile.class);
            if (data == null || data.players == null) return;
            for (var e : data.players.entrySet()) {
                // A malformed player key throws and ends the whole load through the outer catch. A
                // malformed entity UUID only skips that one entry.
                UUID owner = UUID.fromString(e.getKey());
                TagPlayerData pd = e.getValue();
                if (pd == null || pd.entities == null) continue;
                Set<UUID> set = ConcurrentHashMap.newKeySet();
                for (String es : pd.entities) {
                    try {
                        UUID eu = UUID.fromString(es);
                        set.add(eu);
                        // The reverse index is filled together with the per-player sets, so
                        // isTagged and tagCount agree from the start.
                        tagOwner.put(eu, owner);
                    } catch (IllegalArgumentException ignore) {}
                }
                tagsByPlayer.put(owner, set);
                if (pd.name != null) tagPlayerNames.put(owner, pd.name);
            }
        } catch (Exception ignore) {}
    }

    // Persists the in-memory tags (write temp file, then rename).
    private synchronized void saveTags() {
        try {
            Files.createDirectories(getDataDirectory());
            TagFile data = new TagFile();
            for (var e : tagsByPlayer.entrySet()) {
                // Players with no tags left are not written, so their names drop out of the file
                // on the next save.
                if (e.getValue().isEmpty()) continue;
                TagPlayerData pd = new TagPlayerData();
                pd.name = tagPlayerNames.getOrDefault(e.getKey(), "");
                for (UUID u : e.getValue()) pd.entities.add(u.toString());
                data.players.put(e.getKey().toString(), pd);
            }
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Path file = tagFilePath();
            Path tmp = file.resolveSibling("tags.json.tmp");
            Files.write(tmp, gson.toJson(data).getBytes());
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignore) {}
    }

    // How many creatures this player currently has tagged.
    private int tagCount(UUID player) {
        Set<UUID> s = tagsByPlayer.get(player);
        return s == null ? 0 : s.size();
    }

    // True if this entity is already tagged.
    private boolean isTagged(UUID entityUuid) {
        return tagOwner.containsKey(entityUuid);
    }

    // Removes a tag (memory + persisted file). Returns the previous owner UUID, or null if it was not tagged.
    // No tag is handed back to the player - the slot stays free until they re-tag something.
    private UUID untagEntity(UUID entityUuid) {
        // Removing from tagOwner first makes this return null on a second call for the same
        // entity. A death followed by a removal therefore notifies the owner only once.
        UUID owner = tagOwner.remove(entityUuid);
        if (owner == null) return null;
        Set<UUID> s = tagsByPlayer.get(owner);
        if (s != null) s.remove(entityUuid);
        saveTags();
        return owner;
    }

    // Sends a chat line to the owner if they are online (by UUID); silently skipped when offline.
    private void notifyOwnerIfOnline(UUID owner, String msg) {
        try {
            PlayerRef pr = Universe.get().getPlayer(owner);
            if (pr != null) pr.sendMessage(Message.raw(msg));
        } catch (Exception ignore) {}
    }

    // Pet-tag combat / death systems -----------------------------------------

    /** Tags or untags an NPC hit with the Pet Tag in hand; the hit deals no damage. */
    public class TagDamageSystem extends EntityEventSystem<EntityStore, Damage> {
        public TagDamageSystem() { super(Damage.class); }

        @Nullable
        public Query<EntityStore> getQuery() {
            // The empty archetype as query means this handler sees damage events for every entity.
            // The NPC check below narrows it down.
            return (Query<EntityStore>) Archetype.empty();
        }

        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            return (Set<Dependency<EntityStore>>) RootDependency.lastSet();
        }

        @Nullable
        public SystemGroup<EntityStore> getGroup() {
            // Runs in the filter-damage group, so the cancel below applies before damage is dealt.
            return DamageModule.get().getFilterDamageGroup();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
            Damage.Source source = damage.getSource();
            // Only damage caused by an entity:
            if(!(source instanceof Damage.EntitySource)) return;
            Ref<EntityStore> sourceEntity = ((Damage.EntitySource) source).getRef();
            if(sourceEntity == null || !sourceEntity.isValid()) return;
            PlayerRef playerRef = store.getComponent(sourceEntity, PlayerRef.getComponentType());
            if(playerRef == null) return;
            Player player = store.getComponent(sourceEntity, Player.getComponentType());
            if(player == null) return; //Is a Actual player
            //Lets get the Item this player has as active item
            Inventory inventory = player.getInventory();
            if(inventory == null) return;
            ItemStack activeStack = inventory.getActiveHotbarItem();

            if(activeStack == null || activeStack.isEmpty()) return;
            if(!TAG_ITEM.equals(activeStack.getItemId())) return;

            NPCEntity npc = archetypeChunk.getComponent(index, NPCEntity.getComponentType());
            if(npc == null) return; //if the hit entity was no npc then do nothing

            //it was a npc that was hit and the player had our pettag as active item
            damage.setCancelled(true); //We dont want to damage or disturb the Mob
            damage.setAmount(0);
            UUIDComponent uuidComponent = archetypeChunk.getComponent(index, UUIDComponent.getComponentType());
            if (uuidComponent == null) {
                playerRef.sendMessage(Message.raw("This creature cannot be tagged."));
                return;
            }
            UUID entityUuid = uuidComponent.getUuid();
            UUID playerUuid = playerRef.getUuid();
            // The name is refreshed on every tag hit. This is what /gpop tagreset and the "already
            // tagged by" message look up.
            tagPlayerNames.put(playerUuid, playerRef.getUsername());

            UUID currentOwner = tagOwner.get(entityUuid);
            if (currentOwner != null) {
                if (currentOwner.equals(playerUuid)) {
                    // Untag; no tag is given back.
                    untagEntity(entityUuid);
                    playerRef.sendMessage(Message.raw("Pet tag removed. (" + tagCount(playerUuid) + "/" + config.maxTaggedPerPlayer + " used)"));
                } else {
                    playerRef.sendMessage(Message.raw("This creature is already tagged by " + tagPlayerNames.getOrDefault(currentOwner, "another player") + "."));
                }
                return;
            }

            // With maxTaggedPerPlayer at 0, no player can tag anything. A lowered limit does not
            // untag existing creatures; it only blocks new tags until the count falls below it.
            if (tagCount(playerUuid) >= config.maxTaggedPerPlayer) {
                playerRef.sendMessage(Message.raw("All your pet tags are in use (" + config.maxTaggedPerPlayer + "/" + config.maxTaggedPerPlayer + "). Untag a creature first."));
                return;
            }

            // TAG: track the creature and consume one tag from hand.
            tagsByPlayer.computeIfAbsent(playerUuid, k -> ConcurrentHashMap.newKeySet()).add(entityUuid);
            tagOwner.put(entityUuid, playerUuid);
            saveTags();
            // Tagged creatures must not despawn naturally
            try {
                Ref<EntityStore> npcRef = archetypeChunk.getReferenceTo(index);
                if (npcRef != null && npcRef.isValid()) {
                    if (store.getComponent(npcRef, DespawnComponent.getComponentType()) != null)
                        store.tryRemoveComponent(npcRef, DespawnComponent.getComponentType());
                }
            } catch (Exception ignore) {}

            try {
                ItemContainer hotbar = inventory.getHotbar();
                byte slot = inventory.getActiveHotbarSlot();
                int qty = activeStack.getQuantity();
                // The tag item is consumed only on tagging, not on untagging. The last item in the
                // stack leaves the slot empty.
                hotbar.setItemStackForSlot(slot, (qty > 1) ? activeStack.withQuantity(qty - 1) : ItemStack.EMPTY);
            } catch (Exception ignore) {}
            playerRef.sendMessage(Message.raw("Creature tagged - it is now safe. (" + tagCount(playerUuid) + "/" + config.maxTaggedPerPlayer + " used)"));
        }
    }

    /** When a tagged creature dies, free the tag and notify the owner (no tag is handed back). */
    public class TagDeathSystem extends RefChangeSystem<EntityStore, DeathComponent> {
        public ComponentType<EntityStore, DeathComponent> componentType() {
            return DeathComponent.getComponentType();
        }

        public Query<EntityStore> getQuery() {
            return (Query<EntityStore>) Archetype.empty();
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            try {
                UUIDComponent uuidComp = store.getComponent(ref, UUIDComponent.getComponentType());
                if (uuidComp == null) return;
                UUID entityUuid = uuidComp.getUuid();
                // This check avoids a file save for every untagged NPC that dies.
                if (!isTagged(entityUuid)) return;
                UUID owner = untagEntity(entityUuid);
                if (owner != null) {
                    notifyOwnerIfOnline(owner, "One of your tagged creatures has died. (" + tagCount(owner) + "/" + config.maxTaggedPerPlayer + " used)");
                }
            } catch (Exception ignore) {}
        }

        @Override
        public void onComponentSet(@Nonnull Ref<EntityStore> ref, @Nullable DeathComponent oldComponent, @Nonnull DeathComponent newComponent, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // nothing
        }

        @Override
        public void onComponentRemoved(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // nothing
        }
    }

    /**
     * Untags a tagged entity when it is removed with RemoveReason.REMOVE and notifies the owner.
     * Other removal reasons are ignored, so the tag is kept.
     */
    public class TagRemoveSystem extends RefSystem<EntityStore> {
        public Query<EntityStore> getQuery() {
            return (Query<EntityStore>) Archetype.empty();
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // nothing
        }

        @Override
        public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // Only REMOVE frees a tag. Other reasons, such as a chunk unloading, keep it, so the
            // tag is still there when the entity is loaded again.
            if (reason != RemoveReason.REMOVE) return;
            try {
                UUIDComponent uuidComp = store.getComponent(ref, UUIDComponent.getComponentType());
                if (uuidComp == null) return;
                UUID entityUuid = uuidComp.getUuid();
                if (!isTagged(entityUuid)) return;
                UUID owner = untagEntity(entityUuid);
                if (owner != null) {
                    notifyOwnerIfOnline(owner, "One of your tagged creatures is gone. (" + tagCount(owner) + "/" + config.maxTaggedPerPlayer + " used)");
                }
            } catch (Exception ignore) {}
        }
    }

    /** Cancels crafting of the Pet Tag when crafting is disabled in the config. */
    public static class CraftBlockSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent.Pre> {
        public CraftBlockSystem() { super(CraftRecipeEvent.Pre.class); }

        @Nullable
        public Query<EntityStore> getQuery() {
            return (Query<EntityStore>) Archetype.empty();
        }

        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            return (Set<Dependency<EntityStore>>) RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull CraftRecipeEvent.Pre event) {
            // If the plugin instance is missing, crafting is never blocked.
            PopCapConfig cfg = (FenmenexPopCap.INSTANCE != null) ? FenmenexPopCap.INSTANCE.config : null;
            if (cfg == null || cfg.craftingEnabled) return;
            CraftingRecipe recipe = event.getCraftedRecipe();   // check the actual output of the recipe
            if (recipe == null) return;
            MaterialQuantity[] outputs = recipe.getOutputs();
            if (outputs == null) return;
            // The recipe is matched by its output item, so any recipe that yields the Pet Tag is
            // cancelled.
            for (MaterialQuantity output : outputs) {
                if (output != null && TAG_ITEM.equals(output.getItemId())) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    /** Prevents the Pet Tag from being placed as a block (it is only meant to hit creatures with). */
    public static class PlaceCancelSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        public PlaceCancelSystem() { super(PlaceBlockEvent.class); }

        @Nullable
        public Query<EntityStore> getQuery() {
            return (Query<EntityStore>) Archetype.empty();
        }

        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            return (Set<Dependency<EntityStore>>) RootDependency.lastSet();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull PlaceBlockEvent event) {
            ItemStack placed = event.getItemInHand();
            if (placed == null || !TAG_ITEM.equals(placed.getItemId())) return;
            event.setCancelled(true);
            PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
            if (playerRef != null) {
                playerRef.sendMessage(Message.raw("The pet tag cannot be placed - hit a creature with it instead."));
            }
        }
    }

    // Commands (/gpop tags, /gpop tagreset)
    public static class Root extends CommandBase {
        public Root() {
            super("gpop", "FenmenexPopCap commands");
            this.requireNoPermission();
            this.addSubCommand(new TagsCmd());
            this.addSubCommand(new TagResetCmd());
        }
        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            ctx.sendMessage(Message.raw("/gpop tags - your pet tag usage"));
            ctx.sendMessage(Message.raw("/gpop tagreset <player> - clear a player's tags (OP)"));
        }
    }

    // /gpop tags - shows how many pet tags the sender currently has in use.
    public static class TagsCmd extends AbstractPlayerCommand {
        public TagsCmd() {
            super("tags", "Show your pet tag usage");
            this.requireNoPermission();
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World world) {
            if (FenmenexPopCap.INSTANCE == null) return;
            ctx.sendMessage(Message.raw("Pet tags in use: " + FenmenexPopCap.INSTANCE.tagCount(pr.getUuid()) + "/" + FenmenexPopCap.INSTANCE.config.maxTaggedPerPlayer));
        }
    }

    // /gpop tagreset <player> - clears ALL tags of a player (OP only).
    public static class TagResetCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> nameArg;

        public TagResetCmd() {
            super("tagreset", "Clear all pet tags of a player (OP)");
            this.requireNoPermission();
            this.nameArg = withRequiredArg("player", "player name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef pr, @Nonnull World world) {
            if (FenmenexPopCap.INSTANCE == null) return;
            // The "*" permission is checked by hand, since the command itself is registered with
            // requireNoPermission.
            if (!PermissionsModule.get().hasPermission(pr.getUuid(), "*")) {
                ctx.sendMessage(Message.raw("You do not have permission to use this command!"));
                return;
            }
            String name = nameArg.get(ctx).trim();
            UUID owner = null;
            for (var e : FenmenexPopCap.INSTANCE.tagPlayerNames.entrySet()) {
                // Lookup is by the last known name. If two players share a name ignoring case, the
                // first match in map order is used.
                if (e.getValue().equalsIgnoreCase(name)) { owner = e.getKey(); break; }
            }
            if (owner == null) {
                ctx.sendMessage(Message.raw("No tag data for player '" + name + "'."));
                return;
            }
            Set<UUID> set = FenmenexPopCap.INSTANCE.tagsByPlayer.remove(owner);
            int removed = 0;
            if (set != null) {
                removed = set.size();
                // Only the in-memory maps and the file are cleared. A DespawnComponent stripped
                // earlier is not put back on the creatures.
                for (UUID u : set) FenmenexPopCap.INSTANCE.tagOwner.remove(u);
            }
            FenmenexPopCap.INSTANCE.saveTags();
            ctx.sendMessage(Message.raw("Cleared " + removed + " pet tag(s) of " + name + "."));
        }
    }

    /**
     * Runs on the world's own thread via world.execute. It only looks at NPCs held in this world's
     * entity store, so unloaded chunks are never counted.
     */
    private void scanWorld(World world) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        // The cap is read once per scan, so a config reload takes effect at the next scan and not
        // partway through this one.
        int maxEntitiesPerChunk = config.maxEntitiesPerChunk;

        // Group NPCs per chunk column
        Map<String, List<NPCInfo>> chunks = new HashMap<>();
        // Tagged creatures that carry a DespawnComponent - stripped after the iteration
        List<Ref<EntityStore>> tagCorrections = new ArrayList<>();

        store.forEachChunk(NPCEntity.getComponentType(), (archetypeChunk, commandBuffer) -> {
            for (int i = 0; i < archetypeChunk.size(); i++) {
                NPCEntity npc = archetypeChunk.getComponent(i, NPCEntity.getComponentType());
                if (npc == null) continue;

                // Exempt roles are neither counted nor removed
                try {
                    // An exempt role skips everything below, including the column count. A failing
                    // role lookup falls through, and the NPC is then counted like any other.
                    if (isExemptRole(npc.getRoleName())) continue;
                } catch (Exception ignore) {}

                Ref<EntityStore> npcRef = archetypeChunk.getReferenceTo(i);
                if (npcRef == null || !npcRef.isValid()) continue;

                // Exempt: a player is riding this creature
                try {
                    NPCMountComponent mount = store.getComponent(npcRef, NPCMountComponent.getComponentType());
                    // Only a mount with an owning player is exempt. An NPCMountComponent without
                    // an owner still counts toward the cap.
                    if (mount != null && mount.getOwnerPlayerRef() != null) continue;
                } catch (Exception ignore) {}

                // Tagged creature: not counted, not removed. A DespawnComponent on it is collected
                // and removed outside forEachChunk, so the iterated archetype is not changed here.
                try {
                    UUIDComponent uuidComp = archetypeChunk.getComponent(i, UUIDComponent.getComponentType());
                    if (uuidComp != null && isTagged(uuidComp.getUuid())) {
                        if (store.getComponent(npcRef, DespawnComponent.getComponentType()) != null) {
                            // The removal is deferred to the loop after the iteration. The tag
                            // stays in effect either way; this only collects the entity.
                            tagCorrections.add(npcRef);
                        }
                        continue;
                    }
                } catch (Exception ignore) {}

                TransformComponent tc = archetypeChunk.getComponent(i, TransformComponent.getComponentType());
                if (tc == null) continue;

                Vector3d pos = tc.getPosition();
                // 32x32 column key; Y is ignored
                String columnKey = (int) Math.floor(pos.x() / 32.0) + ":"
                        + (int) Math.floor(pos.z() / 32.0);

                chunks.computeIfAbsent(columnKey, k -> new ArrayList<>()).add(
                        new NPCInfo(npcRef, npc.getSpawnInstant())
                );
            }
        });

        // Strip DespawnComponent from the tagged creatures collected above
        for (Ref<EntityStore> taggedRef : tagCorrections) {
            try {
                if (taggedRef.isValid()) store.tryRemoveComponent(taggedRef, DespawnComponent.getComponentType());
            } catch (Exception ignore) {}
        }

        // Remove surplus per chunk
        for (Map.Entry<String, List<NPCInfo>> entry : chunks.entrySet()) {
            List<NPCInfo> npcs = entry.getValue();
            if (npcs.size() <= maxEntitiesPerChunk) continue;

            // This is always positive here, since the size check above already skipped columns at
            // or under the cap. With a cap of 0, every collected NPC in the column is removed.
            int toRemove = npcs.size() - maxEntitiesPerChunk;

            // Sort youngest first
            npcs.sort((a, b) -> b.spawnInstant.compareTo(a.spawnInstant));

            // Remove the excess
            for (int i = 0; i < toRemove; i++) {
                NPCInfo npc = npcs.get(i);
                // The column is removed with RemoveReason.REMOVE. TagRemoveSystem reacts to that
                // reason, but tagged creatures never reach this list, so no tag is lost here.
                if (npc.ref.isValid())
                    store.removeEntity(npc.ref, RemoveReason.REMOVE);
            }
        }
    }
}
