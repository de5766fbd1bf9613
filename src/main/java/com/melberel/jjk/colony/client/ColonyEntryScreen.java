/*
 * Shows the colony's rules on an unrolling parchment with yes and no buttons, and sends the
 * player's answer for one gate to the server. Every exit goes through answer: button clicks, the
 * Enter, Y, N and Escape keys, onClose and removed. The answered flag lets only the first of these
 * send a packet and play a sound. Each frame, extractRenderState lays out the parchment and stores
 * the mouse position and button rectangles, which mouseClicked reads through over.
 */
package com.melberel.jjk.colony.client;

import com.melberel.jjk.client.gui.Gfx;
import com.melberel.jjk.client.gui.Ui;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.colony.ColonyNet;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * The prompt a gate shows before entering the colony: the rules and a yes/no choice. Any way of leaving
 * the screen without an answer declines.
 */
public class ColonyEntryScreen extends net.minecraft.client.gui.screens.Screen {
    /**
     * Gate id echoed back in the Answer packet; ColonyClient also compares it to avoid reopening a
     * prompt for the same gate.
     */
    final int gate;
    /** When the screen opened, for the unroll animation. */
    private final double openedAt = Ui.now();
    /**
     * Once answer has closed the screen with setScreen(null), removed runs and calls
     * answer(false). This flag stops that second call from sending a decline after an accept.
     */
    private boolean answered;
    private int mouseX;
    private int mouseY;
    /**
     * Rectangles as {x, y, width, height}, set during rendering; while they are still null, over
     * returns false, so clicks before the first frame do nothing.
     */
    private int[] yesBox;
    private int[] noBox;
    /** Gate of the most recently opened prompt. */
    public static volatile int lastGate;

