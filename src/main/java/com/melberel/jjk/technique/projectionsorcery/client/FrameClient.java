package com.melberel.jjk.technique.projectionsorcery.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.melberel.jjk.network.FramePayload;
import com.melberel.jjk.technique.projectionsorcery.FrameTrap;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Client side of {@code FramePayload}: tracks which entities are caught in a glass or film frame,
 * flattens their render into a thin plane at the shot yaw and draws the frame around them.
 */
public final class FrameClient {

    /**
     * until is an absolute game tick; a frame past it is dropped the next time find sees it.
     */
    private record Frame(float yaw, long until) {}

    /** Render-state extension carrying the frame squash. */
    public interface Holder {
        float jjk$frameFlat();
        float jjk$frameYaw();
        /** Entity id of the framed entity ({@code -1} = none). */
        int jjk$frameId();
        void jjk$setFrame(float flat, float yaw, int entityId);
    }

    /**
     * Keyed by entity id; an id may be in both maps at once, and extract prefers GLASS.
     */
    private static final Int2ObjectOpenHashMap<Frame> GLASS = new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectOpenHashMap<Frame> FILM = new Int2ObjectOpenHashMap<>();
    /** Game time at which each framed entity was last squashed in rendering. */
    private static final Int2LongOpenHashMap SQUASHED_AT = new Int2LongOpenHashMap();

    /** Thickness the flattened body is squashed towards. */
    private static final float PANE = 0.125f;

    public static void handle(FramePayload payload) {
        final Minecraft mc = Minecraft.getInstance();
        // Expiry is kept on the game-tick clock.
        final long now = mc.level == null ? 0L : mc.level.getGameTime();
        var frames = payload.glass() ? GLASS : FILM;
        if (payload.on()) {
            // +20: a one-second grace after the frame's duration.
            frames.put(payload.entity(), new Frame(payload.yaw(), now + payload.ticks() + 20L));
        } else {
            // Removing a frame that was never added is harmless; the trap hold is still recomputed
            // below.
            frames.remove(payload.entity());
        }
        // Hold the trap until the later of the glass and film expiries (-1 = neither).
        final var g = GLASS.get(payload.entity());
        final var f = FILM.get(payload.entity());
        // With neither frame left this passes -1; a 40-tick glass shot at tick 1000 holds until
        // 1060.
        FrameTrap.holdOnClient(payload.entity(), Math.max(g == null ? -1L : g.until(), f == null ? -1L : f.until()));
        // A glass frame on the local player locks their view to the shot yaw.
        final var me = mc.player;
        if (me != null && me.getId() == payload.entity() && payload.glass()) {
            if (payload.on()) {
                // Uses the same 20-tick grace as the stored expiry, so the view lock and the frame
                // end together.
                com.melberel.jjk.client.fx.LookLock.fixed(payload.yaw(), 0f, payload.ticks() + 20);
            } else {
                com.melberel.jjk.client.fx.LookLock.release();
            }
        }
    }

    /** The frame's flattening scale for an entity of this width. */
    static float flatFor(net.minecraft.world.entity.Entity entity) {
        // The floor of 0.3 on width keeps narrow entities from dividing by a tiny value. A width
        // of 0.6 gives 0.125 / 0.6 ≈ 0.21; a width of 0.3 or less gives 0.125 / 0.3 ≈ 0.42,
        // clamped to 0.3.
        return net.minecraft.util.Mth.clamp(
                PANE / Math.max(0.3f, entity.getBbWidth()), 0.01f, 0.3f);
    }

    /** Presence only (no expiry) — whether {@code entityId} is in a frame of either kind. */
    public static boolean framed(int entityId) {
        // Expired entries count until find removes them, so this can stay true after expiry.
        return GLASS.containsKey(entityId) || FILM.containsKey(entityId);
    }

    /** Whether {@code entityId} was squashed within the last second. */
    public static boolean squashedRecently(int entityId) {
        final var level = Minecraft.getInstance().level;
        return level != null
                && SQUASHED_AT.containsKey(entityId)
                && level.getGameTime() - SQUASHED_AT.get(entityId) <= 20;
    }

    /** Drops all frames, squash times and client trap holds. */
    public static void clear() {
        GLASS.clear();
        FILM.clear();
        SQUASHED_AT.clear();
        // Client trap holds are set in handle, so they are cleared here too.
        com.melberel.jjk.technique.projectionsorcery.FrameTrap.clearClientHolds();
    }

