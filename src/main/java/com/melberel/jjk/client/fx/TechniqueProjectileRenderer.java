/*
 * Draws a technique projectile on the client. extractRenderState copies the entity's visual,
 * style, colour, size, roll, interpolated time and normalised travel direction into State, and
 * submit draws from that State alone. Limitless orb styles get the anime repaint, or the layered
 * orb body and light show before continuing. Every projectile then passes the CE vision gate and
 * tries the anime cel path, then voxel bodies, and falls back to sprite quads. The fallback queues
 * an INK pass and then a GLOW pass through FxRender.afterTerrain, and both build quads from
 * CORNERS with the shared sprite UV order.
 */
package com.melberel.jjk.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.voxel.VoxProjectiles;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.FxKind;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Renders a {@link TechniqueProjectile} as the FX for its visual: anime or voxel
 * bodies where enabled, otherwise an emissive sprite glow cluster for orbs and
 * arrows, a framed sprite strip for slashes and a bead ribbon for planes.
 */
public class TechniqueProjectileRenderer extends EntityRenderer<TechniqueProjectile, TechniqueProjectileRenderer.State> {

    /** Emissive glow body pass on the particle atlas, with its OIT variant. */
    static final RenderType GLOW = RenderType.create("jjk_fx_entity_glow",
            RenderSetup.builder(FxRender.GLOW_PIPELINE)
            .withTexture("Sampler0", TextureAtlas.LOCATION_PARTICLES)
            .useLightmap().setOitPipelines(FxRender.GLOW_OIT).createRenderSetup());
    /** Dark ink pass: soft source-over, the inverse of {@link #GLOW}. */
    static final RenderType INK = RenderType.create("jjk_fx_entity_ink",
            RenderSetup.builder(FxRender.FIRE_PIPELINE)
            .withTexture("Sampler0", TextureAtlas.LOCATION_PARTICLES)
            .useLightmap().setOitPipelines(FxRender.SOFT_OIT).createRenderSetup());

    public static class State extends EntityRenderState {
        /**
         * Defaults to NONE with a +Z direction, so a State that has not been filled yet still has
         * a usable axis.
         */
        TechniqueProjectile.Visual visual = TechniqueProjectile.Visual.NONE;
        /**
         * color is packed 0xRRGGBB and is unpacked in submit. time is the tick count plus the
         * partial tick, so animations advance smoothly between ticks.
         */
        int style, color; float size, roll, time; Vec3 dir = new Vec3(0, 0, 1);
    }

    public TechniqueProjectileRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(TechniqueProjectile e, State s, float pt) {
        // The superclass fills the position fields x, y, z and the isInvisible flag that submit
        // reads.
        super.extractRenderState(e, s, pt);
        s.visual = e.visual(); s.style = e.style(); s.color = e.color();
        // For example, tickCount 40 with a partial tick of 0.25 gives time 40.25.
        s.size = e.size(); s.roll = e.rollAngle(); s.time = e.tickCount + pt;
        Vec3 m = e.getDeltaMovement();
        // Below a speed of 0.001 blocks per tick (squared length under 1e-6), direction falls back
        // to +Z, so the cross products and streaks below always have a non-zero axis.
        s.dir = m.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : m.normalize();
    }

