package com.melberel.jjk.client.compat;

import com.melberel.jjk.client.Keys;

import dev.isxander.controlify.api.ControlifyApi;
import dev.isxander.controlify.api.bind.ControlifyBindApi;
import dev.isxander.controlify.api.bind.InputBindingBuilder;
import dev.isxander.controlify.api.bind.InputBindingSupplier;
import dev.isxander.controlify.api.entrypoint.ControlifyEntrypoint;
import dev.isxander.controlify.api.entrypoint.InitContext;
import dev.isxander.controlify.api.entrypoint.PreInitContext;
import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.bindings.RadialIcons;
import dev.isxander.controlify.bindings.input.ButtonInput;
import dev.isxander.controlify.controller.input.GamepadInputs;
import dev.isxander.controlify.rumble.BasicRumbleEffect;
import dev.isxander.controlify.rumble.RumbleSource;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Controlify glue: registers a controller binding for each of the mod's keys, and offers rumble,
 * {@link #usingController()} and {@link #glyph(KeyMapping)} for prompts.
 * <p>
 * Bindings are declared in {@code onControlifyPreInit}, Controlify's bind API phase.
 */
public class ControlifyCompat implements ControlifyEntrypoint {

	private static final Map<KeyMapping, InputBindingSupplier> BINDINGS = new HashMap<>();

	@Override
	public void onControlifyPreInit(PreInitContext context) {
		ControlifyBindApi api = context.bindings();
		// Slot keys are indexed 0..3, so Keys.SLOTS must hold at least four mappings or this
		// throws during pre-init.
		bind(api, Keys.SLOTS[0], "slot_1", GamepadInputs.EAST_BUTTON, Items.BLAZE_ROD);
		bind(api, Keys.SLOTS[1], "slot_2", GamepadInputs.DPAD_LEFT_BUTTON, Items.BLAZE_POWDER);
		bind(api, Keys.SLOTS[2], "slot_3", GamepadInputs.TOUCHPAD_1_BUTTON, Items.ENDER_EYE);
		bind(api, Keys.SLOTS[3], "slot_4", GamepadInputs.MISC_1_BUTTON, Items.NETHER_STAR);
		// No default gamepad input for these.
		bind(api, Keys.PRESET, "preset", null, Items.BUNDLE);
		bind(api, Keys.MENU, "menu", null, Items.WRITABLE_BOOK);
		bind(api, Keys.FLIGHT, "flight", null, Items.FEATHER);
		bind(api, Keys.WHEEL, "wheel", null, Items.COMPASS);
		bind(api, Keys.CAST, "cast", null, Items.BLAZE_ROD);
	}

	private static void bind(ControlifyBindApi api, KeyMapping key, String name,
			@Nullable Identifier button, net.minecraft.world.item.Item icon) {
		// Registration has to happen in pre-init, because the bind API phase is where Controlify
		// accepts new bindings.
		InputBindingSupplier supplier = api.<InputBindingBuilder>registerBinding(builder -> {
			builder.id("jjk", name)
					.name(Component.translatable("key." + "jjk" + "." + name))
					.description(Component.translatable("key." + "jjk" + "." + name + ".desc"))
					.category(Component.translatable("key.category.jjk.jujutsu"))
					.allowedContexts(BindContext.IN_GAME)
					.keyEmulation(key) // the key mapping follows this binding
					.radialCandidate(RadialIcons.getItem(icon));
			if (button != null) builder.defaultInput(new ButtonInput(button));
			return builder;
		});
		// The supplier is kept so glyph() can find a key's binding later; a key with no entry here
		// never gets a glyph.
		BINDINGS.put(key, supplier);
	}

	@Override
	public void onControlifyInit(InitContext context) {
	}

	@Override
	public void onControllersDiscovered(ControlifyApi controlify) {
	}

	/** Stable rumble entry point, {@code strength} {@code 0..1}, {@code ticks} of lifetime. No-op off-controller. */
	public static void rumble(float strength, int ticks) {
		ControlifyApi api = ControlifyApi.get();
		if (!api.currentInputMode().isController()) return;
		// Strength is clamped to 0..1; the weak motor runs at 70% of it, e.g. 0.8 gives 0.8 and
		// 0.56.
		float s = Math.max(0f, Math.min(1f, strength));
		api.playRumbleEffect(RumbleSource.PLAYER,
				BasicRumbleEffect.constant(s, s * 0.7f, Math.max(1, ticks)));
	}

	/** Whether the current input mode is a controller. */
	public static boolean usingController() {
		return ControlifyApi.get().currentInputMode().isController();
	}

	/** The live gamepad glyph for {@code key}'s binding, or {@code null} off-controller / unknown key. */
	@Nullable
	public static Component glyph(KeyMapping key) {
		InputBindingSupplier s = BINDINGS.get(key);
		// Returns null when a keyboard is in use, so prompts fall back to keyboard text.
		return (s != null && usingController()) ? s.inputGlyph() : null;
	}
}
