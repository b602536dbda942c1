// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** An entity of a store: its components, valid until the entity is removed. */
public class Ref<ECS_TYPE> {
    final Map<ComponentType<ECS_TYPE, ?>, Object> components = new LinkedHashMap<>();
    volatile boolean valid = true;

    public boolean isValid() {
        return valid;
    }
}
