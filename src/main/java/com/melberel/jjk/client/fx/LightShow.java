package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import java.util.ArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Light effects for the Limitless techniques: orb constructs drawn as radiating
 * shafts of light, short-lived impact bursts, and world light for charging
 * sources and orb projectiles.
 *
 * Bursts are kept in a small pooled list and drawn on {@link SubmitCustomGeometryEvent}.
 */
public final class LightShow {

    /** Live burst cap; beyond it the oldest burst is reused. */
    static final int MAX = 24;
    private static final float TAU = (float) (Math.PI * 2);

    /** One live burst; recycled through {@link #FREE}. */
    static final class Burst {
        double x, y, z;
        float r, g, b;     // normalised colour
        float size;        // base reach
        float life;        // seconds
        /**
         * Taken from System.nanoTime, so it is only comparable with other nanoTime readings in
         * this process.
         */
        long born;         // nanos
        int seed;
    }

    private static final ArrayList<Burst> LIVE = new ArrayList<>();
    private static final ArrayList<Burst> FREE = new ArrayList<>();

    /** Bursts started since launch. */
    public static int bursts;

    /** Number of orb draws. */
    public static int orbFrames;

    private static int tick;

    private LightShow() {}

    // ── Orb construct ─────────────────────────────────────────────────────────

    /**
     * Draws an orb as luminous shafts radiating from its centre, plus a horizontal
     * streak and a flare star. Fades out as the camera gets close.
     *
     * @param out submit collector of the current event
     * @param kind 0 blue, 1 red, 2 purple
     */
    public static void orb(OrderedSubmitNodeCollector out, PoseStack ps, float x, float y, float z,
            int kind, float reach, float time, double camDist, float k) {
        // Alpha reaches 0 at 1.4 blocks and 1 at 4.4 blocks; camDist 2.9 gives 0.5.
        float fade = (float) Mth.clamp((camDist - 1.4) / 3.0, 0.0, 1.0);
        // Skips fully faded or tiny orbs before any sprite lookup or vertex work.
        if (fade <= 0.01F || reach <= 0.05F) return;

        TextureAtlasSprite glow = sprite(FxKind.GLOW);
        TextureAtlasSprite flare = sprite(FxKind.FLARE);
        if (glow == null) return;

        Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
        Vector3fc up = cam.upVector();
        Vector3fc left = cam.leftVector();

        // Kind values other than 0 and 1 all take the purple settings.
        int c = kind == 0 ? 0x3C8CFF : kind == 1 ? 0xFF2A3A : 0xB45CFF;
        int n = kind == 0 ? 7 : kind == 1 ? 9 : 12;
        float spin = kind == 0 ? 0.02F : kind == 1 ? -0.035F : 0.012F;
        float kk = k * fade;
        orbFrames++;
        // Shaft widths scale with reach.
        FxRender.afterTerrain(out, ps, TechniqueProjectileRenderer.GLOW, (pose, buf) -> {
            // kind * 31 gives each kind its own shaft phases, so overlapping orbs of different
            // kinds do not pulse together.
            shafts(buf, pose, glow, x, y, z, left, up, n, reach, reach * 0.05F, reach * 0.17F,
                    spin, time, kind * 31, c, 0.58f * kk, kind == 1 ? 0.5f : 0.3f);
            streak(buf, pose, glow, x, y, z, left, up, reach * 1.6F, reach * 0.024F, c, 0.45f * kk);
            if (flare != null)
                star(buf, pose, flare, x, y, z, left, up, reach * 0.32F, time * 0.03F, c, 0.6f * kk);
        });
    }

    /** Orb reach for a technique kind and radius, clamped to 1..10. */
    public static float reachFor(int kind, float radius) {
        // radius 0.1 gives 4 for blue or red and 5 for purple; radius 0.01 is raised to 1 and
        // radius 0.5 is capped at 10.
        return Math.min(10F, Math.max(1F, radius * (kind == 2 ? 50F : 40F)));
    }

    // ── Impact burst ──────────────────────────────────────────────────────────

