package com.melberel.jjk.domain.client;

import com.melberel.jjk.gear.NewShadowKatanaItem;
import com.melberel.jjk.technique.HollowWicker;
import com.melberel.jjk.util.Guard;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Short on-screen hint naming the key that triggers the player's counter to a hostile domain
 * they are standing in. Shown for a few seconds per domain, fading in and out above the hotbar;
 * the last text drawn is kept in {@link #shown}.
 */
public final class WickerHint {
	public static String shown = "";

	private static final float SHOW = 7f;
	private static final float FADE = 0.6f;
	/**
	 * Start time per domain id, in nanoseconds. Entries reset only when the HUD hides or the
	 * player leaves, so each domain shows its hint once per session until then.
	 */
	private static final Map<Integer, Long> SINCE = new HashMap<>();

	public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
		Guard.accept("WickerHint.render", g, WickerHint::renderBody);
	}

	private static void renderBody(GuiGraphicsExtractor g) {
		// Cleared first so that every early return leaves shown empty.
		shown = "";
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer p = mc.player;
		if (p == null || mc.level == null || mc.gui.hud.isHidden() || p.isSpectator()) {
			SINCE.clear();
			return;
		}
		DomainClient.ClientDomain d = hostile(p);
		// Leaving the domain keeps its SINCE entry, so stepping back in later does not replay the
		// hint.
		if (d == null) return;
		Component text = hint(p);
		if (text == null) return;

		long now = System.nanoTime();
		// The first frame inside a domain records now, which makes t start at 0.
		float t = (now - SINCE.computeIfAbsent(d.id, k -> now)) / 1e9f;
		if (t > SHOW) return;
		// Crouching hides the text but the clock keeps running.
		if (p.isCrouching()) return;  // hidden while crouching
		// Alpha is a triangular fade: it rises over 0.6 s, holds, and falls over the last 0.6 s,
		// with a peak of 0.85. At t = 0.3 it is 0.425.
		float a = Mth.clamp(Math.min(t / FADE, (SHOW - t) / FADE), 0f, 1f) * 0.85f;
		if (a < 0.03f) return;

		shown = text.getString();
		int w = g.guiWidth(), h = g.guiHeight();
		int tw = mc.font.width(text);
		int y = h - 72;  // just above the hotbar
		// Background alpha is 45% of the text alpha, placed in the top byte with RGB set to black.
		g.fill(w / 2 - tw / 2 - 4, y - 3, w / 2 + tw / 2 + 4, y + 11, (int) (a * 0.45f * 255) << 24);
		g.text(mc.font, text, w / 2 - tw / 2, y, (int) (a * 255) << 24 | 0xD8E2EE, true);
	}

	/** The first fully expanded, still open domain of someone else that the player stands inside. */
	private static DomainClient.@Nullable ClientDomain hostile(LocalPlayer p) {
		for (DomainClient.ClientDomain d : DomainClient.domains()) {
			if (d.ownerId == p.getId()) continue;
			if (d.closing >= 0 || d.pop >= 0) continue;  // closing or popped
			// Domains are skipped until their burst has fully expanded.
			if (d.age < d.burstTick + d.expandTicks) continue;  // still expanding
			// The 0.5 margin means standing right on the shell does not count as inside.
			if (d.center.distanceTo(p.position()) < d.radius - 0.5) return d;
		}
		return null;
	}

	private static @Nullable Component hint(LocalPlayer p) {
		if (p.getMainHandItem().getItem() instanceof NewShadowKatanaItem && NewShadowKatanaItem.able(p)) {
			Component use = Minecraft.getInstance().options.keyUse.getTranslatedKeyMessage();
			return Component.translatable("hint.jjk.simple_domain", use);
		}
		HollowWicker.Variant v = HollowWicker.variant(p);
		if (v == null) return null;
		Component crouch = Minecraft.getInstance().options.keyShift.getTranslatedKeyMessage();
		return Component.translatable(v.hint, crouch);
	}

	private WickerHint() {}
}
