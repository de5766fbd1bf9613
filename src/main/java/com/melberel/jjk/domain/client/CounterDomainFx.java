package com.melberel.jjk.domain.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.ClientGuard;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.FxBudget;
import com.melberel.jjk.client.fx.FxRender;
import com.melberel.jjk.client.fx.Ink;
import com.melberel.jjk.client.fx.Toon3D;
import com.melberel.jjk.client.fx.voxel.VoxDraw;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.registry.ModAttachments;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/**
 * Client-side counter-domain wards: Basket, Simple, Zenin and Blossom, drawn around
 * the entity that cast them. Each {@link FxPayload} switches a ward on (or refreshes it)
 * or starts its fade; a ward that is not refreshed lapses after 25 ticks and fades out
 * over 8 ticks.
 */
public final class CounterDomainFx {

    /** Variant ids, carried in the x of {@link FxPayload#b()}. */
    public static final int BASKET = 0, SIMPLE = 1, ZENIN = 2, BLOSSOM = 3;

    /** Dark outline colour under the strokes. */
    static final int INK = 0x0C0E14;

    /** Per-variant ward colour: Basket / Simple / Zenin / Blossom. */
    static final int[] COLOR = {0xCFE6FF, 0xBFE3FF, 0xE0BC5E, 0xF2A8C4};

    private static final class DomainState {
        /** Which ward this is. */
        final int variant;
        /** Simple: ring radius from the payload; 0 uses the default. */
        float radius;
        /** Zenin: the facing of the square, in degrees. */
        float yaw;
        /** Game time the ward started; it lapses after {@code until} unless refreshed. */
        long since, until;
        /** Game time the ward began fading; -1 while it holds. */
        long down = -1;

        DomainState(int variant, long since) {
            this.variant = variant;
            this.since = since;
        }
    }

    private static final Map<Integer, DomainState> ON = new HashMap<>();

    /** Turns a ward on ({@code b().y > 0.5}) or starts its fade. A ward that is already
     *  fading or of another variant is started anew. */
    public static void add(FxPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        int id = payload.count();
        // Out-of-range variant values are clamped to Basket or Blossom instead of being rejected.
        int variant = Mth.clamp((int) Math.round(payload.b().x), 0, 3);
        boolean up = payload.b().y > 0.5;
        DomainState s = ON.get(id);
        if (up) {
            // A fading ward or a change of variant resets since, so the grow-in plays again from
            // the start.
            if (s == null || s.down >= 0 || s.variant != variant)
                ON.put(id, s = new DomainState(variant, now)); // fresh deploy → rebuild
            s.until = now + 25;             // lapses unless refreshed
            s.radius = (float) payload.b().z;
            s.yaw = payload.speed();
        } else if (s != null && s.down < 0) {
            s.down = now;                   // fade starts here
        }
    }

    /** Wards currently tracked. */
    public static int shown() { return ON.size(); }

    /** Vertices batched per RenderType, camera-relative, submitted as quads. */
    private static final class Mesh {
        final RenderType type;
        final int order;
        float[] p = new float[1024*3];
        int[] c = new int[1024];
        int n;

        Mesh(RenderType type, int order) { this.type = type; this.order = order; }

        void v(double wx, double wy, double wz, int argb) {
            // Doubles capacity when full: p holds three floats per vertex, so it grows to n*6
            // while c grows to n*2.
            if (n == c.length) {
                p = Arrays.copyOf(p, n*6);
                c = Arrays.copyOf(c, n*2);
            }
            // Vertices are kept relative to the camera, so cam must be set for the frame before
            // any geometry is built.
            p[n*3] = (float) (wx - cam.x);
            p[n*3 + 1] = (float) (wy - cam.y);
            p[n*3 + 2] = (float) (wz - cam.z);
            c[n++] = argb;
        }

        void submit(PoseStack pose, SubmitNodeCollector sink) {
            // A trailing partial quad is left out so the quad render type always gets whole groups
            // of four vertices, e.g. n = 10 draws 8.
            int quads = n - n%4; // only whole quads
            if (quads == 0) return;
            // Captures the current arrays for the deferred callback; a later v() call that grows
            // the mesh swaps in new arrays and leaves these as they are.
            float[] pp = p;
            int[] cc = c;
            sink.order(order).submitCustomGeometry(pose, type, (last, buf) -> {
                for (int i = 0; i < quads; i++)
                    buf.addVertex(last, pp[i*3], pp[i*3 + 1], pp[i*3 + 2]).setColor(cc[i]);
            });
        }
    }

    private static final Map<RenderType, Mesh> MESHES = new LinkedHashMap<>();
    private static Vec3 cam = Vec3.ZERO;

    /**
     * Ink meshes use order 2 and glow meshes order 3; the LinkedHashMap keeps first-use order for
     * submission.
     */
    private static Mesh ink() { return MESHES.computeIfAbsent(DomainShellRenderer.TRANSLUCENT, t -> new Mesh(t, 2)); }
    private static Mesh glow() { return MESHES.computeIfAbsent(DomainShellRenderer.GLOW_DEPTH, t -> new Mesh(t, 3)); }

    /** Segments of the Simple ground rings. */
    static final int RING_SIDES = 16;

    public static void submit(SubmitCustomGeometryEvent event) {
        ClientGuard.pose("CounterDomainFx.submit", event.getPoseStack(), event, CounterDomainFx::submitBody);
    }

