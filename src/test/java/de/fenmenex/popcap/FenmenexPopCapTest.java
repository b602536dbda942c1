/*
 * Runs the plugin in a fresh server built on a per-test temporary directory and drives it through
 * console lines, checking replies, players' chat, the JSON files the plugin writes and the entity
 * listing. The dir and server fields are shared by the helpers. start stops any earlier server
 * before building a new one over the same directory, so a second start is a restart that reads
 * back what the first run wrote. run hands lines over in order, and lastChat, read and listed
 * inspect the state afterwards. Entities are numbered from 1 in spawn order, players included.
 */
package de.fenmenex.popcap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each test loads the plugin as the stand-in server does, in a fresh data directory, and plays the host. */
class FenmenexPopCapTest {
    @TempDir
    Path dir;
    HytaleServer server;

    /**
     * A null config leaves any existing config.json as it is, which the restart tests rely on.
     * Otherwise the file is written before the server is built, because the constructor already
     * enables the plugin. The previous server is stopped first so that its plugin is disabled
     * before another starts.
     */
    void start(String config) throws Exception {
        if (server != null) server.stop();
        if (config != null) Files.writeString(dir.resolve("config.json"), config);
        server = new HytaleServer(dir);
    }

    /**
     * Replies of all but the last line are dropped; with no lines the result is null.
     */
    String run(String... lines) {
        String reply = null;
        for (String line : lines) reply = server.perform(line);
        return reply;
    }

    /**
     * Throws when the player has no chat yet, since index -1 is out of range.
     */
    String lastChat(String name) {
        List<String> chat = server.player(name).getChat();
        return chat.get(chat.size() - 1);
    }