    public ColonyEntryScreen(int gate) {
        super(Component.translatable("jjk.colony.entry.title",
                Component.translatable("jjk.colony.name")));
        this.gate = gate;
        lastGate = gate;
        // Resets to "none yet" for each new prompt, so the value reflects only this gate's answer.
        lastAnswer = 0;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The last answer given: 0 none yet, 1 accept, 2 decline. */
    public static volatile int lastAnswer;

    @Override
    protected void init() {
        Paper.sound(SoundEvents.BOOK_PAGE_TURN, 0.8F, 1.0F);
    }

    /** Sends the answer to the server, once, and closes this screen if it is still open. */
    public void answer(boolean yes) {
        if (answered) return;
        answered = true;
        lastAnswer = yes ? 1 : 2;
        ClientPacketDistributor.sendToServer(new ColonyNet.Answer(gate, yes));
        Paper.sound(yes ? SoundEvents.VILLAGER_WORK_CARTOGRAPHER : SoundEvents.BOOK_PAGE_TURN,
                yes ? 0.7F : 1.2F, 1.0F);
        var player = net.minecraft.client.Minecraft.getInstance();
        // Close only this screen, not whatever may have replaced it.
        if (player.gui.screen() == this) player.gui.setScreen(null);
    }

    /** Closing without an answer declines. */
    @Override
    public void onClose() {
        // answer already closes the screen if it is still current; super.onClose runs afterwards
        // regardless.
        answer(false);
        super.onClose();
    }

    /** Being removed without an answer declines. */
    @Override
    public void removed() {
        answer(false);
        super.removed();
    }

    /** Dark gradients at the top and bottom; the middle stays clear. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float a) {
        Gfx.gradientV(g, 0, 0, width, height * 0.3F, 0x80000000, 0x00000000);
        Gfx.gradientV(g, 0, height * 0.7F, width, height * 0.3F, 0x00000000, 0x80000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        mouseX = mx;
        mouseY = my;

        // Panel width is capped at 340 and leaves at least 14 pixels on each side; pw is the inner
        // width after 16 pixels of padding on each side.
        int W = Math.min(340, width - 28);
        int pw = W - 32;

        String[] rules = {
                Component.translatable("jjk.colony.entry.rule_ffa").getString(),
                Component.translatable("jjk.colony.entry.rule_kills", 5).getString(),
                Component.translatable("jjk.colony.entry.rule_death").getString(),
                Component.translatable("jjk.colony.entry.rule_xp").getString(),
                Component.translatable("jjk.colony.entry.rule_once").getString(),
        };
        int ruleLines = 0;
        // Each rule counts as at least one line, matching the 10 pixels per wrapped line used when
        // the rules are drawn below.
        for (String r : rules) ruleLines += Math.max(1, Paper.lines(r, pw - 10));

        // A fixed 92 covers the heading, title, dividers and ask line, plus 34 for the buttons and
        // margin. With five single-line rules that gives 92 + 50 + 34 = 176, capped to leave 40
        // pixels of screen.
        int H = Math.min(height - 40, 92 + ruleLines * 10 + 34);
        int x = (width - W) / 2;
        int y = Math.max(22, (height - H) / 2 + 6);

        // open eases from 0 to 1 over 0.4 on Ui.now()'s clock. ph, the unrolled height, never
        // drops below 12 and sets both the scissor bottom and the lower roller, so the parchment
        // unrolls downward.
        float open = Ui.easeOutCubic(Ui.clamp01((float) (Ui.now() - openedAt) / 0.4F));
        int ph = Math.max(12, Math.round(H * open));

        // The gatekeeper sprite: a talking frame for a moment after opening, then the resting one, with a
        // gentle bob.
        int ks = 32;
        float bob = (float) Math.sin(Ui.now() * 3.2) * 1.2F;
        // For the first 1.6 after opening, (int) (now * 9) % 2 alternates the talking and resting
        // frames nine times per unit of time.
        String frame = (Ui.now() - openedAt < 1.6 && (int) (Ui.now() * 9) % 2 == 0) ? "kogane_talk" : "kogane";
        if (Paper.exists(frame)) Paper.blit(g, frame, x + W - ks - 18, Math.round(y - ks + 6 + bob), ks, ks);

        // Everything up to disableScissor is clipped to the unrolled part; the rollers are drawn
        // after it so they stay whole.
        g.enableScissor(x - 2, y, x + W + 2, y + ph);
        Paper.blit(g, "parchment", x, y, W, H);
        g.fill(x + 2, y + 5, x + W - 2, y + 7, 0x28000000);

        int px = x + 16;
        int ty = y + 12;
        Paper.blit(g, "seal_ring", px - 2, ty - 3, 12, 12, 0xFFA3241B);
        Paper.text(g, Component.translatable("jjk.colony.entry.heading").getString(),
                px + 14, ty, 0xFFA3241B);
        ty += 14;

        String title = getTitle().getString();
        // The title is doubled only if it still fits the inner width at that size; the line
        // advance of 9 * scale + 5 follows the choice.
        int scale = Paper.width(title) * 2 <= pw ? 2 : 1;
        Paper.big(g, title, x + (W - Paper.width(title) * scale) / 2, ty, scale, 0xFF241B15);
        ty += 9 * scale + 5;

        Paper.blit(g, "line", px, ty, pw, 2);
        ty += 7;

        Paper.text(g, Component.translatable("jjk.colony.entry.rules").getString(), px, ty, 0xFF5E4A38);
        ty += 12;

        for (String r : rules) {
            g.fill(px + 2, ty + 3, px + 5, ty + 6, 0xFFA3241B);
            List<net.minecraft.util.FormattedCharSequence> lines = Paper.wrap(r, pw - 10);
            for (var l : lines) {
                Paper.text(g, l, px + 10, ty, 0xFF241B15);
                ty += 10;
            }
        }
        ty += 3;

        Paper.blit(g, "line", px, ty, pw, 2);
        ty += 7;

        String ask = Component.translatable("jjk.colony.entry.ask").getString();
        Paper.centered(g, ask, x + W / 2, ty, 0xFFA3241B);
        ty += 13;

        int bw = 74;
        int bh = 18;
        int gap = 14;
        // Two 74-pixel buttons with a 14-pixel gap span 162 pixels; at W = 340 that puts bx at x +
        // 89.
        int bx = x + (W - (2 * bw + gap)) / 2;
        yesBox = new int[]{bx, ty, bw, bh};
        noBox = new int[]{bx + bw + gap, ty, bw, bh};

        button(g, yesBox, Component.translatable("jjk.colony.entry.yes").getString(), true);
        button(g, noBox, Component.translatable("jjk.colony.entry.no").getString(), false);

        g.disableScissor();
        Paper.blit(g, "roller", x - 8, y - 6, W + 16, 12);
        Paper.blit(g, "roller", x - 8, y + ph - 6, W + 16, 12);
    }

    private void button(GuiGraphicsExtractor g, int[] b, String label, boolean red) {
        boolean hov = over(b);
        String sprite = red ? (hov ? "button_red_hover" : "button_red") : (hov ? "button_hover" : "button");
        Paper.blit(g, sprite, b[0], b[1], b[2], b[3]);
        Paper.centered(g, label, b[0] + b[2] / 2, b[1] + 5, red ? 0xFFF6ECD0 : 0xFF241B15);
    }

    private boolean over(int[] b) {
        // Left and top edges count as inside, right and bottom edges do not.
        return b != null && mouseX >= b[0] && mouseY >= b[1] && mouseX < b[0] + b[2] && mouseY < b[1] + b[3];
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (over(yesBox)) answer(true);
        else if (over(noBox)) answer(false);
        // Every click is consumed, whether or not it hit a button.
        return true;
    }

    /** Two keys accept, two decline; every key is consumed. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int k = event.key();
        if (k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_Y) answer(true);
        else if (k == GLFW.GLFW_KEY_N || k == GLFW.GLFW_KEY_ESCAPE) answer(false);
        return true;
    }

}
