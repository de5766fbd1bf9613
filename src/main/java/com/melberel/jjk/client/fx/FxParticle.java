package com.melberel.jjk.client.fx;

import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;

import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A single configurable particle, parameterised by {@link FxKind} and the
 * flag word of its {@link FxOptions}: colour and size ramps, easing, fading,
 * orientation, lighting and motion are all selected by flags.
 * <p>
 * Glowing particles are drawn additively on the glow layer; soft ones are
 * alpha-blended. Owners may adjust a live particle through {@link #bright},
 * {@link #alpha}, {@link #follow}, {@link #sustain}, {@link #sustainTo} and
 * {@link #kill}; {@link #frame} pins the quad to a fixed orientation.
 */
public class FxParticle extends SingleQuadParticle {

    /** Packed light value for full brightness. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /** Scale applied to additive colour before it is clamped. */
    private static final float GLOW_SCALE = 0.8f;

    private final FxKind kind;
    private final SpriteSet sprites;
    private final int flags;
    private final boolean soft;
    private final int variant;

    // Start and end colour, precomputed once instead of unpacked every frame.
    private final float r0, g0, b0, r1, g1, b1;
    private float s0, s1;
    private final float spin;
    private final Vector3f axis;

    // Curl-in path: set only when flag 0x400 is present.
    private @Nullable Vec3 start;
    private @Nullable Vec3 target;
    private float swirlPhase;

    private final boolean dustlike;

    public static int vanillaLensCut;

    /** Only filled when the jjk.autotest property is set: the class, method and line that emitted this. */
    public String debugOrigin = "";

    private @Nullable Supplier<Vec3> anchor;
    private boolean sustained;
    private float intensityO = 1f;

    // tick() runs at 20 Hz and extract() at frame rate; flicker is
    // interpolated between its previous and current tick values.
    private float flicker = 1f, flickerO = 1f;
    public float intensity = 1f, opacity = 1f;

    /** Fixed world-space orientation set by {@link #frame}; null means the flags decide. */
    private @Nullable Quaternionf frame;

    /** Multiplier on the travel distance added to the size of stretched particles. */
    public float stretch = 1.4f;

    /** Keeps the particle alive until it is killed; intensity and size then follow {@link #sustainTo}. */
    public FxParticle sustain() {
        this.sustained = true;
        this.lifetime = Integer.MAX_VALUE / 4;
        this.intensityO = intensity;
        return this;
    }

    /**
     * Follow a moving source instead of flying off under client physics. The
     * particle is removed once the supplier returns null.
     */
    public FxParticle follow(Supplier<@Nullable Vec3> pos) {
        this.anchor = pos;
        this.hasPhysics = false;
        var p = pos.get();
        if (p != null) {
            setPos(p.x, p.y, p.z);
            xo = p.x;
            yo = p.y;
            zo = p.z;
        }
        return this;
    }

    private float sizeMulO = 1f, sizeMul = 1f;

    /**
     * Sets new intensity and size multiplier values for a sustained particle.
     * The previous values are kept so extract() can interpolate between them.
     */
    public void sustainTo(float intensity, float sizeMul) {
        this.intensityO = this.intensity;
        this.intensity = intensity;
        this.sizeMulO = this.sizeMul;
        this.sizeMul = sizeMul;
    }

    /** Remove — for sustained particles that outlive the source. */
    public void kill() {
        remove();
    }

    public FxParticle(ClientLevel level, double x, double y, double z,
            double vx, double vy, double vz, FxOptions o, SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.kind = o.kind();
        this.sprites = sprites;
        this.flags = o.flags();
        this.dustlike = (o.flags() & 0x800) != 0;

        // Flag 4, or two near-black colours, count as dark. Kinds that are
        // soft by default stay soft unless flag 0x2000 is set; the others
        // turn soft when dark.
        boolean unlit = (o.flags() & 4) != 0
                || lum(o.color()) < 0.05f && lum(o.color2()) < 0.05f;
        // Flag 0x8000 forces soft on any kind, and a kind without glow is always soft. For
        // soft-by-default kinds, flag 0x2000 is the only way back to glowing, and darkness is
        // ignored. For other kinds, darkness alone makes them soft, because an additive near-black
        // quad would add almost no light.
        this.soft = !kind.hasGlow() || (o.flags() & 0x8000) != 0
                || (kind.softByDefault ? (o.flags() & 0x2000) == 0 : unlit);
        // The variant is random only when flag 0x4000 is set and the kind has more than one
        // variant. Otherwise it is 0, which both spriteAt and the anime pair index rely on.
        this.variant = (o.flags() & 0x4000) != 0 && kind.variants > 1
                ? random.nextInt(kind.variants)
                : 0;

        // Jitter scales both colours by the same factor, so the ramp keeps its shape and only
        // darkens by up to 14%.
        float jitter = dustlike ? 0.86f + random.nextFloat() * 0.14f : 1f;
        this.r0 = (o.color() >> 16 & 0xff) / 255f * jitter;
        this.g0 = (o.color() >> 8 & 0xff) / 255f * jitter;
        this.b0 = (o.color() & 0xff) / 255f * jitter;
        this.r1 = (o.color2() >> 16 & 0xff) / 255f * jitter;
        this.g1 = (o.color2() >> 8 & 0xff) / 255f * jitter;
        this.b1 = (o.color2() & 0xff) / 255f * jitter;
        this.s0 = o.size();
        this.s1 = o.size2();
        // The lifetime is kept at 1 or more because tick and extract divide by it. A zero or
        // negative life would give infinite or negative t.
        this.lifetime = Math.max(1, o.life());
        this.gravity = o.gravity();
        this.friction = o.drag();
        this.spin = o.spin();
        this.axis = new Vector3f(o.ax(), o.ay(), o.az());
        this.hasPhysics = (o.flags() & 0x100) != 0;
        // With flag 0x200 the starting roll is random, anywhere up to a full turn in radians, and
        // o.roll() is ignored. oRoll is then copied so the first frame does not interpolate from
        // 0.
        this.roll = (o.flags() & 0x200) != 0
                ? random.nextFloat() * 6.2831855f
                : o.roll();
        this.oRoll = this.roll;

        setSize(0.05f, 0.05f);

        // Dust-like particles (smoke, steam): damped and capped emitter
        // velocity with a little noise and upward drift, randomised size and
        // lifetime, and drag so they never coast forever.
        if (dustlike) {
            // The emitter velocity is first damped to 35%, then capped at a speed of 0.08. For
            // example, (0.5, 0, 0) becomes 0.175 and is then cut to 0.08.
            Vec3 v = new Vec3(vx, vy, vz).scale(0.35);
            double sp = v.length();
            if (sp > 0.08) v = v.scale(0.08 / sp);       // bounded — no jets
            this.xd = v.x + random.nextGaussian() * 0.006;
            this.yd = v.y + random.nextGaussian() * 0.006 + 0.004; // slight rise
            this.zd = v.z + random.nextGaussian() * 0.006;

            this.s0 *= 0.75f + random.nextFloat() * 0.4f;
            // Dust keeps a constant base size, so size2 is ignored. Its shrink comes from the
            // smoothstep in extract instead.
            this.s1 = this.s0;
            // The lifetime is randomised between 0.6 and 1.4 times its value, with a floor of 4
            // ticks. A life of 10 gives 6 to 13 ticks.
            this.lifetime = Math.max(4,
                    (int) (this.lifetime * (0.6f + random.nextFloat() * 0.8f)));

            // Friction at or near 1 would let dust drift without slowing, so it is replaced by
            // 0.9.
            if (this.friction >= 0.999f) this.friction = 0.9f;
        } else {
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
        }

        // Curl-in: travel from the spawn point to the (ax, ay, az) target
        // instead of moving ballistically.
        if ((o.flags() & 0x400) != 0) {
            this.start = new Vec3(x, y, z);
            // For curl-in particles, (ax, ay, az) is an absolute target position, not a direction.
            // The same fields still feed the axis, so flag modes 1 and 3 would read it as a
            // direction.
            this.target = new Vec3(o.ax(), o.ay(), o.az());
            this.swirlPhase = random.nextFloat() * 6.2831855f;
            // Physics is turned off because tick sets the position directly, so collision would
            // fight the scripted path.
            this.hasPhysics = false;
        }

        // The sprite for t = 0 is picked only after variant and soft are known, since spriteAt
        // depends on both.
        this.setSprite(spriteAt(0f));

        // Debug only: record the first mod frame on the stack outside this
        // class and the emit helper, so tests can attribute the particle.
        if (Boolean.getBoolean("jjk.autotest")) {
            for (StackTraceElement se : Thread.currentThread().getStackTrace()) {
                String c = se.getClassName();
                // The stack walk skips this class and the Emit helper so the recorded origin is
                // the code that asked for the effect. If nothing matches, debugOrigin stays empty.
                if (c.startsWith("com.melberel") && !c.endsWith("FxParticle")
                        && !c.endsWith(".Emit")) {
                    this.debugOrigin = c.substring(c.lastIndexOf('.') + 1)
                            + "." + se.getMethodName() + ":" + se.getLineNumber();
                    break;
                }
            }
        }
    }

    /** Rec. 709 luminance of a packed RGB colour, 0..1. */
    private static float lum(int rgb) {
        return (0.2126f * (rgb >> 16 & 0xff) + 0.7152f * (rgb >> 8 & 0xff)
                + 0.0722f * (rgb & 0xff)) / 255f;
    }

    /**
     * Adopt an orthonormal frame: {@code x} lying in the surface, {@code z}
     * out of it. The quad then keeps that orientation instead of facing the
     * camera.
     */
    public FxParticle frame(Vec3 x, Vec3 z) {
        Vector3f zz = new Vector3f((float) z.x, (float) z.y, (float) z.z);
        // A zero normal falls back to +Y so that normalize does not produce NaN.
        if (zz.lengthSquared() < 1e-6f) zz.set(0, 1, 0);
        zz.normalize();
        Vector3f xx = new Vector3f((float) x.x, (float) x.y, (float) x.z);
        // Gram-Schmidt step: removing x's component along z makes the matrix orthonormal, which
        // setFromNormalized requires. If x is parallel to z, any perpendicular is used instead.
        xx.sub(new Vector3f(zz).mul(xx.dot(zz))); // must be perpendicular
        if (xx.lengthSquared() < 1e-6f) xx = perpendicular(zz);
        xx.normalize();
        // Using z × x gives a right-handed frame (x, y, z), so the quaternion is a proper rotation
        // with no mirroring.
        Vector3f yy = new Vector3f(zz).cross(xx);
        this.frame = new Quaternionf().setFromNormalized(
                new Matrix3f(xx.x, xx.y, xx.z, yy.x, yy.y, yy.z, zz.x, zz.y, zz.z));
        return this;
    }

    /** Scale how bright this particle paints. */
    public FxParticle bright(float k) {
        this.intensity = k;
        return this;
    }

    /** Scale this particle's own opacity. */
    public FxParticle alpha(float a) {
        this.opacity = a;
        return this;
    }

    /**
     * Smoke steps through its frames over its life; other kinds use their
     * variant, offset into the soft block when a glowing kind renders soft.
     */
    private TextureAtlasSprite spriteAt(float t) {
        int count = kind.spriteCount();
        // Smoke picks a frame by life fraction, clamped so that t = 1 does not index past the last
        // frame. Other kinds skip `variants` sprites to reach the soft block.
        int index = kind == FxKind.SMOKE
                ? Mth.clamp((int) (t * count), 0, count - 1)
                : variant + (soft && kind.hasGlow() ? kind.variants : 0);
        // The second argument is the last valid index, which includes the anime sprites stored
        // after the regular ones.
        return sprites.get(index, total(kind) - 1);
    }

    /** Number of anime-style sprites stored after a kind's regular sprites. */
    static int animeSprites(FxKind k) {
        return switch (k) {
            case GLOW -> 1;
            // This count must match the sprite layout. anime(pair + 1) reads the second sprite of
            // each pair, and a wrong count would read into another kind's sprites or clamp.
            case CORE, MOTE, RING, SHOCKWAVE, SPARK, FLARE, SLASH -> 2;
            case BOLT, WISP -> 2 * k.variants;
            case SMOKE -> 8;
            default -> 0;
        };
    }

    static int total(FxKind k) {
        return k.spriteCount() + animeSprites(k);
    }

    private TextureAtlasSprite anime(int i) {
        return sprites.get(kind.spriteCount() + i, total(kind) - 1);
    }

    /**
     * Anime-style drawing. Returns true when this particle has been handled
     * (drawn or deliberately skipped), false to fall back to the regular quad.
     */
    private boolean animeExtract(QuadParticleRenderState state, Camera camera, Quaternionf q, float pt,
            float r, float g, float b, float a, float bright) {
        double px = Mth.lerp(pt, xo, x);
        double py = Mth.lerp(pt, yo, y);
        double pz = Mth.lerp(pt, zo, z);
        // The alpha here mirrors the one computed in extract. Volumes get opacity for soft
        // particles and intensity boosted by 1.25 for glowing ones.
        float volumeAlpha = soft
                ? a * opacity * (sustained ? Math.min(1f, bright) : 1f)
                : a * Math.min(1f, bright * 1.25f);
        // identityHashCode gives the volume system a stable per-particle key across frames.
        if (AnimeVolumes.take(kind, flags, px, py, pz, quadSize, r, g, b, volumeAlpha,
                x - xo, y - yo, z - zo, System.identityHashCode(this))) {
            return true;
        }
        // Kinds with no anime sprites return false, so the regular quad is drawn instead.
        if (animeSprites(kind) == 0) return false;

        Vec3 cam = camera.position();
        float rx = (float) (px - cam.x);
        float ry = (float) (py - cam.y);
        float rz = (float) (pz - cam.z);
        int light = getLightCoords(pt);

        if (kind == FxKind.GLOW) {
            // Soft GLOW particles have no anime drawing, so they fall back to the regular quad.
            if (soft) return false;
            float k = a * bright * GLOW_SCALE;
            if (k <= 0.004f) return true;
            quad(state, FxRender.GLOW, anime(0), q, rx, ry, rz, quadSize,
                    Math.min(1f, r * k), Math.min(1f, g * k), Math.min(1f, b * k), 1f, light);
            return true;
        }

        // Hard-edged alpha: faint particles drop out, the rest saturate fast.
        float cel = a < 0.15f ? 0f : Math.min(1f, a * 1.6f);
        // Smoke steps through 8 anime frames over its life, clamped to 0..7. BOLT and WISP use the
        // pair for their variant, so variant 1 starts at sprite 2.
        int pair = kind == FxKind.SMOKE
                ? Mth.clamp((int) (Mth.clamp((age + pt) / lifetime, 0f, 1f) * 8f), 0, 7)
                : kind == FxKind.BOLT || kind == FxKind.WISP ? variant * 2 : 0;

        if (soft) {
            float al = cel * opacity * (sustained ? Math.min(1f, bright) : 1f);
            if (al >= 0.1f) {
                quad(state, FxRender.SOFT, anime(pair), q, rx, ry, rz, quadSize, r, g, b, al, light);
            }
            return true;
        }

        float body = Math.min(1f, cel * Math.min(1f, bright * 1.25f));
        boolean round = kind == FxKind.CORE || kind == FxKind.MOTE || kind == FxKind.FLARE || kind == FxKind.WISP;
        if (round) {
            // Faint halo behind round kinds, taken from the glow kind's sprites.
            float k = a * bright * GLOW_SCALE * 0.45f;
            // The halo is drawn only if the GLOW kind's sprites are registered, and it uses the
            // first anime sprite of GLOW.
            if (k > 0.004f && FxClientSetup.sprites(FxKind.GLOW) instanceof SpriteSet gs) {
                quad(state, FxRender.GLOW, gs.get(FxKind.GLOW.spriteCount(), total(FxKind.GLOW) - 1), q,
                        rx, ry, rz, quadSize * 1.9f,
                        Math.min(1f, r * k), Math.min(1f, g * k), Math.min(1f, b * k), 1f, light);
            }
        }
        // The halo is drawn before this check, so a faint round particle can still show its halo.
        if (body < 0.1f) return true;
        quad(state, FxRender.SOFT, anime(pair), q, rx, ry, rz, quadSize, r, g, b, body, light);
        if (kind != FxKind.SMOKE) {
            // Second sprite of the pair: the highlight, tinted towards white.
            quad(state, FxRender.SOFT, anime(pair + 1), q, rx, ry, rz, quadSize,
                    Mth.lerp(0.85f, r, 1f), Mth.lerp(0.85f, g, 1f), Mth.lerp(0.85f, b, 1f), body, light);
        }
        return true;
    }

    private static void quad(QuadParticleRenderState state, SingleQuadParticle.Layer layer, TextureAtlasSprite s,
            Quaternionf q, float x, float y, float z, float size, float r, float g, float b, float a, int light) {
        state.add(layer, x, y, z, q.x, q.y, q.z, q.w, size, s.getU0(), s.getU1(), s.getV0(), s.getV1(),
                ARGB.colorFromFloat(a, r, g, b), light);
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        oRoll = roll;
        flickerO = flicker;

        // age is incremented even on the tick that removes the particle. A life of 1 shows for
        // ticks 0 and 1.
        if (age++ >= lifetime) {
            remove();
            return;
        }

        float t = (float) age / lifetime;

        // An anchor takes precedence over curl-in and ballistic motion. follow() also turns
        // physics off.
        if (anchor != null) {
            Vec3 p = anchor.get();
            if (p == null) {
                remove();
                return;
            }
            setPos(p.x, p.y, p.z);
        } else if (start != null && target != null) {
            // Curl-in: eased travel from start to target, spiralling around
            // the travel axis with a radius that shrinks as it arrives.
            float e = t * t * (2.2f - 1.2f * t);
            Vec3 path = target.subtract(start);
            Vec3 pos = start.add(path.scale(e));
            double len = path.length();
            // The swirl is skipped when start and target nearly coincide, since the direction
            // would be undefined.
            if (len > 0.001) {
                Vector3f d = new Vector3f((float) (path.x / len), (float) (path.y / len), (float) (path.z / len));
                Vector3f u = perpendicular(d);
                Vector3f w = new Vector3f(d).cross(u);
                float th = swirlPhase + t * 4.5f;
                // The spiral radius starts at 18% of the path length and reaches 0 at the target.
                // A path of 10 blocks starts with a radius of 1.8.
                float rad = (float) (len * 0.18 * (1 - e));
                pos = pos.add((u.x * Mth.cos(th) + w.x * Mth.sin(th)) * rad,
                              (u.y * Mth.cos(th) + w.y * Mth.sin(th)) * rad,
                              (u.z * Mth.cos(th) + w.z * Mth.sin(th)) * rad);
            }
            setPos(pos.x, pos.y, pos.z);
        } else {
            // Ballistic: gravity pulls down, drag resists the whole velocity.
            this.yd -= 0.04 * gravity;
            this.move(xd, yd, zd);
            xd *= friction;
            yd *= friction;
            zd *= friction;
            // Ground friction is applied only with physics on, because onGround is only meaningful
            // when collisions run.
            if (this.onGround && this.hasPhysics) {
                xd *= 0.6;
                zd *= 0.6;
            }
        }

        roll += spin;

        // Both fade bits set: random per-tick flicker.
        if ((flags & 0xc0) == 0xc0) {
            flicker = 0.62f + random.nextFloat() * 0.38f;
        }

        if (kind == FxKind.SMOKE) {
            setSprite(spriteAt(t));
        }
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float pt) {
        // Sustained particles render as at t = 0; their age is meaningless.
        float t = sustained ? 0f : Mth.clamp((age + pt) / lifetime, 0f, 1f);

        float size = dustlike
                ? s0 * (1f - 0.85f * smoothstep(0.5f, 1.0f, t))
                      * Mth.clamp((age + pt) * 0.5f + 0.3f, 0f, 1f)  // pop in
                : Mth.lerp(ease(t), s0, s1);

        // A sustained particle's size follows s0 times the sustainTo multiplier and ignores the
        // ramp.
        if (sustained) size = s0 * Mth.lerp(pt, sizeMulO, sizeMul);

        // Colour moves from the start colour to the end colour over the life.
        float ct = smoothstep(0f, 1f, t);
        float r = Mth.lerp(ct, r0, r1);
        float g = Mth.lerp(ct, g0, g1);
        float b = Mth.lerp(ct, b0, b1);
        if ((flags & 0x1000) != 0) {
            float heat = smoothstep(0f, 0.35f, t); // white for the first third
            r = Mth.lerp(heat, 1f, r);
            g = Mth.lerp(heat, 1f, g);
            b = Mth.lerp(heat, 1f, b);
        } else if (dustlike && !soft) {
            // Glowing dust starts slightly lightened and settles to its colour.
            float cool = smoothstep(0f, 0.3f, t);
            r = Mth.lerp(cool, Math.min(1f, r + 0.35f), r);
            g = Mth.lerp(cool, Math.min(1f, g + 0.35f), g);
            b = Mth.lerp(cool, Math.min(1f, b + 0.35f), b);
        }

        // Stretched orientation: grow with the distance covered last tick,
        // so fast particles streak and slow ones stay compact.
        if ((flags & 3) == 2) {
            double sx = x - xo, sy = y - yo, sz = z - zo;
            // The streak length uses raw distance per tick without interpolation. A particle
            // moving 0.5 per tick grows by 0.7 at the default stretch.
            size += (float) Math.sqrt(sx * sx + sy * sy + sz * sz) * stretch;
        }

        if (size <= 0.001f) return;

        // Fade out particles that come too close to the camera.
        float lens = lensFade(camera, pt, size);
        if (lens <= 0f) return;

        float life = sustained ? 1f : fade(t);
        float a = life * Mth.lerp(pt, flickerO, flicker) * lens;
        float bright = sustained ? Mth.lerp(pt, intensityO, intensity) : intensity;

        // Alpha-blended: the colour is as given.
        // Additive: colour is light — scale brightness and saturate.
        if (soft) {
            // Sustained soft particles also take intensity as opacity.
            rCol = r;
            gCol = g;
            bCol = b;
            alpha = Mth.clamp(a * opacity * (sustained ? Math.min(1f, bright) : 1f), 0f, 1f);
            if (alpha < 0.1f) return;
        } else {
            // Skip particles too dim to see.
            float k = a * bright * GLOW_SCALE;
            if (k <= 0.004f) return;
            rCol = Math.min(1f, r * k);
            gCol = Math.min(1f, g * k);
            bCol = Math.min(1f, b * k);
            // The additive layer ignores alpha, so brightness is carried entirely by the scaled
            // colour.
            alpha = 1f;
        }
        // quadSize is set before animeExtract because it reads quadSize directly.
        quadSize = size;

        Quaternionf q = orientation(camera, pt);

        // Anime style, when enabled for this kind's category, draws the
        // particle itself; otherwise the regular quad is drawn.
        if (AnimeStyle.on(AnimeTechFx.category(kind))
                && animeExtract(state, camera, q, pt, r, g, b, a, bright)) {
            return;
        }

        extractRotatedQuad(state, camera, q, pt);
    }

    /**
     * Fade a particle out as it closes on the camera: invisible within
     * {@code size + 0.5} blocks, fully visible one block beyond that.
     *
     * @param dist camera-to-particle distance.
     * @param size its size, in blocks.
     */
    public static float lensFade(double dist, float size) {
        double min = 0.5 + size;
        // For example, with size 0.2, a particle nearer than 0.7 is hidden, and beyond 1.7 it is
        // fully visible.
        if (dist <= min) return 0f;
        if (dist >= min + 1) return 1f;
        return smoothstep(0, 1, (float) (dist - min));
    }

    private float lensFade(Camera camera, float pt, float size) {
        Vec3 pos = camera.position();
        double dx = Mth.lerp(pt, xo, x) - pos.x;
        double dy = Mth.lerp(pt, yo, y) - pos.y;
        double dz = Mth.lerp(pt, zo, z) - pos.z;
        return lensFade(Math.sqrt(dx * dx + dy * dy + dz * dz), size);
    }

    /** World-space rotation for this particle. */
    private Quaternionf orientation(Camera camera, float pt) {
        float roll = Mth.lerp(pt, this.oRoll, this.roll);

        // A frame set through frame() overrides the flags.
        if (frame != null) return new Quaternionf(frame).rotateZ(roll);

        return switch (flags & 3) {
            case 1 -> {
                // Lie flat in the plane whose normal is the axis.
                Vector3f n = new Vector3f(axis);
                if (n.lengthSquared() < 1e-6f) n.set(0, 1, 0);
                n.normalize();
                yield new Quaternionf()
                        .rotationTo(0, 0, 1, n.x, n.y, n.z)
                        .rotateZ(roll);
            }
            case 2, 3 -> {
                // Long axis along the travel direction (2) or the fixed axis
                // (3), with the quad plane turned towards the camera.
                Vector3f dir;
                if ((flags & 3) == 3) {
                    dir = new Vector3f(axis);
                } else {
                    dir = new Vector3f((float) (x - xo), (float) (y - yo), (float) (z - zo));
                    // When the particle did not move last tick, for example while anchored or on
                    // the ground, the velocity supplies the direction.
                    if (dir.lengthSquared() < 1e-8f) dir.set((float) xd, (float) yd, (float) zd);
                }
                if (dir.lengthSquared() > 1e-8f) {
                    Vec3 cam = camera.position();
                    Vector3f toCam = new Vector3f(
                            (float) (cam.x - Mth.lerp(pt, xo, x)),
                            (float) (cam.y - Mth.lerp(pt, yo, y)),
                            (float) (cam.z - Mth.lerp(pt, zo, z)));
                    yield billboardAround(dir.normalize(), toCam);
                }
                // With no usable direction, this falls back to a plain camera-facing billboard.
                Quaternionf q = new Quaternionf(camera.rotation());
                if (roll != 0f) q.rotateZ(roll);
                yield q;
            }
            default -> {
                Quaternionf q = new Quaternionf(camera.rotation());
                if (roll != 0f) q.rotateZ(roll);
                yield q;
            }
        };
    }

    /**
     * Orient so the particle's local +X (the quad's long axis) = {@code x}, and
     * its plane's normal (+Z) faces as much of {@code toCam} as possible.
     */
    static Quaternionf billboardAround(Vector3f x, Vector3f toCam) {
        // toCam is projected onto the plane perpendicular to x. If the camera lies along x, an
        // arbitrary perpendicular is used.
        Vector3f z = new Vector3f(toCam).sub(new Vector3f(x).mul(toCam.dot(x)));
        if (z.lengthSquared() < 1e-6f) z = perpendicular(x);
        z.normalize();
        Vector3f y = new Vector3f(z).cross(x);
        return new Quaternionf().setFromNormalized(new Matrix3f(
                x.x(), x.y(), x.z(), y.x(), y.y(), y.z(), z.x(), z.y(), z.z()));
    }

    /** Any unit vector perpendicular to {@code v}. */
    static Vector3f perpendicular(Vector3f v) {
        // The helper axis is switched when v is near ±Y, so the cross product does not collapse
        // towards zero.
        Vector3f other = Math.abs(v.y()) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        return new Vector3f(v).cross(other).normalize();
    }

    private float ease(float t) {
        return switch (flags & 0x30) {
            case 0x10 -> 1f - (1f - t) * (1f - t) * (1f - t);
            case 0x20 -> t * t * t;
            // Back ease-out over the first 35% of life: overshoots, then settles.
            case 0x30 -> {
                float c1 = 1.70158f, c3 = c1 + 1f;
                // u runs from -1 to 0 over the first 35% of life and then stays at 0, so the ease
                // holds at 1 afterwards. It overshoots past 1 before settling.
                float u = Math.min(1f, t / 0.35f) - 1f;
                yield 1f + c3 * u * u * u + c1 * u * u;
            }
            default -> t;
        };
    }

    private float fade(float t) {
        return switch (flags & 0xc0) {
            case 0x40 -> (1f - t) * (1f - t); // born bright, fades out
            // Mode 0x80 fades in over 10% of life and holds until 72% before fading out. The
            // default peaks sooner, then fades from 45%.
            case 0x80 -> smoothstep(0, .1f, t) * (1 - smoothstep(.72f, 1, t)); // long hold
            default -> smoothstep(0, .12f, t) * (1 - smoothstep(.45f, 1, t)); // short flash
        };
    }

    private static float smoothstep(float e0, float e1, float x) {
        // This requires e1 != e0; equal edges would divide by zero.
        float t = Mth.clamp((x - e0) / (e1 - e0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Soft particles are alpha-blended; the rest draw on the additive glow layer. */
    @Override
    protected net.minecraft.client.particle.SingleQuadParticle.Layer getLayer() {
        return soft ? FxRender.SOFT : FxRender.GLOW;
    }

    /** Full bright unless flag 8 asks for the world's lighting. */
    @Override
    protected int getLightCoords(float partialTicks) {
        return (flags & 8) != 0 ? super.getLightCoords(partialTicks) : FULL_BRIGHT;
    }

    public FxKind kind() {
        return kind;
    }
}
