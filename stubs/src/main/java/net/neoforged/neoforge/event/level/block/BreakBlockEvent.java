// Stand-in for NeoForge (net.neoforged.neoforge.event.level.block.BreakBlockEvent): only the members this mod calls.
package net.neoforged.neoforge.event.level.block;

public class BreakBlockEvent {
}