    /** The first sprite of a kind's set, or null when the set isn't loaded. */
    private static @Nullable TextureAtlasSprite sprite(FxKind kind) {
        var set = FxClientSetup.sprites(kind);
        if (set == null) return null;
        // Single-sprite kinds use first(). Others call get(0, n - 1), whereas softSprite passes
        // variants as the first argument for kinds that have a glow.
        int n = kind.spriteCount();
        return n <= 1 ? set.first() : set.get(0, n - 1);
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cam) {
        // An invisible entity draws nothing at all, not even the ink pass.
        if (s.isInvisible) return;

        // Limitless orbs (styles 1-3 and 21-23): anime repaint, or the layered
        // orb body plus the light show.
        if (s.visual == TechniqueProjectile.Visual.ORB && (s.style == 1 || s.style == 21
                || s.style == 2 || s.style == 22 || s.style == 3 || s.style == 23)) {
            // Maps each style pair onto an orb kind: 1 and 21 give 0, 2 and 22 give 1, and 3 and
            // 23 give 2.
            int kind = switch (s.style) { case 1, 21 -> 0; case 2, 22 -> 1; default -> 2; };
            // The unit vector from the entity toward the camera, with +Z used when the camera sits
            // on the entity.
            Vec3 view = cam.pos.subtract(s.x, s.y, s.z);
            if (view.lengthSqr() < 1.0e-6) view = new Vec3(0, 0, 1); else view = view.normalize();
            // camR is the body radius and also sets the skip distance. The body draws only beyond
            // 0.73 for kind 2 and beyond 0.69 for the other kinds.
            float camR = kind == 2 ? 0.13f : 0.09f;
            double dist = cam.pos.distanceTo(new Vec3(s.x, s.y, s.z));
            if (AnimeStyle.on(AnimeStyle.Category.ORBS)) {
                AnimeTechFx.limitlessOrb(collector, poseStack,
                        0, 0, 0, AnimeTechFx.limitlessRadius(kind, s.size),
                        kind, s.time, dist);
                return; // anime repaint replaces the layered orb in full
            }
            // The orb body is skipped while the camera is inside or right at it.
            if (dist > camR + 0.6) LimitlessOrbs.draw(collector, poseStack, 0, 0, 0, camR, kind, view, s.time);
            // Minimum core size for the light show. Kind 2 uses max(5, 2.6 × size), so size 3
            // gives 7.8 and size 1 gives 5. Kinds 0 and 1 use a fixed 4.5.
            float coreMin = kind == 2 ? Math.max(5.0f, s.size * 2.6f) : 4.5f;
            // There is no return after the light show, so a non-anime Limitless orb also continues
            // through the gate and the regular drawing below.
            LightShow.orb(collector, poseStack, 0, 0, 0, kind, coreMin, s.time, dist, 1.0f);
        }

        // CE vision gate + grey mode recolour; warm (fire) arrows stay visible
        // without CE vision.
        boolean arcaneProjectile = s.visual != TechniqueProjectile.Visual.ARROW
                || VanillaFx.tone(s.color) != VanillaFx.Tone.WARM;
        // Without CE vision and outside grey mode, arcane projectiles stop here, while warm arrows
        // continue.
        if (!CeVision.canSee() && !CeVision.grey() && arcaneProjectile) return;
        // Overwriting s.color here makes the anime, voxel and sprite paths that follow all draw
        // grey.
        if (CeVision.grey()) s.color = 0x8a8a8a;
        // Returns only when anime() actually drew something; otherwise the voxel path gets its
        // turn.
        if (animeOn(s) && anime(s, collector, poseStack, cam)) return;
        // A true result means the voxel body replaced the sprite drawing. The last argument is the
        // camera position minus the entity position.
        if (VoxProjectiles.draw(s.visual, s.style, s.color, s.size, s.roll,
                s.time, s.dir, collector, poseStack, cam.pos.subtract(s.x, s.y, s.z))) return;
        var ps = sprite(FxKind.GLOW);
        var pcore = sprite(FxKind.CORE);
        var pflare = sprite(FxKind.FLARE);
        var pspark = sprite(FxKind.SPARK);
        var pslash = sprite(FxKind.SLASH);
        // Glow and core are required. The flare, spark and slash layers are skipped one by one
        // when their sprite is missing.
        if (ps == null || pcore == null) return;
        // A copy of the camera orientation, captured by both pass lambdas, so that billboards face
        // the camera.
        Quaternionf facing = new Quaternionf(cam.orientation);
        int rgb = s.color; float size = s.size; float t = s.time;
        // For example, 0xFF8040 unpacks to 1.0, about 0.502 and about 0.251.
        float cr = ((rgb >> 16) & 0xff) / 255f, cg = ((rgb >> 8) & 0xff) / 255f, cb = (rgb & 0xff) / 255f;
        // pulse oscillates between 0.8 and 1.0.
        float pulse = 0.9f + 0.1f * Mth.sin(t * 1.7f);
        // Dark ink rim drawn behind the additive body so it stays readable
        // against bright backgrounds.
        var ring = softSprite(FxKind.RING);
        var sInk = softSprite(FxKind.SLASH);
        var spInk = softSprite(FxKind.SPARK);
        // Planes get no ink rim.
        if (ring != null && s.visual != TechniqueProjectile.Visual.PLANE) FxRender.afterTerrain(collector, poseStack, INK, (pose, buf) -> {
            // A small offset of 0.04 along the facing's z axis, applied to the arrow streak and
            // the disc.
            Vector3f toC = facing.transform(new Vector3f(0, 0, 0.04f));
            switch (s.visual) {
                case ARROW -> { if (spInk != null) inkStreak(buf, pose, facing, spInk, s.dir, 0.78f * size, 0.26f * size, toC); }
                case SLASH -> {
                    if (sInk == null) break;
                    Vec3 d1 = s.dir;
                    // Builds the slash frame. side is dir × up, with +X used when dir is nearly
                    // vertical, and the second axis is side × dir.
                    Vec3 s1 = d1.cross(new Vec3(0, 1, 0));
                    if (s1.lengthSqr() < 1.0e-4) s1 = new Vec3(1, 0, 0);
                    s1 = s1.normalize();
                    Vec3 u1 = s1.cross(d1).normalize();
                    // The roll plus 90 degrees turns the cut line within the side/up plane. nrm is
                    // perpendicular to both dir and the cut, so the quad lies in the plane
                    // containing dir and the cut.
                    double a1 = Math.toRadians(s.roll + 90f);
                    Vec3 cutv = s1.scale(Math.cos(a1)).add(u1.scale(Math.sin(a1)));
                    Vec3 nrm = d1.cross(cutv).normalize();
                    // The length has a floor of 0.5: size 0.4 gives 0.5, and size 2 gives 1.8. The
                    // ink scale of 1.16 makes it larger than both glow strips (1.05 and 0.95).
                    float lenI = Math.max(0.5f, 0.9f * size);
                    // Shift the dark strip slightly back along the travel direction.
                    framedInk(buf, pose, sInk, d1, nrm, lenI * 1.16f, d1.scale(-0.04 * lenI));
                }
                case ORB, NONE -> { // round dark disc
                    // The disc half-size before the 0.62 factor is 0.25 × max(0.5, size) for NONE,
                    // 0.22 × size for style 3, 0.135 × size for styles 1 and 2, and 0.25 × size
                    // otherwise. For example, style 1 at size 2 gives 0.135 × 2 × 0.62 ≈ 0.167.
                    float ink = (s.visual == TechniqueProjectile.Visual.NONE
                            ? 0.25f * Math.max(0.5f, size)
                            : s.style == 3 ? 0.22f * size
                            : (s.style == 1 || s.style == 2) ? 0.135f * size : 0.25f * size) * 0.62f;
                    inkBillboard(buf, pose, facing, ring, toC, ink, 0.90f);
                }
                // PLANE never reaches this switch because of the check above. The empty default
                // covers any remaining visuals.
                default -> { }
            }
        });

        FxRender.afterTerrain(collector, poseStack, GLOW, (pose, buf) -> {
            switch (s.visual) {
                case ARROW -> {
                    // Layers for an arrow: a faint tinted glow, a core washed toward white, and
                    // then a spark streak along the travel axis.
                    billboard(buf, pose, facing, ps, 0.6f * size, 0, cr, cg, cb, 0.35f);
                    billboard(buf, pose, facing, pcore, 0.3f * size, 0, 1f, mix(0.9f, cg), mix(0.75f, cb), 0.85f);
                    if (pspark != null) streak(buf, pose, facing, pspark, s.dir, 0.7f * size, 0.18f * size,
                            1f, mix(0.8f, cg), mix(0.6f, cb), 0.8f);
                }
                case SLASH -> {
                    // Two framed slash strips on the travel/roll axes: tinted
                    // outer, white inner.
                    if (pslash == null) break;
                    Vec3 d = s.dir;
                    Vec3 s_ = d.cross(new Vec3(0, 1, 0));
                    if (s_.lengthSqr() < 1.0e-4) s_ = new Vec3(1, 0, 0);
                    s_ = s_.normalize();
                    Vec3 u = s_.cross(d).normalize();
                    double a = Math.toRadians(s.roll + 90f);
                    Vec3 cut = s_.scale(Math.cos(a)).add(u.scale(Math.sin(a)));
                    Vec3 nrm = d.cross(cut).normalize();
                    float len = Math.max(0.5f, 0.9f * size);
                    // The tinted strip is larger than the white one, so the tint shows only as a
                    // rim around it.
                    framed(buf, pose, pslash, d, nrm, len * 1.05f, cr, cg, cb, 0.75f);
                    framed(buf, pose, pslash, d, nrm, len * 0.95f, 1f, 1f, 1f, 0.55f);
                }
                case PLANE -> {
                    // A line of glow beads along the rolled ribbon axis, fading
                    // toward both ends.
                    Vec3 d = s.dir;
                    Vec3 s_ = d.cross(new Vec3(0, 1, 0));
                    if (s_.lengthSqr() < 1.0e-4) s_ = new Vec3(1, 0, 0);
                    s_ = s_.normalize();
                    Vec3 u = s_.cross(d).normalize();
                    double a = Math.toRadians(s.roll);
                    Vec3 ribbon = s_.scale(Math.cos(a)).add(u.scale(Math.sin(a)));
                    // At least 8 beads, which also keeps beads − 1 non-zero below. Size 4 gives 12
                    // beads.
                    int beads = Math.max(8, (int) (size * 3f));
                    for (int i = 0; i < beads; i++) {
                        // o spans from −size/2 to +size/2. With size 4 and 12 beads, bead 0 sits
                        // at −2 and bead 11 at +2.
                        double o = ((double) i / (beads - 1) - 0.5) * size;
                        // edge is 1 at the centre and 0 at the ends, so a bead's half-size runs
                        // from 0.35 down to 0.2 and its alpha from 0.6 down to 0.3.
                        float edge = (float) (1 - Math.abs(o) / (size * 0.5));
                        Vec3 p = ribbon.scale(o);
                        // Beads 0, 3, 6 and so on take the tint colour.
                        boolean wht = i % 3 != 0; // white beads, every third one in the tint colour
                        billboardAt(buf, pose, facing, ps, (float) p.x, (float) p.y, (float) p.z,
                                0.2f + 0.15f * edge, 0f,
                                wht ? 1f : cr, wht ? 1f : cg, wht ? 1f : cb, 0.3f + 0.3f * edge);
                    }
                }
                case ORB -> {
                    switch (s.style) {
                        case 1 -> {
                            // A sawtooth that shrinks the glow by up to 12 percent and repeats
                            // every 2 units of time.
                            float swirl = 1f - 0.12f * ((t * 0.5f) % 1f);
                            billboard(buf, pose, facing, ps, 0.32f * size * swirl, 0, cr, cg, cb, 0.36f * pulse);
                            billboard(buf, pose, facing, pcore, 0.13f * size, 0, mix(0.92f, cr), mix(0.97f, cg), 1f, 0.9f);
                        }
                        case 2 -> {
                            // The product of two sines keeps flick within 0.7 to 1.0, which gives
                            // an irregular flicker.
                            float flick = 0.85f + 0.15f * Mth.sin(t * 5.3f) * Mth.sin(t * 2.1f);
                            billboard(buf, pose, facing, ps, 0.34f * size * flick, 0, cr, cg, cb, 0.42f);
                            billboard(buf, pose, facing, pcore, 0.14f * size, 0, 1f, mix(0.9f, cg), mix(0.9f, cb), 0.9f);
                        }
                        case 3 -> { // shell -> tinted glow -> rotating flare -> core
                            // The outer shell uses a fixed colour that does not depend on s.color.
                            billboard(buf, pose, facing, ps, 0.8f * size, 0, 0.54f, 0.3f, 1f, 0.16f * pulse);
                            billboard(buf, pose, facing, ps, 0.5f * size, 0, cr, cg, cb, 0.45f);
                            if (pflare != null) {
                                // The flare spins by 0.12 radians per unit of time, and its size
                                // follows pulse.
                                billboard(buf, pose, facing, pflare, 0.6f * size * pulse, t * 0.12f,
                                        mix(0.8f, cr), mix(0.8f, cg), 1f, 0.5f);
                            }
                            billboard(buf, pose, facing, pcore, 0.22f * size, 0, 1f, 0.96f, 1f, 0.95f);
                        }
                        // Covers every orb style other than 1, 2 and 3, including 21 to 23.
                        default -> {
                            billboard(buf, pose, facing, ps, 0.55f * size, 0, cr, cg, cb, 0.3f * pulse);
                            billboard(buf, pose, facing, pcore, 0.25f * size, 0, mix(0.8f, cr), mix(0.8f, cg), mix(0.8f, cb), 0.85f);
                        }
                    }
                }
                // A single small glow, with size floored at 0.5.
                case NONE -> billboard(buf, pose, facing, ps, 0.25f * Math.max(0.5f, size), 0, cr, cg, cb, 0.3f);
            }
        });
    }

