// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.item.ItemTossEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.item;

public class ItemTossEvent {
}