    /** Copies the squash into the state (0 = not framed); glass takes precedence over film. */
    public static void extract(Entity e, EntityRenderState s) {
        var h = (Holder) s;
        // Reset first, because render states are reused across entities and would otherwise keep
        // an old squash.
        h.jjk$setFrame(0f, 0f, -1);
        if (GLASS.isEmpty() && FILM.isEmpty()) return; // the common case: one empty-map check
        var f = find(GLASS, e);
        if (f == null) f = find(FILM, e);
        if (f != null) {
            // The entity's own id is stored even when the frame came from a boss head, so
            // SQUASHED_AT tracks each segment.
            h.jjk$setFrame(flatFor(e), f.yaw(), e.getId());
        }
    }

    private static Frame find(Int2ObjectOpenHashMap<Frame> frames, Entity e) {
        if (frames.isEmpty()) return null;
        int key = e.getId();
        var f = frames.get(key);
        // Boss segments share their head's frame.
        if (f == null && e instanceof com.melberel.jjk.entity.boss.OuroborosSegment seg
                && seg.head() != null) {
            // key is reassigned so that an expired head frame is removed under the head's id, not
            // the segment's.
            f = frames.get(key = seg.head().getId());
        }
        // Expired frames are dropped lazily.
        if (f != null && e.level().getGameTime() > f.until()) {
            frames.remove(key);
            return null;
        }
        return f;
    }

    /**
     * Collapses the pose stack into a thin plane at the frame's yaw. A no-op unless the state was
     * squashed and the camera is initialized.
     */
    public static void flatten(EntityRenderState s, CameraRenderState camera, PoseStack pose) {
        var h = (Holder) s;
        float flat = h.jjk$frameFlat();
        // A flat of 0 is the reset value from extract, so unframed entities skip this.
        if (flat <= 0f || !camera.initialized) return;
        float yaw = h.jjk$frameYaw();
        // Rotating by -yaw, scaling z, then rotating back squashes along the shot direction rather
        // than the entity's own axis. The order of these three calls matters.
        pose.rotateDegrees(Axis.YP, -yaw);
        pose.scale(1f, 1f, flat);
        pose.rotateDegrees(Axis.YP, yaw);
        // Remember when this entity was last squashed.
        final var level = net.minecraft.client.Minecraft.getInstance().level;
        if (level != null) SQUASHED_AT.put(h.jjk$frameId(), level.getGameTime());
    }