    /** Whether the anime style is enabled for this visual's category. */
    private static boolean animeOn(State s) {
        // Arrows pick their category by colour tone: warm arrows use FIRE, and all others use
        // TECHNIQUES.
        return AnimeStyle.on(switch (s.visual) {
            case ARROW -> VanillaFx.tone(s.color) == VanillaFx.Tone.WARM
                    ? AnimeStyle.Category.FIRE
                    : AnimeStyle.Category.TECHNIQUES;
            case SLASH -> AnimeStyle.Category.SLASHES;
            case PLANE -> AnimeStyle.Category.SLASHES;
            case ORB -> AnimeStyle.Category.ORBS;
            default -> AnimeStyle.Category.TECHNIQUES;
        });
    }

    /** Anime cel treatment per visual; returns false when it has none (NONE
     *  other than style 40, and any other visual), so the regular path draws. */
    private static boolean anime(State s, SubmitNodeCollector c, PoseStack ps, CameraRenderState cam) {
        // The same camera-facing vector as in submit, with the same +Z fallback.
        Vec3 view = cam.pos.subtract(s.x, s.y, s.z);
        if (view.lengthSqr() < 1.0e-6) view = new Vec3(0, 0, 1); else view = view.normalize();
        switch (s.visual) {
            // The orb radius is 0.3 × size, with a floor of 0.12.
            case ORB -> AnimeTechFx.celOrb(c, ps, 0, 0, 0,
                    Math.max(0.12f, 0.3f * s.size), s.color, 1f);
            // The arrow length is floored at 0.5 and the width at 0.06.
            case ARROW -> AnimeTechFx.flameArrow(c, ps, s.dir,
                    Math.max(0.5f, 0.85f * s.size), Math.max(0.06f, 0.2f * s.size), s.color, s.time, view);
            case SLASH -> {
                Vec3 d = s.dir;
                Vec3 s_ = d.cross(new Vec3(0, 1, 0));
                if (s_.lengthSqr() < 1.0e-4) s_ = new Vec3(1, 0, 0);
                s_ = s_.normalize();
                Vec3 u = s_.cross(d).normalize();
                double a = Math.toRadians(s.roll + 90f);
                Vec3 cut = s_.scale(Math.cos(a)).add(u.scale(Math.sin(a)));
                // Same frame and cut construction as the fallback slash, without the normal.
                AnimeTechFx.crescent(c, ps, d, cut,
                        Math.max(0.5f, 0.9f * s.size), s.color, 1f, 1f);
            }
            case PLANE -> {
                Vec3 d = s.dir;
                Vec3 s_ = d.cross(new Vec3(0, 1, 0));
                if (s_.lengthSqr() < 1.0e-4) s_ = new Vec3(1, 0, 0);
                s_ = s_.normalize();
                Vec3 u = s_.cross(d).normalize();
                double a = Math.toRadians(s.roll);
                Vec3 ribbon = s_.scale(Math.cos(a)).add(u.scale(Math.sin(a)));
                // The ribbon axis uses the roll itself, without the +90 degrees used for slashes.
                AnimeTechFx.plane(c, ps, ribbon, s.size * 0.5f,
                        s.color, view);
            }
            case NONE -> {
                // Among NONE projectiles, only style 40 has an anime form (a nail drawn along the
                // travel direction).
                if (s.style != 40) return false;
                AnimeTechFx.nail(c, ps, s.dir, s.color, view);
            }
            // Any other visual returns false, so the voxel and sprite paths run.
            default -> { return false; }
        }
        return true;
    }