    /** Starts one burst from the server's burst packet. */
    public static void burst(FxPayload p) {
        Vec3 at = p.a();
        // Bursts out of range start nothing, not even world light.
        if (!Emit.near(at)) return;
        // Options without a colour fall back to white.
        int color = p.particle() instanceof FxOptions o ? o.color() : 0xFFFFFF;
        // Floors keep tiny or zero packets visible: size at least 0.5, life at least 4 ticks (0.2
        // s).
        float size = Math.max(0.5F, p.size());
        int ticks = Math.max(4, p.count());
        // Anime style replaces the sprite burst with its own effect.
        if (AnimeStyle.on(AnimeStyle.Category.ORBS)) {
            AnimeTechFx.limitlessBurst(at, color, size, ticks);
            // Same world light as the sprite path, so both styles light the area alike.
            Moments.light(at, color, Math.min(18F, 2.0F + size * 1.3F), ticks + 4);
            return;
        }
        // Reuse order: take a pooled burst first; otherwise, at the cap, steal the oldest live one
        // (bursts are appended, so index 0 is the oldest); only then allocate. LIVE never exceeds
        // MAX and no burst is in both lists.
        Burst s = FREE.isEmpty()
                ? (LIVE.size() >= MAX ? LIVE.removeFirst() : new Burst())
                : FREE.removeLast();
        s.x = at.x;
        s.y = at.y;
        s.z = at.z;
        s.r = ((color >> 16) & 0xFF) / 255F;
        s.g = ((color >> 8) & 0xFF) / 255F;
        s.b = (color & 0xFF) / 255F;
        s.size = size;
        // Ticks become seconds because aging uses wall-clock nanos, not game ticks.
        s.life = ticks / 20F;
        s.born = System.nanoTime();
        // The seed fixes the burst's shaft layout and flare roll for its whole life.
        s.seed = Emit.R.nextInt(1000);
        LIVE.add(s);
        bursts++;
        // World light in the burst's colour.
        Moments.light(at, color, Math.min(18F, 2.0F + size * 1.3F), ticks + 4);

        // Optional pen-stroke burst, requested through the packet's second vector.
        if (p.b().x > 0.5) {
            PenStrokes.burst(PenStrokes.front(at, 0.6), size * 0.35F, size * 1.05F, 16,
                    Math.min(0.22F, 0.05F + size * 0.02F), 0xFFFFFFFF, Math.min(0.9F, 0.35F + size * 0.04F));
        }
    }

    /**
     * Draws the live bursts: each fades in quickly, grows and fades out over its
     * life, as shafts, a streak and a flare star. Expired bursts go back to the pool.
     */
    public static void submit(SubmitCustomGeometryEvent event) {
        ClientGuard.pose("LightShow.submit", event.getPoseStack(), event, ev -> {
            if (LIVE.isEmpty()) return;
            long now = System.nanoTime();
            // Expired bursts move to FREE in the same pass that removes them, so none is lost or
            // drawn after recycling.
            LIVE.removeIf(s -> {
                // Age in seconds against life in seconds; a burst with life 0.2 dies 200 ms after
                // it was born.
                boolean dead = (now - s.born) / 1e9f >= s.life;
                if (dead) FREE.add(s);
                return dead;
            });
            // Checked again because the sweep may have emptied the list.
            if (LIVE.isEmpty()) return;

            TextureAtlasSprite glow = sprite(FxKind.GLOW);
            TextureAtlasSprite flare = sprite(FxKind.FLARE);
            if (glow == null) return;
            Vec3 cam = ev.getLevelRenderState().cameraRenderState.pos;
            Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
            Vector3fc up = camera.upVector();
            Vector3fc left = camera.leftVector();
            // Wrapping nanos at 1000 s keeps the float clock precise enough for smooth motion; it
            // is in ticks (20 per second), so 2.5 s gives 50. At the wrap the shaft animation
            // jumps once.
            float clock = now % 1_000_000_000_000L / 1e9f * 20F;
            FxRender.afterTerrain(ev.getSubmitNodeCollector(), ev.getPoseStack(), TechniqueProjectileRenderer.GLOW, (pose, buf) -> {

            for (Burst s : LIVE) {
                float t = Mth.clamp(((now - s.born) / 1e9f) / s.life, 0F, 1F);
                // Combined with the fade-out, brightness peaks early: at t 0.12 the value is about
                // 0.81, at t 0.5 about 0.33.
                float in = Math.min(1F, t / 0.12F);                 // fade in over the first 12%
                float out = (float) Math.pow(1F - t, 1.6);          // fade out
                float k = in * out;
                // Nearly invisible bursts are skipped but stay live until their age runs out.
                if (k <= 0.005F) continue;
                float x = (float) (s.x - cam.x), y = (float) (s.y - cam.y), z = (float) (s.z - cam.z);
                float dist = (float) Math.sqrt(x * x + y * y + z * z);
                // Bursts close to the camera are dimmed.
                float near = Mth.clamp((dist - 1.5F) / 4.0F, 0.15F, 1.0F);
                // Rebuilds the packed colour from the stored floats; 1.0 maps back to 255.
                int c = ((int) (s.r * 255) << 16) | ((int) (s.g * 255) << 8) | (int) (s.b * 255);
                // Grows from 0.75 to 1.3 times the base size over the burst's life.
                float r = s.size * (0.75F + 0.55F * t);

                // Radiating shafts.
                shafts(buf, pose, glow, x, y, z, left, up, 14, r, r * 0.04F, r * 0.20F,
                        0.01F, clock, s.seed, c, 0.60f * k * near, 0.45f);
                // Horizontal streak.
                streak(buf, pose, glow, x, y, z, left, up, r * 1.9F, r * 0.03F, c, 0.55f * k * near);
                // Flare star at the centre.
                if (flare != null)
                    star(buf, pose, flare, x, y, z, left, up, r * 0.45F, s.seed + t * 0.6F, c, 0.70f * k * near);
            }
            });
        });
    }

