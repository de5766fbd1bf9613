package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.domain.client.DomainShellRenderer;
import com.melberel.jjk.fx.CePalette;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.context.ContextKey;

/** Glowing six eyes drawn as flat opaque quads on the player's head, with a
 *  depth-tested blue halo around each eye. Brightness follows the
 *  {@link #GLOW} render data; {@link #PREVIEW} forces full glow. Eye position
 *  and gap come from the client config. */
public class SixEyesLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public static final ContextKey<Float> GLOW = new ContextKey<>(JJK.id("six_eyes_glow"));
    public static final ContextKey<Boolean> PREVIEW = new ContextKey<>(JJK.id("six_eyes_preview"));

    static final int CORE = 0xBFF3FF; // pale cyan eye colour at full glow
    static final int HALO = 0x2FA8FF; // Limitless blue, alpha is the glow

    public SixEyesLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light,
            AvatarRenderState s, float lookY, float lookX) {
        Float e = s.getRenderData(GLOW);
        boolean preview = Boolean.TRUE.equals(s.getRenderData(PREVIEW));
        float glow;
        if (preview) {
            glow = 1f; // preview always shows the eyes at full glow
        } else {
            // Glow at or below 0.01 counts as off; an invisible player never shows the eyes except
            // in preview.
            if (e == null || e <= 0.01f || s.isInvisible) return;
            if (!CeVision.canSee() || !ClientConfig.SIX_EYES_GLOW.get()) return;
            // The render data may exceed 1, so it is capped to keep colour and alpha maths in
            // range.
            glow = Math.min(1f, e);
        }

        pose.pushPose();
        // move into head space, one unit per model pixel
        getParentModel().root().translateAndRotate(pose);
        getParentModel().getHead().translateAndRotate(pose);
        pose.scale(0.0625f, 0.0625f, 0.0625f);

        // slider shift; the eyes span model y -4..-3
        float dx = (float) ClientConfig.SIX_EYES_X.get().doubleValue();
        float dy = (float) ClientConfig.SIX_EYES_Y.get().doubleValue();
        float off = (float) ClientConfig.SIX_EYES_GAP.get().doubleValue() / 2;
        // Both eyes shift together by the sliders; the gap is split so each eye sits off/2... off
        // units from centre. With a gap of 2, off is 1: the eyes span x -3..-1 and 1..3 before dx.
        float y0 = -4 + dy, y1 = -3 + dy;
        // x ranges of the two eyes, each two pixels wide
        float[][] cells = {{-off - 2 + dx, -off + dx}, {off + dx, off + 2 + dx}};
        // The glass fades from a dimmer cyan toward CORE as glow rises, and is always fully
        // opaque.
        int core = 0xFF000000 | CePalette.mix(0x7FD8FF, CORE, glow);
        collector.order(2).submitCustomGeometry(pose, DomainShellRenderer.FLAT, (pp, buf) -> {
            for (float[] c : cells) {
                quad(buf, pp, c[0], y0, c[1], y1, -4.02f, core); // the glass
            }
        });
        // the halo around each eye (depth-aware: detail only, never a
        // silhouette against the world)
        int halo = (int)(144 * glow) << 24 | HALO;
        collector.order(2).submitCustomGeometry(pose, DomainShellRenderer.GLOW_DEPTH, (pp, buf) -> {
            for (float[] c : cells) {
                // The halo reaches 0.6 past each eye side and 0.5 above and below, and sits
                // slightly behind the glass at z -4.06 against -4.02, so the glass draws in front
                // of it.
                quad(buf, pp, c[0] - 0.6f, y0 - 0.5f, c[1] + 0.6f, y1 + 0.5f, -4.06f, scale(halo, glow));
            }
        });
        pose.popPose();
    }

    private static void quad(VertexConsumer buf, PoseStack.Pose pp,
            float x0, float y0, float x1, float y1, float z, int argb) {
        buf.addVertex(pp, x0, y0, z).setColor(argb);
        buf.addVertex(pp, x1, y0, z).setColor(argb);
        buf.addVertex(pp, x1, y1, z).setColor(argb);
        buf.addVertex(pp, x0, y1, z).setColor(argb);
    }

    /**
     * Scales only the RGB channels by k and keeps alpha as is; k must stay within 0..1 or channels
     * overflow into each other.
     */
    private static int scale(int argb, float k) {
        int r = (int)(((argb >> 16) & 0xFF) * k), g = (int)(((argb >> 8) & 0xFF) * k),
                b = (int)((argb & 0xFF) * k);
        return (argb & 0xFF000000) | r << 16 | g << 8 | b;
    }
}
