/*
 * Draws the client HUD for a domain clash. handle takes ClashSplitPayload messages, and draw
 * renders one of two phases: a live tug-of-war bar whose shares sway while drifting toward the
 * flagged winner, or a result phase lasting RESULT seconds that floods the bar and shows a banner.
 * A payload with positive ticks starts the tug; any other ends it and freezes the bar's shares in
 * sharesAtEnd, so the result animates from where the bar stood. State is static and shared between
 * handle and draw, and draw drops clash when a phase times out.
 */
package com.melberel.jjk.domain.client;

import com.melberel.jjk.client.gui.Gfx;
import com.melberel.jjk.client.gui.Ui;
import com.melberel.jjk.domain.ClashSplitPayload;
import com.melberel.jjk.util.Guard;

import java.util.Arrays;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

public final class ClashSplitHud {

  /**
   * shown is cleared on each draw and set to "tug", "win" or "break"; segments is the side count
   * of the last bar drawn; winnerShown is the winner name from the last end payload.
   */
  public static String shown = "";
  public static int segments;
  public static String winnerShown = "";

  private static final double RESULT = 2.4;

  private static ClashSplitPayload clash;
  /**
   * start >= 0 marks the tug phase and endedAt >= 0 marks the result phase, with -1 meaning
   * inactive; times are in Ui.now() seconds.
   */
  private static double start = -1.0;
  private static double end = -1.0;
  private static double endedAt = -1.0;

  private static float[] sharesAtEnd = new float[0];

  public static void handle(ClashSplitPayload p) {
    // Sideless payloads are dropped, so edges and bar always have at least one side.
    if (p.sides().isEmpty()) return;
    double now = Ui.now();
    if (p.ticks() > 0) {
      clash = p;
      start = now;
      // Ticks become seconds, so for example 60 ticks gives a 3 s tug.
      end = now + p.ticks() / 20.0;
      endedAt = -1;
      return;
    }
    // If a tug with the same side count was running, the bar is captured as it looked at this
    // instant; otherwise the result starts from an even split.
    sharesAtEnd =
        start >= 0 && clash != null && clash.sides().size() == p.sides().size()
            ? shares(now, Math.min(1f, (float) ((now - start) / Math.max(0.1, end - start))))
            : even(p.sides().size());
    clash = p;
    start = -1;
    endedAt = now;
    ClashSplitPayload.Side w = winner();
    winnerShown = w == null ? "" : w.owner().getString();
  }

