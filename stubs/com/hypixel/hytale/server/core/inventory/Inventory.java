// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

/** A player's inventory: the hotbar and its active slot. */
public class Inventory {
    private final ItemContainer hotbar = new ItemContainer(9);
    private byte activeHotbarSlot = 0;

    public ItemContainer getHotbar() {
        return hotbar;
    }

    public byte getActiveHotbarSlot() {
        return activeHotbarSlot;
    }

    public ItemStack getActiveHotbarItem() {
        return hotbar.getItemStack(activeHotbarSlot);
    }
}
