// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component;

import java.util.List;

/** Entities that hold the same set of component types, visited by index. */
public class ArchetypeChunk<ECS_TYPE> {
    private final List<Ref<ECS_TYPE>> refs;

    ArchetypeChunk(List<Ref<ECS_TYPE>> refs) {
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    public <T> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
        return type.cast(refs.get(index).components.get(type));
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) {
        return refs.get(index);
    }
}
