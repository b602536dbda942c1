// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.query.Query;

/** A system a plugin registers; a null query matches every entity. */
public interface ISystem<ECS_TYPE> {
    Query<ECS_TYPE> getQuery();
}
