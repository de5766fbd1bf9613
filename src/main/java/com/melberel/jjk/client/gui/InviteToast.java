package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.Keys;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.network.InvitePayload;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.component.ResolvableProfile;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Faction invitation notice, drawn on parchment near the top of the
 * screen — over the HUD when nothing is open, and over open screens too.
 */
public final class InviteToast {

    /**
     * Total visible time is HOLD plus the 0.5s fade, 7.5s.
     */
    private static final double HOLD = 7.0; // seconds shown before the 0.5s fade

    private static @Nullable InvitePayload shownInvite;
    /**
     * Starts far enough back that no toast is visible before the first show().
     */
    private static double start = -100;

    /** Text of the notice currently drawn, empty when none. */
    public static String shown = "";

    public static void show(InvitePayload p) {
        shownInvite = p;
        start = Ui.now();
    }

    /** The HUD path — only runs while nothing is open. */
    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (Minecraft.getInstance().gui.screen() != null || Hud.hidden(Minecraft.getInstance())) return;
        draw(g);
    }

    /**
     * The screen path. The stratum is advanced first so the toast draws
     * over the screen's own geometry instead of into it.
     */
    static void onScreen(ScreenEvent.Render.Post e) {
        GuiGraphicsExtractor g = e.getGuiGraphics();
        g.nextStratum();
        draw(g);
    }

    private static void draw(GuiGraphicsExtractor g) {
        InvitePayload p = shownInvite;
        double t = Ui.now() - start;
        // Clears shown once expired so readers see an empty string when nothing is drawn.
        if (p == null || t > HOLD + 0.5) { shown = ""; return; }
        float in = Ui.easeOutCubic(Ui.clamp01((float) t / 0.3f));
        float a = Ui.clamp01((float) (HOLD + 0.5 - t) / 0.5f);
        String l1 = I18n.get("jjk.faction.invite.toast", p.fromName());
        String l2 = I18n.get("jjk.faction.invite.toast.faction", p.faction());
        String l3 = I18n.get("jjk.faction.invite.toast.hint", Paper.keyText(Keys.MENU));
        int w = Math.max(Paper.width(l1), Math.max(Paper.width(l2), Paper.width(l3))) + 34;
        int x = Math.round(g.guiWidth() * 0.75f - w / 2f);
        int y = Math.round(28 - (1f - in) * 36);
        // Alpha is floored at 5 so the parchment never hits fully transparent while still being
        // drawn.
        int al = Math.max(5, Math.round(255 * a)) << 24;
        Paper.blit(g, "parchment", x, y, w, 38, 0xFFFFFF | al);
        // The shadow line's alpha scales 96 by the fade; at full opacity it is 96.
        g.fill(x, y + 37, x + w, y + 38, (96 * Math.round(255 * a) / 255) << 24);
        // Face of the inviting player.
        try {
            var info = Minecraft.getInstance().playerSkinRenderCache()
                    .getOrDefault(ResolvableProfile.createUnresolved(UUID.fromString(p.fromId())));
            PlayerFaceExtractor.extractRenderState(g, info.playerSkin(), x + 7, y + 11, 16, 0xFFFFFF | al);
        } catch (IllegalArgumentException ignored) {
            // Malformed id from the wire — the toast renders without a face.
        }
        Paper.text(g, l1, x + 28, y + 5, 0x241B15 | al);
        Paper.text(g, l2, x + 28, y + 15, 0xA3241B | al);
        Paper.text(g, l3, x + 28, y + 26, 0x8C7556 | al);
        shown = l1 + " " + l2;
    }

    private InviteToast() {
    }
}
