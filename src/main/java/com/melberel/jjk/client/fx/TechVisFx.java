package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.voxel.VoxDraw;
import com.melberel.jjk.client.fx.voxel.VoxTech;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.TechVis;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Aim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * The large-technique effects, drawn as real 3D geometry: liquid metal, spike blooms, the sphere,
 * raw energy, steam and cockroach swarms. Each frame the quads are built camera relative into
 * three buffers and submitted from a {@link SubmitCustomGeometryEvent} after the terrain.
 */
public final class TechVisFx {
    /** The additive glow material the ADD layer is drawn with. */
    static final RenderType ADD_TYPE = RenderType.create("jjk_techvis_glow",
            RenderSetup.builder(FxRender.GLOW_PIPELINE)
                    .withTexture("Sampler0", VoxDraw.TEX)
                    .useLightmap()
                    .setOitPipelines(FxRender.GLOW_OIT)
                    .createRenderSetup());

    /** Full block and sky light. */
    private static final int FULL = 15 << 20 | 15 << 4;
    /**
     * The outline color used for every ink rim, ribbon and back-face shell.
     */
    private static final int INK = 0x23212A;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** One sun direction, shared by every cel shaded surface so "which side is lit" is a rule. */
    private static final Vec3 LIGHT = new Vec3(0.35, 1.0, 0.55).normalize();
    /**
     * Used for every full-circle angle step, so segment k of seg spans TWO_PI * k / seg to TWO_PI
     * * (k + 1) / seg.
     */
    private static final double TWO_PI = Math.PI * 2;

    // live effect pieces, each spawning its own geometry every frame
    private record Piece(int kind, int id, int life, int c1, int c2,
                         Vec3 origin, Vec3 target, float size, float speed, long start, long seed,
                         int[] fired) {}
    /**
     * Pieces are kept in arrival order. add() relies on this to drop the oldest when the list
     * passes 96.
     */
    private static final List<Piece> PIECES = new ArrayList<Piece>();
    /** When each roach hold started, so the devour coverage keeps growing across replaced pieces. */
    private static final Map<Integer, Long> HELD = new HashMap<Integer, Long>();
    /**
     * A running counter mixed into each piece's seed, so two pieces of the same kind arriving
     * together still get different hashes.
     */
    private static long seq;

    // per frame counters, plus where the sphere was last drawn
    public static int quads;
    /**
     * Counts calls into roach() this frame, including roaches cut short afterwards by their own
     * guards; reset at the start of submitBody.
     */
    public static int roachesDrawn;
    /**
     * Set only while a true sphere draws, and never cleared here, so it keeps the last position
     * drawn.
     */
    public static Vec3 sphereDrawnAt;

    /**
     * Besides the TechVis kinds, this also claims the three metal kinds (liquid metal, spike
     * bloom, sphere) that submitBody dispatches.
     */
    public static boolean handles(int kind) { return TechVis.is(kind) || kind == 0x13C || kind == 0x13D || kind == 0x13E; }

    /**
     * Turns one effect packet into a live piece, or draws it at once for the claw. Does nothing
     * when no level is loaded.
     */
    public static void add(FxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Without FxOptions the colors fall back to white and the life to 20 ticks.
        FxOptions o = p.particle() instanceof FxOptions fo ? fo : null;
        int c1 = o == null ? 0xFFFFFF : o.color();
        int c2 = o == null ? 0xFFFFFF : o.color2();

        // The claw leaves no piece. It is drawn once through pen strokes and never enters PIECES.
        if (p.pattern() == 0x16D) {
            rawClaw(p.a(), p.b(), p.size(), p.speed(), c1);
            return;
        }

        // one of a kind pieces: the new one replaces the old
        if (p.count() != 0) PIECES.removeIf(q -> q.kind == p.pattern() && q.id == p.count());
        // A hard cap. Past 96 live pieces the oldest is dropped before the new one is added, so
        // the list holds at most 97.
        if (PIECES.size() > 96) PIECES.removeFirst();

        // start is the current game time, and ages in submitBody are measured from it. The fired
        // array is a mutable one-slot flag set shared by every frame of this piece.
        Piece q = new Piece(p.pattern(), p.count(), o == null ? 20 : o.life(), c1, c2,
                p.a(), p.b(), p.size(), p.speed(), mc.level.getGameTime(),
                ++seq * 7919 + p.pattern(), new int[1]);
        PIECES.add(q);
        // Only the first hold for an id is recorded. Replacement pieces keep the original start,
        // so the devour coverage in roaches() keeps growing instead of restarting.
        if (q.kind() == 0x170 && q.speed() == 1) HELD.putIfAbsent(q.id(), q.start());

        // The cast gesture strokes are spawned once, on arrival; the piece itself then draws
        // rawBurst every frame.
        if (q.kind() == 0x16A) {
            // the cast gesture: pen stars and a burst at the origin
            float s = Math.max(0.4f, p.size());
            Vec3 hand = PenStrokes.front(p.a(), 0.6);
            PenStrokes.star(hand, s * 0.8f, 13, c1, 0.4f);
            PenStrokes.star(PenStrokes.front(p.a(), 0.7), s * 0.45f, 11, RAW_HOT, 0.3f);
            PenStrokes.burst(PenStrokes.front(p.a(), 0.6), s * 0.7f, s * 2.4f, 16, 0.035f, -1, 0.45f);
        }
    }

    /** Count of live pieces of a kind. */
    public static int active(int kind) {
        // A linear scan. PIECES is capped near 96, so this stays cheap.
        int n = 0; for (Piece q : PIECES) if (q.kind() == kind) n++; return n;
    }

    /** One immediate mode stream as parallel arrays; growth doubles and the submit copies exactly
     * the filled vertices. */
    private static final class Buf {
        /**
         * Capacity is counted in vertices: 4096 vertices at three floats each, matching the 1024 *
         * 4 color and light slots.
         */
        float[] positions = new float[4096 * 3];
        int[] colors = new int[1024 * 4];
        int[] lights = new int[1024 * 4];
        int size;
        /**
         * Must only be called while camX/Y/Z hold this frame's camera, or the geometry lands
         * offset.
         */
        void emit(double x, double y, double z, int argb, int light) {
            // Growth is triggered by the color array alone, so all three arrays must always hold
            // the same number of vertices.
            if (size == colors.length) {
                // Doubling from size vertices to size * 2 needs size * 6 floats, because each
                // vertex has three coordinates. With 4096 vertices that is 24576 floats.
                positions = Arrays.copyOf(positions, size * 6);
                colors = Arrays.copyOf(colors, size * 2);
                lights = Arrays.copyOf(lights, size * 2);
            }
            // Positions are stored relative to the camera and scaled by pull. A pull below 1 moves
            // the vertex along its line of sight toward the eye. At 0.998 and 10 blocks away, that
            // is 2 cm nearer.
            positions[size * 3] = (float) ((x - camX) * pull);
            positions[size * 3 + 1] = (float) ((y - camY) * pull);
            positions[size * 3 + 2] = (float) ((z - camZ) * pull);
            colors[size] = argb;
            // The post-increment must come last, because the three writes above index with the old
            // size.
            lights[size++] = light;
        }

        void submit(SubmitNodeCollector out, int order, PoseStack ps, RenderType type) {
            // Only whole quads are submitted; a trailing partial quad of 1 to 3 vertices is
            // dropped rather than drawn torn.
            int count = size - size % 4;
            if (count == 0) return;
            // The copies are needed because the callback runs after this method returns, and the
            // next frame resets and refills the same arrays.
            float[] pp = Arrays.copyOf(positions, count * 3);
            int[] cc = Arrays.copyOf(colors, count);
            int[] ll = Arrays.copyOf(lights, count);
            // quads is a per-frame counter, reset in submitBody before any layer submits.
            quads += count / 4;
            FxRender.afterTerrain(out.order(order), ps, type, (pose, buf) -> {
                for (int i = 0; i < count; i++) {
                    buf.addVertex(pose, pp[i * 3], pp[i * 3 + 1], pp[i * 3 + 2])
                            .setUv(0.5f, 0.5f).setColor(cc[i]).setLight(ll[i]);
                }
            });
        }
    }

    /** How a surface point is shaded: its normal and its position give a color. */
    private interface Shade { int at(Vec3 n, Vec3 p); }

    // the three layers: solid opaque geometry, soft translucent geometry, and additive glow
    private static final Buf SOLID = new Buf();
    private static final Buf SOFT = new Buf();
    private static final Buf ADD = new Buf();
    private static double camX, camY, camZ;
    private static Vec3 cam = Vec3.ZERO;
    /** 1 normally; slightly less to pull an overlay a hair toward the camera. */
    private static double pull = 1;
    private static float time;
    /** The partial tick of this frame. */
    private static float partialTick;
    /** Multiplier applied to every density driven count. */
    private static float quality = 1f;

    /** True while emitting for the inked anime look; flipped per effect kind in submit(). */
    static boolean anime;

    // palette
    private static final int SILVER = 0xC9D3DC;
    private static final int RAW = 0xF2C230, RAW_HOT = 0xFFE88A, RAW_DEEP = 0xB27414, RAW_CORE = 0xFFF6D2;
    private static final int STEAM_RIM = 0x7F8D9D, STEAM_SHADE = 0xC9D1DB, STEAM_BODY = 0xFAFBFC;

    public static void submit(SubmitCustomGeometryEvent event) {
        // The body runs through ClientGuard.pose with the event's pose stack.
        ClientGuard.pose("TechVisFx.submit", event.getPoseStack(), event, TechVisFx::submitBody);
    }

