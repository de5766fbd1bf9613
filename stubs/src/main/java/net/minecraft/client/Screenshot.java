// Stand-in for Minecraft (net.minecraft.client.Screenshot): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
	/**
	 * Empty here: no file is written and the callback never runs, unlike Minecraft.
	 */
	public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
	}
}
