// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

/** Orders a system after all others of its kind. */
public class RootDependency<ECS_TYPE> implements Dependency<ECS_TYPE> {
    private static final Set<?> LAST = Set.of(new RootDependency<>());

    public static Set<?> lastSet() {
        return LAST;
    }
}
