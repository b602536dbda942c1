// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

/** A recipe and what it yields. */
public class CraftingRecipe {
    private final MaterialQuantity[] outputs;

    public CraftingRecipe(MaterialQuantity... outputs) {
        this.outputs = outputs;
    }

    public MaterialQuantity[] getOutputs() {
        return outputs;
    }
}
