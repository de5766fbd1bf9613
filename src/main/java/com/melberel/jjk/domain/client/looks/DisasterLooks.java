package com.melberel.jjk.domain.client.looks;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.client.DomainClient;
import com.melberel.jjk.domain.client.DomainShellRenderer;
import com.melberel.jjk.domain.client.opening.BurstRenderer;
import com.melberel.jjk.domain.client.opening.BurstRenderers;
import com.melberel.jjk.domain.client.shell.ShellCtx;
import com.melberel.jjk.domain.client.shell.ShellMath;
import com.melberel.jjk.domain.client.shell.ShellPainters;
import com.melberel.jjk.domain.opening.BurstStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Shell painters and burst renderers for the four disaster looks:
 *
 * <ul>
 *   <li><b>Crater</b> — an untinted panoramic sky on the inside of the shell.</li>
 *   <li><b>Horizon</b> — a panoramic sky that warms from blue to white after
 *       the seal, with a pulsing sun low above the horizon.</li>
 *   <li><b>Meadow</b> — a panoramic sky with slanting shafts of sunlight
 *       falling toward the ground.</li>
 *   <li><b>Void Net</b> — three counter-rotating lattices drawn on the
 *       shell.</li>
 * </ul>
 */
public final class DisasterLooks {

    private static boolean registered;

    public static void register() {
        // Guards against double registration if register() is called more than once.
        if (registered) return;
        registered = true;

        ShellPainters.register(ShellLook.CRATER, DisasterLooks::crater, false);
        ShellPainters.register(ShellLook.HORIZON, DisasterLooks::horizon, false);
        ShellPainters.register(ShellLook.MEADOW, DisasterLooks::meadow, false);
        // Only Void Net is registered with true; the three skies pass false.
        ShellPainters.register(ShellLook.VOID_NET, DisasterLooks::voidNet, true);

        BurstRenderers.register(BurstStyle.ERUPT, new Erupt());
        BurstRenderers.register(BurstStyle.BLOOM, new Bloom());
        BurstRenderers.register(BurstStyle.WAVE, new Wave());
        BurstRenderers.register(BurstStyle.CUP, new Cup());
    }

    // ---------------------------------------------------------------------
    // Inside skies.
    //
    // Each look paints a 2:1 equirectangular panorama over the inside of the
    // shell, turned by the domain's look yaw and tinted per look.
    // ---------------------------------------------------------------------

    private static final Identifier HORIZON_TEX = JJK.id("textures/environment/domain/horizon.png");
    private static final Identifier MEADOW_TEX = JJK.id("textures/environment/domain/meadow.png");

    private static final RenderPipeline SKY_PIPELINE = RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
            .withLocation(JJK.id("pipeline/domain_panorama"))
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .withCull(false)
            .build();

