// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingDropsEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDropsEvent {
}
