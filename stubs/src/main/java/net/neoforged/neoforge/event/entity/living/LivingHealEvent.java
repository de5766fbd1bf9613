// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingHealEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingHealEvent {
}