    private static void submitBody(SubmitCustomGeometryEvent event) {
        // Zeroed up front so the counter reads 0 on frames that return early and draw no fire.
        fireCubes = 0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // With no level, all tracked wards are dropped, so none carry over into the next
            // world.
            ON.clear();
            return;
        }
        if (ON.isEmpty()) return;

        float tick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long now = mc.level.getGameTime();
        // Set before any variant draws, because every vertex and every staged dome or fire is
        // offset by it.
        cam = event.getLevelRenderState().cameraRenderState.pos;
        // Clears meshes left over if the last frame stopped part way through.
        MESHES.clear();
        fires = 0;
        toons = 0;
        boolean morph = AnimeStyle.on(AnimeStyle.Category.SIMPLE_DOMAIN);

        Iterator<Map.Entry<Integer, DomainState>> it = ON.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, DomainState> e = it.next();
            DomainState s = e.getValue();
            Entity ent = mc.level.getEntity(e.getKey());
            // A ward not refreshed within 25 ticks starts its 8-tick fade here, as if a stop
            // payload had arrived.
            if (s.down < 0 && now > s.until) s.down = now; // the payload stopped refreshing
            // Drop the ward once its entity is gone or it has fully faded.
            float shatter = s.down < 0 ? 0 : Mth.clamp((now - s.down + tick) / 8f, 0, 1);
            if (ent == null || ent.isRemoved() || shatter >= 1) { it.remove(); continue; }

