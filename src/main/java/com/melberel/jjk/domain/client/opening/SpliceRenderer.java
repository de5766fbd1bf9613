package com.melberel.jjk.domain.client.opening;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.fx.PanelFire;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
    The opening splice: the caster's double is drawn once offscreen as a picture-in-picture
    entry, optionally with panel fire behind it, and the resulting texture is blitted through
    arbitrary screen polygons, each cut into textured quads.
*/
public final class SpliceRenderer extends PictureInPictureRenderer<SpliceRenderer.State> {

    public record State(
        @Nullable EntityRenderState entity,   // caster's double, may be null
        float focusY,                         // doll y moved to the viewport center
        float span,
        int fireColor,
        float time,
        int seed,                             // seed for the panel fire
        int x0, int y0, int x1, int y1,       // gui rect the texture maps onto
        float scale,
        float[][] polys,                      // screen polygons (x,y per corner)
        float bodyW, float bodyH,             // fire plane size in the entity pose (local units)
        float fire,                           // fire strength, drawn above 0.01
        float shiftX,                         // doll x shift in the entity pose (local units)
        float pitch,                          // doll pitch (degrees)
        @Nullable ScreenRectangle scissorArea,
        @Nullable ScreenRectangle bounds
    ) implements PictureInPictureRenderState {

        public State(
            @Nullable EntityRenderState entity, float focusY, float span, int fireColor, float time, int seed,
            int x0, int y0, int x1, int y1, float scale, float[][] polys, float bodyW, float bodyH,
            float fire, float shiftX, float pitch
        ) {
            // The scissor is null and the bounds come from the gui rect alone, so polygons drawn
            // outside x0..y1 are not covered by the entry's bounds.
            this(entity, focusY, span, fireColor, time, seed, x0, y0, x1, y1, scale, polys, bodyW, bodyH,
                fire, shiftX, pitch, null, PictureInPictureRenderState.getBounds(x0, y0, x1, y1, null));
        }
    }

    public SpliceRenderer() {
    }

    @Override
    public Class<State> getRenderStateClass() {
        return State.class;
    }

    /**
        The offscreen draw: the doll shifted, flipped and pitched, with its panel fire and
        the entity itself.
    */
    @Override
    protected void renderToTexture(final State s, final PoseStack pose, final SubmitNodeCollector nodes) {
        var mc = Minecraft.getInstance();

        // entity lighting for the offscreen doll
        mc.gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);

        // Steps run in reverse, so the shift is applied last in screen terms and happens after the
        // rotations. Moving it after them would shift along the flipped or pitched axes instead.
        pose.translate(s.shiftX, 0f, 0f);

        // turn the doll upright, 180 degrees around Z
        pose.rotate(new Quaternionf().rotateZ(Mth.PI));

        if (s.pitch != 0f) {
            // The pitch is negated because the Z flip before it inverts the sense of rotation
            // about X.
            pose.rotate(new Quaternionf().rotateX((float) Math.toRadians(-s.pitch)));
        }

        // put the doll's focus point at the viewport center
        pose.translate(0f, -s.focusY, 0f);

        // The fire is submitted before the entity so the doll is drawn over its own fire.
        if (s.fire > 0.01f) {
            PanelFire.draw(s.seed, pose, nodes, s.bodyW, s.bodyH, s.fireColor, 0.65f, s.fire);
        }

