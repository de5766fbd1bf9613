// Stand-in for NeoForge (net.neoforged.neoforge.event.ModifyDefaultComponentsEvent): only the members this mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class ModifyDefaultComponentsEvent extends Event implements IModBusEvent {
	@FunctionalInterface
	public interface ComponentModifier {
		void modify(DataComponentMap.Builder builder, RegistryAccess lookup, Item item);
	}

	public ModifyDefaultComponentsEvent() {
	}

	/**
	 * Empty in this stub; NeoForge applies the modifier to the item's default components.
	 */
	public void modify(Item item, ComponentModifier modifier) {
	}
}
