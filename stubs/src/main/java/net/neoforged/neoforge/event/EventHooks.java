// Stand-in for NeoForge (net.neoforged.neoforge.event.EventHooks): only the members this mod calls.
package net.neoforged.neoforge.event;

public class EventHooks {
}
