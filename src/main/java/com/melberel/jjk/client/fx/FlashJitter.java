package com.melberel.jjk.client.fx;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.event.entity.CompileEntityRenderLayersEvent;
import com.geckolib.event.entity.CompileEntityRenderStateEvent;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.melberel.jjk.network.JitterPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Flash jitter: the entity's rendered model shivers sideways in fixed beats and
 * leaves fading afterimages behind. The jitter pattern is derived from the
 * entity id and sampled in world coordinates, so every camera sees the same
 * wander. Only render positions move; the hitbox stays where it is.
 *
 * Afterimages are real model copies drawn translucent and tinted.
 */
public final class FlashJitter {
    /** Nanoseconds per jitter beat (30 ms). */
    static final long BEAT = 30_000_000L;
    /** Lateral jitter amplitude in blocks. */
    static final float SIDE = 0.26f;

    static final float FWD = 0.08f;       // fore/aft jitter amplitude in blocks
    static final int[] BACK = {1, 2};    // ghost lag in beats behind the live form
    /**
     * Afterimage alphas, paired by index with BACK: the one-beat ghost is drawn at 112/255, the
     * two-beat ghost at 56/255.
     */
    static final int[] ALPHA = {112, 56};
    /**
     * RGB only; the ghost alpha is ORed into the top byte when drawing.
     */
    static final int TINT = 0xD8D8D8;

    /** networkId -> {untilGameTick, startNanos, seed}. */
    private static final Map<Integer, long[]> ON = new HashMap<>();

    public static void init() {
        NeoForge.EVENT_BUS.addListener(RenderLivingEvent.Pre.class, FlashJitter::shiver);
        NeoForge.EVENT_BUS.addListener(RenderLivingEvent.Post.class, FlashJitter::ghosts);
        NeoForge.EVENT_BUS.addListener(CompileEntityRenderStateEvent.class, FlashJitter::geoShiver);
        // GeckoLib entities don't go through the RenderLivingEvent hooks: their
        // afterimages are a GeckoLib layer and the shiver a render-state nudge.
        NeoForge.EVENT_BUS.addListener(CompileEntityRenderLayersEvent.class, FlashJitter::geoLayers);
    }

    /**
     * Replaces any running jitter on the same entity, restarting its beat clock. The seed is the
     * id times a fixed odd constant, so every client derives the same pattern for one entity.
     */
    public static void handle(JitterPayload p) {
        ClientLevel levelc = Minecraft.getInstance().level;
        if (levelc != null)
            ON.put(p.entityId(), new long[]{levelc.getGameTime() + p.ticks(),
                    System.nanoTime(), p.entityId() * 0x9E3779B97F4A7C15L});
        // Speed lines streaking past the entity.
        if (levelc != null && AnimeTechFx.on()
                && levelc.getEntity(p.entityId()) instanceof LivingEntity le) {
            double h = le.getBbHeight();
            float yaw = le.getYRot() * Mth.DEG_TO_RAD;
            Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
            for (int i = 0; i < 7; i++) {
                Vec3 at = le.position().add(0, h * (0.12 + 0.8 * Emit.R.nextFloat()), 0)
                        .add(side.scale((Emit.R.nextFloat() - 0.5) * 0.9));
                PenStrokes.line(at.subtract(fwd.scale(1.4 + 1.6 * Emit.R.nextFloat())),
                        at.subtract(fwd.scale(0.3)), 0.06f + 0.04f * Emit.R.nextFloat(),
                        i % 3 == 0 ? 0xFFFFFF : -1, 0.35f, 0.1f, true);
            }
        }
    }

