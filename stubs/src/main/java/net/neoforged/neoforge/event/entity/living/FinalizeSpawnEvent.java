// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class FinalizeSpawnEvent {
}