    // ── World light for charges and orbs ─────────────────────────────────────

    /**
     * Every third tick, lights the world around orb projectiles and around living
     * entities charging a Limitless technique. The camera entity's own charge
     * uses {@link TechLight} instead.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // The counter only advances while a level exists, so light refreshes every third tick in
        // play, with a lifetime of 5 ticks to bridge the gaps.
        if (mc.level == null || ++tick % 3 != 0) return;
        Entity camE = mc.getCameraEntity();
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        for (Entity e : mc.level.entitiesForRendering()) {
            // 96 blocks; compared squared to avoid a square root per entity.
            if (e.distanceToSqr(cam) > 96 * 96) continue;
            if (e instanceof TechniqueProjectile tp) {
                // Only Limitless orbs give off light.
                int kind = kindOf(tp.style());
                if (kind < 0 || tp.visual() != TechniqueProjectile.Visual.ORB) continue;
                // Purple light grows with projectile size up to 14; red and blue are fixed.
                float radius = kind == 2 ? Math.min(14F, 5F + tp.size()) : kind == 1 ? 5F : 4.5F;
                Moments.light(tp.position(), colorOf(kind), radius, 5);
            } else if (e instanceof LivingEntity le && le.isAlive()) {
                SorcererData d = le.getExistingDataOrNull(ModAttachments.SORCERER);
                if (d == null || !d.charging().startsWith("limitless/")) continue;
                String key = d.charging();
                // Any other Limitless key is treated as blue.
                int kind = key.endsWith("red") ? 1 : key.endsWith("purple") ? 2 : 0;
                float p = d.chargeProgress();
                boolean huge = key.endsWith("max_blue");    // charged far in front of the caster
                // max_blue sits 14 blocks ahead of the eyes, other charges 0.9 blocks; both drop
                // 0.3 below eye level.
                Vec3 at = le.getEyePosition().add(le.getLookAngle().scale(huge ? 14 : 0.9)).add(0, -0.3, 0);
                // The camera entity's own charge pulses by progress: 8 at the start, 14 when full.
                if (e == camE) {
                    TechLight.pulse(at, Math.round(8F + 6F * p), 4);
                } else {
                    // Light grows with charge progress; "max_" charges grow further.
                    Moments.light(at, colorOf(kind), 2.5F + (key.contains("max_") ? 7F : 3.5F) * p, 5);
                }
            }
        }
    }

    static int kindOf(int style) {
        return switch (style) {
            case 1, 21 -> 0;
            case 2, 22 -> 1;
            case 3, 23 -> 2;
            default -> -1;  // not a Limitless orb
        };
    }

    static int colorOf(int kind) {
        return kind == 0 ? 0x2D6BFF : kind == 1 ? 0xFF2A2A : 0x9B30FF;
    }

    /** Returns all live bursts to the pool. */
    static void clear() {
        // Every burst ends up in FREE, keeping the pool for later bursts.
        FREE.addAll(LIVE);
        LIVE.clear();
    }

