// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingEquipmentChangeEvent {
}
