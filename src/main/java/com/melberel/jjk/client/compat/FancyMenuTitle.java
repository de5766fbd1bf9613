package com.melberel.jjk.client.compat;

import com.mojang.logging.LogUtils;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.title.TrainScene;

import de.keksuccino.fancymenu.customization.background.MenuBackground;
import de.keksuccino.fancymenu.customization.background.MenuBackgroundBuilder;
import de.keksuccino.fancymenu.customization.background.MenuBackgroundRegistry;
import de.keksuccino.fancymenu.customization.layout.editor.LayoutEditorScreen;
import de.keksuccino.fancymenu.util.properties.PropertyContainer;
import de.keksuccino.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Optional FancyMenu glue: registers the jjk_bullet_train menu background type, which draws the
 * moving bullet-train title scene, and installs the bundled layout for the title screen.
 */
public final class FancyMenuTitle {

	private static final Logger LOG = LogUtils.getLogger();
	/** Filename of the bundled layout, also used under config/fancymenu/customization/. */
	private static final String LAYOUT = "jjk_bullet_train.txt";

	public static void init() {
		// A failed registration must not take the title screen down with it.
		try {
			MenuBackgroundRegistry.register(new Builder());
		} catch (Throwable t) {
			LOG.warn("[jjk] FancyMenu background registration failed; title screen left to FancyMenu", t);
			return;
		}
		// Install once the client config has loaded.
		ModLoadingContext.get().getActiveContainer().getEventBus().addListener(
				(ModConfigEvent.Loading e) -> {
					// Config loading events fire for every spec, so only the client spec triggers
					// install, and only after TRAIN_TITLE can be read.
					if (e.getConfig().getSpec() == ClientConfig.SPEC) install();
				});
	}

	/**
	 * Install the bundled layout into FancyMenu's config: copy it to customization/jjk_bullet_train.txt, and mark
	 * net.minecraft.client.gui.screens.TitleScreen as a customized menu in customizablemenus.txt.
	 *
	 * One-shot: a marker file records that install ran, and existing files or entries are never overwritten.
	 */
	static void install() {
		Path dir = FMLPaths.CONFIGDIR.get().resolve("fancymenu");
		Path marker = dir.resolve(".jjk_title_installed");
		// With the marker present, or TRAIN_TITLE off, nothing is written; turning the option on
		// later installs the layout once.
		if (Files.exists(marker) || !ClientConfig.TRAIN_TITLE.get()) return;
		try (InputStream in = FancyMenuTitle.class.getResourceAsStream("/fancymenu/" + LAYOUT)) {
			if (in == null) return; // bundled layout missing: nothing to install
			Files.createDirectories(dir.resolve("customization"));
			// Layout: never overwrite a player's copy.
			Path layout = dir.resolve("customization").resolve(LAYOUT);
			// Files.copy without options fails if the file exists, so the exists check is what
			// keeps a player's layout untouched.
			if (!Files.exists(layout)) Files.copy(in, layout);
			// Turn the title screen into a customized menu; respects an entry already present.
			String screen = "net.minecraft.client.gui.screens.TitleScreen";
			Path menus = dir.resolve("customizablemenus.txt");
			String text = Files.exists(menus)
					? Files.readString(menus, StandardCharsets.UTF_8)
					: "type = customizablemenus\n\n";
			// Both the class-name form and the title_screen identifier count as already
			// customized, so no duplicate block gets added.
			if (!text.contains(screen + " {") && !text.contains("title_screen {")) {
				Files.writeString(menus, text.stripTrailing() + "\n\n" + screen + " {\n}\n",
						StandardCharsets.UTF_8);
			}
			// Mark only after both writes succeed.
			Files.writeString(marker,
					"The Kaisen Crafting (jjk) bullet-train layout was installed once; delete this file to reinstall it.\n");
			LOG.info("[jjk] installed the bullet-train FancyMenu title layout");
		} catch (Exception e) {
			LOG.warn("[jjk] could not install the FancyMenu title layout", e);
		}
	}

	/** One instance per "jjk_bullet_train" background element in the layout. */
	static final class Background extends MenuBackground<Background> {
		Background(MenuBackgroundBuilder<Background> builder) {
			super(builder);
		}

		@Override
		protected void initConfigMenu(ContextMenu menu, LayoutEditorScreen editor) {
			// No editable options.
		}

		@Override
		public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
			TrainScene.draw(graphics, this.getScreenWidth(), this.getScreenHeight());
		}
	}

	/** Registry builder for jjk_bullet_train; nothing persisted, default instance only. */
	static final class Builder extends MenuBackgroundBuilder<Background> {
		Builder() {
			super("jjk_bullet_train");
		}

		@Override
		public Background buildDefaultInstance() {
			return new Background(this);
		}

		@Override
		public void deserializeBackground(PropertyContainer serialized, Background background) {
			// Nothing to persist.
		}

		@Override
		public void serializeBackground(Background background, PropertyContainer serializeTo) {
			// Nothing to persist.
		}

		@Override
		public Component getDisplayName() {
			return Component.translatable("jjk.gui.fancymenu.train");
		}

		@Override
		public Component getDescription() {
			return Component.translatable("jjk.gui.fancymenu.train.desc");
		}
	}

	private FancyMenuTitle() {
	}
}
