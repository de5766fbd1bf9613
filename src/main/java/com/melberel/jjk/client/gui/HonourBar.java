package com.melberel.jjk.client.gui;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Honour;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/**
 * The honour HUD bar above the hotbar. It appears for a few seconds after the player's
 * {@link Honour} value changes, animates a marker from the old value to the new one with
 * a flash over the changed span, and is hidden when the HUD is hidden.
 */
public final class HonourBar {
	private HonourBar() {
	}

	/** Seconds the bar stays visible after a change. */
	private static final double SHOW = 5.0;

	private static final double FADE_IN = 0.25;
	private static final double FADE_OUT = 0.7;
	/** Marker slide duration: ease-out cubic via {@link Ui#easeOutCubic}. */
	private static final double SLIDE = 1.2;

	private static final Identifier TRACK = JJK.id("hud/honour_bar_background");
	private static final Identifier FILL = JJK.id("hud/honour_bar_progress");
	private static final Identifier MARKER = JJK.id("hud/honour_marker");
	private static final Identifier CURSE_ICON = JJK.id("hud/honour_curse");
	private static final Identifier SORCERER_ICON = JJK.id("hud/honour_sorcerer");

	/** Track size in pixels. */
	private static final int BAR_W = 182;
	private static final int BAR_H = 5;
	private static final int ICON = 9;

	private static Player owner;
	private static float known = -1; // last observed honour value
	private static float from, to; // current transition
	private static double since = -1e9;
	/** When the current player was first seen; changes during the first seconds are taken silently. */
	private static double adopted;

	/** True for a short while after the value changes. */
	public static boolean showing() {
		// since starts at -1e9, so nothing shows until a real change.
		return Ui.now() - since < SHOW;
	}

	public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) {
			return;
		}
		float h = Honour.get(mc.player.getData(ModAttachments.SORCERER));
		double now = Ui.now();

		if (mc.player != owner) {
			owner = mc.player;
			adopted = now;
			since = -1e9; // a new player's value is a fresh baseline, not an event
		}
		// known < 0 marks that no value has been seen yet. Changes in the 3 seconds after a player
		// switch only move the baseline.
		if (known < 0 || now - adopted < 3.0) {
			// First value, or still settling after the player changed: rebase silently.
			known = h;
		} else if (Math.abs(h - known) > 1e-4) {
			// A change during a running transition starts from the marker's current position.
			from = now - since < SHOW ? marker(now) : known;
			to = h;
			known = h;
			since = now;
		}

		double t = now - since;
		if (t >= SHOW || Hud.hidden(mc)) {
			return;
		}

		// Fades in over 0.25 s and out over the last 0.7 s, taking the product of the two.
		float alpha = Ui.clamp01((float) (t / FADE_IN)) * Ui.clamp01((float) ((SHOW - t) / FADE_OUT));
		// Small rise as the bar appears.
		float rise = (1 - Ui.easeOutCubic(Ui.clamp01((float) (t / 0.35)))) * 6;

		// Left icon, gap, track, gap, right icon.
		int w = 9 + 2 + BAR_W + 2 + 9; // 204
		int x = (g.guiWidth() - w) / 2;
		int y = Math.round(g.guiHeight() - 84 + rise);
		HudLayout.mark("honour_bar", x, y - 2, w, ICON + 2);

		int bx = x + ICON + 2;
		int by = y + 2;
		boolean up = to >= from;
		int white = Ui.argb(0xFFFFFF, alpha);

		float m = marker(now);
		// Values are on a 0..100 scale; 50 maps to 91 pixels.
		int mx = Math.round(BAR_W * m / 100);
		int fx = Math.round(BAR_W * from / 100);

		// Track.
		g.blitSprite(RenderPipelines.GUI_TEXTURED, TRACK, bx, by, BAR_W, BAR_H, white);
		// Fill — cropped to the marker's width, not stretched.
		if (mx > 0) {
			// This overload takes the sprite's full size and a source region, so the fill is
			// cropped to mx pixels rather than squeezed.
			g.blitSprite(RenderPipelines.GUI_TEXTURED, FILL, BAR_W, BAR_H, 0, 0, bx, by, mx, BAR_H, white);
		}
		// Flash over the span between the start value and the marker, fading out.
		float flash = Ui.clamp01((float) (1.0 - t / 2.2));
		if (flash > 0 && mx != fx) {
			g.fill(RenderPipelines.GUI, bx + Math.min(mx, fx), by + 1, bx + Math.max(mx, fx), by + BAR_H - 1,
					Ui.argb(0xFFFFFF, 0.5F * flash * alpha));
		}
		// Marker, clamped to the track.
		g.blitSprite(RenderPipelines.GUI_TEXTURED, MARKER, bx + Math.max(0, Math.min(BAR_W - 1, mx)) - 1, y, 3, ICON, white);
		// Side icons: the one on the side the value moved toward is lit, the other dimmed.
		float lit = 0.55F + 0.45F * flash;
		// A rise lights the sorcerer icon, a fall the curse icon; the lit icon dims to 0.55 once
		// the flash has faded after 2.2 s.
		g.blitSprite(RenderPipelines.GUI_TEXTURED, CURSE_ICON, x, y, ICON, ICON, Ui.argb(dim(up ? 0.55F : lit), alpha));
		g.blitSprite(RenderPipelines.GUI_TEXTURED, SORCERER_ICON, x + w - ICON, y, ICON, ICON, Ui.argb(dim(up ? lit : 0.55F), alpha));
	}

	/** A grey RGB of brightness {@code k} (clamped to 0..1). */
	private static int dim(float k) {
		int v = Math.round(255 * Math.max(0, Math.min(1, k)));
		return (v << 16) | (v << 8) | v;
	}

	/** The marker's value: holds for 0.3 s, then eases out toward the target over {@link #SLIDE}. */
	private static float marker(double now) {
		float k = Ui.easeOutCubic(Ui.clamp01((float) ((now - since - 0.3) / SLIDE)));
		return from + (to - from) * k;
	}
}
