package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.technique.higuruma.Confiscation;
import com.melberel.jjk.technique.higuruma.client.CourtClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;

import org.joml.Matrix3x2fStack;

/**
 * Draws the confiscation stamp over a page while the local player's sentence
 * is active, and the tooltip explaining it.
 */
final class CourtPage {

  static void stamp(SorcererScreen s, int x, int y, int w, int h) {
    LocalPlayer player = Minecraft.getInstance().player;
    // Nothing is drawn unless a local player exists and is under an active confiscation.
    if (player == null || !Confiscation.active(player)) return;
    var sentence = Confiscation.of(player);
    // Translucent wash over the page, inset from its sides.
    s.g.fill(x + 4, y, x + w - 4, y + h, 0x60F6ECD0);
    // The stamp is centered on the page and tilted slightly.
    Matrix3x2fStack gp = s.g.pose();
    // Push and pop must pair so the translate and rotate stay confined to the stamp.
    gp.pushMatrix();
    gp.translate(x + w / 2f, y + h / 2f);
    gp.rotate((float) Math.toRadians(-6));
    var label = I18n.get("jjk.court_ui.stamp");
    // The plate is 5px wider than the label on each side; the label is drawn 5px in from its left
    // edge to match.
    var pw = Paper.width(label) + 10;
    s.g.fill(-pw / 2, -11, pw / 2, 11, 0xFFA3241B);
    s.g.fill(-pw / 2 + 1, -10, pw / 2 - 1, 10, 0xFFF3E6C8);
    Paper.text(s.g, label, -pw / 2 + 5, -9, 0xFFA3241B);
    // Remaining time, centered under the label.
    var clock = CourtClient.clock(sentence.left());
    Paper.text(s.g, clock, -Paper.width(clock) / 2, 1, 0xFFA3241B);
    gp.popMatrix();
    // The tooltip is tested outside the pushed matrix, against the untilted page area.
    if (s.over(x, y, w, h)) s.tip(
        new SorcererScreen.TipLine(I18n.get("jjk.court_ui.page_tip"), 0xFFA3241B),
        new SorcererScreen.TipLine(I18n.get("jjk.court_ui.page_tip2",
            sentence.judgeName(), CourtClient.clock(sentence.left())), 0xFF5E4A38),
        new SorcererScreen.TipLine(I18n.get("jjk.court_ui.page_tip3"), 0xFF8C7556));
  }
}
