// Stand-in for NeoForge (net.neoforged.bus.api.IEventBus): only the members this mod calls.
package net.neoforged.bus.api;

public class IEventBus {
}