    /** Live burst count. */
    public static int live() {
        return LIVE.size();
    }

    // ── Shared geometry ──────────────────────────────────────────────────────

    /**
     * Draws {@code n} shafts radiating from the centre in the camera plane, turning
     * with {@code spin} over time. Each shaft breathes at its own rate; {@code wild}
     * sets how much the breathing changes its length. Shafts are lighter at the root
     * and darker at the tip.
     */
    static void shafts(VertexConsumer buf, PoseStack.Pose pose, TextureAtlasSprite sp,
                       float x, float y, float z, Vector3fc left, Vector3fc up,
                       int n, float reach, float w0, float w1, float spin, float time,
                       int seed, int rgb, float k, float wild) {
        if (k <= 0.003F) return;
        float cr = ((rgb >> 16) & 0xFF) / 255F, cg = ((rgb >> 8) & 0xFF) / 255F, cb = (rgb & 0xFF) / 255F;
        // The root colour is moved 35% toward white, so the shaft root reads hotter than the tip.
        float lr = cr + (1f - cr) * 0.35f, lg = cg + (1f - cg) * 0.35f, lb = cb + (1f - cb) * 0.35f;
        float u0 = sp.getU0(), u1 = sp.getU1(), vm = (sp.getV0() + sp.getV1()) * 0.5F, v1 = sp.getV1();
        for (int i = 0; i < n; i++) {
            // 2.399 is close to the golden angle in radians, which spreads the phases of
            // neighbouring shafts unevenly so they do not pulse in step.
            float ph = seed * 0.37F + i * 2.399F;
            float ang = (TAU * i / n) + spin * time + 0.22F * Mth.sin(time * 0.05F + ph);
            // Each shaft breathes at its own rate.
            float breathe = 0.5F + 0.5F * Mth.sin(time * (0.09F + 0.035F * (i % 4)) + ph * 1.7F);
            // With wild 0.3 the breathing scales length between 0.7 and 1.0; the second factor
            // gives each shaft a fixed 0.8 to 1.0 in five steps from its index and seed.
            float len = reach * (1F - wild + wild * breathe) * (0.8F + 0.2F * ((i * 7 + seed) % 5) / 4F);
            // Unit direction in the camera plane at the shaft angle; p below is its perpendicular,
            // used for width.
            float dx = left.x() * Mth.cos(ang) + up.x() * Mth.sin(ang);
            float dy = left.y() * Mth.cos(ang) + up.y() * Mth.sin(ang);
            float dz = left.z() * Mth.cos(ang) + up.z() * Mth.sin(ang);
            float px = -left.x() * Mth.sin(ang) + up.x() * Mth.cos(ang);
            float py = -left.y() * Mth.sin(ang) + up.y() * Mth.cos(ang);
            float pz = -left.z() * Mth.sin(ang) + up.z() * Mth.cos(ang);
            float kr = k * (0.75F + 0.25F * breathe);
            // The root is w0 wide and the tip w1, so each shaft tapers outward when w1 is larger.
            vtx(buf, pose, x - px * w0, y - py * w0, z - pz * w0, u0, vm, lr * kr, lg * kr, lb * kr);
            vtx(buf, pose, x + px * w0, y + py * w0, z + pz * w0, u1, vm, lr * kr, lg * kr, lb * kr);
            float tx = x + dx * len, ty = y + dy * len, tz = z + dz * len;
            // Tip colour is 40% of the plain colour, dimmer than the lightened root.
            vtx(buf, pose, tx + px * w1, ty + py * w1, tz + pz * w1, u1, v1, cr * kr * 0.4f, cg * kr * 0.4f, cb * kr * 0.4f);
            vtx(buf, pose, tx - px * w1, ty - py * w1, tz - pz * w1, u0, v1, cr * kr * 0.4f, cg * kr * 0.4f, cb * kr * 0.4f);
        }
    }

