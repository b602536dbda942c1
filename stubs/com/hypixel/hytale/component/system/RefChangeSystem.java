// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

/** Told when a component of its type is added to, set on or removed from an entity. */
public abstract class RefChangeSystem<ECS_TYPE, T> implements ISystem<ECS_TYPE> {
    public abstract ComponentType<ECS_TYPE, T> componentType();

    public abstract void onComponentAdded(Ref<ECS_TYPE> ref, T component, Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer);

    public abstract void onComponentSet(Ref<ECS_TYPE> ref, T oldComponent, T newComponent, Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer);

    public abstract void onComponentRemoved(Ref<ECS_TYPE> ref, T component, Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer);
}
