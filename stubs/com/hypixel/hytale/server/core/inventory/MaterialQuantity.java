// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.inventory;

/** An item as a recipe takes or yields it. */
public class MaterialQuantity {
    private final String itemId;

    public MaterialQuantity(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
