// Stand-in for NeoForge (net.neoforged.neoforge.event.level.BlockDropsEvent): only the members this mod calls.
package net.neoforged.neoforge.event.level;

public class BlockDropsEvent {
}
