// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.Arrays;

/** A fixed number of item slots. */
public class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(int capacity) {
        slots = new ItemStack[capacity];
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    public ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    public void setItemStackForSlot(short slot, ItemStack stack) {
        slots[slot] = stack;
    }
}
