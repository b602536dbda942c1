// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;

/** Fired on the crafting player's entity. */
public abstract class CraftRecipeEvent extends CancellableEcsEvent {
    private final CraftingRecipe craftedRecipe;

    protected CraftRecipeEvent(CraftingRecipe craftedRecipe) {
        this.craftedRecipe = craftedRecipe;
    }

    public CraftingRecipe getCraftedRecipe() {
        return craftedRecipe;
    }

    /** Before the recipe is crafted; cancelling it stops the craft. */
    public static class Pre extends CraftRecipeEvent {
        public Pre(CraftingRecipe craftedRecipe) {
            super(craftedRecipe);
        }
    }
}
