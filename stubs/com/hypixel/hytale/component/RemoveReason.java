// Stand-in for the game server's API (not the real server), written from the plugin's own calls.
package com.hypixel.hytale.component;

public enum RemoveReason { REMOVE, UNLOAD }
