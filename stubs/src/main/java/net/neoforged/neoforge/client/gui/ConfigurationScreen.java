// Stand-in for NeoForge (net.neoforged.neoforge.client.gui.ConfigurationScreen): only the members this mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;

public class ConfigurationScreen {
	private ConfigurationScreen() {
	}

	/** A screen for one config file (or a section of it). */
	public static class ConfigurationSectionScreen extends OptionsSubScreen {
		protected final Screen parent;
		protected final ModConfig.Type type;
		protected final ModConfig modConfig;

		public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
			super(parent, Minecraft.getInstance().options, title);
			this.parent = parent;
			this.type = type;
			this.modConfig = modConfig;
		}

		/**
		 * Empty here. NeoForge adds a widget for each config entry.
		 */
		@Override
		protected void addOptions() {
		}
	}
}
