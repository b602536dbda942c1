// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** A set of component types; as a query it matches every entity that holds all of them. */
public class Archetype<ECS_TYPE> implements Query<ECS_TYPE> {
    private static final Archetype<?> EMPTY = new Archetype<>(Set.of());
    private final Set<ComponentType<ECS_TYPE, ?>> types;

    public Archetype(Set<ComponentType<ECS_TYPE, ?>> types) {
        this.types = types;
    }

    public static Archetype<?> empty() {
        return EMPTY;
    }

    @Override
    public boolean test(Ref<ECS_TYPE> ref) {
        return ref.components.keySet().containsAll(types);
    }
}
