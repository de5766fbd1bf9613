package com.melberel.jjk.client.r12;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.title.TrainTitleScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Automated check of the title screen.
 *
 * With FancyMenu loaded it checks that our layout is installed, the title screen
 * customization is on and the screen stays the vanilla class; without it, that the
 * train title screen replaced the vanilla one. In both cases every vanilla button
 * must still be present, and the Options button must open Options and come back.
 */
public final class TitleAutoTest {
	private TitleAutoTest() {}

	static int pass;
	static int fail;

	static void check(String what, boolean ok, Object detail) {
		if (ok) pass++; else fail++;
		JJK.LOGGER.info("[R12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
	}

	/** The translation keys (or plain labels) of the buttons on the current screen. */
	static List<String> keys() {
		List<String> out = new ArrayList<>();
		Screen s = Minecraft.getInstance().gui.screen();
		// No screen open gives an empty list, so every "button kept" check then fails.
		if (s == null) return out;
		for (GuiEventListener c : s.children())
			if (c instanceof AbstractButton b) out.add(b.getMessage().getContents() instanceof
					TranslatableContents t ? t.getKey() : b.getMessage().getString());
		return out;
	}

	public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
			Consumer<String> shot) {
		// Read once while planning, so every step follows the same branch even if the mod list
		// changes later.
		boolean fancyMenu = ModList.get().isLoaded("fancymenu");
		step.accept(100, () -> JJK.LOGGER.info("[R12] b4_title start (fancymenu={})", fancyMenu));

		// open a fresh vanilla title screen.
		step.accept(60, () -> Minecraft.getInstance().gui.setScreen(new TitleScreen()));

		step.accept(10, () -> {
			Screen s = Minecraft.getInstance().gui.screen();
			if (fancyMenu) {
				Path dir = FMLPaths.CONFIGDIR.get().resolve("fancymenu");
				check("FancyMenu: our layout installed",
						Files.exists(dir.resolve("customization/jjk_bullet_train.txt")), dir);
				String menus = "";
				// A missing or unreadable file leaves menus empty, so the customization check
				// fails instead of throwing.
				try {
					menus = Files.readString(dir.resolve("customizablemenus.txt"));
				} catch (Exception ignored) {}
				check("FancyMenu: title screen customization on",
						menus.contains("TitleScreen") || menus.contains("title_screen"), menus.replace('\n', ' '));
				// with FancyMenu the screen must stay the vanilla class, not a subclass of ours.
				check("FancyMenu: the title screen stays FancyMenu's (no subclass swap)",
						s != null && s.getClass() == TitleScreen.class, s);
			} else {
				// without FancyMenu the train screen replaces the vanilla one.
				check("vanilla title screen became the train one", s instanceof TrainTitleScreen, s);
			}

			List<String> labels = keys();
			// Matched by translation key, so the check holds in any game language.
			for (String want : new String[] {"menu.singleplayer", "menu.multiplayer", "menu.online",
					"menu.options", "menu.quit", "options.language", "options.accessibility",
					"gui.friends.open", "fml.menu.mods"})
				check("button kept: " + want, labels.contains(want), labels);
		});

		// ── 1. on screen, settled. ────────────────────────────────────────────────
		step.accept(20, () -> shot.accept("r12_b4_title_a"));
		// ── 2. a later frame of the same screen.
		step.accept(60, () -> shot.accept("r12_b4_title_b"));

		// ── 3. focus the Multiplayer button and shoot the focused state.
		step.accept(10, () -> {
			Screen s = Minecraft.getInstance().gui.screen();
			if (s != null)
				for (GuiEventListener c : s.children())
					if (c instanceof Button b
							&& b.getMessage().getContents() instanceof TranslatableContents t
							&& t.getKey().equals("menu.multiplayer")) s.setFocused(b);
		});
		step.accept(10, () -> shot.accept("r12_b4_title_focus"));

		// ── 4. Options opens, and closing it comes back to the title screen.
		step.accept(30, () -> {
			Screen s = Minecraft.getInstance().gui.screen();
			Button options = null;
			if (s != null)
				for (GuiEventListener c : s.children())
					if (c instanceof Button b
							&& b.getMessage().getContents() instanceof TranslatableContents t
							&& t.getKey().equals("menu.options")) options = b;
			// If no Options button is found nothing is pressed, and the next check fails on the
			// screen still shown.
			if (options != null) options.onPress(null);
		});
		step.accept(10, () -> {
			Screen s = Minecraft.getInstance().gui.screen();
			check("the Options ticket opens Options", s instanceof OptionsScreen, s);
			// onClose goes back to the screen Options was opened from, which the next step expects
			// to be a TitleScreen.
			if (s != null) s.onClose();
		});
		step.accept(10, () -> {
			Screen s = Minecraft.getInstance().gui.screen();
			check("and Done comes back to the title screen", s instanceof TitleScreen, s);
		});
		// Clears the screen so any later block starts with no menu open.
		step.accept(5, () -> Minecraft.getInstance().gui.setScreen(null));
		step.accept(5, () -> JJK.LOGGER.info("[R12] b4_title DONE pass={} fail={}", pass, fail));
	}
}
