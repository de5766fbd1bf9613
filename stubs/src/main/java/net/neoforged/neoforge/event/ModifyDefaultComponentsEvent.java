// Stand-in for NeoForge (net.neoforged.neoforge.event.ModifyDefaultComponentsEvent): only the members this mod calls.
package net.neoforged.neoforge.event;

public class ModifyDefaultComponentsEvent {
}
