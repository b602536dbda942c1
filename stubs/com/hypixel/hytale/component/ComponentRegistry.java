// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The systems that plugins registered; every store of that kind calls them. */
public class ComponentRegistry<ECS_TYPE> {
    final List<ISystem<ECS_TYPE>> systems = new CopyOnWriteArrayList<>();

    public void registerSystem(ISystem<ECS_TYPE> system) {
        systems.add(system);
    }
}