    private static final Map<Identifier, RenderType> SKIES = new HashMap<>();

    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(SKY_PIPELINE);
    }

    private static ShellCtx.Batch sky(ShellCtx ctx, Identifier tex) {
        // Render types are cached per texture; the name suffix is the map size before insertion,
        // so each new texture gets a distinct name.
        RenderType type = SKIES.computeIfAbsent(tex, t -> RenderType.create(
                "jjk_domain_sky_" + SKIES.size(),
                RenderSetup.builder(SKY_PIPELINE)
                        .withTexture("Sampler0", t)
                        .createRenderSetup()));
        // One batch per render type; the 0 and true are passed as given to ctx.batch.
        return ctx.batch(type, 0, true);
    }

    /**
     * Paint the 2:1 equirectangular texture over the shell as a
     * {@code lon} x {@code lat} grid of quads. Cells with a corner that does
     * not land on the shell, or with all four corners below the floor, are
     * skipped.
     */
    private static void panorama(ShellCtx ctx, ShellCtx.Batch b, int argb, float yawDeg, int lon, int lat) {
        float yaw = yawDeg * Mth.DEG_TO_RAD;
        Vector3f[] p = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        float[][] uv = new float[4][2];
        Vector3f n = new Vector3f();
        // Cells are kept while any corner is within 1.5 blocks below the clip, so the floor edge
        // has no gap.
        float floor = ctx.yClip - 1.5f;
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                boolean skip = false;
                int under = 0;
                for (int k = 0; k < 4; k++) {
                    // Corners go (i,j), (i+1,j), (i+1,j+1), (i,j+1) in order, forming one quad
                    // winding.
                    int ii = i + (k == 1 || k == 2 ? 1 : 0);
                    int jj = j + (k >= 2 ? 1 : 0);
                    float th = Mth.PI * ii / lat;           // polar 0..pi
                    float ph = Mth.TWO_PI * jj / lon + yaw; // azimuth
                    n.set(Mth.sin(th) * Mth.cos(ph), Mth.cos(th), Mth.sin(th) * Mth.sin(ph));
                    // A NaN from onShell means this corner does not land on the shell, so the
                    // whole cell is dropped rather than drawn with a bad vertex.
                    if (Float.isNaN(ctx.onShell(n, p[k]))) skip = true;
                    else if (p[k].y < floor) under++;
                    // UV follows the unrotated grid, while position is turned by yaw, so the
                    // texture spins with the look yaw.
                    uv[k][0] = (float) jj / lon;
                    uv[k][1] = (float) ii / lat;
                }
                if (skip || under == 4) continue;
                for (int k = 0; k < 4; k++) {
                    b.vertex(p[k].x, p[k].y, p[k].z, uv[k][0], uv[k][1], argb);
                }
            }
        }
    }

    /** Ticks since the burst finished expanding. */
    private static float sinceSeal(ShellCtx ctx) {
        // Negative before the seal; callers clamp through ease(), so morph and reveal stay 0 until
        // then.
        return ctx.time - (ctx.d.burstTick + ctx.d.expandTicks);
    }

    private static float ease(float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Smoothstep: 0 at 0, 0.5 at 0.5, 1 at 1, with flat ends.
        return t * t * (3f - 2f * t);
    }

    /**
     * Mixes RGB only; the alpha byte is dropped, and argb() adds alpha later.
     */
    private static int lerp(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int g = (int) Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return r << 16 | g << 8 | bl;
    }

    // ---------------------------------------------------------------------
    // Crater - the panorama alone, untinted.
    // ---------------------------------------------------------------------

    private static void crater(ShellCtx ctx) {
        if (!ctx.inside) return;
        panorama(ctx, sky(ctx, JJK.id("textures/environment/domain/crater.png")), ShellCtx.argb(0xFFFFFF, ctx.vis), ctx.d.lookYaw, 48, 24);
    }

    // ---------------------------------------------------------------------
    // Horizon - the sky tints from deep blue to white after the seal, and a
    // pulsing sun glows low above the horizon.
    // ---------------------------------------------------------------------

    private static void horizon(ShellCtx ctx) {
        if (!ctx.inside) return;
        // Full white after 30 ticks; at 15 ticks morph is 0.5 and the tint sits halfway.
        float morph = ease(sinceSeal(ctx) / 30f); // 0 blue -> 1 untinted
        int tint = lerp(0x2A6A88, 0xFFFFFF, morph);
        panorama(ctx, sky(ctx, HORIZON_TEX), ShellCtx.argb(tint, ctx.vis), ctx.d.lookYaw, 96, 48);
        // The sun is hidden until the sky has begun to warm.
        if (morph <= 0.05f) return;
        // The sun sits 22 degrees up, a quarter turn from the look yaw.
        float yaw = (ctx.d.lookYaw + 90f) * Mth.DEG_TO_RAD;
        float el = Mth.DEG_TO_RAD * 22f;
        Vector3f n = new Vector3f(Mth.cos(el) * Mth.cos(yaw), Mth.sin(el), Mth.cos(el) * Mth.sin(yaw));
        float pulse = 0.85f + 0.15f * Mth.sin(ctx.time * 0.05f);
        ctx.atInfinity(ctx.glow(), n, 0.16f, 0xFFF2C8, 0.35f * morph * pulse * ctx.vis, true);
        ctx.atInfinity(ctx.glow(), n, 0.05f, 0xFFFFFF, 0.6f * morph * ctx.vis, true);
    }

    // ---------------------------------------------------------------------
    // Meadow - the sky warms from a pale tint to white after the seal, and
    // additive shafts of light slant from near the crown down to the ground.
    // ---------------------------------------------------------------------

    private static void meadow(ShellCtx ctx) {
        if (!ctx.inside) return;
        float morph = ease(sinceSeal(ctx) / 40f); // 0 pale tint -> 1 untinted
        int tint = lerp(0xE8F0D0, 0xFFFFFF, morph);
        panorama(ctx, sky(ctx, MEADOW_TEX), ShellCtx.argb(tint, ctx.vis), ctx.d.lookYaw, 96, 48);
        if (morph <= 0.02f) return;

        // Shafts: ribbons from the ground up toward the crown, seeded per
        // cast so they hold still; a slow sway moves their tops.
        Random r = new Random(ctx.d.lookSeed * 31L + 5);
        ShellCtx.Batch glow = ctx.glow();
        float R = ctx.rr;
        int shafts = ctx.fast ? 5 : 9;
        Vector3f bottom = new Vector3f(), top = new Vector3f(), axis = new Vector3f();
        Vector3f view = new Vector3f(), side = new Vector3f();
        for (int i = 0; i < shafts; i++) {
            // Bottoms scatter over the ground; tops sit nearer the axis, just
            // under the shell, turned a little further around it.
            double a = r.nextDouble() * Math.PI * 2.0;
            double rho = R * (0.12 + 0.60 * r.nextDouble());
            float width = 1.6f + r.nextFloat() * 2.6f;
            float sway = Mth.sin(ctx.time * (0.008f + r.nextFloat() * 0.006f) + i * 1.7f);
            bottom.set((float) (Math.cos(a) * rho), ctx.yClip + 0.05f, (float) (Math.sin(a) * rho));
            double ta = a + 0.35 + sway * 0.05;
            // Tops are pulled in: rho 0.12R..0.72R gives tr 0.154R..0.424R, so shafts lean inward.
            double tr = rho * 0.45 + R * 0.10;
            // ty is the height where a point at horizontal distance tr meets a sphere of radius R
            // - 2, keeping the top two blocks inside the shell; the max(1, ...) keeps the root
            // real and at least 1 when tr nears that radius.
            float ty = (float) Math.sqrt(Math.max(1.0, (R - 2.0f) * (R - 2.0f) - tr * tr));
            top.set((float) (Math.cos(ta) * tr), ty, (float) (Math.sin(ta) * tr));
            axis.set(top).sub(bottom);
            float len = axis.length();
            // len is never zero here because top.y is at least 1 and bottom.y sits just above
            // yClip, provided yClip is below 1.
            axis.div(len);
            float flicker = 0.75f + 0.25f * Mth.sin(ctx.time * 0.04f + i * 2.3f);
            float alpha = 0.16f * morph * flicker * ctx.vis;
            // Each shaft is a ribbon of segments turned toward the viewer,
            // fading out at both ends and widening toward the top.
            int segs = 6;
            for (int s = 0; s < segs; s++) {
                float f0 = (float) s / segs, f1 = (float) (s + 1) / segs;
                float x0 = bottom.x + axis.x * len * f0, y0 = bottom.y + axis.y * len * f0, z0 = bottom.z + axis.z * len * f0;
                float x1 = bottom.x + axis.x * len * f1, y1 = bottom.y + axis.y * len * f1, z1 = bottom.z + axis.z * len * f1;
                view.set(x0 - ctx.o.x, y0 - ctx.o.y, z0 - ctx.o.z);
                side.set(axis).cross(view);
                // Skip segments whose axis points straight at the viewer, where the cross product
                // vanishes.
                if (side.lengthSquared() < 1e-6f) continue;
                side.normalize();
                // sin(f*pi) is 0 at both ends, so the first and last segment edges fade to
                // nothing; the 0.4..1.0 factor brightens toward the top.
                float baseAlpha = alpha * Mth.sin(f0 * Mth.PI) * (0.4f + 0.6f * f0);
                float tipAlpha = alpha * Mth.sin(f1 * Mth.PI) * (0.4f + 0.6f * f1);
                float w0 = width * (0.7f + 0.6f * f0);
                float w1 = width * (0.7f + 0.6f * f1);
                int c0 = ShellCtx.argb(0xFFF1C8, baseAlpha);
                int c1 = ShellCtx.argb(0xFFF1C8, tipAlpha);
                glow.vertex(x0 - side.x * w0, y0 - side.y * w0, z0 - side.z * w0, c0);
                glow.vertex(x0 + side.x * w0, y0 + side.y * w0, z0 + side.z * w0, c0);
                glow.vertex(x1 + side.x * w1, y1 + side.y * w1, z1 + side.z * w1, c1);
                glow.vertex(x1 - side.x * w1, y1 - side.y * w1, z1 - side.z * w1, c1);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Void Net - three lattices at different radii, each spinning its own
    // way, fading in after the seal. Arms are projected onto the shell.
    // ---------------------------------------------------------------------

    /** A deterministic spherical lattice graph (nodes on sphere, arm index pairs). */
    private record Net(float[] nodes, int[] arms) {}

    private static final Map<Integer, Net> NETS = new HashMap<>();

    private static Net net(int seed) {
        // Keep the cache small; clearing inside the mapping function would
        // break computeIfAbsent.
        if (NETS.size() > 8 && !NETS.containsKey(seed)) NETS.clear();
        return NETS.computeIfAbsent(seed, s -> {
            Random r = new Random(s);
            // Six latitude rings [elevation degrees, node count]. Each node
            // links to its ring neighbour and to its nearest node on the next
            // ring; every other node also links to the second nearest.
            int[][] rings = {{-4, 18}, {14, 16}, {32, 13}, {50, 10}, {67, 6}, {82, 3}};
            List<float[]> nodes = new ArrayList<>();
            List<int[]> ringIdx = new ArrayList<>();
            for (int ri = 0; ri < rings.length; ri++) {
                double el = Math.toRadians(rings[ri][0] + (r.nextDouble() - 0.5) * 4);
                int n = rings[ri][1];
                int[] idx = new int[n];
                double off = r.nextDouble() * Math.PI * 2;
                for (int j = 0; j < n; j++) {
                    // Odd rings are shifted half a step so their nodes sit between the nodes of
                    // the ring below; with 18 nodes that is 10 degrees of extra turn.
                    double ph = off + Math.PI * 2 * (j + (ri % 2) * 0.5) / n + (r.nextDouble() - 0.5) * 0.12;
                    idx[j] = nodes.size();
                    nodes.add(new float[]{(float) (Math.cos(el) * Math.cos(ph)), (float) Math.sin(el), (float) (Math.cos(el) * Math.sin(ph))});
                }
                ringIdx.add(idx);
            }
            List<int[]> arms = new ArrayList<>();
            for (int ri = 0; ri < ringIdx.size(); ri++) {
                int[] ring = ringIdx.get(ri);
                for (int j = 0; j < ring.length; j++) {
                    arms.add(new int[]{ring[j], ring[(j + 1) % ring.length]});
                }
                if (ri + 1 < ringIdx.size()) {
                    int[] next = ringIdx.get(ri + 1);
                    for (int j = 0; j < ring.length; j++) {
                        float[] a = nodes.get(ring[j]);
                        int best = -1, second = -1;
                        // Squared distances between unit vectors never exceed 4, so 9 is a safe
                        // "none yet" sentinel for both best and second.
                        double bd = 9, sd = 9;
                        for (int k : next) {
                            float[] b = nodes.get(k);
                            double dd = (a[0] - b[0]) * (a[0] - b[0]) + (a[2] - b[2]) * (a[2] - b[2]) + (a[1] - b[1]) * (a[1] - b[1]);
                            // When a new best is found, the old best becomes second, so the pair
                            // stays ordered after a single pass.
                            if (dd < bd) { second = best; sd = bd; best = k; bd = dd; }
                            else if (dd < sd) { second = k; sd = dd; }
                        }
                        if (best >= 0) arms.add(new int[]{ring[j], best});
                        // The second link is skipped on rings of three or fewer nodes, which only
                        // the top ring has, and on odd nodes to thin the mesh.
                        if (second >= 0 && next.length > 3 && j % 2 == 0) arms.add(new int[]{ring[j], second});
                    }
                }
            }
            float[] nf = new float[nodes.size() * 3];
            // Flatten node triples into one array: node i lives at indices i*3, i*3+1, i*3+2,
            // which is why point() and netLayer() multiply arm indices by 3.
            for (int i = 0; i < nodes.size(); i++) System.arraycopy(nodes.get(i), 0, nf, i * 3, 3);
            int[] af = new int[arms.size() * 2];
            // Arms are flattened to index pairs: arm i joins nodes af[i*2] and af[i*2+1], so
            // netLayer() steps through them two at a time.
            for (int i = 0; i < arms.size(); i++) { af[i * 2] = arms.get(i)[0]; af[i * 2 + 1] = arms.get(i)[1]; }
            return new Net(nf, af);
        });
    }

    private static void voidNet(ShellCtx ctx) {
        if (!ctx.inside) return;
        // Begins 8 ticks after the seal and is fully shown at 48 ticks.
        float reveal = ease((sinceSeal(ctx) - 8) / 40f);
        if (reveal <= 0.01f) return;
        // A 40-tick cycle that swells the radius by up to 1.5%.
        float breathe = 1f + 0.015f * Mth.sin(ctx.time * Mth.TWO_PI / 40f);
        // Per layer: radius as a multiple of the domain radius, alpha, arm
        // width as a fraction of that radius, spin in radians per tick.
        float[] radius = {6.0f, 3.0f, 1.6f};
        float[] alpha = {0.050f, 0.080f, 0.130f};
        float[] width = {0.035f, 0.030f, 0.026f};
        float[] spin = {0.0005f, -0.0009f, 0.0013f};
        for (int layer = 0; layer < 3; layer++) {
            if (ctx.fast && layer == 0) continue; // fast mode skips the widest layer
            // Each layer gets its own seed, 977 apart, so the three lattices differ in shape while
            // staying stable for a given look seed.
            Net net = net(ctx.d.lookSeed + layer * 977);
            float R = ctx.d.radius * radius[layer] * breathe;
            float rot = ctx.time * spin[layer];
            netLayer(ctx, net, R, rot, width[layer] * R, alpha[layer] * reveal * ctx.vis);
        }
    }

    /** One lattice: each arm is drawn as short chords projected onto the
     *  shell, with widths perpendicular to the view, plus a marker near the
     *  arm's far end drawn beyond the wall. */
    private static void netLayer(ShellCtx ctx, Net net, float R, float rot, float armWidth, float alpha) {
        ShellCtx.Batch b = ctx.translucent();
        float cr = Mth.cos(rot), sr = Mth.sin(rot);
        int segs = 5;
        Vector3f pa = new Vector3f(), pb = new Vector3f(), qa = new Vector3f(), qb = new Vector3f();
        Vector3f side = new Vector3f(), dir = new Vector3f();
        float[] n = net.nodes();
        int[] arms = net.arms();

        for (int i = 0; i < arms.length; i += 2) {
            int a = arms[i] * 3, c = arms[i + 1] * 3;
            for (int s = 0; s < segs; s++) {
                float f0 = (float) s / segs, f1 = (float) (s + 1) / segs;
                point(n, a, c, f0, cr, sr, R, pa);
                point(n, a, c, f1, cr, sr, R, pb);
                // Pieces that fail to project or fall below the clip plane
                // are dropped.
                float ka = ShellMath.project(ctx.o, pa, ctx.rr, qa);
                float kb = ShellMath.project(ctx.o, pb, ctx.rr, qb);
                // Both ends must project and stay above yClip, or the quad would stretch to a bad
                // or clipped point.
                if (Float.isNaN(ka) || Float.isNaN(kb) || qa.y < ctx.yClip || qb.y < ctx.yClip) continue;
                // Width tapers toward the far end of the arm.
                float wa = armWidth * (1.15f - 0.45f * f0) * ka;
                float wb = armWidth * (1.15f - 0.45f * f1) * kb;
                dir.set(qb).sub(qa);
                // Crossing the chord with the view ray gives a sideways vector, so the band faces
                // the viewer; parallel cases are dropped next.
                side.set(dir).cross(qa.x - ctx.o.x, qa.y - ctx.o.y, qa.z - ctx.o.z);
                if (side.lengthSquared() < 1e-8f) continue;
                side.normalize();
                // The arm itself: a pale band with a dark seam down its middle.
                int col = ShellCtx.argb(0x9AAFC4, alpha);
                b.vertex(qa.x - side.x * wa, qa.y - side.y * wa, qa.z - side.z * wa, col);
                b.vertex(qa.x + side.x * wa, qa.y + side.y * wa, qa.z + side.z * wa, col);
                b.vertex(qb.x + side.x * wb, qb.y + side.y * wb, qb.z + side.z * wb, col);
                b.vertex(qb.x - side.x * wb, qb.y - side.y * wb, qb.z - side.z * wb, col);
                // The seam is 12% of the wider end and drawn after the band with slightly higher
                // alpha, so it sits on top of it.
                float sw = Math.max(wa, wb) * 0.12f;
                int seam = ShellCtx.argb(0x2A323C, alpha * 1.2f);
                b.vertex(qa.x - side.x * sw, qa.y - side.y * sw, qa.z - side.z * sw, seam);
                b.vertex(qa.x + side.x * sw, qa.y + side.y * sw, qa.z + side.z * sw, seam);
                b.vertex(qb.x + side.x * sw, qb.y + side.y * sw, qb.z + side.z * sw, seam);
                b.vertex(qb.x - side.x * sw, qb.y - side.y * sw, qb.z - side.z * sw, seam);
            }
            // A small marker near the arm's far node.
            point(n, a, c, 0.97f, cr, sr, R, pa);
            ctx.beyondWall(b, pa, armWidth * 1.15f, 0x8A9AAC, alpha, true);
        }
    }

    /** Point at parameter f between nodes a and c, normalized back onto the
     *  unit sphere, turned by the layer's rotation about Y and scaled by R. */
    private static void point(float[] n, int a, int c, float f, float cr, float sr, float R, Vector3f out) {
        float x = Mth.lerp(f, n[a], n[c]), y = Mth.lerp(f, n[a + 1], n[c + 1]), z = Mth.lerp(f, n[a + 2], n[c + 2]);
        float len = Mth.sqrt(x * x + y * y + z * z);
        // The midpoint of two nearly opposite nodes can be close to zero length; dividing by 1
        // then avoids a NaN or blow-up, though the point stays off the sphere.
        if (len < 1e-4f) len = 1f;
        x /= len;
        y /= len;
        z /= len;
        // Rotation about Y by rot: with rot = 0 this is simply (x, y, z) * R.
        out.set((x * cr - z * sr) * R, y * R, (x * sr + z * cr) * R);
    }

    // =====================================================================
    // Burst renderers.
    // =====================================================================

    /** Floor height as a fraction of the domain radius. */
    private static float floorUnit(DomainClient.ClientDomain d) {
        // Floor height relative to the centre, divided by the radius; the radius is floored at 1
        // to avoid dividing by zero.
        return (float) ((d.floorTop() - d.center.y) / Math.max(1f, d.radius));
    }

    private static float burstT(DomainClient.ClientDomain d, float pt) {
        return d.age + pt - d.burstTick;
    }

    /** The wall appears at full size late in the expansion and a crest of
     *  mask rises from the floor up over the dome, with glowing rim rings. */
    static final class Erupt implements BurstRenderer {
        @Override public float radius(DomainClient.ClientDomain d, float pt) {
            float t = burstT(d, pt);
            if (t <= 0) return 0;
            // Nothing until 60% of the expansion, then full size at once.
            return Math.min(1f, t / d.expandTicks) < 0.6f ? 0 : d.radius;
        }

        /** Crest height in floor-unit space: rises from the floor to just
         *  past the crown over the last 40% of the expansion. */
        static float crest(DomainClient.ClientDomain d, float exp) {
            float share = 0.6f;
            // The crest is at the floor for exp up to 0.6 and reaches 1.05 at exp = 1, just past
            // the crown at 1.
            return Mth.lerp(ease((exp - share) / (1f - share)), floorUnit(d), 1.05f);
        }

        @Override @Nullable public DomeMask mask(DomainClient.ClientDomain d, float pt, float exp) {
            float top = crest(d, exp);
            return (x, y, z) -> y <= top ? 1f : 0f;
        }

        @Override public float whiteHot(DomainClient.ClientDomain d, float exp) { return 0f; }

        @Override public void front(DomainClient.ClientDomain d, float pt, float exp, float r, int lon, float yClip, boolean walls, PoseStack ps, SubmitNodeCollector c) {
            if (walls && r > 0) {
                float top = crest(d, exp);
                if (top < 1f) { // the rising rim ring marks the crest
                    DomainShellRenderer.groundRing(ps, c, r, top * r, 0xFF7A1A, 1f);
                    DomainShellRenderer.groundRing(ps, c, r, top * r - 0.8f, 0xFFD070, 0.6f);
                }
                // A floor ring that fades as the expansion completes.
                DomainShellRenderer.groundRing(ps, c, r, floorUnit(d) * r, 0xFF4A10, 0.3f + 0.9f * (1f - exp));
            } else {
                BurstRenderer.super.front(d, pt, exp, r, lon, yClip, walls, ps, c);
            }
        }
    }

    /** Eight petals unfurl around the look yaw while a white-hot flash
     *  cools off. */
    static final class Bloom implements BurstRenderer {
        @Override public float radius(DomainClient.ClientDomain d, float pt) {
            float t = burstT(d, pt);
            if (t <= 0) return 0;
            // Growth is finished at 55% of the expand time; cubic ease-out from 15% of the radius
            // to full.
            float k = Math.min(1f, t / (d.expandTicks * 0.55f));
            return d.radius * (0.15f + 0.85f * (1f - (1f - k) * (1f - k) * (1f - k)));
        }

        @Override @Nullable public DomeMask mask(DomainClient.ClientDomain d, float pt, float exp) {
            float k = ease((exp - 0.25f) / 0.75f); // petals fill in over the last three quarters
            // A null mask means the dome is fully shown once the petals close.
            if (k >= 1f) return null;
            float yaw = d.lookYaw * Mth.DEG_TO_RAD;
            return (x, y, z) -> {
                float ph = (float) Math.atan2(z, x) + yaw;
                float petal = Math.abs(Mth.cos(4f * ph));
                petal = (float) Math.pow(petal, 0.7);
                // Mask value below 0.12 is cut to 0 so the petal edges are hard; below the equator
                // y is taken as 0.
                float lobe = k + (1f - k) * petal * (0.6f + 0.4f * (1f - Math.max(0, y)));
                return lobe < 0.12f ? 0f : lobe;
            };
        }

        @Override public float whiteHot(DomainClient.ClientDomain d, float exp) {
            return 0.55f * (1f - ease(exp));
        }

        @Override public void front(DomainClient.ClientDomain d, float pt, float exp, float r, int lon, float yClip, boolean walls, PoseStack ps, SubmitNodeCollector c) {
            float a = 1f - ease(exp);
            // A ground ring at the front; the wall glows while walls are drawn.
            DomainShellRenderer.groundRing(ps, c, r, walls ? floorUnit(d) * r : yClip, 0xFFF0B8, a);
            if (walls) {
                DomainShellRenderer.shellGlow(ps, c, r * 1.01f + 0.4f, lon, 0xFFFFFF, 0xFFE9A8, a * 0.35f, yClip);
            }
        }
    }

    /** A shockwave ring races out while the wall's top edge climbs behind
     *  it. */
    static final class Wave implements BurstRenderer {
        @Override public float radius(DomainClient.ClientDomain d, float pt) {
            float t = burstT(d, pt);
            if (t <= 0) return 0;
            float k = Math.min(1f, t / d.expandTicks);
            // Quadratic ease-out from 8% of the radius to full over expandTicks.
            return d.radius * (0.08f + 0.92f * (1f - (1f - k) * (1f - k)));
        }

        @Override @Nullable public DomeMask mask(DomainClient.ClientDomain d, float pt, float exp) {
            // The mask's top edge rises from low on the wall to past the crown.
            float top = Mth.lerp(ease(exp), 0.35f, 1.05f);
            return (x, y, z) -> y <= top ? 1f : 0f;
        }

        @Override public float whiteHot(DomainClient.ClientDomain d, float exp) { return 0f; }

        @Override public void front(DomainClient.ClientDomain d, float pt, float exp, float r, int lon, float yClip, boolean walls, PoseStack ps, SubmitNodeCollector c) {
            float a = 1f - exp * exp;
            float foot = walls ? floorUnit(d) * r : yClip;
            // The shockwave: bright leading ring, dimmer trailing ring right
            // behind it.
            DomainShellRenderer.groundRing(ps, c, r, foot, 0xFFFFFF, a);
            DomainShellRenderer.groundRing(ps, c, r * 0.97f, foot + 0.4f, 0xBFF6FF, a * 0.8f);
            // A ring follows the mask's top edge up the wall.
            float top = Mth.lerp(ease(exp), 0.35f, 1.05f);
            if (walls && top < 1f) {
                DomainShellRenderer.groundRing(ps, c, r, top * r, 0xEAFBFF, a);
            }
            if (walls) {
                DomainShellRenderer.shellGlow(ps, c, r * 1.01f + 0.4f, lon, 0x7FE3F0, 0x19B3CF, a * 0.3f, yClip);
            }
        }
    }

    /** Two flaps close over the dome from either side of the look axis and
     *  flash as they seal. */
    static final class Cup implements BurstRenderer {
        @Override public float radius(DomainClient.ClientDomain d, float pt) {
            return burstT(d, pt) <= 0 ? 0 : d.radius;
        }

        /** Elevation the closing flaps have reached, radians. */
        static float cover(float exp) {
            // Flaps close by exp = 0.85: from 4 degrees to 96 degrees along a smoothstep curve.
            float k = Math.min(1f, exp / 0.85f);
            return (float) Math.toRadians(4f + 92f * k * k * (3f - 2f * k));
        }

        @Override @Nullable public DomeMask mask(DomainClient.ClientDomain d, float pt, float exp) {
            float cov = cover(exp);
            // Past 95 degrees every point is covered, so no mask is returned.
            if (cov >= Math.toRadians(95)) return null;
            float yaw = d.lookYaw * Mth.DEG_TO_RAD;
            float rx = Mth.cos(yaw), rz = Mth.sin(yaw);
            return (x, y, z) -> {
                // A point is covered once its elevation, measured from the
                // look axis on its side, is within the cover angle.
                float s = x * rx + z * rz;
                // y is floored at -0.2 so points below the equator count as covered early.
                float ang = (float) Math.atan2(Math.max(-0.2f, y), Math.abs(s));
                return ang <= cov ? 1f : 0f;
            };
        }

        @Override public float whiteHot(DomainClient.ClientDomain d, float exp) { return 0f; }

        @Override public void front(DomainClient.ClientDomain d, float pt, float exp, float r, int lon, float yClip, boolean walls, PoseStack ps, SubmitNodeCollector c) {
            // A bright glow flashes over the shell as the flaps snap shut.
            float snap = Mth.clamp((exp - 0.8f) / 0.2f, 0f, 1f);
            // snap*(1-snap)*4 peaks at 1 when snap = 0.5, which is exp = 0.9, and is 0 at both
            // ends.
            float a = snap * (1f - snap) * 4f; // spike at the snap instant
            if (a > 0.01f) {
                DomainShellRenderer.shellGlow(ps, c, r * 1.01f + 0.4f, lon, 0xFFFFFF, 0x9AAFC4, a * 0.6f, yClip);
            }
            // A ground ring that fades as the expansion completes.
            float top = walls ? floorUnit(d) * r : yClip;
            DomainShellRenderer.groundRing(ps, c, r, top, 0x9AAFC4, (1f - exp) * 0.7f);
        }
    }

    private DisasterLooks() {}
}
