package com.melberel.jjk.client.fx;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client particle primitives built from vanilla particles. Each primitive picks
 * particles from a color's {@linkplain #tone tone} and spawns them through
 * {@link #add}, which applies the camera distance, vision, style and budget checks.
 */
public final class VanillaFx {

    /**
     * Coarse color families used to pick a vanilla particle whose own color roughly matches the
     * requested RGB.
     */
    public enum Tone {
        /** Red, orange and yellow hues. */
        WARM,
        GREEN,
        BLUE,
        PURPLE,
        /** Low-saturation colors (white, gray). */
        NEUTRAL,
        /** Very dark colors. */
        DARK
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Classifies an 0xRRGGBB color (alpha bits ignored): very dark first, then low saturation,
     * then by hue band.
     */
    public static Tone tone(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        if (max < 55) {
            return Tone.DARK;
        }
        // max is at least 55 here, so the division never hits zero.
        float sat = (float) (max - min) / max;
        // Gray-ish colors are caught before the hue math, which also guarantees max - min is
        // non-zero below.
        if (sat < 0.22f) {
            return Tone.NEUTRAL;
        }
        float hue;
        if (max == r) {
            // Standard RGB-to-hue sector formula. Java's % keeps the sign, so a negative result is
            // wrapped by the check below; e.g. pure magenta-red 0xFF0080 gives about 330, which
            // stays WARM since it is at least 335 only for redder shades.
            hue = 60f * (((float) (g - b) / (max - min)) % 6f);
        } else if (max == g) {
            hue = 60f * (((float) (b - r) / (max - min)) + 2f);
        } else {
            hue = 60f * (((float) (r - g) / (max - min)) + 4f);
        }
        if (hue < 0) {
            hue += 360f;
        }
        // Warm wraps around 0 degrees: [335, 360) and [0, 65) both count, covering reds through
        // yellow-orange.
        if (hue < 65f || hue >= 335f) {
            return Tone.WARM;
        }
        if (hue < 165f) {
            return Tone.GREEN;
        }
        if (hue < 255f) {
            return Tone.BLUE;
        }
        return Tone.PURPLE;
    }

    /** Tinted dust with the scale clamped to [0.3, 4]. */
    public static DustParticleOptions dust(int rgb, float scale) {
        // Masks off alpha so only the RGB channels reach the dust color.
        return new DustParticleOptions(rgb & 0xFFFFFF, Math.max(0.3f, Math.min(4.0f, scale)));
    }

    /** Flame particle chosen by the color's tone. */
    public static ParticleOptions flame(int rgb) {
        return switch (tone(rgb)) {
            // Warm tones mix cursed fire with vanilla flames.
            case WARM -> Emit.R.nextFloat() < 0.5f
                ? Fx.cursedFire(0.12f, 7)
                : (Emit.R.nextFloat() < 0.35f ? ParticleTypes.SMALL_FLAME : ParticleTypes.FLAME);
            case GREEN -> dust(rgb, 1.0f);
            case BLUE -> ParticleTypes.SOUL_FIRE_FLAME;
            case PURPLE -> ParticleTypes.REVERSE_PORTAL;
            case NEUTRAL -> ParticleTypes.WHITE_ASH;
            case DARK -> ParticleTypes.SMOKE;
        };
    }

    /** Crit-class particle: blue and purple tones use ENCHANTED_HIT, everything else CRIT. */
    public static ParticleOptions crit(int rgb) {
        Tone t = tone(rgb);
        return (t == Tone.BLUE || t == Tone.PURPLE)
            ? ParticleTypes.ENCHANTED_HIT : ParticleTypes.CRIT;
    }

    /** The client level, or null when none is loaded. */
    private static @Nullable ClientLevel level() {
        return Minecraft.getInstance().level;
    }

    /** Spawns a particle unless it is too close to the camera, hidden by vision,
     *  filtered by the anime style, or denied by the budget. */
    public static void add(ParticleOptions particle, Vec3 pos, Vec3 vel) {
        Minecraft minecraft = Minecraft.getInstance();
        // Squared distance, so the threshold is 2.2 blocks squared (2.2 * 2.2 = 4.84); particles
        // within 2.2 blocks of the camera are dropped so they never fill the view.
        if (minecraft.gameRenderer.mainCamera().position().distanceToSqr(pos) < 4.840000000000001) {
            return;
        }
        ClientLevel level = level();
        if (!CeVision.shows(particle)) {
            return;
        }
        // While the anime style is on, only mod particles and block particles pass; every other
        // vanilla particle is suppressed.
        if (AnimeTechFx.on()
            && !(particle instanceof FxOptions)
            && !(particle instanceof BlockParticleOption)) {
            return;
        }
        // The budget is consulted last, so particles rejected by distance, vision or style never
        // spend an allowance.
        if (level == null
            || FxBudget.thin(pos.x, pos.y, pos.z)
            || !FxBudget.allow()) {
            return;
        }
        // Passes true as the force flag, so the particle is added regardless of the client's
        // particle distance and setting limits; the budget checks above are the only throttle.
        level.addParticle(particle, true, false,
            pos.x, pos.y, pos.z, vel.x, vel.y, vel.z);
    }

    public static void add(ParticleOptions particle, Vec3 pos) {
        add(particle, pos, Vec3.ZERO);
    }

    /** Scatters particles uniformly through a sphere with random velocities. */
    public static void scatter(ParticleOptions particle, Vec3 at, int count,
                               double radius, double speed) {
        for (int i = 0; i < count; i++) {
            // The cube root of a uniform radius fraction spreads points evenly through the volume
            // rather than bunching them at the center; e.g. half the points lie beyond 0.79 of the
            // radius.
            Vec3 pos = at.add(Emit.randomDir().scale(radius * Math.cbrt(Emit.R.nextDouble())));
            add(particle, pos, Emit.randomDir().scale(speed * Emit.R.nextDouble()));
        }
    }

    /** The first non-air, rendered, fluid-free block at or below a point within the
     *  scan depth, or null. */
    public static @Nullable BlockState groundState(Vec3 at, int scan) {
        ClientLevel level = level();
        if (level == null) {
            return null;
        }
        BlockPos pos = BlockPos.containing(at);
        // Scans downward at most scan blocks starting at the containing block; a scan of zero or
        // less returns null.
        for (int i = 0; i < scan; i++) {
            BlockState state = level.getBlockState(pos);
            // Air, invisible shapes and anything holding fluid are skipped, so block particles are
            // never built from water, lava or non-rendered blocks.
            if (!state.isAir()
                && state.getRenderShape() != RenderShape.INVISIBLE
                && state.getFluidState().isEmpty()) {
                return state;
            }
            pos = pos.below();
        }
        return null;
    }

    /** Block particles of the ground under a point, launched mostly along {@code dir}
     *  and never too flat. */
    public static void blockChips(Vec3 at, Vec3 dir, int count, float speed) {
        BlockState state = groundState(at, 4);
        if (state == null || count <= 0) {
            return;
        }
        BlockParticleOption opt = new BlockParticleOption(ParticleTypes.BLOCK, state);
        // A zero direction falls back to straight up instead of normalizing a zero vector.
        Vec3 baseDir = dir.lengthSqr() < 1.0e-6 ? UP : dir.normalize();
        for (int i = 0; i < count; i++) {
            Vec3 d = baseDir.add(Emit.randomDir().scale(0.8)).normalize();
            // Directions flatter than y = 0.2 are lifted to a y between 0.2 and 0.6 and
            // renormalized, so chips always leave the ground upward.
            if (d.y < 0.2) {
                d = new Vec3(d.x, 0.2 + Emit.R.nextFloat() * 0.4, d.z).normalize();
            }
            add(opt, at.add(Emit.randomDir().scale(0.3)).add(0, 0.1, 0),
                d.scale(speed * Emit.rf(0.5f, 1.2f)));
        }
    }

    /** A loose outward ring of dust pillars from the ground block, with poofs
     *  (only poofs when there is no ground). */
    public static void groundRing(Vec3 center, float radius, int count) {
        BlockState state = groundState(center.add(0, 0.2, 0), 3);
        for (int i = 0; i < count; i++) {
            // Each particle gets its own evenly spaced slot plus up to 0.6 of a slot of jitter, so
            // the ring stays roughly even without looking regular.
            double ang = (i + Emit.R.nextFloat() * 0.6) / count * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 pos = center.add(dir.scale(0.3 + radius * 0.25)).add(0, 0.15, 0);
            Vec3 vel = dir.scale(0.08 + radius * 0.035).add(0, 0.01, 0);
            if (state != null) {
                add(new BlockParticleOption(ParticleTypes.DUST_PILLAR, state),
                    pos, vel.scale(0.5).add(0, 0.15, 0));
            }
            // With ground, every fourth slot adds a poof; without ground, every slot is a poof.
            if (state == null || i % 4 == 0) {
                add(ParticleTypes.POOF, pos, vel.scale(0.6));
            }
        }
    }

    /** Close/mid-range hit: a burst of crits along the hit direction plus an
     *  occasional tinted dust mote. */
    public static void hit(Vec3 at, Vec3 dir, int color, float s) {
        ParticleOptions crit = crit(color);
        // A null direction means crits fly in random directions.
        Vec3 d = dir.lengthSqr() < 1.0e-6 ? null : dir.normalize();
        for (int i = 0; i < Emit.n(3 + 2 * s); i++) {
            Vec3 v = d == null ? Emit.randomDir()
                : d.add(Emit.randomDir().scale(0.7)).normalize();
            add(crit, at, v.scale(Emit.rf(0.4f, 0.9f)));
        }
        if (Emit.R.nextFloat() < 0.5f) {
            add(dust(color, 1.0f), at.add(Emit.randomDir().scale(0.15)));
        }
    }

    /** Landing impact: crits and poofs at the contact, heavier bursts for larger
     *  strengths, and block chips under the point. */
    public static void impact(Vec3 at, Vec3 dir, int color, float s, @Nullable Vec3 ground) {
        ParticleOptions crit = crit(color);
        for (int i = 0; i < Emit.n(4 + 4 * s); i++) {
            add(crit, at, Emit.randomDir().scale(Emit.rf(0.5f, 1.2f)));
        }
        scatter(ParticleTypes.POOF, at, Emit.n(2 + 2 * s), 0.3 * s, 0.08);
        if (s >= 1.5f) {
            scatter(ParticleTypes.EXPLOSION, at, Emit.n(1 + (s - 1.5f)), 0.4 * s, 0.0);
        }
        if (s >= 1.0f) {
            scatter(dust(color, 1.5f), at, Emit.n(3 + 2 * s), 0.5 * s, 0.05);
        }
        if (ground != null) {
            blockChips(ground, UP, Emit.n(3 + 4 * s), 0.25f + 0.08f * s);
            if (s >= 1.0f) {
                groundRing(ground, 1f + s, Emit.n(5 + 3 * s));
            }
        }
    }

    /** Explosion: a blast core (an emitter at power 6 and above), rising smoke,
     *  tone flames, lava for warm tones, and ground debris. */
    public static void explosion(Vec3 at, int color, float power, @Nullable Vec3 ground) {
        // Strength floor of 0.5; e.g. power 5 gives s = 2.
        float s = Math.max(0.5f, power / 2.5f);
        // Power 6 and up uses the single large emitter instead of a scatter of small explosions.
        if (power >= 6.0f) {
            add(ParticleTypes.EXPLOSION_EMITTER, at);
        } else {
            scatter(ParticleTypes.EXPLOSION, at, Emit.n(1 + power * 0.6f), 0.5 * s, 0.0);
        }
        for (int i = 0; i < Emit.n(3 + power); i++) {
            add(ParticleTypes.LARGE_SMOKE, at.add(Emit.randomDir().scale(0.8 * s)),
                Emit.randomDir().scale(0.04).add(0, 0.04 + Emit.R.nextFloat() * 0.05, 0));
        }
        ParticleOptions flameOpt = flame(color);
        for (int i = 0; i < Emit.n(2 + power); i++) {
            add(flameOpt, at.add(Emit.randomDir().scale(0.5 * s)), Emit.randomDir().scale(0.12 * s));
        }
        if (tone(color) == Tone.WARM) {
            scatter(ParticleTypes.LAVA, at, Emit.n(power * 0.5f), 0.4 * s, 0.0);
        }
        if (ground != null) {
            groundRing(ground, 1.5f + power * 0.8f, Emit.n(8 + 2 * power));
            blockChips(ground, UP, Emit.n(5 + 2 * power), 0.3f + 0.05f * power);
        }
    }

    /** Technique release burst: a directional gust plus poofs and tinted dust. */
    public static void release(Vec3 at, Vec3 dir, int color, float s) {
        Vec3 d = dir.lengthSqr() < 1.0e-6 ? UP : dir.normalize();
        add(s >= 1.5f ? ParticleTypes.GUST : ParticleTypes.SMALL_GUST, at.add(d.scale(0.5)));
        for (int i = 0; i < Emit.n(2 + 2 * s); i++) {
            add(ParticleTypes.POOF, at.add(d.scale(0.3)),
                d.add(Emit.randomDir().scale(0.5)).scale(Emit.rf(0.05f, 0.15f)));
        }
        for (int i = 0; i < Emit.n(2 + 2 * s); i++) {
            add(dust(color, 1.2f), at.add(Emit.randomDir().scale(0.2)), d.scale(0.1));
        }
    }

    /** Melee slash: up to four SWEEP_ATTACK particles along the arc, plus crits
     *  spread across the cut and moving forward. */
    public static void slash(Vec3 center, Vec3 fwd, Vec3 cut, int color, float s) {
        // Rounds 0.8 * s and clamps to 1..4 sweeps; e.g. s = 3 gives round(2.4) = 2.
        int sweeps = Math.max(1, Math.min(4, Math.round(s * 0.8f)));
        for (int i = 0; i < sweeps; i++) {
            // Spaces sweeps evenly from -0.6 to 0.6 along the cut; a single sweep sits at the
            // center.
            double t = sweeps == 1 ? 0 : ((i / (double) (sweeps - 1)) * 2 - 1) * 0.6;
            add(ParticleTypes.SWEEP_ATTACK,
                center.add(cut.scale(t * s)).add(fwd.scale(s * 0.3 * (1 - t * t))), Vec3.ZERO);
        }
        ParticleOptions crit = crit(color);
        for (int i = 0; i < Emit.n(3 + s); i++) {
            double t = (Emit.R.nextDouble() * 2 - 1) * 0.9;
            add(crit, center.add(cut.scale(t * s * 0.9)), fwd.scale(Emit.rf(0.2f, 0.5f)));
        }
    }

    /** Shockwave: a ground ring when the axis is near vertical and the ground is
     *  close, otherwise a CLOUD ring in the plane perpendicular to the axis. */
    public static void shockwave(Vec3 at, Vec3 axis, float radius, @Nullable Vec3 ground) {
        // A zero axis counts as vertical; the ground ring only replaces the air ring when the
        // ground is within 1.5 blocks vertically.
        boolean flat = axis.lengthSqr() < 1.0e-6 || Math.abs(axis.normalize().y) > 0.8;
        if (flat && ground != null && Math.abs(ground.y - at.y) < 1.5) {
            groundRing(ground, radius, Emit.n(6 + 2 * radius));
            return;
        }
        Vec3 normal = axis.lengthSqr() < 1.0e-6 ? UP : axis.normalize();
        // tangent and side form an orthonormal pair in the plane perpendicular to the axis, so the
        // ring lies across the axis.
        Vec3 tangent = Emit.perpendicular(normal);
        Vec3 side = normal.cross(tangent);
        int count = Emit.n(6 + 2 * radius);
        for (int i = 0; i < count; i++) {
            double angle = i / (double) count * Math.PI * 2;
            Vec3 dir = tangent.scale(Math.cos(angle)).add(side.scale(Math.sin(angle)));
            add(ParticleTypes.CLOUD, at.add(dir.scale(0.3)), dir.scale(0.05 + radius * 0.03));
        }
    }

    /** One colored flash, only for sizes of at least 3. */
    public static void flash(Vec3 at, int color, float size) {
        if (size < 3.0f) {
            return;
        }
        // Forces full alpha and keeps only the RGB of the color.
        add(ColorParticleOption.create(ParticleTypes.FLASH, 0xFF000000 | (color & 0xFFFFFF)), at);
    }

    /** Rising smoke for dark colors, clouds and poofs otherwise. */
    public static void smoke(Vec3 at, int color, float radius, int count) {
        // Besides the DARK tone, any color whose channel sum is under 300 also counts as dark, so
        // mid-dark saturated colors still get smoke.
        boolean dark = tone(color) == Tone.DARK
            || ((color >> 16) & 0xFF) + ((color >> 8) & 0xFF) + (color & 0xFF) < 300;
        for (int i = 0; i < count; i++) {
            Vec3 pos = at.add(Emit.randomDir().scale(radius * Emit.R.nextFloat()));
            Vec3 vel = Emit.randomDir().scale(0.02).add(0, 0.02 + Emit.R.nextFloat() * 0.03, 0);
            add(dark ? (i % 2 == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE)
                : (i % 2 == 0 ? ParticleTypes.CLOUD : ParticleTypes.POOF), pos, vel);
        }
    }

    /** Slowly rising tone flames, only when extras are enabled. */
    public static void embers(Vec3 at, int color, float radius, int count) {
        if (!FxBudget.extras()) {
            return;
        }
        ParticleOptions flameOpt = flame(color);
        for (int i = 0; i < count; i++) {
            Vec3 pos = at.add(Emit.randomDir().scale(radius * Emit.R.nextFloat()));
            add(flameOpt, pos, Emit.randomDir().scale(0.02).add(0, 0.02 + Emit.R.nextFloat() * 0.03, 0));
        }
    }

    /** Tinted crit sparks spraying along {@code dir} (or in all directions when
     *  {@code dir} is near zero). */
    public static void sparks(Vec3 at, Vec3 dir, int color, int count, float speed, float spread) {
        ParticleOptions crit = crit(color);
        boolean omni = dir.lengthSqr() < 1.0e-6;
        Vec3 baseDir = omni ? UP : dir.normalize();
        for (int i = 0; i < count; i++) {
            Vec3 d = omni ? Emit.randomDir()
                : baseDir.add(Emit.randomDir().scale(spread * 1.2)).normalize();
            add(crit, at, d.scale(speed * Emit.rf(1.2f, 2.4f)));
        }
    }

    /** Charge gather: portal (purple tones) or enchant particles at the center with
     *  random velocities scaled by the radius. */
    public static void gather(Vec3 center, int color, float radius, int count) {
        Tone t = tone(color);
        ParticleOptions p = t == Tone.PURPLE ? ParticleTypes.PORTAL : ParticleTypes.ENCHANT;
        for (int i = 0; i < count; i++) {
            add(p, center, Emit.randomDir().scale(radius * Emit.rf(0.6f, 1.0f)));
        }
    }

    /** One electric spark at a bolt joint. */
    public static void lightningJoint(Vec3 at) {
        add(ParticleTypes.ELECTRIC_SPARK, at, Emit.randomDir().scale(0.15));
    }

    /** Beam core: dust and end rods scattered along the segment. */
    public static void beam(Vec3 from, Vec3 to, int color, float width) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Degenerate segments are skipped, which also avoids scaling by a near-zero length.
        if (len < 1.0e-3) {
            return;
        }
        // At most 40 particles per beam.
        int count = Emit.n((float) Math.min(40.0, len * 0.8));
        // Dust scale grows with width and is capped at 2.5; e.g. width 0.5 gives 1.8.
        ParticleOptions dust = dust(color, Math.min(2.5f, 0.8f + width * 2.0f));
        for (int i = 0; i < count; i++) {
            Vec3 p = from.add(d.scale(Emit.R.nextDouble())).add(Emit.randomDir().scale(width * 0.6));
            // Every third particle is an end rod, the rest tinted dust.
            add(i % 3 == 0 ? ParticleTypes.END_ROD : dust, p, Emit.randomDir().scale(0.02));
        }
    }

    /** Black flash: a squid-ink flood with crits, an explosion, a sonic boom,
     *  electric sparks, smoke and red dust. */
    public static void blackFlash(Vec3 at, Vec3 dir, float s) {
        scatter(ParticleTypes.SQUID_INK, at, Emit.n(10 + 5 * s), 0.35 * s, 0.32);
        for (int i = 0; i < Emit.n(12 + 6 * s); i++) {
            add(ParticleTypes.CRIT, at, Emit.randomDir().scale(Emit.rf(0.7f, 1.6f)));
        }
        add(ParticleTypes.EXPLOSION, at);
        add(ParticleTypes.SONIC_BOOM, at);
        scatter(ParticleTypes.ELECTRIC_SPARK, at, Emit.n(6 + 4 * s), 0.6 * s, 0.5);
        scatter(ParticleTypes.LARGE_SMOKE, at, Emit.n(3 + 2 * s), 0.5 * s, 0.05);
        scatter(dust(0xB0001A, 2.0f), at, Emit.n(10), 0.9 * s, 0.12);
    }

    /** CLOUD wisps along a line, drifting in its direction. */
    public static void streaks(Vec3 from, Vec3 to, int count) {
        Vec3 d = to.subtract(from);
        for (int i = 0; i < count; i++) {
            // When from equals to, normalize yields a zero vector, so the wisps stay in place
            // instead of drifting.
            add(ParticleTypes.CLOUD, from.add(d.scale(Emit.R.nextDouble())), d.normalize().scale(0.05));
        }
    }

    /** Enchant glyphs rising from random points on a ring. */
    public static void glyphs(Vec3 center, float radius, int count) {
        for (int i = 0; i < count; i++) {
            double ang = Emit.R.nextDouble() * Math.PI * 2;
            Vec3 pos = center.add(Math.cos(ang) * radius, 0.1, Math.sin(ang) * radius);
            // Purely vertical velocity, so glyphs rise straight up from the ring.
            add(ParticleTypes.ENCHANT, pos, new Vec3(0, 0.6 + Emit.R.nextDouble() * 0.6, 0));
        }
    }

    /**
     * Static utility holder; not instantiable.
     */
    private VanillaFx() {}
}
