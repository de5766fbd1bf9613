// Stand-in for NeoForge (net.neoforged.fml.event.lifecycle.FMLClientSetupEvent): only the members this mod calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