    /** A quad in the plane perpendicular to {@code nrm}, with its long axis
     *  along {@code xDir}. */
    private static void framed(VertexConsumer buf, PoseStack.Pose pose, TextureAtlasSprite s,
                               Vec3 xDir, Vec3 nrm, float half, float r, float g, float b, float a) {
        // Builds the frame. n is the normalised normal, x is xDir with its n component removed and
        // then normalised, and y is n × x. The quad therefore spans ±half along both in-plane
        // axes.
        Vector3f n = new Vector3f((float) nrm.x, (float) nrm.y, (float) nrm.z).normalize();
        Vector3f x = new Vector3f((float) xDir.x, (float) xDir.y, (float) xDir.z);
        x.sub(new Vector3f(n).mul(x.dot(n))).normalize();   // Gram-Schmidt onto the frame
        Vector3f y = new Vector3f(n).cross(x);
        // The UVs follow CORNERS order, so corner (−1,−1) gets U0,V1 and (1,1) gets U1,V0.
        float[] us = {s.getU0(), s.getU1(), s.getU1(), s.getU0()};
        float[] vs = {s.getV1(), s.getV1(), s.getV0(), s.getV0()};
        for (int i = 0; i < 4; i++) {
            float ox = CORNERS[i][0] * half, oy = CORNERS[i][1] * half;
            vtx(buf, pose, x.x * ox + y.x * oy, x.y * ox + y.y * oy, x.z * ox + y.z * oy,
                    us[i], vs[i], r * a, g * a, b * a);
        }
    }

