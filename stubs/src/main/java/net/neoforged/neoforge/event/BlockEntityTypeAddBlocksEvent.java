// Stand-in for NeoForge (net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent): only the members this mod calls.
package net.neoforged.neoforge.event;

public class BlockEntityTypeAddBlocksEvent {
}