            // Basket and Simple age in whole ticks; Zenin and Blossom add the partial tick for
            // smooth motion.
            float age = now - s.since + (s.variant == BASKET || s.variant == SIMPLE ? 0 : tick);
            Vec3 base = ent.getPosition(tick);
            boolean fpsHide = ent == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
            switch (s.variant) {
                case ZENIN -> {
                    if (morph) animeSimple(base, 1.55f, age, shatter, ceColour(ent), 2, s.yaw);
                    else {
                        zenin(base, s.yaw, age, shatter);
                        float g = ease(age / 6f);
                        // The square's half-diagonal 1.55·√2 is the corner radius, and the 45°
                        // start angle puts the fire's four sides on the square's edges.
                        fire(base, (float) (1.55 * g * Math.sqrt(2)), 1 - shatter, g, (now - s.since + tick) / 20f, ceColour(ent), e.getKey(), 4, -Math.toRadians(s.yaw) + Math.PI / 4);
                    }
                }
                case BLOSSOM -> blossom(base, ent.getBbHeight(), age, shatter, fpsHide);
                case BASKET -> basket(base, ent.getBbWidth(), ent.getBbHeight(), age, shatter, fpsHide);
                default -> {
                    if (morph) animeSimple(base, s.radius > 0 ? s.radius : 2.21f, now - s.since + tick, shatter, ceColour(ent), 1, 0);
                    else {
                        simple(base, s.radius > 0 ? s.radius : 2.21f, age, shatter);
                        fire(base, s.radius > 0 ? s.radius : 2.21f, 1 - shatter, ease(age / 6f), (now - s.since + tick) / 20f, ceColour(ent), e.getKey(), 16, -Math.PI / 2);
                    }
                }
            }
        }

        PoseStack pose = event.getPoseStack();
        SubmitNodeCollector sink = FxRender.afterWater(event.getSubmitNodeCollector());
        for (Mesh m : MESHES.values()) m.submit(pose, sink);
        MESHES.clear();
        // Fire is drawn in a later pass, from the FIRES table staged during this loop.
        if (fires > 0)
            FxRender.afterTerrain(event.getSubmitNodeCollector(), pose, VoxDraw.CUBES, FIRE_R);

        animeShown = toons;
        if (toons > 0) {
            float[][] domes = new float[toons][];
            // The callbacks run after this method returns, and TOONS is reused next frame, so each
            // staged dome is copied now.
            for (int i = 0; i < toons; i++) domes[i] = TOONS[i].clone();
            // Glass pass for the dome bodies, then the solid pass on order 1.
            FxRender.afterTerrain(event.getSubmitNodeCollector(), pose, Toon3D.GLASS, (last, buf) -> {
                Toon3D.begin(last);
                for (float[] d : domes) animeDome(last, buf, d, false);
            });
            FxRender.afterTerrain(event.getSubmitNodeCollector().order(1), pose, Toon3D.SOLID, (last, buf) -> {
                Toon3D.begin(last);
                for (float[] d : domes) animeDome(last, buf, d, true);
            });
        }
    }

    private static int argb(int rgb, float a) {
        return Mth.clamp((int) (a * 255), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    private static void ribbon(Mesh to, Vec3 a, Vec3 b, double width, int ca, int cb) {
        Vec3 dir = b.subtract(a);
        Vec3 side = dir.cross(cam.subtract(a));
        // When the segment points straight at the camera there is no side vector, so the ribbon is
        // skipped.
        if (side.lengthSqr() < 1e-12) return;
        side = side.normalize().scale(width / 2);
        to.v(a.x - side.x, a.y - side.y, a.z - side.z, ca);
        to.v(a.x + side.x, a.y + side.y, a.z + side.z, ca);
        to.v(b.x + side.x, b.y + side.y, b.z + side.z, cb);
        to.v(b.x - side.x, b.y - side.y, b.z - side.z, cb);
    }

    /** A camera-facing stroke: a dark ink ribbon about twice as wide under a coloured
     *  glow ribbon. */
    private static void stroke(Vec3 a, Vec3 b, double width, int rgb, float a0) {
        ribbon(ink(), a, b, width*2.1, argb(INK, 0.82f*a0), argb(INK, 0.82f*a0));
        ribbon(glow(), a, b, width, argb(rgb, 0.95f*a0), argb(rgb, 0.95f*a0));
    }

    /** One flat band segment as a quad: angles a0→a1, radii r0→r1 (XZ plane at height y). */
    private static void band(Mesh to, Vec3 c, double y, double r0, double r1, double a0, double a1, int ca, int cb) {
        double ca0 = Math.cos(a0), sa0 = Math.sin(a0), ca1 = Math.cos(a1), sa1 = Math.sin(a1);
        to.v(c.x + ca0*r0, y, c.z + sa0*r0, ca);
        to.v(c.x + ca1*r0, y, c.z + sa1*r0, ca);
        to.v(c.x + ca1*r1, y, c.z + sa1*r1, cb);
        to.v(c.x + ca0*r1, y, c.z + sa0*r1, cb);
    }

    /** A flat ring on the ground: a wide dark band under a narrower coloured one.
     *  {@code sweep} is the fraction of the ring drawn so far; {@code spin} turns it. */
    private static void groundRing(Vec3 c, double r, double w, int rgb, float a, float sweep, double spin) {
        // Longer rings get more segments, 18 per block of radius with at least 24, e.g. r = 2
        // gives 36.
        groundRing(c, r, w, rgb, a, sweep, spin, Math.max(24, (int) (r*18)));
    }

    /** As {@link #groundRing}, with a fixed segment count. */
    private static void groundRing(Vec3 c, double r, double w, int rgb, float a, float sweep, double spin, int seg) {
        double y = c.y + 0.03;
        for (int i = 0; i < seg; i++) {
            // Only segments whose end falls within the sweep are drawn, so the ring appears in
            // whole segments.
            if ((i + 1)/(double) seg > sweep) break;
            double a0 = spin + 2*Math.PI*i/seg, a1 = spin + 2*Math.PI*(i + 1)/seg;
            band(ink(), c, y, r - w*1.1, r + w*1.1, a0, a1, argb(INK, 0.8f*a), argb(INK, 0.8f*a));               // dark rim
            band(glow(), c, y + 0.005, r - w*0.45, r + w*0.45, a0, a1, argb(rgb, 0.9f*a), argb(rgb, 0.9f*a));
        }
    }

    /** Cubic ease-out of p, clamped to [0, 1]. */
    private static float ease(float p) {
        p = Mth.clamp(p, 0, 1);
        return 1 - (1 - p)*(1 - p)*(1 - p);
    }

    /** Basket — a woven dome over the deployer: a wavy double hoop at its foot, twelve
     *  stakes curving up and in, and five weave rounds drawn in one after another. In
     *  first person the upper part is left out so it does not cover the view; the whole
     *  basket lifts as it fades. */
    private static void basket(Vec3 base, float bbW, float bbH, float age, float shatter, boolean fpsHide) {
        int rgb = COLOR[BASKET];
        float a = (1 - shatter)*Mth.clamp(age/4f, 0, 1);
        double r = Math.max(0.85, bbW*1.55);
        double h = Math.max(1.4, bbH*1.02);
        double spin = age*0.012;
        double lift = shatter*0.6;

        // Foot hoop: two strands waving in opposite phase around the base.
        int stakes = 12, segs = 4;
        float grow = ease(age/8f);
        for (int i = 0; i < 18; i++) {
            double a0 = 2*Math.PI*i/18 + spin, a1 = 2*Math.PI*(i + 1)/18 + spin;
            for (int band = 0; band < 2; band++) {
                double y0 = base.y + 0.08 + lift + 0.05*Math.sin(a0*6 + band*Math.PI);
                double y1 = base.y + 0.08 + lift + 0.05*Math.sin(a1*6 + band*Math.PI);
                stroke(new Vec3(base.x + Math.cos(a0)*r, y0, base.z + Math.sin(a0)*r),
                    new Vec3(base.x + Math.cos(a1)*r, y1, base.z + Math.sin(a1)*r), 0.035, rgb, a);
            }
        }

        // Stakes: each rises from the ground and leans in along the dome as it grows.
        for (int i = 0; i < stakes; i++) {
            double th = 2*Math.PI*i/stakes + spin;
            Vec3 prev = null;
            for (int s = 0; s <= segs; s++) {
                // Scaling t by grow draws the whole stake at every stage, squeezed lower until
                // grow reaches 1.
                double t = s/(double) segs*grow;
                Vec3 pt = dome(base, th, t, r, h, lift);
                // In first person, stake parts above 55% of the dome height are left out.
                if (prev != null && !(fpsHide && t > 0.55)) stroke(prev, pt, 0.03, rgb, a);
                prev = pt;
            }
        }

        // Weave rounds: horizontal rings up the dome, rippling in and out between the stakes.
        int rounds = 5;
        for (int w = 0; w < rounds; w++) {
            double t = 0.14 + w*0.17;
            // Each round starts 2.2 ticks after the one below and takes 5 ticks to draw its full
            // circle.
            float reveal = Mth.clamp((age - 4f - w*2.2f)/5f, 0, 1);
            if (reveal <= 0) continue;
            if (fpsHide && t > 0.5) continue;
            int seg = stakes*2;
            Vec3 prev = null;
            for (int s = 0; s <= seg; s++) {
                if (s/(double) seg > reveal) break;
                double th = 2*Math.PI*s/seg + spin + w*0.4;
                double ripple = 0.06*Math.sin(th*stakes/2 + w*Math.PI);
                Vec3 pt = dome(base, th, t + 0.012*Math.sin(th*3 + w), r*(1 + ripple), h, lift);
                if (prev != null) stroke(prev, pt, 0.026, rgb, a*0.95f);
                prev = pt;
            }
        }
    }

    /** A point on the basket dome at angle a and height fraction t; the radius narrows toward the top. */
    private static Vec3 dome(Vec3 base, double a, double t, double r, double h, double lift) {
        double rr = r*(1 - 0.42*t*t);
        return new Vec3(base.x + Math.cos(a)*rr, base.y + 0.08 + lift + h*t, base.z + Math.sin(a)*rr);
    }

    /** Simple — a flat ring field on the ground: two rings, rune ticks round the inner one,
     *  a faint filled disc and a soft glow wall rising from the rim. */
    private static void simple(Vec3 base, float radius, float age, float shatter) {
        int rgb = COLOR[SIMPLE];
        float a = 1 - shatter;
        float grow = ease(age/6f);          // the rings draw round as the field opens
        double spin = -Math.PI/2;
        groundRing(base, radius, 0.05, rgb, a, grow, spin, RING_SIDES);       // outer ring
        groundRing(base, radius*0.86, 0.022, rgb, a*0.7f, grow, spin, RING_SIDES); // inner ward line
        // Ticks, disc fill and glow wall wait until both rings have fully drawn round.
        if (grow < 1) return;

        double y = base.y + 0.035;
        int n = 24;                          // rune ticks around the inner ring
        for (int i = 0; i < n; i++) {
            double ang = 2*Math.PI*i/n + age*0.004;
            double len = i % 3 == 0 ? 0.32 : 0.16; // every third tick is long
            Vec3 t0 = new Vec3(base.x + Math.cos(ang)*(radius*0.86), y, base.z + Math.sin(ang)*(radius*0.86));
            Vec3 t1 = new Vec3(base.x + Math.cos(ang)*(radius*0.86 + len), y, base.z + Math.sin(ang)*(radius*0.86 + len));
            flatStroke(t0, t1, 0.04, rgb, a*0.8f);
        }

        // Faint disc fill and a breathing glow wall that fades out toward its top.
        float breathe = 0.5f + 0.5f*Mth.sin(age*0.08f);
        double ceil = 0.7;
        int cwseg = 16;
        for (int s = 0; s < cwseg; s++) {
            double a0 = spin + 2*Math.PI*s/cwseg, a1 = spin + 2*Math.PI*(s + 1)/cwseg;
            band(ink(), base, y - 0.003, 0, radius*0.84, a0, a1, argb(rgb, 0.06f*a), argb(rgb, 0.1f*a));
            double ax = Math.cos(a0)*radius, az = Math.sin(a0)*radius;
            double bx = Math.cos(a1)*radius, bz = Math.sin(a1)*radius;
            // The wall goes from breathing alpha at its foot to fully clear at its top, 0.7 above.
            int hi = argb(rgb, (0.10f + 0.06f*breathe)*a), lo = argb(rgb, 0f);
            var ward = glow();
            ward.v(base.x + ax, y, base.z + az, hi);
            ward.v(base.x + bx, y, base.z + bz, hi);
            ward.v(base.x + bx, y + ceil, base.z + bz, lo);
            ward.v(base.x + ax, y + ceil, base.z + az, lo);
        }
    }

    // Toon dome parameters, staged per frame for the render callbacks.
    private static final float[][] TOONS = new float[8][10];
    private static int toons;

    /** Toon domes staged last frame. */
    public static int animeShown;

    /** Anime-style ground field: Simple gets a ringed disc with rune ticks and white
     *  wisps, Zenin a filled square with a small ring. Each also stages a toon dome
     *  for {@link #animeDome} when within 72 blocks of the camera. */
    private static void animeSimple(Vec3 base, float radius, float age, float shatter, int ce, int domain, float yaw) {
        int rgb = COLOR[domain];
        float a = 1 - shatter;
        float grow = ease(age/6f);
        double cy = base.y + 0.03;
        int seg = 64;
        double spin = -Math.PI/2;
        // Simple: a faint disc, a brighter outer band, and the rim drawn as dark line,
        // caster-coloured line and white line, plus a dark inner boundary.
        if (domain == SIMPLE) {
          for (int s = 0; s < seg; s++) {
            if ((s + 1)/(double) seg > grow) break;
            double a0 = spin + 2*Math.PI*s/seg, a1 = spin + 2*Math.PI*(s + 1)/seg;
            band(ink(), base, cy - 0.004, 0, radius*0.8, a0, a1, argb(rgb, 0.12f*a), argb(rgb, 0.12f*a));
            band(ink(), base, cy - 0.004, radius*0.8, radius, a0, a1, argb(rgb, 0.3f*a), argb(rgb, 0.3f*a));
            band(ink(), base, cy, radius - 0.075, radius + 0.075, a0, a1, argb(INK, 0.95f*a), argb(INK, 0.95f*a));
            band(ink(), base, cy + 0.004, radius - 0.04, radius + 0.04, a0, a1, argb(ce, a), argb(ce, a));
            band(ink(), base, cy + 0.008, radius - 0.012, radius + 0.012, a0, a1, argb(0xFFFFFF, a), argb(0xFFFFFF, a));
            band(ink(), base, cy + 0.002, radius*0.86 - 0.025, radius*0.86 + 0.025, a0, a1, argb(INK, 0.8f*a), argb(INK, 0.8f*a));
          }
          if (grow >= 1)
            for (int i = 0; i < 24; i++) {
              double ang = 2*Math.PI*i/24.0, len = i % 3 == 0 ? 0.32 : 0.16;
              flatStroke(new Vec3(base.x + Math.cos(ang)*radius*0.86, cy + 0.004, base.z + Math.sin(ang)*radius*0.86),
                         new Vec3(base.x + Math.cos(ang)*(radius*0.86 + len), cy + 0.004, base.z + Math.sin(ang)*(radius*0.86 + len)),
                         0.04, rgb, a);
            }
          // Six short rising wisps circling inside the field, jumping every two ticks.
          if (grow >= 1) {
              int tick = (int)(age/2);
              for (int i = 0; i < 6; i++) {
                  double seed = i, a0 = seed*Math.PI/3 + age*0.09 + 0.3*Math.sin(tick + i);
                  // Radius and height vary per wisp from integer hashes; the radius steps every
                  // two ticks.
                  double span = 0.7, rr = radius*(0.55 + 0.3*((i*37 + tick)%5)/5.0);
                  double y0 = base.y + 0.15 + 0.25*((i*13)%4)/4.0;
                  Vec3 prev = null;
                  for (int k = 0; k <= 5; k++) {
                      double th = a0 + span*k/5.0;
                      Vec3 pt = new Vec3(base.x + Math.cos(th)*rr, y0 + 0.04*k, base.z + Math.sin(th)*rr);
                      if (prev != null) {
                          float tip = (float) Math.sin(Math.PI*k/5.0);
                          ribbon(ink(), prev, pt, 0.05*tip, argb(INK, 0.7f*a*tip), argb(INK, 0.7f*a*tip));
                          ribbon(ink(), prev, pt, 0.024*tip, argb(0xFFFFFF, 0.95f*a*tip), argb(0xFFFFFF, 0.95f*a*tip));
                      }
                      prev = pt;
                  }
              }
          }
        } else {
          // Other variants: a filled square turned to the cast's yaw, with white-lined edges.
          double half = 1.55*grow; // the square lays outward as the field stands
          double yaw0 = -Math.toRadians(yaw) + Math.PI/4;
          Vec3[] c = new Vec3[4];
          for (int i = 0; i < 4; i++) {
              double th = yaw0 + i*Math.PI/2;
              c[i] = new Vec3(base.x + Math.cos(th)*half*Math.sqrt(2), cy, base.z + Math.sin(th)*half*Math.sqrt(2));
          }
          var laid = ink();
          int fill = argb(rgb, 0.16f*a);
          laid.v(c[0].x, cy - 0.004, c[0].z, fill); laid.v(c[1].x, cy - 0.004, c[1].z, fill);
          laid.v(c[2].x, cy - 0.004, c[2].z, fill); laid.v(c[3].x, cy - 0.004, c[3].z, fill);
          for (int i = 0; i < 4; i++) {
              flatStroke(c[i], c[(i + 1)%4], 0.07, rgb, a);
              flatStroke(c[i].add(0, 0.004, 0), c[(i + 1)%4].add(0, 0.004, 0), 0.018, 0xFFFFFF, a);
          }
          if (grow >= 1) groundRing(base, 0.62, 0.035, rgb, a, 1, age*0.01, 32);
        }

        // Stage the toon dome, camera-relative.
        if (toons < TOONS.length && base.distanceToSqr(cam) < 72*72) {
            float[] d = TOONS[toons++];
            d[0] = (float) (base.x - cam.x); d[1] = (float) (base.y - cam.y); d[2] = (float) (base.z - cam.z);
            d[3] = domain == SIMPLE ? radius : 1.55f;
            d[4] = a; d[5] = grow;
            d[6] = age/20f;         // seconds
            // The colour's int bits are stored unchanged in the float slot; animeDome reads them
            // back with floatToRawIntBits, and converting the int to float by value would lose
            // them.
            d[7] = Float.intBitsToFloat(domain == SIMPLE ? ce : rgb);
            d[8] = domain;
            d[9] = (float) (-Math.toRadians(yaw) + Math.PI/4);
        }
    }

    private static final float[] OFF = new float[12], RAD = new float[12];
    private static final float[] XS = new float[40], YS = new float[40];
    private static final float[] ZS = new float[40], RS = new float[40];
    // Fire cubes per ring before FxBudget scaling.
    static final int FIRE_CUBES = 160;

    /** Draws one staged toon dome. The glass pass draws the dome body once it is grown
     *  (a lathed dome for Simple). The solid pass draws Simple's ink hull and its
     *  rim tube, or the four corner marks of a grown square. */
    private static void animeDome(PoseStack.Pose last, VertexConsumer buf, float[] d, boolean opaque) {
        float cx = d[0], cy = d[1] + 0.02f, cz = d[2], r = d[3], a = d[4], grow = d[5];
        float by = d[6];
        int ce = Float.floatToRawIntBits(d[7]), dom = (int) d[8];
        // Only grown, visible domes draw, except Simple's solid pass, which draws while growing.
        if (!(grow >= 0.98f && a >= 0.02f) && !(opaque && dom == SIMPLE)) return;
        // Dome profile: a quarter-circle in height, closing to zero at the top.
        float sy = r*0.62f;
        int rings = 9;
        for (int i = 0; i < rings; i++) {
            float lat = i*Mth.HALF_PI/(rings - 1);
            OFF[i] = sy*Mth.sin(lat);
            // The top ring has radius 0 so the lathed dome closes. Square domes use r·1.41 so they
            // reach the corners.
            RAD[i] = i == rings - 1 ? 0 : (dom == SIMPLE ? r : r*1.41f)*Mth.cos(lat);
        }
        int seg = dom == SIMPLE ? 40 : 4;
        if (grow >= 0.98f && a >= 0.02f) {
          if (!opaque) {
            // Glass body.
            Toon3D.paint(COLOR[dom], 0x6A9CD8, 0xFFFFFF, -1);
            Toon3D.bands(-2f, 0.96f, 2f);
            Toon3D.glass(0.035f*a, 0.10f*a, 0.34f*a);
            Toon3D.wobble(0.015f, 3f, by*2f, dom);
            if (dom == SIMPLE) Toon3D.lathe(buf, last, cx, cy, cz, 0, 1, 0, OFF, RAD, rings, seg);
            return;
          }
          // Ink hull around the Simple dome.
          if (dom == SIMPLE) {
              Toon3D.wobble(0.015f, 3f, by*2f, dom);
              Toon3D.ink(Toon3D.inkWidth(cx, cy, cz, 1.1f));
              Toon3D.lathe(buf, last, cx, cy, cz, 0, 1, 0, OFF, RAD, rings, seg);
              Toon3D.ink(0);
              Toon3D.wobble(0, 1, 0, 0);
          }
        }
        if (!opaque) return;
        if (dom == SIMPLE) {
            // Rim tube round the ground circle, growing with the field; colour pass then ink pass.
            int emits = Math.max(2, Math.round(37*grow)) + 1;
            for (int i = 0; i < emits; i++) {
                float s = -Mth.HALF_PI + i*Mth.TWO_PI/36;
                XS[i] = cx + Mth.cos(s)*r;  ZS[i] = cz + Mth.sin(s)*r;
                YS[i] = cy + 0.05f;
                // thin ends while the tube is still growing
                RS[i] = grow < 0.98f && (i == 0 || i == emits - 1) ? 0.01f : 0.05f;
            }
            for (int hull = 0; hull < 2; hull++) {
                if (hull == 0) {
                    Toon3D.paint(Toon3D.mix(ce, 0xFFFFFF, 0.35f), Toon3D.mix(ce, 0, 0.35f), 0xFFFFFF, -1);
                    Toon3D.bands(0f, 0.9f, 2f);
                } else Toon3D.ink(Toon3D.inkWidth(cx, cy, cz, 1.3f));
                Toon3D.tube(buf, last, XS, YS, ZS, RS, emits, 6, 0.6f, 0f);
                Toon3D.ink(0);
            }
        } else if (grow >= 0.98f) for (int hull = 0; hull < 2; hull++) {
            // A short bobbing post at each corner of the square; colour pass then ink pass.
            if (hull == 0) {
                Toon3D.paint(0xF2D27A, 0x9A7428, 0xFFFFFF, -1);
                Toon3D.bands(0f, 0.85f, 2f);
            } else Toon3D.ink(Toon3D.inkWidth(cx, cy, cz, 1.2f));
            for (int i = 0; i < 4; i++) {
                float a0 = d[9] + i*Mth.HALF_PI;
                float bx = cx + Mth.cos(a0)*r*1.41f, bz = cz + Mth.sin(a0)*r*1.41f;
                float ch = 0.55f + 0.06f*Mth.sin(by*6f + i*1.7f);
                // OFF and RAD are reused here as a four-ring post profile, overwriting the dome
                // profile.
                OFF[0] = 0;        RAD[0] = 0;
                OFF[1] = 0;        RAD[1] = 0.07f;
                OFF[2] = ch;       RAD[2] = 0.07f;
                OFF[3] = ch + 0.09f; RAD[3] = 0;
                Toon3D.lathe(buf, last, bx, cy, bz, 0, 1, 0, OFF, RAD, 4, 4);
            }
            Toon3D.ink(0);
        }
    }

    /** A flat stroke on the ground: a dark ink quad under a narrower coloured one. */
    private static void flatStroke(Vec3 a, Vec3 b, double w, int rgb, float a0) {
        Vec3 dir = b.subtract(a);
        Vec3 side = new Vec3(-dir.z, 0, dir.x); // horizontal, perpendicular to the line
        // A segment with no horizontal length, a point or a vertical line, has no side direction
        // and is skipped.
        if (side.lengthSqr() < 1e-9) return;
        side = side.normalize();
        Vec3 sideI = side.scale(w*1.05), sideG = side.scale(w*0.45);
        var base = ink();
        int lo = argb(INK, 0.8f*a0), mid = argb(rgb, 0.95f*a0);
        base.v(a.x - sideI.x, a.y, a.z - sideI.z, lo); base.v(a.x + sideI.x, a.y, a.z + sideI.z, lo);
        base.v(b.x + sideI.x, b.y, b.z + sideI.z, lo); base.v(b.x - sideI.x, b.y, b.z - sideI.z, lo);
        var glow = glow();
        glow.v(a.x - sideG.x, a.y + 0.004, a.z - sideG.z, mid); glow.v(a.x + sideG.x, a.y + 0.004, a.z + sideG.z, mid);
        glow.v(b.x + sideG.x, b.y + 0.004, b.z + sideG.z, mid); glow.v(b.x - sideG.x, b.y + 0.004, b.z - sideG.z, mid);
    }

    /** Zenin — a flat square and an inner square on the ground, turned to the cast's yaw
     *  and growing outward from the deployer. Once grown: a small ring at the centre,
     *  a rune diamond at each corner and a flickering glow rising from each corner. */
    private static void zenin(Vec3 base, float yaw, float age, float shatter) {
        int rgb = COLOR[ZENIN];
        float a = 1 - shatter;
        float grow = ease(age/6f);          // the square grows outward from the deployer
        double half = 1.55*grow, y = base.y + 0.035;
        double yawRad = -Math.toRadians(yaw) + Math.PI/4;
        Vec3[] c = new Vec3[4], inner = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            double a0 = yawRad + i*Math.PI/2;
            c[i] = new Vec3(base.x + Math.cos(a0)*half*Math.sqrt(2), y, base.z + Math.sin(a0)*half*Math.sqrt(2));
            inner[i] = new Vec3(base.x + Math.cos(a0)*half*Math.sqrt(2)*0.8, y, base.z + Math.sin(a0)*half*Math.sqrt(2)*0.8);
        }
        for (int i = 0; i < 4; i++) {
            flatStroke(c[i], c[(i + 1)%4], 0.05, rgb, a);
            flatStroke(inner[i], inner[(i + 1)%4], 0.022, rgb, a*0.7f);
        }
        if (grow < 1) return;
        groundRing(base, 0.62, 0.035, rgb, a, 1, age*0.01);
        // Rune diamond at each corner (outline plus both diagonals).
        for (int i = 0; i < 4; i++) {
            double ra = yawRad + i*Math.PI/2;
            Vec3 corner = c[i];
            double rune = 0.24;
            Vec3[] d = new Vec3[4];
            for (int j = 0; j < 4; j++) {
                double da = ra + j*Math.PI/2;
                d[j] = new Vec3(corner.x + Math.cos(da)*rune, y + 0.002, corner.z + Math.sin(da)*rune);
            }
            for (int j = 0; j < 4; j++) flatStroke(d[j], d[(j + 1)%4], 0.03, rgb, a);
            flatStroke(d[0], d[2], 0.025, rgb, a);
            flatStroke(d[1], d[3], 0.025, rgb, a);
            // Flickering glow rising from the corner.
            float flick = 0.6f + 0.4f*Mth.sin(age*0.3f + i*1.7f);
            ribbon(glow(), corner, corner.add(0, 0.55 + 0.1*flick, 0), 0.08, argb(rgb, 0.45f*flick*a), argb(rgb, 0f));
        }
    }

    /** Blossom — a ground ring and sixteen petals spiralling up around the deployer,
     *  each rising from the ground and recycling. In first person the upper petals are
     *  left out. */
    private static void blossom(Vec3 base, float bbH, float age, float shatter, boolean fpsHide) {
        int rgb = COLOR[BLOSSOM];
        float a = (1 - shatter)*Mth.clamp(age/5f, 0, 1);
        groundRing(base, 0.85, 0.03, rgb, a, ease(age/6f), age*0.01);
        double span = bbH*0.55;
        int petals = 16;
        for (int i = 0; i < petals; i++) {
            // Each petal climbs from ground to top in about 83 ticks, and the i/16 offsets spread
            // the petals out.
            float ph = ((age*0.012f) + i/(float) petals)%1f;               // 0 at ground → 1 at top
            double th = i*2.4 + age*0.03 + ph*3f;
            double r = 0.55 + 0.15*Math.sin(i*1.3) + ph*0.25;              // widens as it rises
            Vec3 p = new Vec3(base.x + Math.cos(th)*r, base.y + 0.1 + ph*span, base.z + Math.sin(th)*r);
            float pa = a*Mth.clamp(ph*6f, 0, 1)*Mth.clamp((1 - ph)*4f, 0, 1); // fade in low, out high
            if (fpsHide && ph > 0.6f) continue;
            petal(p, th + age*0.05, 0.11, rgb, pa);
        }
    }

    /** One camera-facing petal: a dark ink diamond under a smaller coloured one. */
    private static void petal(Vec3 o, double spin, double s, int rgb, float a) {
        if (a <= 0.01f) return;
        Vec3 f = cam.subtract(o).normalize();
        // When facing almost straight up or down, a different up vector keeps the cross product
        // from vanishing.
        Vec3 up0 = Math.abs(f.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = f.cross(up0).normalize();
        Vec3 uu = f.cross(right);
        Vec3 a0 = right.scale(Math.cos(spin)).add(uu.scale(Math.sin(spin)));
        Vec3 b = f.cross(a0);
        for (int pass = 0; pass < 2; pass++) {
            double l = s*(pass == 0 ? 1.35 : 1.0);
            double wd = s*(pass == 0 ? 0.75 : 0.5);
            var to = pass == 0 ? ink() : glow();
            int col = pass == 0 ? argb(INK, 0.75f*a) : argb(rgb, 0.95f*a);
            Vec3 tip = o.add(a0.scale(l)), back = o.subtract(a0.scale(l*0.6));
            Vec3 pw = o.add(b.scale(wd)), nw = o.subtract(b.scale(wd));
            to.v(tip.x, tip.y, tip.z, col); to.v(pw.x, pw.y, pw.z, col);
            to.v(back.x, back.y, back.z, col); to.v(nw.x, nw.y, nw.z, col);
        }
    }

    /** Per-fire staging: camera-relative centre, radius, alpha, sweep, time in seconds,
     *  colour, seed, side count and start angle. */
    private static final float[][] FIRES = new float[8][11];
    private static int fires;
    /** Fire cubes drawn last frame. */
    public static int fireCubes;

    /** The caster's cursed-energy colour; a fixed colour for non-living entities. */
    private static int ceColour(Entity caster) {
        return caster instanceof LivingEntity lv
            ? CePalette.of(lv.getExistingDataOrNull(ModAttachments.SORCERER), caster)
            : 0x5DB4F0;
    }

    /** Stages one fire ring; skipped when the table is full, it has faded out, or it is
     *  more than 64 blocks from the camera. */
    private static void fire(Vec3 base, float radius, float a, float sweep, float seconds,
                             int color, int key, int sides, double angle) {
        // Fires past the first eight in a frame are dropped.
        if (fires == FIRES.length || a <= 0.01f) return;
        if (base.distanceToSqr(cam) > 64*64) return;
        float[] f = FIRES[fires++];
        f[0] = (float) (base.x - cam.x); f[1] = (float) (base.y - cam.y); f[2] = (float) (base.z - cam.z);
        f[3] = radius; f[4] = a; f[5] = sweep; f[6] = seconds;
        // Colour and key go in as raw bits and come back out in fireRing via floatToRawIntBits; a
        // plain (float) cast would round away the low bits of both.
        f[7] = Float.intBitsToFloat(color); f[8] = Float.intBitsToFloat(key); f[9] = sides; f[10] = (float) angle;
    }

    private static final SubmitNodeCollector.CustomGeometryRenderer FIRE_R = CounterDomainFx::renderFire;

    private static void renderFire(PoseStack.Pose last, VertexConsumer base) {
        // The budget sets the number of fire sites along each ring.
        int rendered = 0, budget = FxBudget.scale(FIRE_CUBES);
        for (int f = 0; f < fires; f++) rendered += fireRing(last, base, FIRES[f], budget);
        fireCubes = rendered;
    }

    /** Fire along a ring (or square) edge: each site has a fixed place along the edge,
     *  shows once the sweep reaches it, and burns in cycles of its own length — a cube
     *  that rises, shrinks, cools from white-hot to the caster's colour and fades.
     *  Returns the cubes drawn. */
    private static int fireRing(PoseStack.Pose last, VertexConsumer base, float[] f, int budget) {
        int rgb = Float.floatToRawIntBits(f[7]), key = Float.floatToRawIntBits(f[8]);
        float r0 = (rgb >> 16 & 255)/255f, g0 = (rgb >> 8 & 255)/255f, b0 = (rgb & 255)/255f;
        float ccx = f[0], ccz = f[2], radius = f[3];
        int rendered = 0;
        for (int k = 0; k < budget; k++) {
            float life = 0.45f + 0.3f*hash(k, -1, key);
            // Each site has its own cycle of 0.45–0.75 s, offset by a random start phase.
            float ph = f[6]/life + hash(k, -2, key);      // this site's burst cycle
            int epoch = (int) Math.floor(ph); ph -= epoch; // phase within it
            // Three seeds per cycle.
            float hx = hash(k, epoch*3, key), hy = hash(k, epoch*3 + 1, key), hz = hash(k, epoch*3 + 2, key);
            // Sites are spread evenly along the edge with jitter inside each slot; sites past the
            // sweep are skipped.
            float at = (k + hx)/budget;
            if (at > f[5]) continue;
            // Position along the polygon edge the fire follows.
            int seg = (int) f[9];
            // The integer part of t picks the polygon edge and the fraction is the point along it;
            // 16 sides approximate a circle.
            float t = at*seg, frac = t - (int) t;
            double a0 = f[10] + 2*Math.PI*(int) t/seg, a1 = a0 + 2*Math.PI/seg;
            float rr = radius*(1 + (hy - 0.5f)*0.03f);
            float px = ccx + (float) Mth.lerp(frac, Math.cos(a0), Math.cos(a1))*rr;
            float pz = ccz + (float) Mth.lerp(frac, Math.sin(a0), Math.sin(a1))*rr;
            // Fat at the root, shrinking as it rises.
            float size = (0.045f + 0.03f*hz)*(1 - 0.7f*ph);
            float lift = 0.20f + 0.16f*hz;
            float y = f[1] + 0.02f + lift*ph*ph + size;
            float dim = 1 - 0.45f*Mth.clamp((ph - 0.5f)/0.5f, 0, 1);
            // Near-white early in the burst, the caster's colour later.
            float hot = Mth.clamp(1 - ph/0.35f, 0, 1)*0.75f;
            float r = Mth.lerp(hot, r0, 1)*dim, g = Mth.lerp(hot, g0, 1)*dim, b = Mth.lerp(hot, b0, 1)*dim;
            // Quick fade-in at birth, fade-out over the last quarter.
            float a = f[4]*Mth.clamp(ph/0.06f, 0, 1)
                          *(ph > 0.75f ? 1 - (ph - 0.75f)/0.25f : 1);
            // Coordinates are relative to the camera, so this is the distance from the camera.
            float dist = (float) Math.sqrt(px*px + y*y + pz*pz);
            Ink.cube(base, last, px, y, pz, size, r, g, b, a, Ink.width(size, dist, hy),
                     0, 0, 0, Ink.WORLD_SHADE, 1);
            rendered++;
        }
        return rendered;
    }

    /** 0–1 hash of an item, a per-item channel, and a seed. */
    private static float hash(int i, int channel, int key) {
        // The product wraps on overflow, which is fine because only the bit mixing matters.
        int h = i*0x27D4EB2D ^ channel*0x165667B1 ^ key*0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        // The top 24 bits give a value in [0, 1).
        return (h >>> 8)/(float) (1 << 24);
    }

    private CounterDomainFx() {}
}
