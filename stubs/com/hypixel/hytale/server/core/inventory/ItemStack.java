// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.inventory;

/** A stack of one item; EMPTY stands for an empty slot. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("Empty", 0);
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isEmpty() {
        return quantity <= 0;
    }

    public ItemStack withQuantity(int quantity) {
        return new ItemStack(itemId, quantity);
    }

    @Override
    public String toString() {
        return isEmpty() ? "nothing" : quantity + " " + itemId;
    }
}
