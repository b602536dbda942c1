// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component;

/** Handed to systems beside the store; the plugin queues nothing on it. */
public class CommandBuffer<ECS_TYPE> {
}
