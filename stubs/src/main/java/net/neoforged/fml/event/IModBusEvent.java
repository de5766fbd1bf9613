// Stand-in for NeoForge (net.neoforged.fml.event.IModBusEvent): only the members this mod calls.
package net.neoforged.fml.event;

/** Marks events posted on a mod's own bus (registration and setup) rather than on NeoForge.EVENT_BUS. */
public interface IModBusEvent {
}
