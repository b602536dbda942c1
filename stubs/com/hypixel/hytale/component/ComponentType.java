// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component;

/** Key of one kind of component in an entity; compared by identity. */
public class ComponentType<ECS_TYPE, T> {
    private final Class<T> componentClass;

    public ComponentType(Class<T> componentClass) {
        this.componentClass = componentClass;
    }

    T cast(Object component) {
        return componentClass.cast(component);
    }
}
