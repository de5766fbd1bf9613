package com.melberel.jjk.armor.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.armor.Eyewear;
import com.melberel.jjk.client.ClientGuard;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Darkens the screen edges in first person while the player wears a
 * blindfold: dark top and bottom bands fading inwards, and side strips
 * fading towards the centre.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class BlindfoldVignette {

    /** Dark edge colour, and the side strips' strongest colour. */
    private static final int EDGE = 0xE0050408;
    /**
     * The side strips compute their own alpha (138 = 0x8A at the outer edge) rather than using
     * this constant.
     */
    private static final int SIDE = 0x8A050408;

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        // Drawn above the crosshair layer and wrapped by ClientGuard.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, JJK.id("blindfold_vignette"),
                ClientGuard.layer("BlindfoldVignette.render", BlindfoldVignette::render));
    }

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Skipped in third person and without a blindfold, so the player's view is only darkened
        // when the blindfold would cover it.
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()
                || !Eyewear.blindfolded(mc.player)) return;
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Top and bottom bands plus side strips, all fading towards the centre.
        int band = Math.max(12, Math.round(h * 0.34f));
        int edge = band / 4;
        int side = Math.max(8, Math.round(w * 0.14f));
        g.pose().pushMatrix();
        // Resets the pose to identity so the fills use plain screen coordinates regardless of
        // earlier transforms.
        g.pose().identity();
        g.fill(0, 0, w, edge, EDGE);                                  // dark top
        g.fillGradient(0, edge, w, band, EDGE, 0x00050408);           // fades towards the centre
        g.fill(0, h - edge, w, h, EDGE);                              // dark bottom
        g.fillGradient(0, h - band, w, h - edge, 0x00050408, EDGE);
        for (int i = 0; i < side; i += 2) {                           // side strips, fading inwards
            // Alpha falls linearly from 138 at the screen edge to near 0 at the strip's inner
            // side; with side = 60, i = 30 gives alpha 69.
            int c = Math.round(138.0f * (1.0f - (float) i / side)) << 24 | 0x050408;
            // Each strip is 2 pixels wide, mirrored on the right edge.
            g.fill(i, 0, i + 2, h, c);
            g.fill(w - i - 2, 0, w - i, h, c);
        }
        g.pose().popMatrix();
    }

    private BlindfoldVignette() {}
}
