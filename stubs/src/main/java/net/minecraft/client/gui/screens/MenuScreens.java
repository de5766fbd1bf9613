// Stand-in for Minecraft (net.minecraft.client.gui.screens.MenuScreens): only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent.ScreenConstructor;

/** The screen made for each menu type, as the menu screens event registers them. */
public class MenuScreens {
	private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

	public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> screen) {
		SCREENS.put(type, screen);
	}

	public static ScreenConstructor<?, ?> getConstructor(MenuType<?> type) {
		return SCREENS.get(type);
	}

	/** A menu opened by the server: the client's own menu of that type becomes the player's, shown by its screen. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void create(MenuType<?> type, Minecraft minecraft, int id, Component title) {
		ScreenConstructor screen = SCREENS.get(type);
		// An unregistered type just returns here; Minecraft logs a warning for it.
		if (screen == null || minecraft.player == null) return;
		AbstractContainerMenu menu = type.create(id, minecraft.player.getInventory());
		minecraft.player.containerMenu = menu;
		minecraft.gui.setScreen(screen.create(menu, minecraft.player.getInventory(), title));
	}
}
