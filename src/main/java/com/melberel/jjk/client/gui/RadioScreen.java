/*
 * Client-only screen for editing a radio item's frequency as five decimal digits. It opens when
 * the local player uses a RadioItem with secondary use active, and it starts from the item's
 * stored frequency. Digits change through the arrows above and below each column, the scroll wheel
 * over a column, number keys typed at the blinking cursor, or the up and down keys. Every change
 * plays a short UI note. Drawing and hit testing share digitX and lcdY, so the clickable areas
 * line up with what is drawn. Enter or the Done button sends value() through ClientInput.send and
 * closes the screen.
 */
package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.ClientInput;
import com.melberel.jjk.item.RadioItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/** Mechamaru's radio dial — five LCD digits, 00000 to 99999 MHz. */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public class RadioScreen extends Screen {

    /**
     * Panel width and height in GUI pixels, and the horizontal pitch of one digit column.
     */
    private static final int W = 170;
    private static final int H = 114;
    private static final int DIGIT = 12;

    /**
     * Most significant digit first; turn() and the key handler keep each entry in 0..9.
     */
    private final int[] digits = new int[5];
    /**
     * Index of the digit that typing and the up and down keys act on, clamped to 0..4.
     */
    private int cursor;
    private int left;
    private int top;
    /**
     * Points at the most recently constructed radio screen; the constructor sets it and nothing
     * here clears it.
     */
    public static RadioScreen last;

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        // The event fires on both sides, so only the client's copy is acted on, and only for radio
        // items.
        if (!event.getLevel().isClientSide()
                || !(event.getItemStack().getItem() instanceof RadioItem)) return;
        // Ignores client-side events whose entity is not the local player, so another player's use
        // opens nothing here.
        if (event.getEntity() != Minecraft.getInstance().player) return;
        if (event.getEntity().isSecondaryUseActive())
            Minecraft.getInstance().gui.setScreen(new RadioScreen(RadioItem.frequency(event.getItemStack())));
    }

    public RadioScreen(int frequency) {
        super(Component.translatable("item.jjk.mechamaru_radio"));
        RadioScreen.last = this;
        int v = frequency;
        // Splits from the right, so 12345 gives [1,2,3,4,5] and 42 gives [0,0,0,4,2]; a frequency
        // above 99999 keeps only its last five digits.
        for (int i = 4; i >= 0; i--) { digits[i] = v % 10; v /= 10; }
    }

    public int value() {
        int v = 0;
        // Rebuilds the number in base ten, for example [0,1,2,3,4] gives 1234.
        for (int d : digits) v = v * 10 + d;
        return v;
    }

    @Override
    protected void init() {
        // Centres the panel; init runs again on resize, so the position follows the window size.
        this.left = (this.width - W) / 2;
        this.top = (this.height - H) / 2;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // no background — the world stays visible around the panel
    }

    private int digitX(int i) {
        // Adds a 6 px gap after the third digit for the decimal point, so digit 2 starts at
        // left+66 and digit 3 at left+84 rather than left+78.
        return left + 42 + i * DIGIT + (i >= 3 ? 6 : 0);
    }

    /**
     * Top of the digit row; drawing, clicking and scrolling all measure their bands from this
     * value.
     */
    private int lcdY() {
        return top + 40;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;

        // ── body and antenna ───────────────────────────────────────────
        graphics.fill(left + W - 26, top - 14, left + W - 22, top + 2, 0xFF2A2C30);
        // Antenna cap, drawn just above the rod.
        graphics.fill(left + W - 27, top - 16, left + W - 21, top - 13, 0xFF1C1D20);
        Gfx.rrect(graphics, left, top, W, H, 6, 0xFF3B3F45);
        Gfx.stroke(graphics, left, top, W, H, 6, 0x50FFFFFF, 0x30000000);
        graphics.fill(left + 8, top + 8, left + W - 8, top + 10, 0xFFB3261E);
        graphics.text(font, Component.translatable("item.jjk.mechamaru_radio"), left + 9, top + 14,
                0xFFD8DCE2, false);

        // ── the LCD ────────────────────────────────────────────────────
        int y0 = lcdY();
        Gfx.rrect(graphics, left + 14, y0 - 4, W - 28, 30, 3, 0xFF1A0604);
        // The faint ghost colour is used for an "8" drawn behind every digit, so unlit segments
        // show through.
        int ink = 0xFFFF4A3A, ghost = 0x33FF4A3A;
        Matrix3x2fStack pose = graphics.pose();
        for (int i = 0; i < 5; i++) {
            int x = digitX(i);
            // Uses the same column span and vertical band as mouseScrolled, so the arrows light up
            // wherever scrolling would act.
            boolean hot = mouseX >= x - 1 && mouseX < x + DIGIT - 1 && mouseY >= y0 - 12 && mouseY < y0 + 34;
            graphics.text(font, "\u25B2", x + 2, y0 - 12, hot ? 0xFFFFFFFF : 0xFF9AA0A8, false);
            graphics.text(font, "\u25BC", x + 2, y0 + 26, hot ? 0xFFFFFFFF : 0xFF9AA0A8, false);
            pose.pushMatrix();
            // Digits are drawn at twice the font size; the matrix is pushed and popped so the
            // scale does not leak into later drawing.
            pose.translate(x, y0);
            pose.scale(2f);
            graphics.text(font, "8", 0, 0, ghost, false);
            graphics.text(font, String.valueOf(digits[i]), 0, 0, ink, false);
            pose.popMatrix();
            // The underline under the cursor digit blinks: 400 ms on, 400 ms off.
            if (i == cursor && (System.currentTimeMillis() / 400) % 2 == 0)
                graphics.fill(x, y0 + 18, x + 10, y0 + 19, ink);
        }
        // the decimal point
        graphics.fill(digitX(2) + DIGIT, y0 + 13, digitX(2) + DIGIT + 2, y0 + 15, ink);
        // Placed 4 px after the last digit's column.
        graphics.text(font, "MHz", digitX(4) + DIGIT + 4, y0 + 7, ink, false);

        // ── done, hint ─────────────────────────────────────────────────
        int bx = left + W - 58, by = top + H - 20;
        // These Done button bounds must match the ones tested in mouseClicked.
        boolean hot = mouseX >= bx && mouseX < bx + 48 && mouseY >= by && mouseY < by + 14;
        Gfx.rrect(graphics, bx, by, 48, 14, 3, hot ? 0xFF5A6068 : 0xFF4A4F56);
        graphics.centeredText(font, Component.translatable("gui.done"), bx + 24, by + 3, 0xFFFFFFFF);
        graphics.centeredText(font, Component.translatable("item.jjk.mechamaru_radio.dial_hint"),
                left + W / 2, lcdY() + 38, 0xFF8A9098);
    }

    /**
     * Plays a note-block hat sound at volume 0.35; callers choose the pitch: 1.6 up, 1.3 down, 1.0
     * select, 1.4 typed digit.
     */
    private static void tick(float pitch) {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_HAT.value(), pitch, 0.35f));
    }

    private void turn(int i, int dir) {
        // floorMod wraps in both directions, so 9 plus 1 gives 0 and 0 minus 1 gives 9, where
        // plain % would give -1.
        digits[i] = Math.floorMod(digits[i] + dir, 10);
        tick(dir > 0 ? 1.6f : 1.3f);
    }

    private void done() {
        ClientInput.send(12, value(), true);
        onClose();
    }

    // ── input ──────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        int y0 = lcdY();
        int bx = left + W - 58, by = top + H - 20;
        // The Done button is tested before the digit columns.
        if (mx >= bx && mx < bx + 48 && my >= by && my < by + 14) { done(); return true; }
        for (int i = 0; i < 5; i++) {
            int x = digitX(i);
            // Once a column matches horizontally the click is consumed, even when it falls outside
            // all three vertical bands.
            if (mx < x - 1 || mx >= x + DIGIT - 1) continue;
            // The bands are the up arrow (y0-12 to y0-3), the digit face (y0-3 to y0+24), which
            // moves the cursor, and the down arrow (y0+24 to y0+34).
            if (my >= y0 - 12 && my < y0 - 3) turn(i, 1);
            else if (my >= y0 + 24 && my < y0 + 34) turn(i, -1);
            else if (my >= y0 - 3 && my < y0 + 24) { cursor = i; tick(1.0f); }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int y0 = lcdY();
        for (int i = 0; i < 5; i++) {
            int x = digitX(i);
            if (mouseX < x - 1 || mouseX >= x + DIGIT - 1) continue;
            if (mouseY < y0 - 12 || mouseY >= y0 + 34) continue;
            // Horizontal-only scrolling has no effect on the digits.
            if (scrollY == 0) continue;
            turn(i, scrollY > 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Maps both the top-row and the keypad digit keys to 0..9; any other key gives -1.
        int digit = key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9 ? key - GLFW.GLFW_KEY_0
                : key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_9 ? key - GLFW.GLFW_KEY_KP_0 : -1;
        if (digit >= 0) {
            digits[cursor] = digit;
            // Typing overwrites the digit and moves right, but stops at the last digit, so further
            // typing keeps replacing it.
            cursor = Math.min(4, cursor + 1);
            tick(1.4f);
            return true;
        }
        if (event.isConfirmation()) { done(); return true; }
        // Backspace moves the cursor left just as the left arrow does.
        if (event.isLeft() || key == GLFW.GLFW_KEY_BACKSPACE) {
            cursor = Math.max(0, cursor - 1);
            return true;
        }
        if (event.isRight()) {
            cursor = Math.min(4, cursor + 1);
            return true;
        }
        if (event.isUp() || event.isDown()) {
            // Up raises and down lowers the digit under the cursor, wrapping around like the
            // arrows.
            turn(cursor, event.isUp() ? 1 : -1);
            return true;
        }
        // Other keys, such as Escape, fall through to the default screen handling.
        return super.keyPressed(event);
    }
}
