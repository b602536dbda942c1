// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component.system;

/** An event fired on an entity that a system may cancel. */
public abstract class CancellableEcsEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
