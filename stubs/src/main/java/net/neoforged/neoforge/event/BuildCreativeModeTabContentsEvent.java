// Stand-in for NeoForge (net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent): only the members this mod calls.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent {
}
