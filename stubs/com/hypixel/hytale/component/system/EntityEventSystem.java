// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

/** Handles each event of one class fired on an entity that its query matches. */
public abstract class EntityEventSystem<ECS_TYPE, EVENT extends CancellableEcsEvent> implements ISystem<ECS_TYPE> {
    private final Class<EVENT> eventType;

    protected EntityEventSystem(Class<EVENT> eventType) {
        this.eventType = eventType;
    }

    public Class<EVENT> getEventType() {
        return eventType;
    }

    public abstract void handle(int index, ArchetypeChunk<ECS_TYPE> chunk, Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer, EVENT event);
}