    /**
     * Builds and submits all three layers for this frame. Order matters: the camera and time are
     * set first because every shape reads them, and the layers are reset before anything emits.
     */
    private static void submitBody(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // The counters are reset before the level check, so they read 0 on frames with no level.
        quads = 0; roachesDrawn = 0;
        // Leaving a world drops every piece and hold, so nothing carries over into the next level.
        if (mc.level == null) { PIECES.clear(); HELD.clear(); return; }
        var dt = mc.getDeltaTracker();
        partialTick = dt.getGameTimeDeltaPartialTick(false);
        var lrs = event.getLevelRenderState();
        cam = lrs.cameraRenderState.pos;
        camX = cam.x; camY = cam.y; camZ = cam.z;
        long gt = mc.level.getGameTime();
        // Wrapped to one day so the float keeps the partial tick in long-running worlds.
        time = (gt % 24000L) + partialTick;
        // A budget factor below 0.35 is clamped up, so counts never fall under about a third.
        quality = Math.max(0.35f, FxBudget.factor());
        // per effect styling: each piece uses the anime setting of its own category
        boolean aMetal = AnimeStyle.on(AnimeStyle.Category.METAL);
        boolean aSteam = AnimeStyle.on(AnimeStyle.Category.SMOKE);
        boolean aSwarm = AnimeStyle.on(AnimeStyle.Category.SWARMS);
        boolean aTech = AnimeTechFx.on();
        boolean vox = VoxTech.on();
        // Resetting size keeps the grown arrays; stale data past size is never read.
        SOLID.size = 0; SOFT.size = 0; ADD.size = 0;

        // 1. pieces
        for (var it = PIECES.iterator(); it.hasNext(); ) {
            Piece p = it.next();
            // Age is in ticks including the partial tick, so animation moves smoothly between
            // ticks.
            float age = (gt - p.start()) + partialTick;
            // Pieces expire one tick after their life. An age below -40 means start lies far ahead
            // of the current game time, and such pieces are dropped too.
            if (age > p.life() + 1 || age < -40) { it.remove(); continue; }
            // t is normalized life in 0..1. The max(1, life) guards a zero life from dividing by
            // zero.
            float t = Mth.clamp(age / Math.max(1, p.life()), 0, 1);
            // anime is shared static state read by every helper. It must be set before each piece
            // draws, or the previous piece's style leaks in.
            anime = switch (p.kind()) {
                case 0x13C, 0x13D, 0x13E, 0x169 -> aMetal;
                case 0x16F -> aSteam;
                case 0x170, 0x171 -> aSwarm;
                default -> aTech;
            };
            switch (p.kind()) {
                case 0x13C -> liquidMetal(mc, p, age);
                case 0x13D -> spikeBloom(mc, p, age, t);
                case 0x13E -> trueSphere(mc, p, age);
                case 0x169 -> armourGrow(mc, p, age, t);
                case 0x16A -> rawBurst(p, age, t);
                case 0x16B -> rawOrb(mc, p, age);
                case 0x16C -> rawSpear(mc, p, age);
                case 0x16E -> rawWall(p, age, t);
                case 0x16F -> steam(mc, p, age);
                case 0x170 -> roaches(mc, p, age, t);
                case 0x171 -> sacBug(mc, p, age);
                case 0x172 -> rawBand(mc, p, age);
                case 0x173 -> rawBandShot(mc, p, age);
                case 0x174 -> rawHold(mc, p, age);
                default -> {}
            }
        }
        // Hold start times live only while some roach piece with that id is alive, so a later hold
        // starts fresh.
        HELD.keySet().removeIf(id -> PIECES.stream().noneMatch(q -> q.kind() == 0x170 && q.id() == id));

        // 2. live effects read off the sorcerer data: what is toggled on, and what is charging
        Entity camE = mc.getCameraEntity();
        boolean fp = mc.options.getCameraType().isFirstPerson();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity le) || !le.isAlive() || le.isInvisible()) continue;
            // Body effects are skipped beyond 80 blocks; the squared compare avoids a square root.
            if (le.distanceToSqr(cam) > 80 * 80) continue;
            SorcererData d = le.getExistingDataOrNull(ModAttachments.SORCERER);
            if (d == null) continue;
            // effects around the body are skipped for the first person viewer's own entity
            boolean own = le == camE && fp;
            // each layer draws here unless the voxel style takes it over
            boolean metal = aMetal || !vox, steam = aSteam || !vox, swarm = aSwarm || !vox;
            // Each toggled effect sets anime for its own category just before it draws.
            anime = aMetal; if (metal && d.toggled("construction/insect_armour") && !own) wings(le);
            anime = aSteam; if (steam && d.toggled("steam_sorcery/boiler") && !own) boiler(mc, le, 1f);
            // The twister still draws for the viewer, but it is told own so it can hide roaches
            // near the eye.
            anime = aSwarm; if (swarm && d.toggled("cursed_cockroaches/roach_twister")) twister(mc, le, own);
            // An empty charging id means nothing is charging, so the charge effects are skipped.
            String ch = d.charging(); if (ch.isEmpty()) continue;
            switch (ch) {
                case "construction/true_sphere" -> { anime = aMetal; if (metal) sphereCharge(le, d.chargeProgress()); }
                case "construction/spike_bloom" -> { anime = aMetal; if (metal) spikeCharge(mc, le, d.chargeProgress()); }
                case "steam_sorcery/pressure_release" -> {
                    anime = aSteam;
                    if (steam && !own) pressureCharge(mc, le, d.chargeProgress());
                }
                default -> {}
            }
        }

        // three layers, in order: solid, additive glow, soft
        PoseStack ps = event.getPoseStack();
        SubmitNodeCollector out = event.getSubmitNodeCollector();
        // Fixed submit orders 0, 1, 2 put the glow after the solid layer and before the soft
        // translucent one.
        SOLID.submit(out, 0, ps, PenStrokes.STROKE);
        ADD.submit(out, 1, ps, ADD_TYPE);
        SOFT.submit(out, 2, ps, PenStrokes.PEN);
    }

    // ================= color and geometry =================

    private static int argb(int rgb, float a) { return Mth.clamp((int) (a * 255), 0, 255) << 24 | (rgb & 0xFFFFFF); }
    /**
     * Scales each channel by k, clamped to 0..255. Alpha is dropped. For example, mul(0x808080,
     * 1.5) gives 0xC0C0C0.
     */
    private static int mul(int rgb, double k) {
        return Mth.clamp((int) (((rgb >> 16) & 0xFF) * k), 0, 255) << 16
                | Mth.clamp((int) (((rgb >> 8) & 0xFF) * k), 0, 255) << 8
                | Mth.clamp((int) ((rgb & 0xFF) * k), 0, 255);
    }
    /**
     * Channel-wise blend of the RGB parts. t is clamped and alpha is dropped; lerpArgb handles
     * alpha.
     */
    private static int lerp(int a, int b, double t) {
        t = Mth.clamp(t, 0, 1);
        return (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF) << 16
                | (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF) << 8
                | (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
    }
    /** The mean of four colors, channel by channel, alpha included. */
    private static int avg(int a, int b, int c, int d) {
        // Each byte is summed and divided on its own before being shifted back. The largest sum, 4
        // * 255 = 1020, gives 255, so no channel carries into its neighbor.
        int o = 0;
        for (int sh = 0; sh < 32; sh += 8) {
            // >>> keeps the alpha byte from sign-extending.
            o |= ((((a >>> sh) & 0xFF) + ((b >>> sh) & 0xFF) + ((c >>> sh) & 0xFF) + ((d >>> sh) & 0xFF)) / 4) << sh;
        }
        return o;
    }
    private static int lerpArgb(int a, int b, double t) {
        return argb(lerp(a, b, t), (float) Mth.lerp(Mth.clamp(t, 0, 1), (a >>> 24) / 255.0, (b >>> 24) / 255.0));
    }
    /**
     * Rec. 709 luma weights; the result is 0 for black and 1 for white.
     */
    private static double lum(int rgb) {
        return (0.2126 * ((rgb >> 16) & 0xFF) + 0.7152 * ((rgb >> 8) & 0xFF) + 0.0722 * (rgb & 0xFF)) / 255.0;
    }
    /**
     * Smoothstep: 0 at 0, 1 at 1, with flat ends. Input is clamped first.
     */
    private static float ease(double t) { float f = (float) Mth.clamp(t, 0, 1); return f * f * (3 - 2 * f); }
    /**
     * An ease out with overshoot. It gives 0 at t = 0 and 1 at t = 1, and rises above 1 in between
     * before settling. For example, at t = 0.7 it is about 1.08.
     */
    private static double springOut(double t) {
        t = Mth.clamp(t, 0, 1);
        double s = 2.2, u = t - 1;
        return 1 + u * u * ((s + 1) * u + s);
    }

    /** Stateless 0..1 hash, so phases and turns do not jump between frames. */
    private static double hash(long seed, int i) {
        // A 64-bit mix of seed and index. The same pair always gives the same value, which is what
        // keeps seeded phases steady from frame to frame.
        long h = seed * -7046029254386353131L + (long) i * -4417276706812531889L;
        h ^= h >>> 31; h *= -7723592293110705685L; h ^= h >>> 29;
        // The top 53 bits, scaled by 2^-53, give a double in [0, 1) that never reaches 1.
        return (h >>> 11) * (1.0 / (1L << 53));
    }
    /**
     * The fractional part, always in [0, 1) even for negative v, because of floor.
     */
    private static double frac(double v) { return v - Math.floor(v); }

    /** A unit vector perpendicular to n, for building rings and cylinders. */
    private static Vec3 side(Vec3 n) {
        // Near vertical, n is crossed with the x axis instead of UP, since crossing with a
        // parallel vector gives zero.
        Vec3 s = n.cross(Math.abs(n.y) > 0.95 ? new Vec3(1, 0, 0) : UP);
        return s.normalize();
    }

    private static int light(Minecraft mc, Vec3 at) {
        // Reads packed block and sky light at the block containing the point.
        return LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(at));
    }

    /** Outline width at this point: at least the base, growing a little with range. */
    private static double ink(Vec3 p, double base) {
        return Math.max(base, p.distanceTo(cam) * 0.0016) * (anime ? 1.5 : 1);
    }

    /**
     * Emits one quad in corner order p0..p3. In the anime look, a quad with differing corner
     * colors becomes one averaged flat color.
     */
    private static void quad(Buf b, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             int c0, int c1, int c2, int c3, int light) {
        // anime look: flat faces, one color per quad
        if (anime && (c0 != c1 || c1 != c2 || c2 != c3)) {
            c0 = c1 = c2 = c3 = avg(c0, c1, c2, c3);
        }
        b.emit(p0.x, p0.y, p0.z, c0, light);
        b.emit(p1.x, p1.y, p1.z, c1, light);
        b.emit(p2.x, p2.y, p2.z, c2, light);
        b.emit(p3.x, p3.y, p3.z, c3, light);
    }
    private static void quad(Buf b, Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3,
                             int c, int light) {
        quad(b, p0, p1, p2, p3, c, c, c, c, light);
    }

    /** A camera facing ribbon from a to e. */
    private static void line(Buf b, Vec3 a, Vec3 e, double w,
                             int ca, int ce, int light) {
        // The ribbon widens across both the line and the view direction, so it faces the camera.
        Vec3 d = e.subtract(a);
        Vec3 s = d.cross(cam.subtract(a));
        // When the camera lies on the line, there is no usable side vector and nothing is drawn.
        if (s.lengthSqr() < 1e-12) return;
        s = s.normalize().scale(w / 2);
        quad(b, a.subtract(s), a.add(s), e.add(s), e.subtract(s), ca, ca, ce, ce, light);
    }

    /** A line with its ink outline: a wider dark ribbon under a colored one a hair nearer the camera. */
    private static void inkLine(Buf b, Vec3 a, Vec3 e, double w,
                                int rgb, float alpha, int light) {
        // The outline adds k on each side, with k at least 18% of the line width.
        double k = ink(a, w * 0.18);
        line(b, a, e, w + 2 * k, argb(INK, alpha), argb(INK, alpha), light);
        // The colored ribbon is pulled 0.2% toward the camera so it wins over the ink under it.
        // pull is restored to 1 right after, because every later emit reads it.
        pull = 0.998;
        line(b, a, e, w, argb(rgb, alpha), argb(rgb, alpha), light);
        pull = 1;
    }

    /** A camera facing disc shaded from center to edge; in the anime look the gradient becomes
     * flat bands. */
    private static void disc(Buf b, Vec3 c, double r,
                             int center, int edge, int seg, int light) {
        // The disc faces the camera. A camera sitting at the center gives no facing, so the disc
        // is skipped.
        Vec3 n = cam.subtract(c);
        if (n.lengthSqr() < 1e-9) return;
        n = n.normalize();
        // Recursion with center == edge takes the gradient branch, so it ends after one level.
        if (anime && center != edge) {
            // flat washes instead of a gradient: the inner fill, then a ring, then a ring
            disc(b, c, r * 0.42, center, center, seg, light);
            // The bands use the gradient sampled at 40% and 72%, so the flat look follows the
            // smooth one.
            ring(b, c, n, r * 0.42, r * 0.7, lerpArgb(center, edge, 0.4), lerpArgb(center, edge, 0.4), seg, light);
            ring(b, c, n, r * 0.7, r, lerpArgb(center, edge, 0.72), lerpArgb(center, edge, 0.72), seg, light);
            return;
        }
        Vec3 u = side(n), v = n.cross(u);
        for (int k = 0; k < seg; k++) {
            double a0 = TWO_PI * k / seg, a1 = TWO_PI * (k + 1) / seg;
            Vec3 p0 = c.add(u.scale(Math.cos(a0) * r)).add(v.scale(Math.sin(a0) * r));
            Vec3 p1 = c.add(u.scale(Math.cos(a1) * r)).add(v.scale(Math.sin(a1) * r));
            // Each wedge is a quad with a repeated center vertex, which draws as a triangle from
            // center to rim.
            quad(b, c, p0, p1, c, center, edge, edge, center, light);
        }
    }

    private static void ring(Buf b, Vec3 c, Vec3 n, double r0, double r1,
                             int in, int out, int seg, int light) {
        // u and v span the plane normal to n, so the ring lies in that plane. n must be a unit
        // vector here.
        Vec3 u = side(n), v = n.cross(u).normalize();
        for (int k = 0; k < seg; k++) {
            double a0 = TWO_PI * k / seg, a1 = TWO_PI * (k + 1) / seg;
            Vec3 d0 = u.scale(Math.cos(a0)).add(v.scale(Math.sin(a0)));
            Vec3 d1 = u.scale(Math.cos(a1)).add(v.scale(Math.sin(a1)));
            // Corners run inner, outer, outer, inner, which keeps the in and out colors on the
            // matching radius.
            quad(b, c.add(d0.scale(r0)), c.add(d0.scale(r1)), c.add(d1.scale(r1)), c.add(d1.scale(r0)),
                    in, out, out, in, light);
        }
    }

    // ================= materials =================

    /**
     * Chrome: the color of a fixed sky/horizon/ground environment seen in the mirror direction,
     * with a sun highlight and a pale rim at glancing angles. {@code dark} pulls the whole read
     * toward black: 1 polished, near 0 almost black, while the brightest highlights stay.
     */
    private static int chrome(Vec3 n, Vec3 p, double dark) {
        // The shading takes a surface normal and position and returns the reflected environment. A
        // point at the camera gets plain silver.
        Vec3 v = cam.subtract(p);
        double len = v.length();
        if (len < 1e-6) return SILVER;
        v = v.scale(1 / len);
        double d = n.dot(v);
        // r is the mirror direction, v reflected about n; it is a unit vector when n and v are.
        Vec3 r = n.scale(2 * d).subtract(v); // the mirror direction a chrome surface shows
        int env;
        double y = r.y;
        // Sky above 0.07, a bright horizon band from -0.02 to 0.07, and ground below. Each band
        // lerps only inside its own range.
        if (y > 0.07) {
            env = lerp(0xE9EFF5, 0x8EA2B8, Math.pow((y - 0.07) / 0.93, 0.6));
        } else if (y > -0.02) {
            // The band is 0.09 wide, so y = -0.02 gives the dark end and y = 0.07 gives white.
            env = lerp(0x5A626C, 0xFFFFFF, (y + 0.02) / 0.09); // the horizon band
        } else {
            env = lerp(0x1E2228, 0x6B6762, Math.min(1, (-y - 0.02) * 1.7)); // the ground below
        }
        // The reflection within about 13 degrees of the sun (cos > 0.975) is pure white.
        if (r.dot(LIGHT) > 0.975) env = 0xFFFFFF; // the sun highlight
        // the Fresnel rim: glancing angles pale out
        double rim = Math.pow(1 - Math.max(0, d), 3);
        env = lerp(env, 0xDCE4EC, rim * 0.45);
        if (dark < 1) {
            // darkened chrome: everything but the brightest highlights falls toward black
            double l = lum(env);
            // Luminance above 0.93 is left untouched, so highlights survive any darkness. Darker
            // tones shrink more, with a factor between 0.6 * dark and 1.2 * dark.
            env = l > 0.93 ? env : mul(env, dark * (0.6 + 0.6 * l));
        }
        // The bands work on the color after darkening, so dark chrome posterizes to its own two
        // tones below dark = 0.5.
        if (anime) {
            // posterized mirror: a few flat bands and a white highlight
            double l = lum(env);
            env = l > 0.86 ? 0xFFFFFF
                    : dark < 0.5
                    ? (l > 0.2 ? 0x353C48 : 0x0C0D11)
                    : (l > 0.58 ? mul(0xC6D1DC, Math.max(0.45, dark))
                    : (l > 0.3 ? mul(0x7C8B9B, Math.max(0.45, dark)) : mul(0x262C34, Math.max(0.45, dark))));
        }
        return env;
    }

    private static Shade chrome(double dark) { return (n, p) -> chrome(n, p, dark); }

    /** Two cel tones: lit when the normal faces the sun, shaded otherwise. */
    private static Shade cel(int lit, int shade) { return (n, p) -> n.dot(LIGHT) > -0.05 ? lit : shade; }

    // ================= shapes =================

    /** A tube around a polyline with a per point radius, shaded by a rule. */
    private static void tube(Buf b, Vec3[] pts, double[] rad, int sides,
                             Shade sh, double inkW, int light) {
        // A tube needs at least two points. pts and rad must have the same length.
        int n = pts.length;
        if (n < 2) return;
        Vec3[][] dir = new Vec3[n][sides];
        Vec3 prevN = null;
        for (int i = 0; i < n; i++) {
            // The tangent is a central difference, one-sided at the ends. A zero tangent from
            // repeated points falls back to +z.
            Vec3 t = pts[Math.min(i + 1, n - 1)].subtract(pts[Math.max(i - 1, 0)]);
            if (t.lengthSqr() < 1e-12) t = new Vec3(0, 0, 1);
            t = t.normalize();
            // The previous normal is projected onto the new cross-section, which keeps the frame
            // from twisting along the tube.
            Vec3 nn = prevN == null ? side(t) : prevN.subtract(t.scale(prevN.dot(t)));
            // If the projection vanishes, as at a sharp reversal, a fresh side vector is taken.
            if (nn.lengthSqr() < 1e-9) nn = side(t);
            nn = nn.normalize();
            prevN = nn;
            Vec3 bb = t.cross(nn).normalize();
            for (int j = 0; j < sides; j++) {
                double a = TWO_PI * j / sides;
                dir[i][j] = nn.scale(Math.cos(a)).add(bb.scale(Math.sin(a)));
            }
        }
        for (int i = 0; i < n - 1; i++) {
            for (int j = 0; j < sides; j++) {
                int j1 = (j + 1) % sides;
                Vec3 n0 = dir[i][j], n1 = dir[i + 1][j], n2 = dir[i + 1][j1], n3 = dir[i][j1];
                Vec3 p0 = pts[i].add(n0.scale(rad[i])), p1 = pts[i + 1].add(n1.scale(rad[i + 1]));
                Vec3 p2 = pts[i + 1].add(n2.scale(rad[i + 1])), p3 = pts[i].add(n3.scale(rad[i]));
                // Surfaces sit 0.1% nearer the camera than their ink shells. pull is reset to 1
                // right after, so the ink emit below is not pulled.
                pull = 0.999;
                if (anime) {
                    // one shade per facet, taken at its middle
                    quad(b, p0, p1, p2, p3, argb(sh.at(n0.add(n2).normalize(), p0.add(p2).scale(0.5)), 1f), light);
                } else {
                    quad(b, p0, p1, p2, p3, argb(sh.at(n0, p0), 1f), argb(sh.at(n1, p1), 1f),
                            argb(sh.at(n2, p2), 1f), argb(sh.at(n3, p3), 1f), light);
                }
                pull = 1;
                if (inkW > 0) {
                    // back facing facets, pushed out by the ink width, make the outline
                    Vec3 mid = p0.add(p2).scale(0.5);
                    Vec3 avg = n0.add(n2);
                    // Only facets whose averaged normal points away from the camera get a
                    // pushed-out dark copy. These back faces show as a rim around the silhouette.
                    if (avg.dot(cam.subtract(mid)) < 0) {
                        int k = argb(INK, 1f);
                        quad(b, pts[i].add(n0.scale(rad[i] + inkW)), pts[i + 1].add(n1.scale(rad[i + 1] + inkW)),
                                pts[i + 1].add(n2.scale(rad[i + 1] + inkW)), pts[i].add(n3.scale(rad[i] + inkW)), k, light);
                    }
                }
            }
        }
    }

    /** An ellipsoid, {@code ys} scaling its height. */
    private static void ball(Buf b, Vec3 c, double r, double ys, int lat, int lon,
                             Shade sh, double inkW, int light) {
        // Radii under 1 mm are skipped. Vertices are normals scaled by r, with y also scaled by
        // ys, so ys = 0.32 gives a flattened cap.
        if (r < 1e-3) return;
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                Vec3 n0 = sph(i, j, lat, lon), n1 = sph(i + 1, j, lat, lon);
                Vec3 n2 = sph(i + 1, j + 1, lat, lon), n3 = sph(i, j + 1, lat, lon);
                Vec3 p0 = c.add(n0.x * r, n0.y * r * ys, n0.z * r);
                Vec3 p1 = c.add(n1.x * r, n1.y * r * ys, n1.z * r);
                Vec3 p2 = c.add(n2.x * r, n2.y * r * ys, n2.z * r);
                Vec3 p3 = c.add(n3.x * r, n3.y * r * ys, n3.z * r);
                pull = 0.999;
                if (anime) {
                    quad(b, p0, p1, p2, p3, argb(sh.at(n0.add(n2).normalize(), p0.add(p2).scale(0.5)), 1f), light);
                } else {
                    quad(b, p0, p1, p2, p3, argb(sh.at(n0, p0), 1f), argb(sh.at(n1, p1), 1f),
                            argb(sh.at(n2, p2), 1f), argb(sh.at(n3, p3), 1f), light);
                }
                pull = 1;
                if (inkW > 0) {
                    Vec3 avg = n0.add(n2);
                    // The facing test uses the facet's point at half radius, a rough center for
                    // deciding front from back.
                    if (avg.dot(cam.subtract(c.add(avg.scale(r * 0.5)))) < 0) {
                        double R = r + inkW;
                        int k = argb(INK, 1f);
                        quad(b, c.add(n0.x * R, n0.y * R * ys, n0.z * R), c.add(n1.x * R, n1.y * R * ys, n1.z * R),
                                c.add(n2.x * R, n2.y * R * ys, n2.z * R), c.add(n3.x * R, n3.y * R * ys, n3.z * R), k, light);
                    }
                }
            }
        }
    }

    private static Vec3 sph(int i, int j, int lat, int lon) {
        // th runs pole to pole (0..PI) and ph around (0..2PI), so lat rows by lon columns covers
        // the sphere. Rows at the poles collapse to points.
        double th = Math.PI * i / lat, ph = TWO_PI * j / lon;
        return new Vec3(Math.sin(th) * Math.cos(ph), Math.cos(th), Math.sin(th) * Math.sin(ph));
    }

    /**
     * Quadratic Bezier with control point c: u = 0 gives a, u = 1 gives b, and c pulls the middle.
     */
    private static Vec3 bez(Vec3 a, Vec3 c, Vec3 b, double u) {
        double v = 1 - u;
        return a.scale(v * v).add(c.scale(2 * u * v)).add(b.scale(u * u));
    }

    // ================= 1. liquid metal =================

    private static void liquidMetal(Minecraft mc, Piece p, float age) {
        // the origin follows the caster's hand
        Vec3 from = p.origin();
        // When the caster entity is known, the stream follows the hand. The offset from position()
        // to the interpolated position carries Aim.hand into this frame's partial tick.
        Entity e = p.id() != 0 ? mc.level.getEntity(p.id()) : null;
        if (e instanceof LivingEntity le) {
            from = Aim.hand(le, true).add(le.getPosition(partialTick).subtract(le.position()));
        }
        Vec3 to = p.target();
        Vec3 d = to.subtract(from);
        double len = d.length();
        // A stream shorter than 0.1 is not drawn; the same check repeats after the first-person
        // shift below.
        if (len < 0.1) return;
        Vec3 dir = d.scale(1 / len);
        Vec3 side = side(dir), upv = side.cross(dir).normalize();
        boolean fp = e != null && e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        if (fp) {
            // in first person the stream starts out in front of the view and a little lower
            from = from.add(dir.scale(Math.min(1.4, len * 0.3))).add(0, -0.25, 0);
            d = to.subtract(from);
            len = d.length();
            if (len < 0.1) return;
        }
        // The sign comes from the seed's parity, so the side of the bend stays fixed for the whole
        // piece.
        double flip = p.seed() % 2 == 0 ? 1 : -1;
        // one bend, up and out to a side picked by the seed
        Vec3 ctrl = from.add(d.scale(0.4)).add(upv.scale(len * 0.32)).add(side.scale(len * 0.22 * flip));

        // The life is floored at 10 so that L - 7 is at least 3 and the retract phase never
        // divides by zero or a negative.
        double L = Math.max(10, p.life());
        // Ticks 0-4 spring out, 4-7 hold at full length, then the stream eases back to nothing at
        // tick L.
        double reach = age < 4 ? springOut(age / 4.0) : age < 7 ? 1 : (1 - ease((age - 7) / (L - 7)));
        if (reach <= 0.02) return;
        int light = light(mc, from.lerp(to, 0.5));
        int n = 30;
        Vec3[] pts = new Vec3[n];
        double[] rad = new double[n];
        // Base radius at least 0.16, nearly halved in first person where the stream is close to
        // the eye.
        double w0 = Math.max(0.16, p.size() * 0.95) * (fp ? 0.55 : 1);
        double calm = Math.max(0, 1 - age / 12.0);
        for (int i = 0; i < n; i++) {
            // u covers only the reached part of the curve, and f is the position along the drawn
            // tube for tapering.
            double u = reach * i / (n - 1), f = (double) i / (n - 1);
            Vec3 q = bez(from, ctrl, to, u);
            // a travelling wave along the stream that calms down over time
            double wave = Math.sin(u * 11 - age * 1.6) * 0.22 * calm * Math.sin(Math.PI * Math.min(1, u * 1.1));
            q = q.add(upv.scale(wave)).add(side.scale(wave * 0.4 * flip));
            pts[i] = q;
            // The radius tapers to 45% at the head and ripples by ±18%.
            rad[i] = w0 * (1 - 0.55 * f) * (1 + 0.18 * Math.sin(f * 14 - age * 1.3));
        }

        double inkW = ink(pts[n / 2], 0.022);
        tube(SOLID, pts, rad, 10, chrome(1), inkW, light);
        // the head of the stream
        Vec3 tip = pts[n - 1];
        ball(SOLID, tip, rad[n - 1] * 2.1, 1, 6, 10, chrome(1), inkW, light);
        // droplets thrown off the stream, falling under gravity
        for (int k = 0; k < 10; k++) {
            // Droplet k appears at tick 1.5 + 0.55k and lives 9 ticks.
            double born = 1.5 + k * 0.55, a = age - born;
            if (a < 0 || a > 9) continue;
            double u = 0.35 + 0.6 * hash(p.seed(), k);
            Vec3 o = bez(from, ctrl, to, u * Math.max(0.4, reach));
            Vec3 v = upv.scale(0.12 + 0.12 * hash(p.seed(), k + 20))
                    .add(side.scale((hash(p.seed(), k + 40) - 0.5) * 0.3)).add(dir.scale(0.08));
            // Position is v * a + a downward parabola, a fixed gravity in blocks per tick squared.
            Vec3 q = o.add(v.scale(a)).add(0, -0.025 * a * a, 0);
            // A droplet shrinks linearly and would reach zero at a = 10, just after its 9-tick
            // life ends.
            double r = (0.03 + 0.035 * hash(p.seed(), k + 60)) * (1 - a / 10);
            ball(SOLID, q, r, 1, 4, 6, chrome(1), ink(q, 0.01), light);
        }
        // a splash of droplets where the stream lands
        if (age > 3 && age < 10 && reach > 0.9) {
            double a = age - 3;
            for (int k = 0; k < 7; k++) {
                double ang = TWO_PI * k / 7 + hash(p.seed(), k + 80);
                Vec3 out = side.scale(Math.cos(ang)).add(upv.scale(Math.sin(ang) * 0.7 + 0.4));
                Vec3 q = to.add(out.scale(0.2 + a * 0.11)).add(0, -0.02 * a * a, 0);
                ball(SOLID, q, 0.045 * (1 - a / 7), 1, 4, 6, chrome(1), ink(q, 0.01), light);
            }
        }
    }

    // ================= 2. the spike bloom =================

    /** A pool of chrome on the ground: a rippled disc with an ink rim at the edge. */
    private static void pool(Vec3 c, double R, double age, long seed, int light) {
        // rings + 1 radial samples per spoke. The outermost ring, k == rings, sits at ground
        // height and forms the rim.
        if (R < 0.05) return;
        int seg = 40, rings = 5;
        Vec3[][] pts = new Vec3[rings + 1][seg], nor = new Vec3[rings + 1][seg];
        double p1 = hash(seed, 1) * 6, p2 = hash(seed, 2) * 6;
        for (int j = 0; j < seg; j++) {
            double a = TWO_PI * j / seg;
            // The edge radius wobbles with seeded phases plus a slow drift, so each pool has its
            // own fixed outline.
            double edge = R * (0.9 + 0.07 * Math.sin(3 * a + p1) + 0.04 * Math.sin(7 * a + p2 + age * 0.15));
            Vec3 rd = new Vec3(Math.cos(a), 0, Math.sin(a));
            for (int k = 0; k <= rings; k++) {
                double f = (double) k / rings, rr = edge * f;
                double h = k == rings ? 0 : 0.035 + 0.02 * (1 - f);
                double ripple = Math.sin(rr * 6.5 - age * 0.55) * 0.3 * (1 - f * 0.5);
                pts[k][j] = c.add(rd.scale(rr)).add(0, h, 0);
                // Inner normals tilt with the ripple, while the rim normal leans outward and up to
                // catch a bright edge.
                nor[k][j] = (k == rings ? rd.scale(1.3).add(0, 0.5, 0) : rd.scale(ripple).add(UP)).normalize();
            }
        }
        for (int k = 0; k < rings; k++) {
            for (int j = 0; j < seg; j++) {
                int j1 = (j + 1) % seg;
                pull = 0.999;
                if (anime) {
                    quad(SOLID, pts[k][j], pts[k + 1][j], pts[k + 1][j1], pts[k][j1],
                            argb(chrome(nor[k][j].add(nor[k + 1][j1]).normalize(),
                                    pts[k][j].add(pts[k + 1][j1]).scale(0.5), 1), 1f), light);
                } else {
                    quad(SOLID, pts[k][j], pts[k + 1][j], pts[k + 1][j1], pts[k][j1],
                            argb(chrome(nor[k][j], pts[k][j], 1), 1f), argb(chrome(nor[k + 1][j], pts[k + 1][j], 1), 1f),
                            argb(chrome(nor[k + 1][j1], pts[k + 1][j1], 1), 1f), argb(chrome(nor[k][j1], pts[k][j1], 1), 1f), light);
                }
                pull = 1;
            }
        }
        // the ink rim around the edge
        double w = ink(c, 0.035);
        for (int j = 0; j < seg; j++) {
            int j1 = (j + 1) % seg;
            Vec3 a0 = pts[rings][j], a1 = pts[rings][j1];
            // The rim is offset only horizontally, and sits 4 mm below the surface so the chrome
            // covers its inner edge.
            Vec3 o0 = a0.subtract(c).multiply(1, 0, 1).normalize().scale(w);
            Vec3 o1 = a1.subtract(c).multiply(1, 0, 1).normalize().scale(w);
            quad(SOLID, a0.add(0, -0.004, 0), a0.add(o0).add(0, -0.004, 0),
                    a1.add(o1).add(0, -0.004, 0), a1.add(0, -0.004, 0), argb(INK, 1f), light);
        }
    }

    /** A bent, tapering chrome spike with a flattened root. */
    private static void thorn(Vec3 base, Vec3 bend, Vec3 tip, double r, int light) {
        if (anime) { AnimeTechVis3D.thorn(base, bend, tip, r); return; }
        int n = 8;
        Vec3[] pts = new Vec3[n];
        double[] rad = new double[n];
        for (int i = 0; i < n; i++) {
            double u = (double) i / (n - 1);
            pts[i] = bez(base, bend, tip, u);
            // The radius falls to exactly 0 at the tip; the 1.15 power sharpens it slightly.
            rad[i] = r * Math.pow(1 - u, 1.15);
        }
        double inkW = ink(pts[2], 0.018);
        tube(SOLID, pts, rad, 8, chrome(1), inkW, light);
        ball(SOLID, base, r * 1.7, 0.32, 4, 10, chrome(1), inkW, light); // the root in the pool
    }

    private static void spikeBloom(Minecraft mc, Piece p, float age, float t) {
        Vec3 c = p.origin().add(0, 0.02, 0);
        double R = p.size();
        // The pool grows over the first 5 ticks and shrinks over the last 14% of life.
        double poolK = ease(age / 5.0) * (t > 0.86f ? 1 - (t - 0.86f) / 0.14f : 1);
        if (poolK <= 0) return;
        int light = light(mc, c.add(0, 0.5, 0));
        pool(c, R * 1.05 * poolK, age, p.seed(), light);
        // Bit 1 of fired marks the thorn burst as spawned. The flag lives on the piece, so replays
        // on later frames skip it.
        if (age >= 6 && (p.fired()[0] & 1) == 0) {
            p.fired()[0] |= 1; // the burst fires once, as the thorns come up
            PenStrokes.burst(PenStrokes.front(c.add(0, 0.6, 0), 0.5), (float) R * 0.5f, (float) R * 0.85f,
                    12, 0.025f, -1, 0.35f);
        }
        // Count grows with size and quality, and never drops below 60% for quality.
        int count = (int) ((10 + R * 7) * Math.max(0.6, quality));
        double melt = t > 0.7f ? 1 - ease((t - 0.7) / 0.18) : 1;
        for (int i = 0; i < count; i++) {
            double ang = hash(p.seed(), i) * Math.PI * 2;
            // The square root spreads the thorns evenly over the disc's area rather than
            // clustering them at the center.
            double rr = Math.sqrt(hash(p.seed(), i + 100)) * R * 0.92;
            // Rise start is delayed by up to 4 ticks with distance from the center, so the bloom
            // ripples outward.
            double g = age - 5 - (rr / R) * 4; // thorns farther out rise later
            if (g <= 0) continue;
            double rise = springOut(g / 3) * melt;
            if (rise <= 0.02) continue;
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 base = c.add(out.scale(rr));
            // Outer thorns are shorter, from a factor of 1.2 at the center down to 0.7 at the rim.
            double h = (1.3 + hash(p.seed(), i + 200) * 2.1) * (1.2 - rr / R * 0.5) * rise;
            double br = 0.11 + hash(p.seed(), i + 300) * 0.12;
            Vec3 lean = out.scale(0.1 + rr / R * 0.42).add(side(out).scale((hash(p.seed(), i + 400) - 0.5) * 0.25));
            Vec3 tip = base.add(lean.scale(h)).add(0, h, 0);
            Vec3 bend = base.add(0, h * 0.55, 0).add(lean.scale(h * 0.2));
            thorn(base, bend, tip, br * (0.4 + 0.6 * Math.min(1, rise)), light);
        }
    }

    // ================= 3. the true sphere =================

    /** The sphere around its entity: a dark chrome ball, rings, motes drawn in, and a ground shadow. */
    private static void trueSphere(Minecraft mc, Piece p, float age) {
        // The sphere is tied to its entity and is not drawn once the entity is gone or dead.
        Entity e = mc.level.getEntity(p.id());
        if (e == null || !e.isAlive()) {
            return;
        }
        Vec3 c = e.getPosition(partialTick);
        // Radius springs up over 6 ticks with a slight overshoot.
        double r = p.size() * springOut(Math.min(1, age / 6.0));
        if (r < 0.02) return;
        // Set before the anime branch, so both styles report where they drew.
        sphereDrawnAt = c;
        if (anime) { AnimeTechVis3D.trueSphere(c, r); return; }
        int light = light(mc, c);

        // the body: near black chrome
        ball(SOLID, c, r, 1, 14, 24, chrome(0.16), ink(c, r * 0.07), light);

        // three faint ink rings around it, facing the camera
        Vec3 view = cam.subtract(c).normalize();
        for (int k = 0; k < 3; k++) {
            double rk = r * (1.22 + 0.2 * k + 0.05 * Math.sin(time * 0.45 + k * 2.1));
            ring(SOFT, c, view, rk, rk + ink(c, 0.012), argb(INK, 0.55f - 0.15f * k),
                    argb(INK, 0.55f - 0.15f * k), 48, FULL);
        }
        // small motes spiraling in toward the surface
        for (int i = 0; i < 22; i++) {
            // Each mote cycles from 3.4r out to 1.1r and then jumps back out; the hash staggers
            // the cycles.
            double ph = frac(time * 0.035 + hash(p.seed(), i));
            double dist = r * (3.4 - 2.3 * ph); // from far out in toward the surface
            double th = hash(p.seed(), i + 50) * Math.PI * 2 + ph * 5;
            double el = (hash(p.seed(), i + 90) - 0.5) * 1.6;
            Vec3 q = c.add(Math.cos(th) * Math.cos(el) * dist, Math.sin(el) * dist, Math.sin(th) * Math.cos(el) * dist);
            ball(SOLID, q, 0.03 + 0.03 * (1 - ph), 1, 3, 4, cel(0x5A5048, 0x2C2620), 0, light);
        }
        // a shadow on the ground below, if there is ground within ten blocks
        BlockHitResult hit = mc.level.clip(new ClipContext(c, c.add(0, -10, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        if (hit.getType() == HitResult.Type.BLOCK) {
            Vec3 g = hit.getLocation().add(0, 0.03, 0);
            // k is 1 on the ground and 0 ten blocks up, so the shadow grows darker and larger as
            // the sphere nears the ground.
            double k = 1 - (c.y - g.y) / 10; // darker the nearer the ground
            ring(SOFT, g, UP, 0, r * (0.8 + 0.6 * k), argb(0x08090A, 0.55f * (float) k),
                    argb(0x08090A, 0), 28, FULL);
        }
    }

    /** While charging: the sphere forms above the caster, fed from the hand. */
    private static void sphereCharge(LivingEntity le, float prog) {
        // The offset from position() to the interpolated position carries Aim.hand into this
        // frame.
        Vec3 off = le.getPosition(partialTick).subtract(le.position());
        Vec3 look = le.getViewVector(partialTick);
        Vec3 spot = le.getPosition(partialTick).add(0, le.getBbHeight() + 0.9, 0).add(look.scale(0.4));
        Vec3 hand = Aim.hand(le, true).add(off);
        int light = light(Minecraft.getInstance(), spot);
        // a wavy chrome strand from the hand to the forming sphere, and blobs drawn in around it
        double rc = 0.1 + 0.6 * prog;
        int n = 8;
        Vec3[] pts = new Vec3[n];
        double[] rad = new double[n];
        for (int i = 0; i < n; i++) {
            double u = (double) i / (n - 1);
            pts[i] = hand.lerp(spot, u).add(Math.sin(u * 6 + time * 0.8) * 0.05, 0, Math.cos(u * 6 + time * 0.8) * 0.05);
            rad[i] = 0.035 + 0.02 * Math.sin(u * 9 - time * 1.1);
        }
        tube(SOLID, pts, rad, 6, chrome(1), ink(spot, 0.012), light);
        for (int k = 0; k < 7; k++) {
            double ph = frac(time * 0.05 + k / 7.0);
            double dist = rc + 1.0 * (1 - ph);
            double th = k * 0.9 + ph * 5;
            Vec3 q = spot.add(Math.cos(th) * dist, (0.5 - ph) * 0.6, Math.sin(th) * dist);
            ball(SOLID, q, 0.04 + 0.07 * (1 - ph), 1, 4, 8, chrome(1), ink(q, 0.01), light);
        }
        // A vertical wobble of up to 6% dies away as the charge completes.
        double wob = 1 + 0.06 * Math.sin(time * 0.9) * (1f - prog);
        // Chrome darkens from polished toward 0.2 over the charge.
        ball(SOLID, spot, rc, wob, 10, 16, chrome(1 - 0.8 * prog), ink(spot, 0.02 + 0.03 * prog), light);
    }

    private static void spikeCharge(Minecraft mc, LivingEntity le, float prog) {
        Vec3 eye = le.getEyePosition(partialTick);
        Vec3 look = le.getViewVector(partialTick);
        BlockHitResult hit = mc.level.clip(new ClipContext(eye, eye.add(look.scale(20)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, le));
        // A miss aims at the 20-block point along the look.
        Vec3 at = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : eye.add(look.scale(20));
        LivingEntity best = null;
        // Only entities within about 10 degrees of the look line qualify (dot > 0.985), and only
        // within 20 blocks. The closest to the line wins.
        double bestDot = 0.985;
        for (LivingEntity o : mc.level.getEntitiesOfClass(LivingEntity.class, le.getBoundingBox().inflate(20),
                o -> o != le && o.isAlive())) {
            Vec3 to = o.getPosition(partialTick).add(0, o.getBbHeight() / 2f, 0).subtract(eye);
            double dd = to.normalize().dot(look);
            if (dd > bestDot && to.lengthSqr() < 400) {
                bestDot = dd;
                best = o;
            }
        }
        if (best != null) at = best.getPosition(partialTick);
        double R = (1.6 + 2.6 * prog) * 0.75;
        // The seed comes from the entity id, so the pool outline stays steady across frames.
        pool(at.add(0, 0.02, 0), R * (0.3 + 0.7 * prog), time, le.getId() * 31L, light(mc, at.add(0, 0.5, 0)));
    }

    // ================= 4. insect armour =================

    /** The wings of the insect armour: two pairs, folded on the back on the ground, flapping in the air. */
    private static void wings(LivingEntity le) {
        // Body yaw in radians. fwd and right are the horizontal facing and the side vector built
        // from it.
        float yaw = Mth.rotLerp(partialTick, le.yBodyRotO, le.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        double h = le.getBbHeight();
        // the root sits high on the back, between the shoulders
        Vec3 root = le.getPosition(partialTick).add(0, h * 0.74, 0).subtract(fwd.scale(0.2));
        boolean fly = !le.onGround();
        int light = Minecraft.getInstance().level == null ? FULL : light(Minecraft.getInstance(), root);
        for (int pair = 0; pair < 2; pair++) {
            double L = pair == 0 ? 1.25 : 1.0, W = pair == 0 ? 0.36 : 0.3;
            Vec3 r0 = root.add(0, -0.12 * pair, 0);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 out = right.scale(s);
                Vec3 base = r0.add(right.scale(s * 0.1));
                if (!fly) {
                    // folded: both pairs lie back and down along the body
                    Vec3 dir = fwd.scale(-0.8).add(UP.scale(-0.55 - 0.1 * pair))
                            .add(right.scale(s * (0.14 + 0.06 * pair))).normalize();
                    // wv is out with its component along dir removed: the wing's width axis,
                    // perpendicular to its span.
                    Vec3 wv = out.subtract(dir.scale(out.dot(dir))).normalize();
                    wing(base, dir, wv, L, W, 0.42f, light);
                } else {
                    // spread and flapping, the two pairs out of phase, each drawn twice for motion
                    double amp = 0.9, mid = 0.15 - 0.25 * pair;
                    Vec3 sweep = fwd.scale(-0.35 - 0.1 * pair);
                    for (int k = 0; k < 2; k++) {
                        // The second copy lags by 0.5 radians and is drawn fainter, giving a
                        // motion trail.
                        double flap = mid + Math.sin(time * 2.6 + k * 0.5 + pair * 1.3) * amp;
                        Vec3 dir = out.scale(Math.cos(flap)).add(UP.scale(Math.sin(flap))).add(sweep).normalize();
                        Vec3 wv = fwd.subtract(dir.scale(fwd.dot(dir))).normalize();
                        wing(base, dir, wv, L, W, k == 0 ? 0.45f : 0.2f, light);
                    }
                    // a faint fan over the whole flap arc, as a motion blur
                    int seg = 8;
                    for (int j = 0; j < seg; j++) {
                        // The fan spans the whole flap range, mid ± amp, in 8 steps.
                        double f0 = mid - amp + 2 * amp * j / seg, f1 = mid - amp + 2 * amp * (j + 1) / seg;
                        Vec3 d0 = out.scale(Math.cos(f0)).add(UP.scale(Math.sin(f0))).add(sweep).normalize().scale(L * 0.95);
                        Vec3 d1 = out.scale(Math.cos(f1)).add(UP.scale(Math.sin(f1))).add(sweep).normalize().scale(L * 0.95);
                        quad(SOFT, base, base.add(d0), base.add(d1), base, argb(0xF1E6C8, 0.16f),
                                argb(0xF1E6C8, 0.05f), argb(0xF1E6C8, 0.05f), argb(0xF1E6C8, 0.16f), light);
                    }
                }
            }
        }
    }

    /**
     * One wing: a translucent membrane between a leading and a trailing edge curve, with veins.
     */
    private static void wing(Vec3 root, Vec3 dir, Vec3 wv, double L, double W, float a, int light) {
        // fade the membrane out as it turns edge-on to the camera
        double face = Math.abs(dir.cross(wv).normalize().dot(cam.subtract(root).normalize()));
        // Membrane alpha is 0 when within 0.05 of edge-on, and reaches full at a facing of 0.35.
        a *= (float) Mth.clamp((face - 0.05) / 0.3, 0, 1);
        if (a <= 0.02f) return;
        int n = 9;
        Vec3[] lead = new Vec3[n + 1], trail = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            double u = (double) i / n;
            // Width is 0 at the root and the tip and widest near a third of the span. The membrane
            // lies a quarter ahead of the axis and three quarters behind.
            double w = W * Math.sin(Math.PI * Math.pow(u, 0.75)) * (1 - 0.15 * u);
            Vec3 axis = root.add(dir.scale(L * u));
            lead[i] = axis.add(wv.scale(w * 0.25));
            trail[i] = axis.subtract(wv.scale(w * 0.75));
        }
        for (int i = 0; i < n; i++) {
            quad(SOFT, lead[i], lead[i + 1], trail[i + 1], trail[i],
                    argb(0xF1E6C8, a), light);
        }
        // the veins; the anime look adds a pale highlight band behind the leading edge
        float va = Math.min(1f, a * 2.2f);
        double vw = anime ? 0.022 : 0.016;
        int vein = anime ? INK : 0x3A2A1A;
        if (anime) {
            for (int i = 1; i < n - 2; i++) {
                quad(SOFT, lead[i].lerp(trail[i], 0.12), lead[i + 1].lerp(trail[i + 1], 0.12),
                        lead[i + 1].lerp(trail[i + 1], 0.3), lead[i].lerp(trail[i], 0.3),
                        argb(0xFFFFFF, Math.min(1f, a * 1.6f)), light);
            }
        }
        for (int i = 0; i < n; i++) {
            line(SOFT, lead[i], lead[i + 1], vw * 1.6, argb(vein, va), argb(vein, va), light);
        }
        for (int i = 0; i < n; i++) {
            line(SOFT, trail[i], trail[i + 1], vw, argb(vein, va * 0.8f), argb(vein, va * 0.8f), light);
        }
        for (int v = 1; v <= 3; v++) {
            // The three root veins reach sample indices 4, 6 and 8, clamped to n.
            int i = 3 + v * 2 - 1;
            line(SOFT, root, trail[Math.min(n, i)].lerp(lead[Math.min(n, i)], 0.35), vw * 0.8,
                    argb(vein, va * 0.7f), argb(vein, va * 0.7f), light);
        }
        for (int i = 2; i < n - 1; i += 2) {
            line(SOFT, lead[i], trail[i + 1], vw * 0.6, argb(vein, va * 0.6f), argb(vein, va * 0.6f), light);
        }
    }

    /** The armour forming around the body, band by band from the feet up. */
    private static void armourGrow(Minecraft mc, Piece p, float age, float t) {
        // Not drawn unless the entity is still a living entity.
        Entity e = mc.level.getEntity(p.id());
        if (!(e instanceof LivingEntity le)) return;
        Vec3 feet = le.getPosition(partialTick);
        double h = le.getBbHeight(), r = le.getBbWidth() * 0.62;
        int light = light(mc, feet.add(0, 1, 0));
        int bands = 9;
        for (int k = 0; k < bands; k++) {
            // Band k starts 1.1 ticks after band k - 1 and lives 6 ticks, so the 9 bands sweep
            // from the feet up.
            double at = k * 1.1; // from the feet up
            double a = age - at;
            if (a < 0 || a > 6) continue;
            double y = h * (k + 0.5) / bands;
            // Each band springs in over 2 ticks and fades out over its last 2.
            double grow = springOut(Math.min(1, a / 2)) * (a > 4 ? 1 - (a - 4) / 2 : 1);
            if (grow <= 0.02) continue;
            // plates around a circle, closing in toward the body as they grow
            double rr = r * (1.25 - 0.25 * grow) + 0.03;
            int plates = 7;
            for (int j = 0; j < plates; j++) {
                // Each plate spans 80% of its seventh of the circle, which leaves gaps. Bands are
                // rotated 0.4 radians from one another.
                double a0 = TWO_PI * j / plates + k * 0.4, a1 = a0 + TWO_PI / plates * 0.8;
                Vec3[] pts = {
                        feet.add(Math.cos(a0) * rr, y, Math.sin(a0) * rr),
                        feet.add(Math.cos((a0 + a1) / 2) * rr * 1.06, y, Math.sin((a0 + a1) / 2) * rr * 1.06),
                        feet.add(Math.cos(a1) * rr, y, Math.sin(a1) * rr),
                };
                double hh = (h / bands) * 0.55 * grow;
                for (int q = 0; q < 2; q++) {
                    // each segment of the arc is shaded by how it faces the sun
                    Vec3 n = pts[q].add(pts[q + 1]).scale(0.5).subtract(feet.add(0, y, 0))
                            .multiply(1, 0, 1).normalize();
                    int col = anime ? (n.dot(LIGHT) > -0.1 ? 0xEDE5D0 : 0x8C7E64)
                            : lerp(0x8C7E64, 0xEDE5D0, Mth.clamp(0.55 + 0.5 * n.dot(LIGHT), 0, 1));
                    quad(SOLID, pts[q].add(0, -hh, 0), pts[q + 1].add(0, -hh, 0),
                            pts[q + 1].add(0, hh, 0), pts[q].add(0, hh, 0), argb(col, 1f), light);
                }
                inkLineSolid(pts[0].add(0, -hh, 0), pts[2].add(0, -hh, 0), light);
            }
        }
        // The burst spawns once, only within the first 1.5 ticks.
        if (age < 1.5 && (p.fired()[0] & 1) == 0) {
            p.fired()[0] |= 1;
            PenStrokes.burst(PenStrokes.front(feet.add(0, h * 0.55, 0), 0.4), (float) h * 0.45f,
                    (float) h * 1.1f, 14, 0.03f, -1, 0.4f);
        }
    }

    private static void inkLineSolid(Vec3 a, Vec3 b, int light) {
        line(SOLID, a, b, ink(a, 0.025), argb(INK, 1f), argb(INK, 1f), light);
    }

    // ================= 5. raw energy =================

    /** A two-tone mottled cel shade drifting over the surface, for raw energy. */
    private static Shade mottle(Vec3 c, double scale, long seed) {
        // The phase comes from the seed, so each mass keeps its own fixed pattern.
        double ph = hash(seed, 7) * 6.28;
        return (n, q) -> {
            Vec3 d = q.subtract(c).scale(1.0 / Math.max(0.05, scale));
            // cheap moving noise from a sum of sines
            double m = Math.sin(d.x * 4.1 + ph + time * 0.07) * Math.sin(d.y * 3.7 + ph * 0.7 - time * 0.05)
                    * Math.sin(d.z * 4.5 + 1.9)
                    + 0.45 * Math.sin((d.x + d.z) * 8.3 - d.y * 6.1 + time * 0.11);
            boolean lit = n.dot(LIGHT) > -0.05;
            // Above 0.32 the sine sum gives the dark patches; lit and shaded sides keep separate
            // tones.
            if (m > 0.32) return lit ? lerp(RAW, RAW_DEEP, 0.75) : RAW_DEEP; // the dark patches
            return lit ? RAW : lerp(RAW, RAW_DEEP, 0.45);
        };
    }

    private static void energyMass(Vec3 c, double r, Vec3 vel, long seed) {
        if (anime) { AnimeTechVis3D.mass(c, r, vel, seed); return; }
        double in = ink(c, Math.max(0.02, r * 0.09));
        // hot core
        ball(SOLID, c, r * 0.55, 1, 6, 10, cel(RAW_CORE, RAW_HOT), in, FULL);
        // wobbling lumps around the core, at fixed seeded directions
        for (int k = 0; k < 9; k++) {
            Vec3 d = new Vec3(hash(seed, k) - 0.5, hash(seed, k + 10) - 0.5, hash(seed, k + 20) - 0.5);
            // A hashed direction too close to zero length cannot be normalized and is skipped.
            if (d.lengthSqr() < 1e-4) continue;
            d = d.normalize();
            double wob = Math.sin(time * 0.8 + k * 1.7);
            Vec3 q = c.add(d.scale(r * (0.5 + 0.12 * wob)));
            ball(SOLID, q, r * (0.36 + 0.08 * Math.sin(time * 1.1 + k * 2.3)), 1, 5, 8,
                    mottle(c, r, seed + k), in, FULL);
        }
        // tendrils trailing behind the direction of travel (straight up when still)
        Vec3 back = vel.lengthSqr() < 1e-6 ? UP : vel.normalize().reverse();
        Vec3 s1 = side(back), s2 = back.cross(s1);
        for (int k = 0; k < 5; k++) {
            double ang = k * Math.PI * 2 / 5 + time * 0.3;
            Vec3 o = s1.scale(Math.cos(ang)).add(s2.scale(Math.sin(ang)));
            int n = 6;
            Vec3[] pts = new Vec3[n];
            double[] rad = new double[n];
            double L = r * (1.6 + 0.9 * hash(seed, k + 40) + 0.4 * Math.sin(time * 0.9 + k));
            for (int i = 0; i < n; i++) {
                double u = (double) i / (n - 1);
                pts[i] = c.add(o.scale(r * 0.45 * (1 - u * 0.4)))
                        .add(back.scale(L * u)).add(o.scale(Math.sin(u * 4 + time * 1.2 + k) * r * 0.15 * u));
                rad[i] = r * 0.24 * (1 - u);
            }
            // Points near the core are bright and the rest dark, measured by distance from the
            // center.
            tube(SOLID, pts, rad, 6, (n0, p0) -> p0.distanceTo(c) < r * 1.1 ? RAW : RAW_DEEP, in, FULL);
        }
        disc(ADD, c, r * 1.8, argb(RAW, 0.16f), argb(RAW, 0f), 16, FULL);
    }

    private static void rawOrb(Minecraft mc, Piece p, float age) {
        Entity e = mc.level.getEntity(p.id());
        if (e == null || !e.isAlive()) return;
        Vec3 c = e.getPosition(partialTick).add(0, e.getBbHeight() / 2f, 0);
        // Size at least 0.3, growing from 40% to full over the first 1.8 ticks.
        energyMass(c, Math.max(0.3, p.size()) * Math.min(1, 0.4 + age / 3.0),
                e.getDeltaMovement(), p.seed());
    }

    /** The spear: a tapered tube along the flight direction, with short streaks trailing off it. */
    private static void rawSpear(Minecraft mc, Piece p, float age) {
        Entity e = mc.level.getEntity(p.id());
        if (e == null || !e.isAlive()) return;
        Vec3 c = e.getPosition(partialTick).add(0, e.getBbHeight() / 2f, 0);
        Vec3 v = e.getDeltaMovement();
        // The spear needs a velocity for its axis; a still spear is not drawn.
        if (v.lengthSqr() < 1e-6) return;
        Vec3 dir = v.normalize();
        Vec3 s1 = side(dir), s2 = dir.cross(s1);
        double L = Math.max(2f, p.size());
        int n = 12;
        Vec3[] pts = new Vec3[n];
        double[] rad = new double[n];
        for (int i = 0; i < n; i++) {
            double u = (double) i / (n - 1);
            // The shaft runs from 0.8L behind the entity to 0.2L ahead of it.
            pts[i] = c.add(dir.scale(-L * 0.8 + L * u))
                    .add(s1.scale(Math.sin(u * 13 + time * 2.1) * 0.03));
            // Radius rises from 0.05 to 0.16 over the first 78% of the shaft, then tapers to zero
            // at the point.
            double prof = u < 0.78 ? 0.05 + 0.11 * u / 0.78 : 0.16 * (1 - (u - 0.78) / 0.22);
            rad[i] = prof * (1 + 0.25 * Math.sin(u * 23 - time * 2.6));
        }
        double inkW = ink(c, 0.02);
        tube(SOLID, pts, rad, 7, (n0, p0) -> {
            // This recovers the point's position along the shaft in 0..1, so the last 28%, the
            // head, reads hot.
            double u = p0.subtract(c).dot(dir) / L + 0.8;
            int base = u > 0.72 ? RAW_HOT : RAW;
            return n0.dot(LIGHT) > -0.1 ? base : (u > 0.72 ? RAW : RAW_DEEP);
        }, inkW, FULL);
        // streaks peeling back off the shaft
        for (int k = 0; k < 6; k++) {
            double u = 0.15 + 0.6 * k / 5.0;
            Vec3 o = s1.scale(Math.cos(k * 2.4 + time)).add(s2.scale(Math.sin(k * 2.4 + time)));
            Vec3 a = c.add(dir.scale(-L * 0.8 + L * u));
            Vec3 b = a.add(o.scale(0.18)).subtract(dir.scale(0.55 + 0.2 * Math.sin(time * 1.3 + k)));
            Vec3[] q = {a, a.lerp(b, 0.5).add(o.scale(0.04)), b};
            tube(SOLID, q, new double[]{0.07, 0.045, 0}, 5, cel(RAW, RAW_DEEP), inkW, FULL);
        }
    }

    /** The burst: a flash, a shrinking core, and lumps flying outward. */
    private static void rawBurst(Piece p, float age, float t) {
        Vec3 c = p.origin();
        double s = Math.max(0.4, p.size());
        if (age < 3) {
            // the flash (ADD)
            disc(ADD, c, s * 1.8, argb(0xFFF0D0, 0.8f * (1 - age / 3)), argb(RAW, 0), 18, FULL);
        }
        // core
        double core = s * 0.55 * (1 - ease(age / 5.0));
        double in = ink(c, 0.02);
        if (core > 0.02) ball(SOLID, c, core, 1, 6, 10, cel(RAW_CORE, RAW_HOT), in, FULL);
        // lumps flying out in seeded directions, biased upward
        for (int k = 0; k < 12; k++) {
            Vec3 d = new Vec3(hash(p.seed(), k) - 0.5, hash(p.seed(), k + 10) - 0.3, hash(p.seed(), k + 20) - 0.5);
            if (d.lengthSqr() < 1e-4) continue;
            d = d.normalize();
            double g = ease(age / 7.0);
            Vec3 q = c.add(d.scale(s * (0.25 + 1.3 * g)));
            double r = s * (0.22 + 0.12 * hash(p.seed(), k + 30)) * (1 - t);
            if (r > 0.01) {
                ball(SOLID, q, r, 1, 4, 7, age < 4 ? cel(RAW_HOT, RAW) : mottle(c, s, p.seed() + k), in, FULL);
            }
        }
    }

    private static void rawClaw(Vec3 at, Vec3 look, float size, float tiltDeg, int color) {
        // A zero look falls back to +z.
        Vec3 f = look.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : look.normalize();
        Vec3 s = side(f), u = s.cross(f).normalize();
        double tilt = Math.toRadians(tiltDeg);
        Vec3 ax = s.scale(Math.cos(tilt)).add(u.scale(Math.sin(tilt)));
        Vec3 ay = u.scale(Math.cos(tilt)).subtract(s.scale(Math.sin(tilt)));
        float R = 3f;
        // The half angle of each arc is the chord half-length over the radius R.
        float half = Math.max(0.8f, size) * 0.55f / R;
        for (int k = -1; k <= 1; k++) {
            // Arc centers sit R below the hit point, so the top of each arc passes near at. The
            // three strokes are stacked by k.
            Vec3 c = at.add(ay.scale(k * 0.24 - R)).subtract(f.scale(0.35)).add(ax.scale(k * 0.12));
            PenStrokes.arc(c, ax, ay, R, (float)(Math.PI / 2 - half), (float)(Math.PI / 2 + half),
                    0.1f - Math.abs(k) * 0.025f, color, 0.34f);
        }
        PenStrokes.burst(PenStrokes.front(at, 0.4), 0.5f, 1.4f, 10, 0.022f, -1, 0.3f);
    }

    private static void rawWall(Piece p, float age, float t) {
        // The wall advances horizontally; a zero target falls back to +z.
        Vec3 dir = p.target().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1)
                : p.target().multiply(1, 0, 1).normalize();
        Vec3 s = side(dir);
        double go = ease(Math.min(1, age / 6.0));
        Vec3 c = p.origin().add(dir.scale(p.size() * go));
        double W = 1.9, H = 1.5;
        double in = ink(c, 0.03);
        if (age < 6.5) {
            // the advancing wall: a bowed translucent sheet, brighter toward the top,
            // with a flickering inked crest
            int cols = 16;
            Vec3[] bot = new Vec3[cols + 1], mid = new Vec3[cols + 1];
            Vec3[] top = new Vec3[cols + 1], crest = new Vec3[cols + 1];
            for (int i = 0; i <= cols; i++) {
                double u = (double) i / cols * 2 - 1;
                // The bow is greatest at the middle (u = 0), pushing the center of the sheet
                // forward.
                double bow = (1 - u * u) * 0.45 * (0.4 + go);
                double tongue = Math.max(0, Math.sin(u * 11 + time * 1.9)) * 0.35
                        + 0.15 * Math.sin(u * 23 - time * 2.7);
                Vec3 col = c.add(s.scale(u * W)).add(dir.scale(bow));
                double h = H * (1 - 0.25 * u * u);
                bot[i] = col.add(0, -H, 0);
                mid[i] = col.add(0, h * 0.35, 0);
                top[i] = col.add(0, h, 0);
                crest[i] = col.add(0, h + 0.1 + tongue, 0).add(dir.scale(0.12));
            }
            for (int i = 0; i < cols; i++) {
                quad(SOFT, bot[i], bot[i + 1], mid[i + 1], mid[i],
                        argb(RAW, 0.08f), argb(RAW, 0.08f), argb(RAW, 0.45f), argb(RAW, 0.45f), FULL);
                quad(SOFT, mid[i], mid[i + 1], top[i + 1], top[i],
                        argb(RAW, 0.45f), argb(RAW, 0.45f), argb(RAW_HOT, 0.8f), argb(RAW_HOT, 0.8f), FULL);
                quad(SOFT, top[i], top[i + 1], crest[i + 1], crest[i],
                        argb(RAW_HOT, 0.85f), argb(RAW_HOT, 0.85f), argb(RAW, 0.9f), argb(RAW, 0.9f), FULL);
                line(SOFT, crest[i], crest[i + 1], in * 2.2, argb(INK, 0.95f), argb(INK, 0.95f), FULL);
            }
            line(SOFT, bot[0], crest[0], in * 1.6, argb(INK, 0.6f), argb(INK, 0.9f), FULL);
            line(SOFT, bot[cols], crest[cols], in * 1.6, argb(INK, 0.6f), argb(INK, 0.9f), FULL);
            // pale streaks rising up the sheet
            for (int k = 0; k < 7; k++) {
                // Columns are picked from 1 to cols - 2, so index i + 1 and the edges stay in
                // range.
                int i = 1 + (int) (hash(p.seed(), k) * (cols - 2));
                double ph = frac(time * 0.22 + hash(p.seed(), k + 10));
                Vec3 a0 = bot[i].lerp(top[i], ph * 0.7), a1 = bot[i].lerp(top[i], Math.min(1, ph * 0.7 + 0.3));
                line(SOFT, a0.add(dir.scale(0.02)), a1.add(dir.scale(0.02)), 0.06,
                        argb(0xFFF4DC, 0f), argb(0xFFF4DC, 0.85f), FULL);
            }
            // and a glow around it
            disc(ADD, c, W * 1.2, argb(RAW, 0.18f), argb(RAW, 0f), 18, FULL);
        } else {
            // the wall breaks apart into inked shards flying forward and falling
            double a = age - 6.5;
            for (int k = 0; k < 14; k++) {
                double u = hash(p.seed(), k) * 2 - 1, v = hash(p.seed(), k + 20) * 2 - 1;
                Vec3 o = c.add(s.scale(u * W)).add(0, v * H, 0);
                Vec3 fly = dir.scale(0.25 + 0.2 * hash(p.seed(), k + 40)).add(s.scale(u * 0.15)).add(0, v * 0.1 + 0.05, 0);
                Vec3 q = o.add(fly.scale(a)).add(0, -0.02 * a * a, 0);
                double r = 0.32 * (1 - t) * (0.6 + 0.6 * hash(p.seed(), k + 60));
                if (r < 0.02) continue;
                Vec3 e1 = s.scale(r).add(0, r * 0.4, 0), e2 = s.scale(-r * 0.5).add(0, r, 0),
                        e3 = s.scale(-r * 0.3).add(0, -r, 0);
                // The repeated fourth vertex makes each shard a triangle. The ink copy is 25%
                // larger, and the colored one is pulled in front of it.
                quad(SOLID, q.add(e1.scale(1.25)), q.add(e2.scale(1.25)), q.add(e3.scale(1.25)), q.add(e3.scale(1.25)),
                        argb(INK, 1f), FULL);
                pull = 0.997;
                quad(SOLID, q.add(e1), q.add(e2), q.add(e3), q.add(e3),
                        argb(k % 3 == 0 ? RAW_HOT : RAW, 1f), FULL);
                pull = 1;
            }
        }
    }

    // ================= 6. raw energy bands =================

    /** The band's two ends: in front of the view in first person, at the body otherwise. */
    private static Vec3[] bandEnds(Minecraft mc, LivingEntity le, double c) {
        // In first person, both ends sit at fixed offsets from the eye instead of the hand.
        // Body-relative offsets would land behind the view.
        boolean own = le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        if (own) {
            Vec3 eye = cam;
            Vec3 look = le.getViewVector(partialTick);
            Vec3 right = look.cross(UP).normalize();
            Vec3 down = right.cross(look).normalize().reverse();
            return new Vec3[]{
                    eye.add(look.scale(0.80)).add(right.scale(-0.26)).add(down.scale(0.24)),
                    eye.add(look.scale(0.66 - 0.1 * c)).add(right.scale(0.3 + 0.04 * c)).add(down.scale(0.24)),
            };
        }
        float yaw = Mth.rotLerp(partialTick, le.yBodyRotO, le.yBodyRot);
        // r is f turned 90 degrees about the vertical, the body's side axis.
        Vec3 f = Vec3.directionFromRotation(0, yaw), r = new Vec3(-f.z, 0, f.x);
        Vec3 base = le.getPosition(partialTick);
        // k scales the offsets by height relative to a 1.8-tall body.
        double k = le.getBbHeight() / 1.8, h = le.getBbHeight();
        return new Vec3[]{
                base.add(0, h * 0.78, 0).add(f.scale(0.7 * k)).add(r.scale(-0.12 * k)), // the thumb end
                base.add(0, h * 0.8, 0).add(f.scale((0.62 - 0.8 * c) * k)).add(r.scale((0.2 + 0.1 * c) * k)),
        };
    }

    /** One elastic band between two points: a mottled tube that thins as it stretches. */
    private static void bandTube(Vec3 a, Vec3 b, double thick, double stretch, long seed) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // A band shorter than 0.02 is not drawn.
        if (len < 0.02) return;
        Vec3 dir = d.scale(1 / len);
        Vec3 up = side(dir).cross(dir).normalize();
        int n = 12;
        Vec3[] pts = new Vec3[n];
        double[] rad = new double[n];
        for (int i = 0; i < n; i++) {
            double u = (double) i / (n - 1);
            double bell = Math.sin(Math.PI * u); // thickest over the middle
            pts[i] = a.add(d.scale(u)).add(up.scale(bell * (0.04 * stretch * Math.sin(time * 2.7 + seed)
                    - 0.03 * (1 - stretch))));
            // At full stretch the radius is 65% of the slack value.
            rad[i] = thick * (0.55 + 0.45 * bell) * (1 - 0.35 * stretch) // stretched bands thin out
                    * (1 + 0.12 * Math.sin(u * 17 + time * 0.9 + seed));
        }
        Vec3 mid = a.lerp(b, 0.5);
        tube(SOLID, pts, rad, 7, mottle(mid, Math.max(0.2, len * 0.5), seed), ink(mid, thick * 0.3), FULL);
        disc(ADD, mid, Math.max(0.25, len * 0.45), argb(RAW, 0.14f), argb(RAW, 0f), 14, FULL);
    }

    private static void rawBand(Minecraft mc, Piece p, float age) {
        if (!(mc.level.getEntity(p.id()) instanceof LivingEntity le) || !le.isAlive()) return;
        boolean own = le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        double k = own ? 0.4 : le.getBbHeight() / 1.8;
        // on release (speed >= 1) the hand end snaps toward the thumb and the band is gone after 3.2 ticks
        Vec3[] e = bandEnds(mc, le, p.speed() >= 1 ? 1 : p.size());
        Vec3 thumb = e[0], hand = e[1];
        if (p.speed() >= 1) {
            double go = ease(age / 3.0);
            // The hand end slides 0.6k past the thumb over 3 ticks.
            hand = hand.lerp(thumb.add(thumb.subtract(hand).normalize().scale(0.6 * k)), go);
            if (age > 3.2) return;
        }
        long seed = p.id() * 31L;
        bandTube(hand, thumb, 0.075 * k, p.speed() >= 1 ? 0.2 : p.size(), seed);
        // a small loop around the thumb end
        Vec3 dir = thumb.subtract(hand).normalize();
        Vec3 s1 = side(dir), s2 = dir.cross(s1).normalize();
        // Nine points close the loop: the last angle equals the first.
        Vec3[] loop = new Vec3[9];
        double[] rad = new double[9];
        for (int i = 0; i < 9; i++) {
            double a = TWO_PI * i / 8;
            loop[i] = thumb.add(dir.scale(0.02 * k)).add(s1.scale(Math.cos(a) * 0.045 * k)).add(s2.scale(Math.sin(a) * 0.045 * k));
            rad[i] = 0.022 * k;
        }
        tube(SOLID, loop, rad, 5, mottle(thumb, 0.2, seed + 3), ink(thumb, 0.012), FULL);
    }

    private static void rawBandShot(Minecraft mc, Piece p, float age) {
        Entity e = mc.level.getEntity(p.id());
        if (e == null || !e.isAlive()) return;
        Vec3 c = e.getPosition(partialTick).add(0, e.getBbHeight() / 2f, 0);
        Vec3 v = e.getDeltaMovement();
        // With no velocity, the direction falls back to the target, then to +z.
        Vec3 dir = v.lengthSqr() < 1e-6 ? (p.target().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : p.target().normalize()) : v.normalize();
        Vec3 s1 = side(dir), s2 = dir.cross(s1).normalize();
        double sz = Math.max(0.5, p.size());
        double L = 1.0 * sz, W = 0.3 * sz * (1 + 0.35 * Math.sin(time * 1.6));
        int n = 16;
        Vec3[] pts = new Vec3[n + 1];
        double[] rad = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double a = TWO_PI * i / n;
            // An ellipse L long and W wide in the flight plane, with a figure-eight wobble out of
            // plane.
            pts[i] = c.add(dir.scale(Math.cos(a) * L * 0.5))
                    .add(s1.scale(Math.sin(a) * W * 0.5)).add(s2.scale(Math.sin(a * 2 + time * 1.3) * 0.06 * sz));
            rad[i] = 0.065 * sz * (1 + 0.15 * Math.sin(a * 3 + time));
        }
        tube(SOLID, pts, rad, 6, mottle(c, 0.5 * sz, p.seed()), ink(c, 0.03 * sz), FULL);
        // trailing streaks behind the loop
        for (int k = 0; k < 3; k++) {
            Vec3 a0 = c.add(dir.scale(-L * 0.45)).add(s1.scale((k - 1) * W * 0.3));
            Vec3 b0 = a0.subtract(dir.scale(0.5 + 0.2 * Math.sin(time * 1.4 + k))).add(s2.scale(0.05 * Math.sin(time + k)));
            tube(SOLID, new Vec3[]{a0, a0.lerp(b0, 0.5), b0}, new double[]{0.05 * sz, 0.035 * sz, 0}, 5,
                    mottle(c, 0.5 * sz, p.seed() + 9), ink(a0, 0.015), FULL);
        }
        disc(ADD, c, L * 0.9, argb(RAW, 0.16f), argb(RAW, 0f), 14, FULL);
    }

    /** Held charge: a mass of raw energy in front of the hand. */
    private static void rawHold(Minecraft mc, Piece p, float age) {
        if (!(mc.level.getEntity(p.id()) instanceof LivingEntity le) || !le.isAlive()) return;
        Vec3 at;
        if (le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            Vec3 look = le.getViewVector(partialTick);
            Vec3 right = look.cross(UP).normalize();
            at = cam.add(look.scale(1.00)).add(right.scale(0.30)).add(0, -0.22, 0);
        } else {
            at = Aim.hand(le, true).add(le.getPosition(partialTick).subtract(le.position()))
                    .add(le.getViewVector(partialTick).scale(0.35 + p.size()));
        }
        energyMass(at, Math.max(0.15, p.size()), Vec3.ZERO, p.id() * 31L);
    }

    // ================= 7. steam =================

    /**
     * Queued steam puffs as (x, y, z, radius, alpha) records; {@link #flushBillows} draws and clears them.
     */
    private static double[] billows = new double[1280];
    private static int billowCount;
    private static void billow(Vec3 q, double r, double a) {
        if (a <= 0.01 || r <= 0.01) return;
        // The array grows before a write would pass its end.
        if (billowCount * 5 >= billows.length) billows = Arrays.copyOf(billows, billows.length * 2);
        billows[billowCount * 5] = q.x;
        billows[billowCount * 5 + 1] = q.y;
        billows[billowCount * 5 + 2] = q.z;
        billows[billowCount * 5 + 3] = r;
        billows[billowCount * 5 + 4] = a;
        billowCount++;
    }

    /** Lobe offsets (right, up) and radius factor: three overlapping discs make one puff. */
    private static final double[][] LOBES = {
            {0, 0, 1}, {0.62, 0.12, 0.68}, {-0.55, 0.2, 0.62}
    };
    // roach shell and leg colors
    private static final int SHELL_RIM = 0x1E1209;    // the dark edge of the shell
    private static final int SHELL_TOP = 0x6E4527;    // the shell's top
    private static final int SHELL_GLOSS = 0xA87850;  // the lit side of the shell
    private static final int LEG = 0x150C06;

    /** Draws every queued puff in three passes: dark rim, shade, then a lighter offset body. */
    private static void flushBillows(int light) {
        // Nothing queued means nothing to draw. The count is reset at the end so each flush draws
        // only its own puffs.
        if (billowCount == 0) return;
        if (anime) {
            for (int i = 0; i < billowCount; i++) {
                AnimeTechVis3D.billow(billows[i * 5], billows[i * 5 + 1], billows[i * 5 + 2],
                        billows[i * 5 + 3], billows[i * 5 + 4]);
            }
            billowCount = 0;
            return;
        }
        // Every rim is emitted before any body, so across overlapping puffs the lighter tones are
        // emitted later within SOFT.
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < billowCount; i++) {
                Vec3 q = new Vec3(billows[i * 5], billows[i * 5 + 1], billows[i * 5 + 2]);
                double r = billows[i * 5 + 3];
                double dist = q.distanceTo(cam);
                // puffs fade out as the camera gets close to or inside them
                float a = (float) (Math.min(1, billows[i * 5 + 4] * 2)
                        * Mth.clamp((dist - r - 0.4) / 1.6, 0, 1));
                if (anime) a = a < 0.3f ? 0 : 1;
                if (a <= 0.02f) continue;
                Vec3 view = cam.subtract(q).scale(1 / dist);
                Vec3 up = UP.subtract(view.scale(view.y));
                up = up.lengthSqr() < 1e-6 ? side(view) : up.normalize();
                Vec3 rt = view.cross(up);
                // Each puff is turned by 2.399 radians times its index, so neighboring puffs do
                // not repeat the same lobe shape.
                double rot = i * 2.399;
                for (double[] lb : LOBES) {
                    double ox = lb[0] * Math.cos(rot * 0.3) - lb[1] * Math.sin(rot * 0.3);
                    double oy = lb[0] * Math.sin(rot * 0.3) + lb[1] * Math.cos(rot * 0.3);
                    Vec3 c = q.add(rt.scale(ox * r)).add(up.scale(oy * r));
                    double lr = r * lb[2];
                    switch (pass) {
                        // the rim, behind everything: the outline of the puff
                        case 0 -> disc(SOFT, c, lr + ink(c, r * 0.06), argb(anime ? INK : STEAM_RIM, a),
                                argb(anime ? INK : STEAM_RIM, a), 14, light);
                        // the shaded body, one flat tone per lobe
                        case 1 -> disc(SOFT, c, lr, argb(STEAM_SHADE, a), argb(STEAM_SHADE, a), 14, light);
                        // the lit part, smaller and shifted up
                        default -> disc(SOFT, c.add(up.scale(lr * 0.2)).add(rt.scale(-lr * 0.1)),
                                lr * 0.8, argb(STEAM_BODY, a), argb(STEAM_BODY, a), 14, light);
                    }
                }
            }
        }
        billowCount = 0;
    }

    private static void steam(Minecraft mc, Piece p, float age) {
        // speed carries the mode: 1 is a burst in all directions, 2 gathers in and drips, 3 is a
        // thin cone, and anything else is a wider cone.
        int mode = Math.round(p.speed());
        Vec3 o = p.origin();
        double s = Math.max(0.3, p.size());
        // a floor on the light so steam never reads as black in the dark
        int light = LightCoordsUtil.max(light(mc, o), LightCoordsUtil.pack(10, 10));
        int n = (int) ((mode == 3 ? 7 : mode == 1 ? 46 : mode == 2 ? 30 : 16)
                * Math.max(0.6, quality) * (mode == 1 ? 1 : Math.min(2, s)));
        Vec3 v0 = p.target();
        double spd = Math.max(0.05, v0.length());
        Vec3 dir = v0.lengthSqr() < 1e-6 ? UP : v0.normalize();
        Vec3 s1 = side(dir), s2 = dir.cross(s1);
        for (int i = 0; i < n; i++) {
            double h0 = hash(p.seed(), i), h1 = hash(p.seed(), i + 100),
                    h2 = hash(p.seed(), i + 200), h3 = hash(p.seed(), i + 300);
            // Mode 3 launches its puffs within 2 ticks, the others within 4.
            double delay = h0 * (mode == 3 ? 2 : 4);
            double lifeB = 12 + 10 * h1;
            double a = age - delay;
            if (a < 0 || a > lifeB) continue;
            Vec3 q;
            double r;
            if (mode == 2) {
                // puffs gather in from a ring toward the origin, then drip as droplets
                double ang = h2 * Math.PI * 2;
                Vec3 st = o.add(Math.cos(ang) * s * (0.45 + 0.35 * h3), (h1 - 0.3) * 1.6,
                        Math.sin(ang) * s * (0.45 + 0.35 * h3));
                double k = ease(a / 11);
                q = st.lerp(o, k);
                r = (0.22 + 0.16 * h3) * (1 - 0.7 * k);
                // After 11 ticks a gathered puff becomes a falling droplet instead.
                if (a > 11) {
                    double f = a - 11;
                    Vec3 drop = o.add(Math.cos(ang) * 0.4 * h3, -0.06 * f * f, Math.sin(ang) * 0.4 * h3);
                    ball(SOLID, drop, 0.035, 1.4, 3, 5, cel(0xD8ECFF, 0x7FA6C8), ink(drop, 0.008), light);
                    continue;
                }
            } else {
                Vec3 v;
                if (mode == 1) {
                    // outward in every direction, slightly upward
                    double ang = h2 * Math.PI * 2;
                    v = new Vec3(Math.cos(ang), -0.1 + 0.6 * h3, Math.sin(ang)).normalize()
                            .scale(spd * (0.6 + 0.7 * h1));
                } else {
                    // a cone around the given direction
                    double sp = mode == 3 ? 0.5 : 0.3;
                    double ang = h2 * Math.PI * 2, rad = Math.sqrt(h3) * sp;
                    v = dir.add(s1.scale(Math.cos(ang) * rad)).add(s2.scale(Math.sin(ang) * rad)).normalize()
                            .scale(spd * (0.7 + 0.6 * h1));
                }
                double tau = 4; // how fast the puffs slow down
                // The distance approaches v * tau as the puff slows, plus a slowly growing rise.
                q = o.add(v.scale(tau * (1 - Math.exp(-a / tau)))).add(0, 0.012 * Math.pow(a, 1.4), 0);
                // puffs grow as they travel
                double k = mode == 1 ? Math.min(1.1, 0.7 + s * 0.06) : s;
                double r0 = (mode == 3 ? 0.08 : 0.12) * k, r1 = (mode == 3 ? 0.32 : mode == 1 ? 0.6 : 0.55) * k;
                r = (r0 + (r1 - r0) * (1 - Math.exp(-a / 5))) * (0.75 + 0.5 * h3);
            }
            // Alpha fades in over the first tick and out over the last 40% of the puff's life.
            double fade = a < 1 ? a : a > lifeB * 0.6 ? 1 - (a - lifeB * 0.6) / (lifeB * 0.4) : 1;
            // the puff also shrinks as it dies
            if (fade < 0.15) r *= fade / 0.15;
            billow(q, r, Math.min(1, fade) * (mode == 2 ? 0.3 : 0.95));
        }
        flushBillows(light);
        if (mode != 2 && age < 3) {
            // a short glow at the source (ADD)
            disc(ADD, o, mode == 1 ? 1.6 : s * 0.5, argb(0xFFE6C4, 0.6f * (1 - age / 3)), argb(0xFFE6C4, 0f), 14, FULL);
        }
        if (mode == 1 && age < 9) {
            // an expanding ring on the ground and a ring around the source
            double rr = s * ease(age / 6.0);
            Vec3 g = o.add(0, -0.58, 0);
            ring(SOLID, g, UP, rr, rr + ink(g, 0.05), argb(INK, 1f), argb(INK, 1f), 40, light);
            ring(SOFT, g.add(0, 0.01, 0), UP, rr * 0.75, rr, argb(0xFFFFFF, 0f), argb(0xFFFFFF, 0.55f * (1 - age / 9)), 40, light);
            ring(SOFT, o, cam.subtract(o).normalize(), rr * 0.9, rr * 0.9 + ink(o, 0.03),
                    argb(INK, 0.5f * (1 - age / 9)), argb(INK, 0.5f * (1 - age / 9)), 40, light);
        }
    }

    // ================= 8. steam sorcery =================

    /**
     * One rising plume: {@code k} puffs cycling from {@code src} along {@code drift} and upward,
     * growing from {@code r0} to {@code r1}, fading in and out.
     */
    private static void plume(Vec3 src, Vec3 drift, double rate, double r0, double r1,
                              double reach, int k, double offset) {
        for (int i = 0; i < k; i++) {
            // Each puff's phase walks 0..1 at rate per tick and wraps, so the plume flows without
            // ever running out.
            double ph = frac(time * rate + (double) i / k + offset);
            Vec3 q = src.add(drift.scale(ph * reach)).add(0, ph * reach * 0.6, 0)
                    .add(Math.sin(ph * 6 + i) * 0.06, 0, Math.cos(ph * 5 + i) * 0.06);
            // Fades in over the first 12% of the cycle and out over the last 40%.
            double a = ph < 0.12 ? ph / 0.12 : ph > 0.6 ? 1 - (ph - 0.6) / 0.4 : 1;
            billow(q, r0 + (r1 - r0) * ph, a * 0.9);
        }
    }

    /**
     * The boiler: steam from both shoulders and the back, and a pulsing glow at the chest.
     * {@code power} scales the glow.
     */
    private static void boiler(Minecraft mc, LivingEntity le, float power) {
        float yaw = Mth.rotLerp(partialTick, le.yBodyRotO, le.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 base = le.getPosition(partialTick);
        double h = le.getBbHeight();
        int light = LightCoordsUtil.max(light(mc, base.add(0, h, 0)), LightCoordsUtil.pack(10, 10));
        // The offset comes from the entity id, so nearby casters' plumes are out of step.
        double off = le.getId() * 0.137;
        // one plume over each shoulder
        for (int s = -1; s <= 1; s += 2) {
            plume(base.add(0, h * 0.84, 0).add(right.scale(s * 0.30)),
                    right.scale(s * 0.3).subtract(fwd.scale(0.3)), 0.05, 0.05, 0.22, 1.15, 6, off + s * 0.25);
        }
        // and a slower, thicker one from the back
        plume(base.add(0, h * 0.7, 0).subtract(fwd.scale(0.22)), fwd.scale(-0.7),
                0.04, 0.06, 0.28, 1.4, 6, off + 0.5);
        flushBillows(light);
        // the pulsing glow at the chest (ADD)
        Vec3 chest = base.add(0, h * 0.62, 0).add(fwd.scale(0.18));
        // The pulse stays within 0.62..1.08.
        float pulse = 0.85f + 0.15f * Mth.sin(time * 0.55f) + 0.08f * Mth.sin(time * 1.7f);
        disc(ADD, chest, (0.5 + 0.1 * pulse) * power, argb(0xFF8A3A, 0.38f * pulse * power), argb(0xFF5A1A, 0f), 16, FULL);
        disc(ADD, chest, 0.16 * power, argb(0xFFE0B0, 0.5f * pulse * power), argb(0xFF8A3A, 0f), 10, FULL);
    }

    /**
     * Pressure release charging: steam venting from both sides of the body at three heights,
     * growing with the charge, on top of the boiler.
     */
    private static void pressureCharge(Minecraft mc, LivingEntity le, float prog) {
        float yaw = Mth.rotLerp(partialTick, le.yBodyRotO, le.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 base = le.getPosition(partialTick);
        double h = le.getBbHeight();
        int light = LightCoordsUtil.max(light(mc, base.add(0, h, 0)), LightCoordsUtil.pack(10, 10));
        // vent points as (height fraction, side offset)
        double[][] joints = {{0.84, 0.32}, {0.6, 0.42}, {0.3, 0.16}};
        for (double[] j : joints) {
            for (int s = -1; s <= 1; s += 2) {
                Vec3 src = base.add(0, h * j[0], 0).add(right.scale(s * j[1]));
                plume(src, right.scale(s).add(0, 0.2, 0).subtract(fwd.scale(0.2)),
                        0.07 + 0.08 * prog, 0.04, 0.12 + 0.22 * prog, 0.4 + 1.1 * prog,
                        4, le.getId() * 0.1 + j[0] * s);
            }
        }
        flushBillows(light);
        // Drawn after the vents' own flush, with the glow raised by the charge.
        boiler(mc, le, 0.6f + 0.9f * prog);
    }

    // ================= 9. cursed cockroaches =================

    /** A cockroach: a domed shell with an ink outline, pronotum, head, legs (or wings when flying)
     * and antennae; far away only the shell. */
    private static void roach(Vec3 at, Vec3 f, Vec3 u, double len, double phase, int light, boolean fly) {
        if (len < 0.02) return;
        roachesDrawn++;
        // r is the roach's side axis; f and u must not be parallel.
        Vec3 r = f.cross(u);
        if (r.lengthSqr() < 1e-9) return;
        r = r.normalize();
        double A = len * 0.5, B = len * 0.3, H = len * 0.2; // half length, half width, dome height
        // Past 24 blocks only the shell is drawn.
        boolean near = at.distanceToSqr(cam) < 24 * 24;
        // the shell: a fan of quads from a ridge point down to an elliptic rim
        Vec3 ridge = at.add(u.scale(H)).subtract(f.scale(len * 0.06));
        int seg = near ? 10 : 6;
        Vec3[] rim = new Vec3[seg];
        for (int k = 0; k < seg; k++) {
            double a = TWO_PI * k / seg;
            rim[k] = at.add(f.scale(Math.cos(a) * A)).add(r.scale(Math.sin(a) * B)).add(u.scale(len * 0.02));
        }
        for (int k = 0; k < seg; k++) {
            int k1 = (k + 1) % seg;
            // the ink outline: a slightly larger flat ellipse under the shell
            quad(SOLID, at,
                    at.add(rim[k].subtract(at).scale(1.16)).subtract(u.scale(len * 0.03)),
                    at.add(rim[k1].subtract(at).scale(1.16)).subtract(u.scale(len * 0.03)),
                    at, argb(INK, 1f), light);
        }
        // The shell is pulled toward the camera so it beats its own ink ellipse. pull is reset
        // after the loop.
        pull = 0.998;
        for (int k = 0; k < seg; k++) {
            int k1 = (k + 1) % seg;
            double lit = 0.5 + 0.5 * rim[k].subtract(at).normalize().dot(LIGHT);
            int top = lit > 0.6 ? SHELL_GLOSS : SHELL_TOP;
            quad(SOLID, ridge, rim[k], rim[k1], ridge,
                    argb(top, 1f), argb(SHELL_RIM, 1f), argb(SHELL_RIM, 1f), argb(top, 1f), light);
        }
        pull = 1;
        if (!near) return;
        // a white highlight in the anime look, and the dark line between the wing covers
        if (anime) {
            line(SOLID, ridge.add(r.scale(B * 0.35)).add(u.scale(len * 0.01)).add(f.scale(A * 0.1)),
                    ridge.add(r.scale(B * 0.4)).add(u.scale(len * 0.004)).subtract(f.scale(A * 0.35)),
                    len * 0.035, argb(0xFFFFFF, 1f), argb(0xFFFFFF, 1f), light);
        }
        line(SOLID, ridge.add(u.scale(0.004)), at.subtract(f.scale(A * 0.95)).add(u.scale(len * 0.06)),
                len * 0.035, argb(SHELL_RIM, 1f), argb(SHELL_RIM, 1f), light);
        // the pronotum, and the head
        Vec3 pron = at.add(f.scale(A * 0.62)).add(u.scale(H * 0.75));
        ball(SOLID, pron, len * 0.17, 0.5, 2, 6, cel(0x5A3820, SHELL_RIM), 0, light);
        Vec3 head = at.add(f.scale(A * 0.98)).add(u.scale(len * 0.05));
        ball(SOLID, head, len * 0.09, 0.8, 2, 5, cel(0x2A1A0E, LEG), 0, light);
        double lw = Math.max(len * 0.045, ink(at, 0.006));
        int legC = argb(LEG, 1f);
        if (fly) {
            // flying: translucent flapping wings instead of legs
            for (int s = -1; s <= 1; s += 2) {
                double flap = Math.sin(phase * 3.0) * 0.9;
                Vec3 wd = r.scale(s * Math.cos(flap)).add(u.scale(Math.sin(flap) * 0.8)).subtract(f.scale(0.35)).normalize();
                Vec3 b0 = at.add(f.scale(A * 0.3)).add(u.scale(H)), b1 = b0.add(wd.scale(len * 0.85));
                line(SOFT, b0, b1, len * 0.42, argb(0xD9C7A8, 0.35f), argb(0xD9C7A8, 0.15f), light);
            }
        } else {
            // six legs of two segments each, in an alternating gait
            for (int s = -1; s <= 1; s += 2) {
                for (int k = 0; k < 3; k++) {
                    // Legs alternate by (k + side) parity, so the gait runs as two tripods.
                    double sw = 0.22 * Math.sin(phase + ((k + (s > 0 ? 1 : 0)) % 2) * Math.PI);
                    Vec3 hip = at.add(f.scale((0.22 - 0.2 * k) * len)).add(r.scale(s * B * 0.7)).add(u.scale(len * 0.06));
                    Vec3 knee = hip.add(r.scale(s * len * 0.32)).add(f.scale((0.16 - 0.2 * k + sw) * len)).add(u.scale(len * 0.12));
                    Vec3 foot = knee.add(r.scale(s * len * 0.22)).add(f.scale((0.12 - 0.28 * k + sw) * len)).subtract(u.scale(len * 0.17));
                    line(SOLID, hip, knee, lw, legC, legC, light);
                    line(SOLID, knee, foot, lw * 0.8, legC, legC, light);
                }
            }
        }
        // the antennae
        for (int s = -1; s <= 1; s += 2) {
            double wig = Math.sin(phase * 0.7 + s) * 0.12;
            Vec3 a0 = head.add(f.scale(len * 0.05)).add(r.scale(s * len * 0.04));
            Vec3 a1 = a0.add(f.scale(len * 0.45)).add(r.scale(s * len * (0.2 + wig))).add(u.scale(len * 0.08));
            Vec3 a2 = a1.add(f.scale(len * 0.35)).add(r.scale(s * len * (0.35 + wig))).subtract(u.scale(len * 0.02));
            line(SOLID, a0, a1, lw * 0.5, legC, legC, light);
            line(SOLID, a1, a2, lw * 0.4, legC, legC, light);
        }
    }

    private static double ground(Minecraft mc, double x, double y, double z) {
        int top = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(x), Mth.floor(z));
        // A surface more than 2.5 blocks from the given y is treated as unrelated, and y is kept.
        return Math.abs(top - y) < 2.5 ? top : y; // snap to the surface only when it is near
    }

    /** Fixed size per roach index, so a roach keeps its size from frame to frame. */
    private static double roachLen(long seed, int i) { return 0.24 + 0.13 * hash(seed, i + 900); }

    private static void roaches(Minecraft mc, Piece p, float age, float t) {
        // speed carries the mode: 1 devours an entity, 2 is a tide, and anything else streams
        // toward a target.
        int mode = Math.round(p.speed()); // 1 devour, 2 tide, otherwise a stream to a target
        if (mode == 1) {
            Entity e = mc.level.getEntity(p.id());
            if (e instanceof LivingEntity le && le.isAlive()) {
                // Coverage counts from the first hold recorded in HELD, not from this piece's
                // start.
                long since = HELD.getOrDefault(p.id(), p.start());
                devour(mc, le, mc.level.getGameTime() - since + partialTick, p.seed(),
                        t > 0.8f && p.life() > 14 ? (1 - t) / 0.2f : 1f);
            }
            return;
        }
        if (mode == 2) {
            tide(mc, p, age, t);
            return;
        }
        Entity tgt = p.id() != 0 ? mc.level.getEntity(p.id()) : null;
        Vec3 to = tgt != null ? tgt.getPosition(partialTick) : p.target();
        Vec3 from = p.origin();
        Vec3 d = to.subtract(from).multiply(1, 0, 1);
        double L = d.length();
        // A target within 0.2 horizontally draws nothing.
        if (L < 0.2) return;
        Vec3 dir = d.scale(1 / L), sd = new Vec3(-dir.z, 0, dir.x);
        int light = light(mc, from.lerp(to, 0.5).add(0, 0.5, 0));
        int n = (int) (110 * quality);
        double shrink = t > 0.78f ? 1 - (t - 0.78) / 0.22 : 1;
        double H = tgt != null ? tgt.getBbHeight() : 1.8;
        double rw = tgt != null ? tgt.getBbWidth() * 0.55 + 0.03 : 0.35;
        for (int i = 0; i < n; i++) {
            // Roaches start within 12 ticks of one another, moving 0.3 to 0.52 blocks per tick.
            double delay = hash(p.seed(), i) * 12, spd = 0.3 + 0.22 * hash(p.seed(), i + 1);
            double s = (age - delay) * spd;
            if (s <= 0) continue;
            double len = roachLen(p.seed(), i) * shrink;
            double across = hash(p.seed(), i + 2) - 0.5;
            double ph = age * (2.2 + hash(p.seed(), i + 3)) + i;
            if (s < L) {
                // the column along the ground: wide at first, narrowing toward the target
                double spread = across * 1.8 * Math.min(1, s / 1.5) * (1 - 0.65 * s / L)
                        + Math.sin(s * 2.6 + i) * 0.1;
                double x = from.x + dir.x * s + sd.x * spread, z = from.z + dir.z * s + sd.z * spread;
                double y = ground(mc, x, Mth.lerp(s / L, from.y, to.y), z) + 0.01;
                double wob = Math.cos(s * 2.6 + i) * 0.25;
                Vec3 f = dir.add(sd.scale(wob)).normalize();
                roach(new Vec3(x, y, z), f, UP, len, ph, light, false);
            } else {
                // arrived: climbing up around the target
                double c = s - L;
                double th = Math.atan2(-dir.z, -dir.x) + across * 2.2 + c * 0.5 * (hash(p.seed(), i + 4) - 0.5);
                // The climb height is capped at 55% to 95% of the target's height.
                double y = Math.min(c * 0.7, H * (0.55 + 0.4 * hash(p.seed(), i + 5)));
                Vec3 radial = new Vec3(Math.cos(th), 0, Math.sin(th));
                Vec3 q = to.add(radial.scale(rw)).add(0, y, 0);
                Vec3 f = new Vec3(0, 1, 0).add(radial.cross(UP).scale((hash(p.seed(), i + 6) - 0.5) * 1.2)).normalize();
                roach(q, f, radial, len, ph, light, false);
            }
        }
    }

    /** Roaches covering an entity, coverage growing with how long it has been held, plus
     * roaches circling on the ground around it. */
    private static void devour(Minecraft mc, LivingEntity le, double held, long seed, float fade) {
        Vec3 feet = le.getPosition(partialTick);
        double H = le.getBbHeight(), rw = le.getBbWidth() * 0.55 + 0.03;
        int light = light(mc, feet.add(0, 1, 0));
        // Coverage starts at 25% and reaches full after 18 held ticks.
        double cover = Math.min(1, 0.25 + held / 24);
        long sd = le.getId() * 977L;
        int nBody = (int) (85 * cover * quality * fade), ng = (int) (45 * quality * fade);
        for (int i = 0; i < nBody; i++) {
            double th0 = hash(sd, i) * Math.PI * 2, h0 = hash(sd, i + 1);
            double vth = (hash(sd, i + 2) - 0.5) * 0.12, vh = 0.012 + 0.02 * hash(sd, i + 3);
            double h = frac(h0 + vh * time), th = th0 + vth * time;
            // grow in at the bottom and shrink out at the top, never pop
            double len = roachLen(sd, i) * Math.min(1, Math.sin(Math.PI * h) * 3);
            Vec3 radial = new Vec3(Math.cos(th), 0, Math.sin(th));
            double bulge = 1 + 0.15 * Math.sin(h * 9 + i);
            Vec3 q = feet.add(radial.scale(rw * bulge)).add(0, h * H * 1.02, 0);
            // heading along the body in the direction each roach actually moves
            Vec3 tang = radial.cross(UP).scale(-vth * rw * 20);
            Vec3 f = UP.scale(vh * H * 20).add(tang).normalize();
            roach(q, f, radial, len, time * 2.4 + i, light, false);
        }
        for (int i = 0; i < ng; i++) {
            // Ground roaches drift inward and wrap back out to 1.8 blocks.
            double th0 = hash(sd, i + 500) * Math.PI * 2, rr = 0.3 + 1.5 * frac(hash(sd, i + 501) - 0.03 * time);
            double th = th0 + 0.06 * time * (i % 2 == 0 ? 1 : -1);
            double x = feet.x + Math.cos(th) * (rw + rr), z = feet.z + Math.sin(th) * (rw + rr);
            Vec3 q = new Vec3(x, ground(mc, x, feet.y, z) + 0.01, z);
            Vec3 in = feet.subtract(q).multiply(1, 0, 1).normalize();
            Vec3 f = in.add(in.cross(UP).scale(0.6 * (i % 2 == 0 ? 1 : -1))).normalize();
            roach(q, f, UP, roachLen(sd, i + 500) * Math.min(1, rr * 2), time * 2.2 + i, light, false);
        }
    }

    /** A tide of roaches spreading out over the ground from the origin along a direction. */
    private static void tide(Minecraft mc, Piece p, float age, float t) {
        Vec3 o = p.origin(), dir = p.target().multiply(1, 0, 1);
        if (dir.lengthSqr() < 1e-6) return;
        dir = dir.normalize();
        double reach = Math.max(4, p.size());
        int light = light(mc, o.add(dir.scale(reach * 0.5)).add(0, 0.5, 0));
        int n = (int) (340 * quality);
        double end = t > 0.72f ? 1 - (t - 0.72) / 0.28 : 1;
        for (int i = 0; i < n; i++) {
            double lane = hash(p.seed(), i) * 2 - 1;
            double delay = hash(p.seed(), i + 1) * 10;
            double spd = 0.42 + 0.2 * hash(p.seed(), i + 2);
            double s = (age - delay) * spd;
            if (s <= 0) continue;
            double smax = reach * (0.8 + 0.2 * hash(p.seed(), i + 3));
            // Past their reach, roaches move at 12% speed and stack up to 0.08 high, so the front
            // piles up.
            double se = s < smax ? s : smax + (s - smax) * 0.12; // past the reach they slow down and pile up
            // each lane fans out into its own ray
            double ang = lane * 0.6;
            // Each lane is the direction turned by up to ±0.6 radians about the vertical.
            Vec3 ray = new Vec3(dir.x * Math.cos(ang) - dir.z * Math.sin(ang), 0,
                    dir.x * Math.sin(ang) + dir.z * Math.cos(ang));
            Vec3 perp = new Vec3(-ray.z, 0, ray.x);
            double wob = Math.sin(se * 3 + i) * 0.16;
            double x = o.x + ray.x * se + perp.x * wob, z = o.z + ray.z * se + perp.z * wob;
            double y = ground(mc, x, o.y, z) + 0.01 + (s < smax ? 0 : 0.04 * (i % 3));
            Vec3 f = ray.add(perp.scale(Math.cos(se * 3 + i) * 0.45)).normalize();
            roach(new Vec3(x, y, z), f, UP, roachLen(p.seed(), i) * end,
                    age * (2.4 + hash(p.seed(), i + 4)) + i, light, false);
        }
    }

    /** A funnel of flying roaches spiraling up around the caster, with more circling on the ground. */
    private static void twister(Minecraft mc, LivingEntity le, boolean own) {
        Vec3 feet = le.getPosition(partialTick);
        double H = le.getBbHeight() + 1.6;
        int light = light(mc, feet.add(0, 1, 0));
        long sd = le.getId() * 613L;
        Vec3 eye = le.getEyePosition(partialTick);
        int n = (int) (140 * quality);
        for (int i = 0; i < n; i++) {
            // The height phase wraps, so roaches leave the top and re-enter at the bottom. Size
            // goes to zero at both ends.
            double ph = frac(hash(sd, i) + 0.02 * time * (0.7 + 0.6 * hash(sd, i + 1)));
            double y = -0.4 + ph * H;
            double rr = 0.5 + 1.1 * ph + 0.12 * Math.sin(time * 0.2 + i); // the funnel widens upward
            double w = 0.3 + 0.25 * (1 - ph);
            double th = hash(sd, i + 2) * Math.PI * 2 + time * w;
            Vec3 radial = new Vec3(Math.cos(th), 0, Math.sin(th));
            Vec3 q = feet.add(radial.scale(rr)).add(0, y, 0);
            if (own && q.distanceToSqr(eye) < 1.4 * 1.4) continue; // keep them out of the caster's own view
            // heading along the swirl, tilted inward
            Vec3 tang = new Vec3(-Math.sin(th), 0.15, Math.cos(th)).normalize();
            Vec3 upn = radial.scale(-0.4).add(UP).normalize();
            roach(q, tang, upn, roachLen(sd, i) * Math.min(1, Math.sin(Math.PI * ph) * 2.5),
                    time * 3.0f + i, light, true);
        }
        // roaches circling on the ground
        for (int i = 0; i < 30 * quality; i++) {
            double th = hash(sd, i + 400) * Math.PI * 2 + time * 0.12, rr = 0.6 + 0.8 * hash(sd, i + 401);
            double x = feet.x + Math.cos(th) * rr, z = feet.z + Math.sin(th) * rr;
            Vec3 q = new Vec3(x, ground(mc, x, feet.y, z) + 0.01, z);
            roach(q, new Vec3(-Math.sin(th), 0, Math.cos(th)), UP, roachLen(sd, i + 400),
                    time * 2.5 + i, light, false);
        }
    }

    /** A flying roach carrying a sac under it. */
    private static void sacBug(Minecraft mc, Piece p, float age) {
        Entity e = mc.level.getEntity(p.id());
        if (e == null || !e.isAlive()) return;
        Vec3 c = e.getPosition(partialTick).add(0, e.getBbHeight() / 2f, 0);
        Vec3 v = e.getDeltaMovement();
        Vec3 f = v.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : v.normalize();
        Vec3 r = side(f), u = r.cross(f).normalize();
        // u is kept pointing upward so the bug is never drawn upside down.
        if (u.y < 0) u = u.reverse();
        int light = light(mc, c);
        roach(c.add(u.scale(0.12)), f, u, 0.42, time * 4, light, true);
        // the sac hangs under the roach, held by three strands
        Vec3 sac = c.subtract(u.scale(0.12));
        double in = ink(sac, 0.015);
        ball(SOLID, sac, 0.20 + 0.015 * Math.sin(time * 1.3), 1.1, 6, 10, cel(0xD8E67A, 0x93A23C), in, light);
        for (int k = 0; k < 3; k++) {
            double a = k * 2.1 + 0.4;
            Vec3 a0 = sac.add(u.scale(0.20));
            Vec3 a1 = sac.add(r.scale(Math.cos(a) * 0.21)).add(f.scale(Math.sin(a) * 0.21));
            // Strands are pulled 0.2% toward the camera so they show over the sac and shell.
            line(SOLID, a0.lerp(cam, 0.002), a1.lerp(cam, 0.002), 0.012, argb(0x6A7A2A, 1f), argb(0x6A7A2A, 1f), light);
        }
    }

    private TechVisFx() {}
}
