package com.melberel.jjk.client.gui;

import com.melberel.jjk.ability.HeavenlyDodge;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

/**
 * The heavenly dodge cooldown pip beside the crosshair: a small diamond that
 * fills from the bottom as the cooldown runs and flashes when it is ready.
 * Hidden with the rest of the HUD by {@link Hud#hidden}.
 */
public final class DodgePip {
  private DodgePip() {}

  private static final int S = 7;
  // Game time the dodge last became ready; drives the short ready flash.
  private static long readyAt = -1000;
  private static boolean wasReady = true;

  /** Draws the pip for an awakened, heavenly, non-creative player. */
  public static void render(GuiGraphicsExtractor g, DeltaTracker dt) {
    var mc = Minecraft.getInstance();
    // level is checked here because mapAge, progress and the flash all need game time.
    if (Hud.hidden(mc) || mc.level == null) return;
    SorcererData data = mc.player.getData(ModAttachments.SORCERER);
    if (!data.awakened() || !data.heavenly() || mc.player.isCreative()) return;

    long time = mc.level.getGameTime();
    float c = HeavenlyDodge.progress(data, time);
    boolean ready = c >= 1f;
    // The flash starts only on the frame when the cooldown goes from not ready to ready.
    if (ready && !wasReady) readyAt = time;
    wasReady = ready;
    // The flash fades linearly over 8 ticks, with partial ticks for smoothness; the elapsed time
    // is capped at 100 so long waits stay small.
    float flash = Math.max(0f,
        1f - (Math.min(time - readyAt, 100L) + dt.getGameTimeDeltaPartialTick(false)) / 8f);

    int x0 = g.guiWidth() / 2 + 9;
    int y0 = g.guiHeight() / 2 - S / 2;
    HudLayout.mark(HudLayout.El.HR_DODGE.id, x0, y0, S, S);

    // Diamond drawn row by row: a dark outline, then the fill; rows light up
    // from the bottom as the cooldown progresses.
    int half = S / 2;
    // Worked example: at 50% progress, round(0.5*7) = 4 rows from the bottom are lit.
    int filled = ready ? S : Math.round(c * S);
    for (int row = 0; row < S; row++) {
      // Row width peaks at the middle row (half = 3) and drops to a single pixel at the top and
      // bottom, forming the diamond.
      int w = half - Math.abs(row - half);
      int left = x0 + half - w;
      int right = x0 + half + w + 1;
      int yy = y0 + row;
      boolean lit = S - row <= filled;
      g.fill(RenderPipelines.GUI, left - 1, yy, right + 1, yy + 1, Ui.argb(0x23212A, 0.75f));
      int fill = ready ? Ui.argb(0xFFFFFF, 0.85f + 0.15f * flash)
          : lit ? Ui.argb(0xB8BCC8, 0.8f) : Ui.argb(0x3A3C44, 0.55f);
      g.fill(RenderPipelines.GUI, left, yy, right, yy + 1, fill);
    }
    // Sparks on all four sides while the ready flash fades.
    if (flash > 0) {
      int a = Ui.argb(0xFFFFFF, 0.5f * flash);
      g.fill(RenderPipelines.GUI, x0 - 2, y0 + half, x0 - 1, y0 + half + 1, a);
      g.fill(RenderPipelines.GUI, x0 + S + 1, y0 + half, x0 + S + 2, y0 + half + 1, a);
      g.fill(RenderPipelines.GUI, x0 + half, y0 - 2, x0 + half + 1, y0 - 1, a);
      g.fill(RenderPipelines.GUI, x0 + half, y0 + S + 1, x0 + half + 1, y0 + S + 2, a);
    }
  }
}
