// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component;

/** A named group of systems, such as the damage module's filter group. */
public class SystemGroup<ECS_TYPE> {
}