    /**
     * Looks up an entity's jitter state and first drops every entry whose end game tick has
     * passed. Losing the level clears everything, because the stored ticks belong to that level's
     * clock.
     */
    private static long[] of(int id) {
        if (ON.isEmpty()) return null;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) { ON.clear(); return null; }
        long now = level.getGameTime();
        ON.values().removeIf(t -> t[0] < now);
        return ON.get(id);
    }

    /** The live form's world-space jitter, snapshotted at a given nano-time. */
    static boolean offset(long[] st, long nanos, int back, float yawDeg, double[] out) {
        // Beat index counted from the start, minus the lag; a negative result means this lag is
        // not yet reached. For example, 95 ms after the start with back 1 gives slot 3 - 1 = 2.
        long slot = (nanos - st[1]) / BEAT - back;
        if (slot < 0) return false;
        // Using slot + 1 keeps slot 0 from hashing to the bare seed. The xor-shift mixes high bits
        // down into the 16 bits read below.
        long h = st[2] ^ ((slot + 1) * 0xBF58476D1CE4E5B9L);
        h ^= h >>> 29;
        // Random scale from 0.7 to 1.3 of SIDE, so each beat swings a different distance.
        float k = 0.7f + 0.6f * ((h & 0xFFFF) / 65535f);
        // The side flips every beat and fore/aft flips every two beats. The first beat is softened
        // to 0.6 so the start is less abrupt.
        double lat = ((slot & 1) == 0 ? 1 : -1) * SIDE * k * (slot == 0 ? 0.6 : 1.0);
        double fwd = ((slot >> 1 & 1) == 0 ? 1 : -1) * FWD;
        double yaw = Math.toRadians(yawDeg);
        // Rotates the local (lateral, forward) offset by the body yaw into world x/z, so the
        // shiver follows the entity's facing.
        out[0] = Math.cos(yaw) * lat - Math.sin(yaw) * fwd;
        out[1] = Math.sin(yaw) * lat + Math.cos(yaw) * fwd;
        return true;
    }

    /** The afterimage offsets: each lagging beat's position minus the current
     * one. Returns null before the first beat has started. */
    static Vec3[] blur(long[] st, float yawDeg, int[] alphaOut) {
        long now = System.nanoTime();
        double[] c = new double[2], g = new double[2];
        // The live offset is the reference. Ghosts are relative to it because the pose stack has
        // already been shifted by it.
        if (!offset(st, now, 0, yawDeg, c)) return null;
        Vec3[] out = new Vec3[BACK.length];
        for (int i = 0; i < BACK.length; i++) {
            // A lag that has not started yet leaves its slot null and its alpha 0; callers skip
            // null slots.
            if (offset(st, now, BACK[i], yawDeg, g)) {
                out[i] = new Vec3(g[0] - c[0], 0, g[1] - c[1]);
                alphaOut[i] = ALPHA[i];
            }
        }
        return out;
    }

    /** The render state carries no entity id, so match the ON-set by
     * interpolated position. */
    private static net.minecraft.world.entity.Entity byState(net.minecraft.client.renderer.entity.state.LivingEntityRenderState s, float pt) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        for (int id : ON.keySet()) {
            net.minecraft.world.entity.Entity e = level.getEntity(id);
            if (e == null) continue;
            Vec3 p = e.getPosition(pt);
            // Matching uses a 0.05-block box, so two jittering entities standing almost on the
            // same spot can be taken for each other.
            if (Math.abs(p.x - s.x) < 0.05 && Math.abs(p.y - s.y) < 0.05 && Math.abs(p.z - s.z) < 0.05)
                return e;
        }
        return null;
    }

    /**
     * Runs before the model is drawn, so the translate shifts the whole living render for this
     * frame.
     */
    private static void shiver(RenderLivingEvent.Pre<?, ?, ?> event) {
        if (ON.isEmpty()) return;
        net.minecraft.client.renderer.entity.state.LivingEntityRenderState s = event.getRenderState();
        net.minecraft.world.entity.Entity e = byState(s, event.getPartialTick());
        long[] st = e == null ? null : of(e.getId());
        double[] o = new double[2];
        if (st != null && offset(st, System.nanoTime(), 0, s.bodyRot, o))
            event.getPoseStack().translate(o[0], 0, o[1]);
    }

    /** The afterimages: translucent tinted model copies, each offset to where
     * the jitter was that many beats ago. */
    private static void ghosts(RenderLivingEvent.Post<?, ?, ?> event) {
        if (ON.isEmpty()) return;
        net.minecraft.client.renderer.entity.state.LivingEntityRenderState s = event.getRenderState();
        net.minecraft.world.entity.Entity e = byState(s, event.getPartialTick());
        long[] st = e == null ? null : of(e.getId());
        if (st == null) return; // no active jitter, no ghosts
        int[] alpha = new int[BACK.length];
        Vec3[] offs = blur(st, s.bodyRot, alpha);
        if (offs == null) return;

        net.minecraft.client.renderer.entity.LivingEntityRenderer renderer = event.getRenderer();
        Identifier tex = renderer.getTextureLocation(s);
        PoseStack ps = event.getPoseStack();
        for (int i = 0; i < offs.length; i++) {
            if (offs[i] == null) continue;
            ps.pushPose();
            ps.translate(offs[i].x, offs[i].y, offs[i].z);
            // This rebuilds the living renderer's body transform (yaw flip, mirrored scale, 1.501
            // drop) so the ghost model lines up with the live one.
            ps.rotateDegrees(Axis.YP, 180f - s.bodyRot);
            ps.scale(-s.scale, -s.scale, s.scale);
            ps.translate(0, -1.501f, 0);
            event.getSubmitNodeCollector().submitModel(renderer.getModel(), s, ps,
                    net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(tex),
                    s.lightCoords, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                    (alpha[i] << 24) | TINT, null, 0);
            ps.popPose();
        }
        // Diagnostic counter, counted once per entity render whether or not any ghost slot was
        // drawn.
        afterimages++;
    }

    /** The shiver for GeckoLib bodies. Moves the render position only; the server
     * hitbox stays exactly where it is. */
    private static void geoShiver(com.geckolib.event.entity.CompileEntityRenderStateEvent<?, ?> event) {
        // GeckoLib render states are compiled from the entity itself, so the id comes straight
        // from the animatable and no position match is needed.
        if (ON.isEmpty()) return;
        if (!(event.getAnimatable() instanceof LivingEntity e)) return;
        long[] st = of(e.getId());
        double[] o = new double[2];
        if (st != null && offset(st, System.nanoTime(), 0, e.yBodyRot, o)) {
            net.minecraft.client.renderer.entity.state.EntityRenderState rs = event.getRenderState();
            rs.x += o[0];
            rs.z += o[1];
        }
    }

    /**
     * Added to every GeckoLib entity renderer. The layer does nothing unless that entity has an
     * active jitter.
     */
    private static void geoLayers(com.geckolib.event.entity.CompileEntityRenderLayersEvent event) {
        event.addLayer(new BlurLayer(event.getRenderer()));
    }

    /** Afterimage offsets and alphas handed from the render state to the layer. */
    static final DataTicket<Vec3[]> BLUR = DataTicket.create("jjk_flash_blur", Vec3[].class);
    static final DataTicket<int[]> BLUR_ALPHA = DataTicket.create("jjk_flash_blur_alpha", int[].class);
    public static int afterimages;

    /** GeckoLib layer drawing each lagging beat as an extra model pass, shifted
     * by its offset and tinted translucent. */
    static final class BlurLayer extends GeoRenderLayer {
        BlurLayer(@SuppressWarnings("rawtypes") GeoRenderer renderer) { super(renderer); }

        /**
         * Computes the offsets when the state is compiled and stores them on it, because
         * submitRenderTask only sees the render state.
         */
        @Override
        public void addRenderData(GeoAnimatable animatable, Object relatedObject,
                                  GeoRenderState state, float partialTick) {
            if (ON.isEmpty()) return;
            if (!(animatable instanceof LivingEntity e)) return;
            long[] st = of(e.getId());
            if (st == null) return; // no active jitter, no ghosts
            int[] alpha = new int[BACK.length];
            Vec3[] offs = blur(st, e.yBodyRot, alpha);
            if (offs == null) return; // first beat not started yet
            state.addGeckolibData(BLUR, offs);
            state.addGeckolibData(BLUR_ALPHA, alpha);
        }

        @Override
        public void submitRenderTask(RenderPassInfo info, SubmitNodeCollector collector) {
            Vec3[] offs = info.getOrDefaultGeckolibData(BLUR, null);
            if (offs == null || !info.willRender()) return;
            int[] alpha = info.getOrDefaultGeckolibData(BLUR_ALPHA, new int[BACK.length]);
            GeoRenderState rs = info.renderState();
            net.minecraft.client.renderer.rendertype.RenderType type =
                    net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(
                            info.renderer().getTextureLocation(rs));
            // The renderer's own color is saved, because each ghost pass overwrites RENDER_COLOR
            // on the shared state. It is restored after the loop so later layers draw untinted.
            int color = info.renderColor();
            for (int i = 0; i < offs.length; i++) {
                if (offs[i] == null) continue;
                info.poseStack().pushPose();
                ProjectionGhosts.shiftWorld(info.poseStack(), offs[i]);
                rs.addGeckolibData(com.geckolib.constant.DataTickets.RENDER_COLOR,
                        (alpha[i] << 24) | TINT);
                // Resubmits the full model under the shifted pose with a translucent type, one
                // extra draw per visible ghost.
                info.renderer().submitRenderTasks(info, collector, type);
                info.poseStack().popPose();
            }
            rs.addGeckolibData(com.geckolib.constant.DataTickets.RENDER_COLOR, color);
            afterimages++;
        }
    }

    /**
     * Looks up a missing id only to purge expired entries, so the count includes live jitters
     * only.
     */
    public static int active() { of(-1); return ON.size(); }

    private FlashJitter() {}
}