  public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
    Guard.accept("ClashSplitHud.render", g, ClashSplitHud::draw);
  }

  private static float[] even(int n) {
    float[] f = new float[n];
    Arrays.fill(f, 1f / n);
    return f;
  }

  /**
   * Returns the first side flagged as winner, or null on a draw.
   */
  private static ClashSplitPayload.Side winner() {
    for (ClashSplitPayload.Side s : clash.sides()) if (s.winner()) return s;
    return null;
  }

  /**
   * Each weight is 1, plus 1.6 times the smoothstep ease for the winner, plus sway times amp,
   * floored at 0.05 and then normalised. For example, with two sides, t = 1 and no sway, the
   * weights 2.6 and 1 give 0.72 and 0.28. In a dead heat the sway amplitude grows with t (0.06 to
   * 0.14) instead of shrinking (0.12 to 0.06).
   */
  private static float[] shares(double now, float t) {
    int n = clash.sides().size();
    float ease = t * t * (3f - 2f * t);
    float sum = 0;
    boolean heat = clash.deadHeat();
    float[] f = new float[n];
    for (int i = 0; i < n; i++) {
      // Three sine waves with per-side frequency and phase; their sum stays within ±1.25.
      float sway = (float) (Math.sin(now * (7.3 + 1.7 * i) + 2.1 * i) * 0.55
          + Math.sin(now * (17.0 - i) + 1.0 + i) * 0.30
          + Math.sin(now * 3.1 + i) * 0.40);
      float amp = heat ? 0.06f + 0.08f * t : 0.12f * (1f - 0.5f * ease);
      f[i] = Math.max(0.05f, 1f + (clash.sides().get(i).winner() ? 1.6f * ease : 0f) + sway * amp);
      sum += f[i];
    }
    for (int i = 0; i < n; i++) f[i] /= sum;
    return f;
  }

  private static void draw(GuiGraphicsExtractor g) {
    // Cleared first, so it stays empty on every early return.
    shown = "";
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.gui.hud.isHidden() || clash == null) return;
    double now = Ui.now();
    int w = g.guiWidth();
    int h = g.guiHeight();
    if (start >= 0) {
      // If no end payload arrives, the tug lingers 3 s past its scheduled end and is then dropped.
      if (now > end + 3.0) {
        start = -1;
        clash = null;
        return;
      }
      float t = (float) Math.min(1.0, (now - start) / Math.max(0.1, end - start));
      float in = Ui.easeOutCubic((float) Math.min(1.0, (now - start) / 0.3));
      shown = "tug";
      edges(g, w, h, 0.16f * in, 0.16f * in);
      bar(g, mc.font, w, h, shares(now, t), in, 1f, 0f, now);
      return;
    }
    if (endedAt < 0) return;
    double since = now - endedAt;
    if (since > RESULT) {
      endedAt = -1;
      clash = null;
      return;
    }
    ClashSplitPayload.Side win = winner();
    shown = win == null ? "break" : "win";
    // fade falls to 0 over the last 0.45 s, and flood eases in over the first 0.3 s.
    float fade = (float) Math.min(1.0, (RESULT - since) / 0.45);
    float flood = Ui.easeOutCubic((float) Math.min(1.0, since / 0.3));

    // On a draw the screen flashes white for 0.35 s and the bar drains from an even split.
    if (win == null) {
      float flash = (float) Math.max(0.0, 1.0 - since / 0.35);
      if (flash > 0) Gfx.rect(g, 0, 0, w, h, Ui.argb(0xFFFFFF, 0.45f * flash));
      bar(g, mc.font, w, h, even(clash.sides().size()), 1f, fade, flood, now);
      banner(g, mc.font, w, h,
          Component.translatable(clash.sides().size() > 2 ? "jjk.clash.all" : "jjk.clash.both"),
          Component.translatable("jjk.clash.both_sub"), 0xF2F2F2, since, fade);
      return;
    }

    // mid is the average centre of the winning segments on the frozen bar, from 0 to 1. For
    // example, shares 0.7 and 0.3 with side 0 winning give mid 0.35, so the sweep comes from the
    // left.
    int n = clash.sides().size();
    int wins = 0;
    float mid = 0;
    float at = 0;
    for (int i = 0; i < n; i++) {
      float sh = i < sharesAtEnd.length ? sharesAtEnd[i] : 1f / n;
      if (clash.sides().get(i).winner()) {
        wins++;
        mid += at + sh / 2f;
      }
      at += sh;
    }
    mid /= Math.max(1, wins);
    boolean fromLeft = mid < 0.5f;
    int col = Ui.accent(win.color());
    // A band half the screen wide crosses the whole screen in 0.55 s while fading out.
    float sweep = (float) Math.min(1.0, since / 0.55);
    float a = 0.32f * (1f - sweep) * fade;
    float bandW = w * 0.5f;
    float x = fromLeft
        ? -bandW + (w + bandW) * Ui.easeOutCubic(sweep)
        : w - (w + bandW) * Ui.easeOutCubic(sweep);
    if (a > 0.01f) {
      if (fromLeft)
        Gfx.gradientH(g, x, 0, bandW, h, Ui.argb(col, 0f), Ui.argb(col, a));
      else
        Gfx.gradientH(g, x, 0, bandW, h, Ui.argb(col, a), Ui.argb(col, 0f));
    }
    edges(g, w, h, (fromLeft ? 0.22f : 0.04f) * fade, (fromLeft ? 0.04f : 0.22f) * fade);
    float[] f = new float[n];
    // As flood goes from 0 to 1, each share moves from its frozen value to 1/wins for winners and
    // to 0 for the rest.
    for (int i = 0; i < n; i++) {
      float s0 = i < sharesAtEnd.length ? sharesAtEnd[i] : 1f / n;
      f[i] = s0 + ((clash.sides().get(i).winner() ? 1f / Math.max(1, wins) : 0f) - s0) * flood;
    }
    bar(g, mc.font, w, h, f, 1f, fade, 0f, now);
    Component who = Component.literal(win.owner().getString());
    Component dom = Component.translatable("jjk.clash.wins", win.domain().getString());
    banner(g, mc.font, w, h, who, dom, col, since, fade);
  }

  /**
   * The left glow takes the first side's colour and the right glow takes the last side's.
   */
  private static void edges(GuiGraphicsExtractor g, int w, int h, float aA, float aB) {
    int cA = clash.sides().get(0).color();
    int cB = clash.sides().get(clash.sides().size() - 1).color();
    float band = w * 0.16f;
    Gfx.gradientH(g, 0, 0, band, h, Ui.argb(Ui.accent(cA), aA), Ui.argb(cA, 0f));
    Gfx.gradientH(g, w - band, 0, band, h, Ui.argb(cB, 0f), Ui.argb(Ui.accent(cB), aB));
  }

  private static void bar(
      GuiGraphicsExtractor g,
      Font font,
      int w,
      int h,
      float[] shares,
      float in,
      float alpha,
      float drain,
      double now) {
    int ink = 0x23212A;
    int n = shares.length;
    // The width is the lesser of 56% of the screen and 300 plus 40 per side beyond two, grown from
    // 30% by in; for example, with three sides on an 800-wide screen, min(448, 340) = 340.
    float bw = Math.min(w * 0.56f, 300 + 40 * Math.max(0, n - 2)) * (0.3f + 0.7f * in);
    float bh = 9f;
    float cx = w / 2f;
    float by = Math.max(34f, h * 0.13f);
    float bx = cx - bw / 2f;
    segments = n;
    Gfx.rrect(g, bx - 3, by - 3, bw + 6, bh + 6, 4f, Ui.argb(ink, 0.92f * alpha));

    float x = bx;
    float[] at = new float[n + 1];
    for (int i = 0; i < n; i++) {
      float sw = bw * shares[i];
      // drain trims each segment equally from both ends, so at drain 1 nothing remains.
      float d = sw * drain * 0.5f;
      int c = Ui.accent(clash.sides().get(i).color());
      at[i] = x;
      // Segments under half a pixel are skipped; the rest are two mirrored gradients, light in the
      // middle, topped by a highlight strip.
      if (sw - 2 * d > 0.5f) {
        float half = (sw - 2 * d) / 2f;
        Gfx.gradientH(g, x + d, by, half, bh,
            Ui.argb(Ui.shade(c, 0.7f), alpha), Ui.argb(Ui.tint(c, 0.25f), alpha));
        Gfx.gradientH(g, x + d + half, by, half, bh,
            Ui.argb(Ui.tint(c, 0.25f), alpha), Ui.argb(Ui.shade(c, 0.7f), alpha));
        Gfx.rect(g, x + d, by, sw - 2 * d, 2f, Ui.argb(Ui.tint(c, 0.55f), 0.8f * alpha));
      }
      x += sw;
    }
    at[n] = bx + bw;

    // Dividers jitter up to 0.6 px, vanish from drain 0.9, and are skipped beside any share under
    // 1%.
    if (drain < 0.9f) {
      for (int i = 1; i < n; i++) {
        if (shares[i - 1] < 0.01f || shares[i] < 0.01f) continue;
        float jx = (float) Math.sin(now * 53.0 + i * 2) * 0.6f;
        float sx = at[i];
        Gfx.glow(g, sx + jx, by + bh / 2f, 13f, Ui.argb(0xFFFFFF, 0.35f * alpha * (1f - drain)));
        Gfx.rect(g, sx + jx - 2.5f, by - 5, 5f, bh + 10, Ui.argb(ink, alpha));
        Gfx.rect(g, sx + jx - 1f, by - 4, 2f, bh + 8, Ui.argb(0xFFFFFF, alpha * (1f - drain)));
      }
    }

    // Each label gets bw / n minus 4 px. The first label is left-aligned to the bar, the last
    // right-aligned, and the others centred in their slot; labels dim to 35% when their share is
    // under 2%.
    float room = bw / n - 4f;
    for (int i = 0; i < n; i++) {
      ClashSplitPayload.Side s = clash.sides().get(i);
      int c = Ui.accent(s.color());
      float la = alpha * in * (shares[i] < 0.02f ? 0.35f : 1f);
      int align = n > 1 && i == 0 ? 0 : n > 1 && i == n - 1 ? 2 : 1;
      float lx = align == 0 ? bx : align == 2 ? bx + bw : bx + bw * (i + 0.5f) / n;
      label(g, font, s.owner(), lx, by - 5f, align, room, c, la, true);
      label(g, font, s.domain(), lx, by + bh + 5f, align, room, Ui.tint(c, 0.45f), la * 0.95f, false);
    }
  }

  private static void label(
      GuiGraphicsExtractor g,
      Font font,
      Component c,
      float x,
      float y,
      int align,
      float room,
      int rgb,
      float alpha,
      boolean above) {
    if (alpha < 0.02f) return;
    String str = c.getString();
    // Overlong text is cut to room minus the ellipsis width (at least 8 px), then "..." is
    // appended.
    if (font.width(str) > room)
      str = font.plainSubstrByWidth(str, Math.max(8, (int) room - font.width("..."))) + "...";
    Component plain = Component.literal(str);
    float tw = font.width(plain);
    inked(g, font, plain,
        align == 0 ? x : align == 2 ? x - tw : x - tw / 2f,
        above ? y - 8f : y, 1f, rgb, alpha);
  }

  private static void inked(
      GuiGraphicsExtractor g, Font font, Component c, float x, float y, float scale, int rgb, float alpha) {
    Matrix3x2fStack pose = g.pose();
    pose.pushMatrix();
    pose.translate(x, y);
    pose.scale(scale);
    // The dark outline is the text drawn at the eight one-unit offsets, scaled along with the
    // text.
    int ink = Ui.argb(0x23212A, alpha);
    for (int dx = -1; dx <= 1; dx++)
      for (int dy = -1; dy <= 1; dy++)
        if (dx != 0 || dy != 0) g.text(font, c.getVisualOrderText(), dx, dy, ink, false);
    g.text(font, c.getVisualOrderText(), 0, 0, Ui.argb(rgb, alpha), false);
    pose.popMatrix();
  }

  private static void banner(
      GuiGraphicsExtractor g,
      Font font,
      int w,
      int h,
      Component big,
      Component small,
      int rgb,
      double since,
      float fade) {
    // The banner pops in over 0.08 s, settling 6 px downward.
    float pop = Ui.easeOutCubic((float) Math.min(1.0, since / 0.08));
    float a = pop * fade;
    Component b = Component.literal(big.getString().toUpperCase());
    // Scale 3 is used when the title fits in 80% of the screen width, otherwise scale 2.
    int sc = font.width(b) * 3 <= w * 0.8f ? 3 : 2;
    float bw = font.width(b) * sc;
    float y = Math.round(Math.max(34f, h * 0.13f) + 36f - 6f * (1f - pop));
    float pad = 30f;
    float sh = 8 * sc + 8;
    Gfx.gradientH(g, w / 2f - bw / 2f - pad, y - 4f, bw / 2f + pad, sh,
        Ui.argb(0x23212A, 0f), Ui.argb(0x23212A, 0.6f * a));
    Gfx.gradientH(g, w / 2f, y - 4f, bw / 2f + pad, sh,
        Ui.argb(0x23212A, 0.6f * a), Ui.argb(0x23212A, 0f));
    inked(g, font, b, Math.round(w / 2f - bw / 2f), y, sc, rgb, a);
    Component s = Component.literal(small.getString());
    float sw = font.width(s);
    // The subtitle fades in from 0.12 s over 0.2 s, just below the title.
    float sa = (float) Math.min(1.0, Math.max(0.0, (since - 0.12) / 0.2)) * fade;
    inked(g, font, s, Math.round(w / 2f - sw / 2f), y + 8 * sc + 6f, 1f, Ui.tint(rgb, 0.35f), sa);
  }

  private ClashSplitHud() {}
}