    JsonObject read(String file) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve(file))).getAsJsonObject();
    }

    /**
     * Relies on every listing line starting with an entity number; an empty listing splits into
     * one empty string and makes parseInt throw. The TreeSet keeps failure messages sorted.
     */
    Set<Integer> listed() {
        Set<Integer> numbers = new TreeSet<>();
        for (String line : run("list").split("\n")) numbers.add(Integer.parseInt(line.split(" ")[0]));
        return numbers;
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void configIsWrittenWithDocsThenSanitisedKeepingUnknownKeys() throws Exception {
        // An empty directory makes the plugin write its defaults plus one "_"-prefixed doc entry
        // per CONFIG_DOCS key.
        start(null);
        JsonObject config = read("config.json");
        for (String key : FenmenexPopCap.CONFIG_DOCS.keySet()) assertTrue(config.has("_" + key), key);
        assertEquals(30, config.get("maxEntitiesPerChunk").getAsInt());
        assertEquals(30, config.get("scanIntervalSeconds").getAsInt());
        assertEquals(10, config.get("maxTaggedPerPlayer").getAsInt());
        assertTrue(config.get("craftingEnabled").getAsBoolean());
        assertEquals(new Gson().toJsonTree(FenmenexPopCap.DEFAULT_EXEMPT_ROLES), config.get("exemptRoles"));

        // Out-of-range values are expected to be corrected (-5 to 0, an interval of 3 to 10), the
        // null list replaced by the defaults, the unknown key "mine" kept and the doc entries
        // written back.
        start("{\"maxEntitiesPerChunk\": -5, \"scanIntervalSeconds\": 3, \"exemptRoles\": null, \"mine\": 7}");
        config = read("config.json");
        assertEquals(0, config.get("maxEntitiesPerChunk").getAsInt());
        assertEquals(10, config.get("scanIntervalSeconds").getAsInt());
        assertEquals(new Gson().toJsonTree(FenmenexPopCap.DEFAULT_EXEMPT_ROLES), config.get("exemptRoles"));
        assertEquals(7, config.get("mine").getAsInt());
        assertTrue(config.has("_exemptRoles"));

        // A value of the wrong type must leave the file byte for byte as it was written.
        String unreadable = "{\"maxEntitiesPerChunk\": \"five\", \"mine\": 7}";
        start(unreadable);
        assertEquals(unreadable, Files.readString(dir.resolve("config.json")));
    }

    @Test
    void scanRemovesYoungestSurplusButSparesExemptRiddenAndTaggedInEveryWorld() throws Exception {
        // The listing prints x and z divided by 32 and floored, so x=5 is chunk 0:0, x=40 is 1:0,
        // x=70 is 2:0 and x=100 is 3:0, each in z row 0, against a cap of 3.
        start("{\"maxEntitiesPerChunk\": 3, \"scanIntervalSeconds\": 10, \"exemptRoles\": [\"Statue\", \"Shop*\"]}");
        run("player Ann", "give Ann Fenmenex_Pet_Tag 1",
                "npc Cow 5 5 5",                                   // 2-6: 5 and 6 go
                "npc Pig 40 5 3",                                  // 7-9: at the cap
                "npc Statue 70 5", "npc STATUE 70 5", "npc shopKeeper 70 5", "npc Cow 70 5 3", // 10-15
                "npc Horse 100 5", "ride Ann 16", "npc Dog 100 5", "hit Ann 17", "npc Cow 100 5 3"); // 16-20
        // The tagged Dog 17 gets a DespawnComponent back on the world thread; the listing check
        // below expects it gone again after the scan, while the ridden Horse 16 keeps its own.
        World world = server.getWorld();
        world.run(() -> world.getEntityStore().getStore().addComponent(server.entity("17"), DespawnComponent.getComponentType(), new DespawnComponent()));
        // The second world's entities share the console numbering, so its four Cows become 21-24,
        // one over the cap in that world's own chunk 0:0.
        World other = Universe.get().addWorld("other");
        other.run(() -> {
            for (int i = 0; i < 4; i++) server.spawnNpc(other.getEntityStore().getStore(), "Cow", 5, 5); // 21-24: 24 goes
        });

        // Waiting past the ten-second interval lets at least one scan run.
        run("wait 11");
        Set<Integer> expected = new TreeSet<>();
        // All but 5, 6 and 24 stay; chunk 2:0 keeps all six, so STATUE and shopKeeper are expected
        // to match "Statue" and "Shop*" despite case.
        for (int i = 1; i <= 23; i++) if (i != 5 && i != 6) expected.add(i);
        assertEquals(expected, listed());
        assertTrue(run("list").contains("\n16 Horse 3:0 despawns\n17 Dog 3:0\n"));
    }

    @Test
    void petTagHitTagsUntagsAndRefuses() throws Exception {
        // The cap is one tag per player; Ann is 1, Bob 2, and the Cows 3 and 4.
        start("{\"maxTaggedPerPlayer\": 1}");
        run("player Ann", "player Bob", "give Ann Fenmenex_Pet_Tag 2", "give Bob Fenmenex_Pet_Tag 1", "npc Cow 5 5 3");
        assertEquals("damage cancelled", run("hit Ann 3"));
        assertEquals("Creature tagged - it is now safe. (1/1 used)", lastChat("Ann"));
        assertTrue(read("tags.json").toString().contains("\"name\":\"Ann\""));
        // Ann holds one item after being given two, so a tag uses one item; the tagged Cow 3 has
        // lost its despawns marker while Cow 4 keeps it.
        assertTrue(run("list").contains("1 Ann holds 1 Fenmenex_Pet_Tag\n2 Bob holds 1 Fenmenex_Pet_Tag\n3 Cow 0:0\n4 Cow 0:0 despawns"));

        // At 1/1 Ann's hit is refused; Bob's hit on Ann's creature is refused too, with the damage
        // still cancelled.
        run("hit Ann 4");
        assertEquals("All your pet tags are in use (1/1). Untag a creature first.", lastChat("Ann"));
        assertEquals("damage cancelled", run("hit Bob 3"));
        assertEquals("This creature is already tagged by Ann.", lastChat("Bob"));

        run("hit Ann 3");
        assertEquals("Pet tag removed. (0/1 used)", lastChat("Ann"));
        assertEquals(0, read("tags.json").getAsJsonObject("players").size());
        // Tagging Cow 4 now empties Ann's hand: the refused hit used no item and untagging gave
        // none back.
        run("hit Ann 4");
        assertTrue(run("list").startsWith("1 Ann holds nothing\n"));
        // A hit with any other item deals damage as normal.
        run("give Ann Stick 1");
        assertEquals("damage dealt", run("hit Ann 5"));
    }

    @Test
    void deathFreesTheTagAndTellsTheOwner() throws Exception {
        start(null);
        // Ann tags Cows 2 and 3, then Cow 2 gets a DeathComponent: 2 used minus 1 gives 1 of the
        // default 10.
        run("player Ann", "give Ann Fenmenex_Pet_Tag 2", "npc Cow 5 5 2", "hit Ann 2", "hit Ann 3", "kill 2");
        assertEquals("One of your tagged creatures has died. (1/10 used)", lastChat("Ann"));
    }

    @Test
    void onlyRemovalWithRemoveFreesTheTag() throws Exception {
        start(null);
        // Removal with reason UNLOAD leaves both tags counted; a plain remove uses reason REMOVE
        // and frees one.
        run("player Ann", "give Ann Fenmenex_Pet_Tag 2", "npc Cow 5 5 2", "hit Ann 2", "hit Ann 3", "remove 2 UNLOAD");
        run("Ann /gpop tags");
        assertEquals("Pet tags in use: 2/10", lastChat("Ann"));
        run("remove 3");
        assertEquals("One of your tagged creatures is gone. (1/10 used)", lastChat("Ann"));
    }

    @Test
    void craftingThePetTagIsCancelledOnlyWhenDisabled() throws Exception {
        // With crafting disabled, only the pet tag recipe is refused, not Bread.
        start("{\"craftingEnabled\": false}");
        run("player Ann");
        assertEquals("craft cancelled", run("craft Ann Fenmenex_Pet_Tag"));
        assertEquals("crafted", run("craft Ann Bread"));
        // The restarted server has no players, so Ann joins again.
        start("{\"craftingEnabled\": true}");
        run("player Ann");
        assertEquals("crafted", run("craft Ann Fenmenex_Pet_Tag"));
    }

    @Test
    void placingThePetTagIsCancelled() throws Exception {
        start(null);
        run("player Ann", "give Ann Fenmenex_Pet_Tag 1");
        // With the tag in the active hotbar slot, placing is cancelled and explained; give then
        // replaces that slot with Dirt, which places.
        assertEquals("place cancelled", run("place Ann"));
        assertEquals("The pet tag cannot be placed - hit a creature with it instead.", lastChat("Ann"));
        assertEquals("placed", run("give Ann Dirt 1", "place Ann"));
    }

    @Test
    void gpopListsItsSubCommandsAndTagsTellsUsage() throws Exception {
        start(null);
        run("player Ann", "Ann /gpop");
        // A bare /gpop must send exactly these two lines and nothing else to Ann's chat.
        assertEquals(List.of("/gpop tags - your pet tag usage", "/gpop tagreset <player> - clear a player's tags (OP)"), server.player("Ann").getChat());
        run("give Ann Fenmenex_Pet_Tag 1", "npc Cow 5 5", "hit Ann 2", "Ann /gpop tags");
        assertEquals("Pet tags in use: 1/10", lastChat("Ann"));
    }

    @Test
    void tagresetNeedsStarAndClearsByNameInAnyCase() throws Exception {
        start(null);
        // Only Bob joins as op, getting the "*" permission; Ann is 1, Bob 2 and the Cow 3.
        run("player Ann", "player Bob op", "give Ann Fenmenex_Pet_Tag 1", "npc Cow 5 5", "hit Ann 3");
        run("Ann /gpop tagreset Ann");
        assertEquals("You do not have permission to use this command!", lastChat("Ann"));
        assertEquals(1, read("tags.json").getAsJsonObject("players").size());

        // The name typed in another case still finds Ann and is echoed as typed.
        run("Bob /gpop tagreset aNN");
        assertEquals("Cleared 1 pet tag(s) of aNN.", lastChat("Bob"));
        assertEquals(0, read("tags.json").getAsJsonObject("players").size());
        run("Bob /gpop tagreset Zed");
        assertEquals("No tag data for player 'Zed'.", lastChat("Bob"));
    }

    @Test
    void tagsSurviveARestart() throws Exception {
        start(null);
        // The second start keeps the directory and its config. The new server has no Cow, so the
        // count must come from the saved tags, and the join derives Ann's UUID from her name,
        // giving her the same one in both runs.
        run("player Ann", "give Ann Fenmenex_Pet_Tag 1", "npc Cow 5 5", "hit Ann 2");
        start(null);
        run("player Ann", "Ann /gpop tags");
        assertEquals("Pet tags in use: 1/10", lastChat("Ann"));
    }

    @Test
    void noScanRunsAfterShutdown() throws Exception {
        // With a cap of 0, any scan would remove the Cow.
        start("{\"maxEntitiesPerChunk\": 0, \"scanIntervalSeconds\": 10}");
        run("npc Cow 5 5");
        server.stop();
        run("wait 11");
        // The Cow still being listed shows that no scan ran after stop.
        assertFalse(run("list").isEmpty());
    }
}
