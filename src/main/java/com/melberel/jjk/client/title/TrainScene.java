package com.melberel.jjk.client.title;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Draws the moving-train backdrop: a sky strip, parallax layers scrolling at
 * separate speeds, and interior.png painted over everything.
 */
public final class TrainScene {

    /** Virtual canvas size; scaled to cover the screen. */
    static final int W = 480;
    static final int H = 270;

    private static final int WY0 = 34;
    private static final int WY1 = 196;

    private static Identifier tex(String name) {
        return Identifier.fromNamespaceAndPath("jjk", "textures/gui/title/" + name + ".png");
    }

    private static final Identifier SKY = tex("sky");
    private static final Identifier INTERIOR = tex("interior");

    private record Layer(Identifier tex, int w, int h, int y, float speed) {}

    private static final Layer[] LAYERS = {new Layer(tex("far"), 384, 70, 84, 3), new Layer(tex("city"), 512, 80, 104, 9), new Layer(tex("near"), 640, 70, 124, 30),
    new Layer(tex("poles"), 600, 164, 33, 190),

    };

    public static void draw(GuiGraphicsExtractor g, int screenWidth, int screenHeight) {
        // Max rather than min makes the canvas cover the whole screen, cropping the overflowing
        // axis instead of letterboxing.
        float scale = Math.max(screenWidth / (float) W, screenHeight / (float) H);
        double t = Util.getMillis() / 1000.0;
        // gentle sway plus a short periodic jolt
        float bob = (float) (Math.sin(t * 1.7) * 0.6 + (t % 1.3 < 0.09 ? 0.8 : 0));

        // Opaque backdrop under any strip the scaled canvas leaves uncovered.
        g.fill(0, 0, screenWidth, screenHeight, 0xFF07060F);

        g.pose().pushMatrix();
        // Centres the scaled canvas, so the crop is split evenly on both sides.
        g.pose().translate((screenWidth - W * scale) / 2f, (screenHeight - H * scale) / 2f);
        g.pose().scale(scale, scale);

        // the outside view bobs; the interior drawn afterwards stays still
        g.pose().pushMatrix();
        g.pose().translate(0, bob);

        blit(g, SKY, 0, 33, W, 164);

        for (var l : LAYERS) {
            // Wrapping by layer width keeps the offset in [0, w), so at most one tile starts left
            // of the canvas; with speed 30 and w 640 the near layer repeats every 21.3 s.
            float scrollX = (float) (t * l.speed % l.w);
            int n = 0;
            // tile the layer until it covers the canvas width
            for (; -scrollX + n * l.w < W; n++) {
                g.pose().pushMatrix();
                g.pose().translate(-scrollX + n * l.w, 0);
                blit(g, l.tex, 0, l.y, l.w, l.h);
                g.pose().popMatrix();
            }
        }
        // Popping here before the interior keeps the interior out of the bob offset.
        g.pose().popMatrix();

        blit(g, INTERIOR, 0, 0, W, H);
        g.pose().popMatrix();
    }

    private static void blit(GuiGraphicsExtractor g, Identifier texture, int x, int y, int width, int height) {
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, width, height, width, height);
    }

    private TrainScene() {}
}