        if (s.entity != null) {
            mc.getEntityRenderDispatcher().submit(s.entity, new CameraRenderState(), 0.0D, 0.0D, 0.0D, pose, nodes);
        }
    }

    /**
        Lerps two 0xRRGGBB colors.
    */
    static int lerp(final int a, final int b, final float t) {
        // The channels are truncated, not rounded: lerp(0x000000, 0x0000FF, 0.5) gives blue 127.
        int r = (int) Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int g = (int) Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int blue = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return r << 16 | g << 8 | blue;
    }

    /**
        Keeps the doll centered vertically in the texture.
    */
    @Override
    protected float getTranslateY(final int height, final int guiScale) {
        return height / 2.0F;
    }

    /**
        Blits the offscreen texture through the state's polygons, each cut into quads with UVs
        mapped from the gui rect; falls back to the vanilla blit when the texture can't be read.
    */
    @Override
    protected void blitTexture(final State state, final GuiRenderState guiRenderState) {
        var view = view(this);
        if (view == null) {
            super.blitTexture(state, guiRenderState);
            return;
        }
        var setup = TextureSetup.singleTexture(view,
            RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));

        for (float[] wedges : state.polys) {
            for (var q : fan(wedges)) {
                float[] uv = new float[8];
                for (int i = 0; i < 4; i++) {
                    // The UVs map screen positions linearly into the gui rect. V is flipped
                    // because the offscreen texture is stored bottom-up. A rect width or height
                    // below 1 is treated as 1.
                    uv[i * 2] = (q[i * 2] - state.x0) / Math.max(1f, state.x1 - state.x0);
                    uv[i * 2 + 1] = 1f - (q[i * 2 + 1] - state.y0) / Math.max(1f, state.y1 - state.y0);
                }
                guiRenderState.addGlyphToCurrentLayer(
                    new Poly(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA, setup, q, uv, new int[]{-1, -1, -1, -1}));
            }
        }
    }

    /**
        Cuts a polygon into quads: a 4-corner polygon is passed through as is, otherwise the
        first corner is the anchor and every two following corners close a quad through it.
    */
    static List<float[]> fan(final float[] wedges) {
        List<float[]> out = new ArrayList<>();
        int n = wedges.length / 2;
        // A 4-corner polygon goes through as is, so its corner order must already be quad-ready.
        // It is not copied, so later changes to the array show up in the quad.
        if (n == 4) {
            out.add(wedges);
            return out;
        }
        // Each quad is anchor, i, i+1, i+2. With an even corner count the last quad clamps k to
        // n-1 and repeats a corner, making a degenerate triangle. E.g. n=6 gives (0,1,2,3) and
        // (0,3,4,5), while n=5 gives (0,1,2,3) and (0,3,4,4). Fewer than 3 corners give no quads.
        for (int i = 1; i + 1 < n; i += 2) {
            int k = Math.min(n - 1, i + 2);
            out.add(new float[]{
                wedges[0], wedges[1],
                wedges[i * 2], wedges[i * 2 + 1],
                wedges[(i + 1) * 2], wedges[(i + 1) * 2 + 1],
                wedges[k * 2], wedges[k * 2 + 1]});
        }
        return out;
    }

    @Nullable
    private static GpuTextureView view(final PictureInPictureRenderer<?> renderer) {
        try {
            // The field is looked up once and cached. A failed lookup leaves it null, so the
            // lookup is retried and a warning logged on every blit.
            if (viewField == null) {
                viewField = PictureInPictureRenderer.class.getDeclaredField("textureView");
                viewField.setAccessible(true);
            }
            return (GpuTextureView) viewField.get(renderer);
        }
        // reflection failed - the vanilla blit is used instead
        catch (ReflectiveOperationException | RuntimeException e) {
            JJK.LOGGER.warn("Splice: no picture-in-picture texture ({})", e.toString());
            return null;
        }
    }

    @Nullable
    private static Field viewField;

    @Override
    protected String getTextureLabel() {
        return "jjk_domain_splice";
    }

    /**
        A screen quad with per-corner colours and optional UVs; corner k is (xy[2k], xy[2k+1]),
        bounds are computed from the corners.
    */
    public record Poly(
        RenderPipeline pipeline,
        TextureSetup textureSetup,
        float[] xy,
        float @Nullable [] uv,
        int[] col,
        @Nullable ScreenRectangle scissorArea,
        @Nullable ScreenRectangle bounds
    ) implements GuiElementRenderState {

        public Poly(RenderPipeline pipeline, TextureSetup textureSetup,
                    float[] xy, float @Nullable [] uv, int[] col) {
            this(pipeline, textureSetup, xy, uv, col, null, box(xy));
        }

        /**
            An untextured quad with four per-corner colours.
        */
        public static Poly flat(float[] xy, int c0, int c1, int c2, int c3) {
            return new Poly(RenderPipelines.GUI, TextureSetup.noTexture(), xy, null,
                new int[]{c0, c1, c2, c3});
        }

        private static ScreenRectangle box(float[] xy) {
            float x0 = Float.MAX_VALUE, y0 = x0, x1 = -Float.MAX_VALUE, y1 = x1;
            // Only the first four corners are read, so xy must hold at least 8 values.
            for (int i = 0; i < 4; i++) {
                x0 = Math.min(x0, xy[i * 2]);
                x1 = Math.max(x1, xy[i * 2]);
                y0 = Math.min(y0, xy[i * 2 + 1]);
                y1 = Math.max(y1, xy[i * 2 + 1]);
            }
            int ix = (int) Math.floor(x0), iy = (int) Math.floor(y0);
            // The extent is floored and ceiled so the bounds cover every fractional corner. Width
            // and height are at least 1, so zero-area quads still get valid bounds.
            return new ScreenRectangle(ix, iy, Math.max(1, (int) Math.ceil(x1) - ix),
                Math.max(1, (int) Math.ceil(y1) - iy));
        }

        @Override
        public void buildVertices(VertexConsumer vc) {
            for (int i = 0; i < 4; i++) {
                var v = vc.addVertexWith2DPose(IDENTITY, xy[i * 2], xy[i * 2 + 1]);
                if (uv != null) {
                    v.setUv(uv[i * 2], uv[i * 2 + 1]);
                }
                v.setColor(col[i]);
            }
        }

        // the corners are already in screen space, so no pose is applied
        private static final Matrix3x2f IDENTITY = new Matrix3x2f();
    }
}
