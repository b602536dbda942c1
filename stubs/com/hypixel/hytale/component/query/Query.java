// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;

/** Chooses the entities a system sees. */
public interface Query<ECS_TYPE> {
    boolean test(Ref<ECS_TYPE> ref);
}
