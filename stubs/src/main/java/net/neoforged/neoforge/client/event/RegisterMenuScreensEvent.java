// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterMenuScreensEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Gives the game's menu screens the screen constructor for each menu type. */
public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
	/** Makes the screen for an opened menu. */
	@FunctionalInterface
	public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
		U create(M menu, Inventory inventory, Component title);
	}

	public RegisterMenuScreensEvent() {
	}

	public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> menuType,
			ScreenConstructor<M, U> screenConstructor) {
		MenuScreens.register(menuType, screenConstructor);
	}

	/** The screen constructor registered for that menu type, or null. */
	public ScreenConstructor<?, ?> getScreen(MenuType<?> menuType) {
		return MenuScreens.getConstructor(menuType);
	}
}