    /** A horizontal streak in the camera plane. */
    static void streak(VertexConsumer buf, PoseStack.Pose pose, TextureAtlasSprite sp,
                       float x, float y, float z, Vector3fc left, Vector3fc up,
                       float len, float w, int rgb, float k) {
        if (k <= 0.003F) return;
        float r = mixW((rgb >> 16), k), g = mixW((rgb >> 8), k), b = mixW(rgb, k);
        // The full given length is used as the half-length, so the streak spans twice len.
        float hl = len, hw = w;     // horizontal half-length, vertical half-width
        float lxH = left.x() * hl, lyH = left.y() * hl, lzH = left.z() * hl;
        float ux = up.x() * hw, uy = up.y() * hw, uz = up.z() * hw;
        vtx(buf, pose, x - lxH - ux, y - lyH - uy, z - lzH - uz, sp.getU0(), sp.getV1(), r, g, b);
        vtx(buf, pose, x + lxH - ux, y + lyH - uy, z + lzH - uz, sp.getU1(), sp.getV1(), r, g, b);
        vtx(buf, pose, x + lxH + ux, y + lyH + uy, z + lzH + uz, sp.getU1(), sp.getV0(), r, g, b);
        vtx(buf, pose, x - lxH + ux, y - lyH + uy, z - lzH + uz, sp.getU0(), sp.getV0(), r, g, b);
    }

    /** A camera-facing quad rotated by {@code roll}. */
    static void star(VertexConsumer buf, PoseStack.Pose pose, TextureAtlasSprite sp,
                     float x, float y, float z, Vector3fc left, Vector3fc up,
                     float half, float roll, int rgb, float k) {
        if (k <= 0.003F) return;
        float r = mixW((rgb >> 16), k), g = mixW((rgb >> 8), k), b = mixW(rgb, k);
        // The left and up axes are rotated by roll to spin the quad in the camera plane.
        float ax = left.x() * Mth.cos(roll) * half + up.x() * Mth.sin(roll) * half;
        float ay = left.y() * Mth.cos(roll) * half + up.y() * Mth.sin(roll) * half;
        float az = left.z() * Mth.cos(roll) * half + up.z() * Mth.sin(roll) * half;
        float bx = -left.x() * Mth.sin(roll) * half + up.x() * Mth.cos(roll) * half;
        float by = -left.y() * Mth.sin(roll) * half + up.y() * Mth.cos(roll) * half;
        float bz = -left.z() * Mth.sin(roll) * half + up.z() * Mth.cos(roll) * half;
        vtx(buf, pose, x - ax - bx, y - ay - by, z - az - bz, sp.getU0(), sp.getV1(), r, g, b);
        vtx(buf, pose, x + ax - bx, y + ay - by, z + az - bz, sp.getU1(), sp.getV1(), r, g, b);
        vtx(buf, pose, x + ax + bx, y + ay + by, z + az + bz, sp.getU1(), sp.getV0(), r, g, b);
        vtx(buf, pose, x - ax + bx, y - ay + by, z - az + bz, sp.getU0(), sp.getV0(), r, g, b);
    }

    private static float mixW(int slice, float k) {
        float c = ((slice & 0xFF)) / 255F;
        // Moves the channel halfway to white, then scales by k; a channel of 60 gives about 0.62 ×
        // k.
        return k * (c + (1f - c) * 0.5f);
    }

    private static void vtx(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
                            float u, float v, float r, float g, float b) {
        // Channels are clamped to 0..1 and alpha stays 1, so brightness is carried by colour
        // alone.
        buf.addVertex(pose, x, y, z).setUv(u, v)
                .setColor(Mth.clamp(r, 0F, 1F), Mth.clamp(g, 0F, 1F), Mth.clamp(b, 0F, 1F), 1F)
                .setLight(0x00F000F0);
    }

    private static @Nullable TextureAtlasSprite sprite(FxKind kind) {
        SpriteSet set = FxClientSetup.sprites(kind);
        if (set == null) return null;
        int count = kind.spriteCount();
        // Multi-frame sets take the last frame of the range; single-frame sets take the first.
        return count <= 1 ? set.first() : set.get(0, count - 1);
    }
}