    /**
     * Corner order shared by every quad helper, which keeps vertex winding and UV assignment
     * consistent.
     */
    private static final float[][] CORNERS = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};

    /** Wash c toward white by k. */
    private static float mix(float k, float c) { return c + (1 - c) * k; }

    private static void vtx(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
                            float u, float v, float r, float g, float b) {
        // Callers pass colours already multiplied by alpha. Each channel is clamped to 0..1 and
        // the vertex alpha stays at 1.
        buf.addVertex(pose, x, y, z).setUv(u, v)
                .setColor(Mth.clamp(r, 0f, 1f), Mth.clamp(g, 0f, 1f), Mth.clamp(b, 0f, 1f), 1f)
                .setLight(15728880);
    }

    private static void billboard(VertexConsumer buf, PoseStack.Pose pose, Quaternionf facing,
                                  TextureAtlasSprite s, float half, float angle,
                                  float r, float g, float b, float a) {
        billboardAt(buf, pose, facing, s, 0f, 0f, 0f, half, angle, r, g, b, a);
    }

    private static void billboardAt(VertexConsumer buf, PoseStack.Pose pose, Quaternionf facing,
                                    TextureAtlasSprite s, float ox, float oy, float oz, float half,
                                    float angle, float r, float g, float b, float a) {
        // With a zero angle the facing is used directly, with no allocation. Otherwise the copy is
        // rotated about its local z axis.
        Quaternionf q = angle == 0f ? facing : new Quaternionf(facing).rotateZ(angle);
        float[] us = {s.getU0(), s.getU1(), s.getU1(), s.getU0()};
        float[] vs = {s.getV1(), s.getV1(), s.getV0(), s.getV0()};
        Vector3f v = new Vector3f();
        for (int i = 0; i < 4; i++) {
            v.set(CORNERS[i][0] * half, CORNERS[i][1] * half, 0f);
            q.transform(v);
            vtx(buf, pose, ox + v.x, oy + v.y, oz + v.z, us[i], vs[i], r * a, g * a, b * a);
        }
    }

    /** A streak stretched along the travel axis (arrows). */
    private static void streak(VertexConsumer buf, PoseStack.Pose pose, Quaternionf facing,
                               TextureAtlasSprite s, Vec3 dir, float length, float half,
                               float r, float g, float b, float a) {
        // Orient the streak's long axis along the travel direction.
        Vector3f fwd = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        // The camera-facing axis is the facing quaternion applied to +Z, which billboardAround
        // combines with the travel direction.
        Vector3f toCam = facing.transform(new Vector3f(0, 0, 1));
        Quaternionf q = FxParticle.billboardAround(fwd, toCam);
        float[] us = {s.getU0(), s.getU1(), s.getU1(), s.getU0()};
        float[] vs = {s.getV1(), s.getV1(), s.getV0(), s.getV0()};
        Vector3f v = new Vector3f();
        for (int i = 0; i < 4; i++) {
            // Local x spans from −1.6 × length to 0.4 × length. With length 0.7 that is −1.12 to
            // 0.28, so the streak sits off centre toward negative x.
            v.set(CORNERS[i][0] * length - length * 0.6f, CORNERS[i][1] * half, 0f);
            q.transform(v);
            vtx(buf, pose, v.x, v.y, v.z, us[i], vs[i], r * a, g * a, b * a);
        }
    }

    // --- Ink pass helpers. ---

    private static @Nullable TextureAtlasSprite softSprite(FxKind kind) {
        var set = FxClientSetup.sprites(kind);
        if (set == null) return null;
        int n = kind.spriteCount();
        // For kinds that have a glow, variants is passed as the first argument instead of 0.
        // Otherwise the choice matches sprite().
        return n <= 1 ? set.first() : set.get(kind.hasGlow() ? kind.variants : 0, n - 1);
    }

    /** Round camera-facing ink disc at {@code off} from the particle origin. */
    private static void inkBillboard(VertexConsumer buf, PoseStack.Pose pose, Quaternionf facing,
                                     TextureAtlasSprite s, Vector3f off, float half, float a) {
        float[] us = {s.getU0(), s.getU1(), s.getU1(), s.getU0()};
        float[] vs = {s.getV1(), s.getV1(), s.getV0(), s.getV0()};
        Vector3f v = new Vector3f();
        for (int i = 0; i < 4; i++) {
            v.set(CORNERS[i][0] * half, CORNERS[i][1] * half, 0f);
            facing.transform(v);
            // The alpha a is passed through unchanged, and the colour is fixed inside ink().
            ink(buf, pose, off.x + v.x, off.y + v.y, off.z + v.z, us[i], vs[i], a);
        }
    }

    /** A dark streak stretched along the travel axis, offset by {@code off}. */
    private static void inkStreak(VertexConsumer buf, PoseStack.Pose pose, Quaternionf facing,
                                  TextureAtlasSprite s, Vec3 dir, float length, float half,
                                  Vector3f off) {
        Vector3f fwd = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        Vector3f toCam = facing.transform(new Vector3f(0, 0, 1));
        Quaternionf q = FxParticle.billboardAround(fwd, toCam);
        float[] us = {s.getU0(), s.getU1(), s.getU1(), s.getU0()};
        float[] vs = {s.getV1(), s.getV1(), s.getV0(), s.getV0()};
        Vector3f v = new Vector3f();
        for (int i = 0; i < 4; i++) {
            v.set(CORNERS[i][0] * length - length * 0.6f, CORNERS[i][1] * half, 0f);
            q.transform(v);
            // Same extent as streak, with the ink offset added and alpha fixed at 0.9.
            ink(buf, pose, off.x + v.x, off.y + v.y, off.z + v.z, us[i], vs[i], 0.9f);
        }
    }

    /** A dark framed quad perpendicular to {@code nrm} on the slash axes,
     *  offset by {@code off}. */
    private static void framedInk(VertexConsumer buf, PoseStack.Pose pose, TextureAtlasSprite s,
                                  Vec3 xDir, Vec3 nrm, float half, Vec3 off) {
        // Same frame construction as framed, with off added to each corner.
        Vector3f n = new Vector3f((float) nrm.x, (float) nrm.y, (float) nrm.z).normalize();
        Vector3f x = new Vector3f((float) xDir.x, (float) xDir.y, (float) xDir.z);
        x.sub(new Vector3f(n).mul(x.dot(n))).normalize();
        Vector3f y = new Vector3f(n).cross(x);
        float[] us = {s.getU0(), s.getU1(), s.getU1(), s.getU0()};
        float[] vs = {s.getV1(), s.getV1(), s.getV0(), s.getV0()};
        for (int i = 0; i < 4; i++) {
            float ox = CORNERS[i][0] * half, oy = CORNERS[i][1] * half;
            ink(buf, pose, (float) off.x + x.x * ox + y.x * oy,
                    (float) off.y + x.y * ox + y.y * oy,
                    (float) off.z + x.z * ox + y.z * oy, us[i], vs[i], 0.9f);
        }
    }

    /** An ink vertex: fixed dark RGB with alpha {@code a}, full bright. */
    private static void ink(VertexConsumer buf, PoseStack.Pose pose, float x, float y, float z,
                            float u, float v, float a) {
        // Unlike vtx, the colour here is not multiplied by alpha and the real alpha is written,
        // which suits the source-over INK pass.
        buf.addVertex(pose, x, y, z).setUv(u, v)
                .setColor(0.13725491f, 0.12941177f, 0.16470589f, a)
                .setLight(15728880);
    }
}
