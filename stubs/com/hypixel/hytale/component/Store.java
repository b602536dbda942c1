// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/** A world's entities, each a set of components, and the registered systems that watch them. */
public class Store<ECS_TYPE> {
    private final List<Ref<ECS_TYPE>> entities = new ArrayList<>();
    private final ComponentRegistry<ECS_TYPE> registry;
    private final CommandBuffer<ECS_TYPE> commandBuffer = new CommandBuffer<>();

    public Store(ComponentRegistry<ECS_TYPE> registry) {
        this.registry = registry;
    }

    public Ref<ECS_TYPE> addEntity(AddReason reason) {
        Ref<ECS_TYPE> ref = new Ref<>();
        entities.add(ref);
        for (ISystem<ECS_TYPE> system : registry.systems) {
            if (system instanceof RefSystem<ECS_TYPE> refSystem && matches(system, ref)) {
                refSystem.onEntityAdded(ref, reason, this, commandBuffer);
            }
        }
        return ref;
    }

    public <T> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        ref.components.put(type, component);
        for (ISystem<ECS_TYPE> system : registry.systems) {
            if (system instanceof RefChangeSystem<ECS_TYPE, ?> changeSystem
                    && changeSystem.componentType() == type && matches(system, ref)) {
                ((RefChangeSystem<ECS_TYPE, T>) changeSystem).onComponentAdded(ref, component, this, commandBuffer);
            }
        }
    }

    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return type.cast(ref.components.get(type));
    }

    public <T> boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return ref.components.remove(type) != null;
    }

    public void removeEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
        if (!ref.valid) throw new IllegalStateException("entity already removed");
        for (ISystem<ECS_TYPE> system : registry.systems) {
            if (system instanceof RefSystem<ECS_TYPE> refSystem && matches(system, ref)) {
                refSystem.onEntityRemove(ref, reason, this, commandBuffer);
            }
        }
        entities.remove(ref);
        ref.valid = false;
    }

    /** Visits the entities holding that component, one chunk per set of component types. */
    public void forEachChunk(ComponentType<ECS_TYPE, ?> type, BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer) {
        Map<Set<ComponentType<ECS_TYPE, ?>>, List<Ref<ECS_TYPE>>> chunks = new LinkedHashMap<>();
        for (Ref<ECS_TYPE> ref : entities) {
            if (ref.components.containsKey(type)) {
                chunks.computeIfAbsent(Set.copyOf(ref.components.keySet()), k -> new ArrayList<>()).add(ref);
            }
        }
        for (List<Ref<ECS_TYPE>> refs : chunks.values()) {
            consumer.accept(new ArchetypeChunk<>(refs), commandBuffer);
        }
    }

    /** Fires an event on one entity; true when a system cancelled it. */
    public boolean invoke(Ref<ECS_TYPE> ref, CancellableEcsEvent event) {
        ArchetypeChunk<ECS_TYPE> chunk = new ArchetypeChunk<>(List.of(ref));
        for (ISystem<ECS_TYPE> system : registry.systems) {
            if (system instanceof EntityEventSystem<ECS_TYPE, ?> eventSystem
                    && eventSystem.getEventType().isInstance(event) && matches(system, ref)) {
                handle(eventSystem, chunk, event);
            }
        }
        return event.isCancelled();
    }

    private <E extends CancellableEcsEvent> void handle(EntityEventSystem<ECS_TYPE, E> system, ArchetypeChunk<ECS_TYPE> chunk, CancellableEcsEvent event) {
        system.handle(0, chunk, this, commandBuffer, system.getEventType().cast(event));
    }

    private boolean matches(ISystem<ECS_TYPE> system, Ref<ECS_TYPE> ref) {
        Query<ECS_TYPE> query = system.getQuery();
        return query == null || query.test(ref);
    }
}