    /**
     * Draws the frame planes around framed entities: glass gets a faint sheet with two gleam
     * streaks, film gets sprocket holes above and below; both get a dark and a light border.
     */
    public static void animeFrames(net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent event) {
        if (GLASS.isEmpty() && FILM.isEmpty()) return;
        final Minecraft mc = Minecraft.getInstance();
        final var level = mc.level;
        if (level == null) return;
        final var cam = event.getLevelRenderState().cameraRenderState.pos;
        // The partial tick keeps each frame in step with the interpolated entity position.
        final float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        // Collect cels first (x, y, z, yaw, half width, height, pass), then draw them in one go.
        final List<float[]> cels = new java.util.ArrayList<>();
        // Pass 0 is glass and pass 1 is film. The pass number travels in c[6] as a float.
        for (int pass = 0; pass < 2; pass++) {
            var frames = pass == 0 ? GLASS : FILM;
            for (var en : frames.int2ObjectEntrySet()) {
                var e = level.getEntity(en.getIntKey());
                // Entities that are unloaded or dead keep their map entry but get no frame drawn.
                if (e == null || !e.isAlive()) continue;
                net.minecraft.world.phys.Vec3 at = e.getPosition(pt).subtract(cam);
                // Half width is padded by 0.45 and height by 0.5 so the border clears the body. A
                // 0.6-wide, 1.8-tall mob gives 0.75 by 2.3.
                cels.add(new float[]{(float) at.x, (float) at.y, (float) at.z, en.getValue().yaw(),
                        e.getBbWidth() * 0.5f + 0.45f, e.getBbHeight() + 0.5f, pass});
            }
        }
        if (cels.isEmpty()) return;

        com.melberel.jjk.client.fx.FxRender.afterTerrain(event.getSubmitNodeCollector(), event.getPoseStack(),
                com.melberel.jjk.domain.client.DomainShellRenderer.TRANSLUCENT, (pose, buf) -> {
            for (float[] c : cels) {
                // The yaw is in degrees; (cos, sin) is the frame plane's horizontal unit vector.
                float digamma = c[3] * (float) (Math.PI / 180);
                float ux = net.minecraft.util.Mth.cos(digamma), uz = net.minecraft.util.Mth.sin(digamma);
                float w = c[4], h = c[5];
                // Lowered 0.25 so the bottom bar sits just under the feet.
                float x = c[0], y = c[1] - 0.25f, z = c[2];
                boolean film = c[6] > 0.5f;

                if (!film) {
                    // Faint glass sheet.
                    celRect(buf, pose, x, y, z, ux, uz, -w, 0f, w, h, 0x30C8E4FF);
                }
                // A wide dark border under a thin light one.
                float bw = 0.07f;
                // The dark border sits slightly outside and is 0.154 thick, so the 0.07 light
                // border shows on top of it.
                celBorder(buf, pose, x, y, z, ux, uz, w + bw * 0.6f, h + bw * 0.6f, bw * 2.2f, 0xFF23212A);
                celBorder(buf, pose, x, y, z, ux, uz, w, h, bw, 0xFFF8F8F4);

                if (film) {
                    // Sprocket holes above and below.
                    for (int i = 0; i < 6; i++) {
                        // Six holes spaced evenly across the width 2w, each centred in its slot
                        // and 0.1 wide.
                        float u = -w + (i + 0.5f) * (2f * w / 6f);
                        celRect(buf, pose, x, y, z, ux, uz, u - 0.05f, h + bw * 0.5f, u + 0.05f, h + bw * 1.6f, 0xFF23212A);
                        celRect(buf, pose, x, y, z, ux, uz, u - 0.05f, -bw * 1.6f, u + 0.05f, -bw * 0.5f, 0xFF23212A);
                    }
                    // Film skips the gleam streaks that follow.
                    continue;
                }

                // Two diagonal gleam streaks across the glass.
                celQuad(buf, pose, x, y, z, ux, uz, -w * 0.6f, h * 0.9f, -w * 0.45f, h * 0.9f, w * 0.1f, h * 0.15f,
                        -w * 0.05f, h * 0.15f, 0x90FFFFFF);
                celQuad(buf, pose, x, y, z, ux, uz, -w * 0.3f, h * 0.9f, -w * 0.25f, h * 0.9f, w * 0.3f, h * 0.15f,
                        w * 0.25f, h * 0.15f, 0x70FFFFFF);
            }
        });
    }

    /** A rectangle outline (top, bottom, left, right bars) in the frame plane. */
    private static void celBorder(com.mojang.blaze3d.vertex.VertexConsumer buffer, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                                  float x, float y, float z, float ux, float uz, float w, float h, float bw, int color) {
        // Top and bottom span the outer width, including bw, so the corners are filled; left and
        // right cover only 0 to h.
        celRect(buffer, pose, x, y, z, ux, uz, -w - bw, h, w + bw, h + bw, color);  // top
        celRect(buffer, pose, x, y, z, ux, uz, -w - bw, -bw, w + bw, 0f, color);    // bottom
        celRect(buffer, pose, x, y, z, ux, uz, -w - bw, 0f, -w, h, color);          // left
        celRect(buffer, pose, x, y, z, ux, uz, w, 0f, w + bw, h, color);            // right
    }

    /** An axis-aligned rectangle in the frame plane, u = horizontal, v = vertical. */
    private static void celRect(com.mojang.blaze3d.vertex.VertexConsumer buffer, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                                float x, float y, float z, float ux, float uz, float u0, float v0, float u1, float v1, int color) {
        celQuad(buffer, pose, x, y, z, ux, uz, u0, v0, u1, v0, u1, v1, u0, v1, color);
    }

    /** One quad in the frame plane. */
    private static void celQuad(com.mojang.blaze3d.vertex.VertexConsumer buffer, com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                                float x, float y, float z, float ux, float uz,
                                float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3, int color) {
        // Vertical v is added to y only; horizontal u follows the yaw direction in x and z.
        buffer.addVertex(pose, x + ux * u0, y + v0, z + uz * u0).setColor(color);
        buffer.addVertex(pose, x + ux * u1, y + v1, z + uz * u1).setColor(color);
        buffer.addVertex(pose, x + ux * u2, y + v2, z + uz * u2).setColor(color);
        buffer.addVertex(pose, x + ux * u3, y + v3, z + uz * u3).setColor(color);
    }

    private FrameClient() {}
}
