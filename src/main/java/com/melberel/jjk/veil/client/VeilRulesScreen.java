/*
 * Client-side editor for a Veil Talisman's pass rules, opened by a static right-click handler with
 * the held stack's mask and direction. Drawing and clicking both walk the same layout: rows ROW
 * pixels apart from y0 + 40, then the direction segmenter 6 pixels below the last row. If one
 * layout changes, the other must change with it. Clicks only change mask and direction on this
 * screen, while knob eases toward each bit's state every frame. The payload is built from these
 * fields in removed().
 */
package com.melberel.jjk.veil.client;

import com.melberel.jjk.client.gui.Gfx;
import com.melberel.jjk.client.gui.Ui;
import com.melberel.jjk.veil.VeilRules;
import com.melberel.jjk.veil.VeilRulesPayload;
import com.melberel.jjk.veil.VeilTalismanItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The Veil Talisman's rulebook. Shift+right-clicking the Talisman opens a small glass panel listing
 * who may pass; each row is a pill switch, and a segmenter below picks the direction. The whole
 * state is sent to the server once, when the panel closes.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public class VeilRulesScreen extends Screen {
    /**
     * W is the panel width; ROW is the row pitch, of which ROW - 2 pixels are the clickable and
     * hover band.
     */
    private static final int W = 220, ROW = 17;
    private static final int GREEN = 0x30D158, RED = 0xFF453A;

    private final boolean mainHand;
    private int mask, direction;
    /**
     * One switch position per Who, indexed by ordinal, running from 0 (off, knob left, red) to 1
     * (on, knob right, green).
     */
    private final float[] knob = new float[VeilRules.Who.values().length];
    private int x0, y0, h;

    public VeilRulesScreen(boolean mainHand, VeilRules rules) {
        super(Component.translatable("jjk.veil_rules.title"));
        this.mainHand = mainHand;
        this.mask = rules.mask();
        this.direction = rules.direction();
        // Seeded with the current state so the switches do not animate when the panel opens.
        for (VeilRules.Who w : VeilRules.Who.values()) knob[w.ordinal()] = rules.allows(w) ? 1f : 0f;
    }

    /** Shift+right-click with the Talisman in either hand: open its rulebook for that hand's stack. */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        // Returns on the server side, and for any item other than the Talisman.
        if (!event.getLevel().isClientSide()
                || !(event.getItemStack().getItem() instanceof VeilTalismanItem)) return;
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own event counts, and only while secondary use is active.
        if (event.getEntity() != mc.player || !mc.player.isSecondaryUseActive()) return;
        // The hand flag travels in the payload so the server knows which hand's stack to update.
        mc.gui.setScreen(new VeilRulesScreen(
                event.getHand() == InteractionHand.MAIN_HAND, VeilRules.of(event.getItemStack())));
    }

    @Override
    protected void init() {
        // Header 46 px, one ROW per Who, footer 44 px; for example, five Who values give 46 + 85 +
        // 44 = 175.
        h = 46 + VeilRules.Who.values().length * ROW + 44;
        // Recomputed on every init, including resizes, so the panel stays centred.
        x0 = (width - W) / 2;
        y0 = (height - h) / 2;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        Gfx.glass(g, x0, y0, W, h, 8f, 0x5DB4F0, 0.86f, 1f);
        Ui.textCentered(g, Ui.Type.TITLE, title.getString(), x0 + W / 2f, y0 + 16, 0xFFF5F5F7);
        Ui.textCentered(g, Ui.Type.SMALL, Component.translatable("jjk.veil_rules.subtitle").getString(),
                x0 + W / 2f, y0 + 28, 0xFFA8A8B3);

        float dt = Minecraft.getInstance().getDeltaTracker().getRealtimeDeltaTicks();
        int y = y0 + 40;
        for (VeilRules.Who w : VeilRules.Who.values()) {
            boolean on = (mask & w.bit()) != 0;
            // Steps at most 0.25 × max(dt, 0.2) per frame; at dt = 1 a full flip takes 4 frames,
            // and the 0.2 floor keeps very short frames moving at least 0.05.
            knob[w.ordinal()] = Mth.approach(knob[w.ordinal()], on ? 1f : 0f, 0.25f * Math.max(dt, 0.2f));
            // Same rectangle as the hit test in mouseClicked.
            boolean hover = mx >= x0 + 8 && mx < x0 + W - 8 && my >= y && my < y + ROW - 2;
            if (hover) Gfx.rrect(g, x0 + 8, y, W - 16, ROW - 2, 4f, 0x18FFFFFF);

            Ui.text(g, Ui.Type.BODY, Component.translatable(w.key()).getString(), x0 + 16, y + 11, 0xFFF5F5F7);
            String state = Component.translatable(on ? "jjk.veil_rules.pass"
                    : "jjk.veil_rules.blocked").getString();
            Ui.textRight(g, Ui.Type.SMALL, state, x0 + W - 52, y + 11,
                    0xFF000000 | (on ? GREEN : RED));
            float sx = x0 + W - 44, sy = y + 2;
            // The track colour fades from red to green as the knob moves.
            int col = Ui.mix(0xFFFF453A, 0xFF30D158, knob[w.ordinal()]);
            Gfx.rrect(g, sx, sy, 28, 12, 6f, col);
            // The knob centre moves from sx + 6 to sx + 22 inside the 28 px track.
            Gfx.circle(g, sx + 6 + knob[w.ordinal()] * 16, sy + 6, 4.6f, 0xFFFFFFFF);
            y += ROW;
        }

        // Direction segmenter.
        y += 6;
        Ui.text(g, Ui.Type.SMALL, Component.translatable("jjk.veil_rules.way").getString(),
                x0 + 16, y + 9, 0xFFA8A8B3);
        String[] keys = {"jjk.veil_rules.both", "jjk.veil_rules.in_only", "jjk.veil_rules.out_only"};
        // (220 - 32) / 3 ≈ 62.7 px per segment; each is drawn 2 px narrower to leave a gap.
        float segW = (W - 32) / 3f;
        float sy = y + 14;
        for (int k = 0; k < 3; k++) {
            float sx = x0 + 16 + k * segW;
            // direction is the segment index, so values 0, 1 and 2 follow the order of keys.
            boolean sel = k == direction;
            boolean hover = mx >= sx && mx < sx + segW - 2 && my >= sy && my < sy + 14;
            Gfx.rrect(g, sx, sy, segW - 2, 14, 5f,
                    sel ? 0xFF2F7BFF : hover ? 0x40FFFFFF : 0x22FFFFFF);
            Ui.textCentered(g, Ui.Type.SMALL, Component.translatable(keys[k]).getString(),
                    sx + (segW - 2) / 2f, sy + 10, 0xFFF5F5F7);
        }
        super.extractRenderState(g, mx, my, partial);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // Replays the render layout; the hit boxes must match what was drawn.
        int y = y0 + 40;
        for (VeilRules.Who w : VeilRules.Who.values()) {
            if (mx >= x0 + 8 && mx < x0 + W - 8 && my >= y && my < y + ROW - 2) {
                // XOR flips just this row's bit; the higher click pitch marks switching on.
                mask ^= w.bit();
                click((mask & w.bit()) != 0 ? 1.4f : 0.9f);
                return true;
            }
            y += ROW;
        }
        float segW = (W - 32) / 3f;
        // y has already passed the last row; + 6 matches the render's gap, and + 14 matches its
        // segmenter offset.
        float sy = y + 6 + 14;
        for (int k = 0; k < 3; k++) {
            float sx = x0 + 16 + k * segW;
            if (mx >= sx && mx < sx + segW - 2 && my >= sy && my < sy + 14) {
                direction = k;
                click(1.2f);
                return true;
            }
        }
        // A click outside the panel closes it; a click inside that misses every control goes to
        // the default handling.
        if (mx < x0 || mx > x0 + W || my < y0 || my > y0 + h) { onClose(); return true; }
        return super.mouseClicked(event, doubleClick);
    }

    private static void click(float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK.value(), pitch, 0.5f));
    }

    @Override
    public void removed() {
        // One C2S message carries the whole state.
        ClientPacketDistributor.sendToServer(new VeilRulesPayload(mainHand, mask, direction));
        super.removed();
    }
}
