package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.fx.AnimeHint;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ten Shadows shapes -- shared FX palettes and composite effect builders.
 */
final class ShadowFx {

    /** Silhouette ink -- near-black */
    static final int INK = 0x07050C;
    /**
     * Deepest tone, used where the darkness should read as bottomless: pool hearts and the
     * fade-out end of droplets and rings.
     */
    static final int INK_DEEP = 0x020104;
    /** Rim light around the pools */
    static final int RIM = 0x4A38A8;
    /**
     * Brighter rim tone, used for glints and the geyser's lit ring so they stand out against RIM.
     */
    static final int RIM_HOT = 0x7A66F0;
    /** Cold sheen -- moon on water */
    static final int SHEEN = 0x2A2444;
    /** Soul-violet accent */
    static final int VIOLET = 0x8A7AFF;

    static final Vec3 UP = Fx.UP;

    /** A dark droplet arcing off whatever it touched */
    static FxOptions droplet(float size, int life) {
        return Fx.particle(FxKind.MOTE).color(INK).to(INK_DEEP)
                .size(size, size * 0.35F).life(life).gravity(0.9F).drag(0.98F).dark().build();
    }

    /** A tiny glint scattered with the drops */
    static FxOptions glint(int life) {
        return Fx.particle(FxKind.MOTE).color(RIM_HOT).to(RIM)
                .size(0.035F, 0.0F).life(life).gravity(0.8F).drag(0.98F).glowing().build();
    }

    /** A drip falling from a surface -- for the gentlest wetness */
    static FxOptions drip() {
        return Fx.particle(FxKind.MOTE).color(INK).size(0.07F, 0.02F).life(14).gravity(0.45F).drag(0.95F).dark().build();
    }

    /** A dark ring skating flat on the surface */
    static FxOptions ripple(double radius, int life) {
        // The ring size is radius / 0.8, so a radius of 1.0 gives an end size of 1.25; the other
        // rings here use the same divisor.
        return Fx.particle(FxKind.RING).color(0x0C0916).to(INK_DEEP)
                .size(0.1F, (float) (radius / 0.8)).life(life).flat(UP).easeOut().drag(0.0F).dark().build();
    }

    /** The same ring, but lit in the given color */
    static FxOptions rimRipple(double radius, int life, int color) {
        return Fx.particle(FxKind.RING).color(color).to(INK)
                .size(0.1F, (float) (radius / 0.8)).life(life).flat(UP).easeOut().drag(0.0F).build();
    }

    /** Dark vapor hanging where a wet thing stands */
    static FxOptions mist(float size, int life) {
        return Fx.particle(FxKind.SMOKE).color(0x0E0A18).to(INK_DEEP)
                .size(size * 0.5F, size * 1.6F).life(life).gravity(-0.03F).drag(0.94F).easeOut().dark().build();
    }

    /**
     * A shadow pool: a flat darkness, blackest at the heart, with a lit ring at the rim,
     * a small off-center sheen and one ring traveling outward.
     */
    static void pool(ServerLevel level, Vec3 at, double radius, int life, boolean sound) {
        float r = (float) radius;
        // Lifted 0.04 so the flat layers sit above the ground; each later layer is lifted another
        // 0.01 so they draw in a fixed order.
        Vec3 p = at.add(0, 0.04, 0);
        // The darkness itself, slightly wider than the rim
        Fx.one(level, Fx.particle(FxKind.GLOW).color(INK).size(0.15F * r, 1.3F * r)
                .life(life).flat(UP).easeOut().hold().dark().anime(6).build(), p, Vec3.ZERO);
        // The inner layers are grouped under one anime hint scope, separate from the outer
        // darkness that carries its own anime(6).
        AnimeHint.scope(1, () -> {
            // A deeper heart gathered at the center
            Fx.one(level, Fx.particle(FxKind.GLOW).color(INK_DEEP).size(0.1F * r, 0.85F * r)
                    .life(life).flat(UP).easeOut().hold().dark().build(), p.add(0, 0.01, 0), Vec3.ZERO);
            // The lit rim -- the Ten Shadows signature
            Fx.one(level, Fx.particle(FxKind.RING).color(RIM).to(0x251A58)
                    .size(0.1F * r, r * 1.02F / 0.8F).life(life).flat(UP).easeOut().hold().build(),
                    p.add(0, 0.02, 0), Vec3.ZERO);
            // Cold sheen off to one side
            Fx.one(level, Fx.particle(FxKind.GLOW).color(SHEEN)
                    .size(0.05F * r, 0.42F * r).life((int) (life * 0.8F)).flat(UP).easeOut().hold()
                    .build(), p.add(0.28 * r, 0.03, -0.22 * r), Vec3.ZERO);
        });
        // One ring traveling off the rim
        Fx.one(level, ripple(radius * 1.1, 18), p.add(0, 0.015, 0), Vec3.ZERO);
        if (sound) {
            // Volume grows with the pool and is capped: a radius of 1 gives 1.0, and any radius of
            // 5 or more gives 2.2.
            Sfx.play(level, at, TenShadowsTechnique.POOL, (float) Math.min(2.2, 0.7 + radius * 0.3));
        }
    }

    /**
     * A splash: fake obsidian chunks and a crown of droplets thrown up, with rings running outward.
     */
    static void splash(ServerLevel level, Vec3 at, double radius, int count, float speed) {
        Vec3 surface = at.add(0, 0.1, 0);
        // One chunk per six droplets, with at least one, so a small count still throws a chunk.
        Fx.fakeBlocks(level, surface, Blocks.OBSIDIAN.defaultBlockState(), Math.max(1, count / 6),
                0.07F + 0.03F * (float) radius, 0.3F + speed, 26, false);
        // The crown of droplets
        Fx.cone(level, droplet(0.075F, 26), surface, UP, 0.55F, count, speed);
        // Glints are about a fifth of the droplets, never fewer than two.
        Fx.cone(level, glint(18), surface, UP, 0.6F, Math.max(2, count / 5), speed * 0.9F);
        // The rings running off after it
        Fx.one(level, ripple(radius * 1.6, 16), surface.add(0, -0.04, 0), Vec3.ZERO);
        Fx.one(level, rimRipple(radius * 1.8, 14, RIM), surface.add(0, -0.03, 0), Vec3.ZERO);
    }

    /**
     * A geyser -- something heavy torn up out of the surface: a narrow column of droplets,
     * fake obsidian chunks, a wider spray, hanging mist and rings racing outward.
     */
    static void geyser(ServerLevel level, Vec3 at, double radius, int count, float speed) {
        Vec3 surface = at.add(0, 0.2, 0);
        // The column itself
        Fx.cone(level, droplet(0.11F, 40), surface, UP, 0.22F, count, speed);
        // Chunks start 0.1 above the column base and are thrown 10% faster than the column, so
        // they lead the spray.
        Fx.fakeBlocks(level, surface.add(0, 0.1, 0), Blocks.OBSIDIAN.defaultBlockState(),
                Math.max(2, count / 10), 0.1F + 0.04F * (float) radius, speed * 1.1F, 34, false);
        // The spray blown off the top
        Fx.cone(level, droplet(0.07F, 30), surface, UP, 0.6F, count / 2, speed * 0.6F);
        Fx.cone(level, glint(26), surface, UP, 0.3F, Math.max(3, count / 6), speed * 0.9F);
        // What is left standing in the air
        Fx.disc(level, mist(0.9F, 40), surface.add(0, 0.2, 0), radius, Math.max(4, count / 6), 0.3F);
        Fx.one(level, ripple(radius * 2.4, 22), surface.add(0, -0.14, 0), Vec3.ZERO);
        // The hot ring is slightly larger and above the dark one, so its lit edge shows past it.
        Fx.one(level, rimRipple(radius * 2.6, 18, RIM_HOT), surface.add(0, -0.13, 0), Vec3.ZERO);
    }

    /** A ring of drips falling just above the surface */
    static void drips(ServerLevel level, Vec3 surface, double radius, int count) {
        Fx.ring(level, drip(), surface.add(0, 0.25, 0), UP, radius, count, 0.03F);
    }

    // region EMERGENCE AND RETURN

    /** Rises the entity from just below the surface up to the given position */
    static void emerge(ServerLevel level, Entity e, Vec3 to, int ticks, boolean heavy, @Nullable Runnable done) {
        // Starts a full body height plus 0.2 below the target, so the entity begins wholly under
        // the surface.
        double up = e.getBbHeight() + 0.2;
        emergeFrom(level, e, to.subtract(0, up, 0), to, to.y, ticks, heavy, done);
    }

    /**
     * Rises the entity from an explicit start point to the target, splashing once it breaches
     * the given surface height.
     */
    static void emergeFrom(ServerLevel level, Entity e, Vec3 from, Vec3 to, double surfaceY, int ticks,
                           boolean heavy, @Nullable Runnable done) {
        // At least two steps, so t = (i+1)/n runs from above 0 to exactly 1 and the final step
        // lands on the target.
        int n = Math.max(2, ticks);
        // The splash and drip width follows the body, but never less than 0.4.
        double width = Math.max(0.4, e.getBbWidth() * 0.55);
        e.noPhysics = true;  // keeps physics and AI from pushing the body off the line
        e.setPos(from.x, from.y, from.z);
        e.setDeltaMovement(Vec3.ZERO);
        // A one-element array, because the lambda cannot reassign a captured local; it makes the
        // splash fire once.
        boolean[] breached = {false};
        Scheduler.repeat(n, i -> {
            // Returning false ends the repeat, so a removed entity gets no more steps, and neither
            // standClear nor done runs.
            if (e.isRemoved()) return false;
            float t = (float) (i + 1) / n;
            // Both curves map 0 to 0 and 1 to 1. Smoothstep starts and ends slow; the cubic
            // ease-out rises fast and settles. At t = 0.5 they give 0.5 and 0.875.
            double k = heavy ? t * t * (3 - 2 * t) : 1 - Math.pow(1 - t, 3);  // heavy: smoothstep, light: ease-out
            Vec3 pos = from.lerp(to, k);
            // Set again on every step, since other code may clear these between ticks.
            e.noPhysics = true;
            e.setPos(pos.x, pos.y, pos.z);
            e.setDeltaMovement(Vec3.ZERO);
            e.resetFallDistance();
            if (e instanceof Mob m) m.getNavigation().stop();
            Vec3 surf = new Vec3(to.x, surfaceY, to.z);
            // Drips while still below the surface
            if (i % 2 == 0 && pos.y < surfaceY - 0.05) drips(level, surf, width, heavy ? 10 : 5);
            // Breach once, at the latest on the final step
            if (!breached[0] && (pos.y + e.getBbHeight() >= surfaceY + 0.3 || i == n - 1)) {
                breached[0] = true;
                splash(level, surf, width, heavy ? 36 : 14, heavy ? 0.55F : 0.35F);
                Sfx.play(level, surf, TenShadowsTechnique.EMERGE, heavy ? 1.6F : 0.8F, heavy ? 0.7F : 1.1F);
            }
            // Physics comes back only on the last step, after standClear, so the entity is not
            // pushed out of place in the middle of the rise.
            if (i == n - 1) {
                Shikigami.standClear(level, e);
                e.noPhysics = false;
                if (done != null) done.run();
            }
            return true;
        });
    }

    /** The same line reversed -- a shadow sinking back where it stands */
    static void sink(ServerLevel level, Entity e, int ticks, Runnable gone) {
        // Uses the entity's current feet height as the surface.
        sink(level, e, e.getY(), ticks, gone);
    }

    /**
     * Sinks the entity below an explicit surface height, opening a pool there, and runs
     * the callback on the final step.
     */
    static void sink(ServerLevel level, Entity e, double surfaceY, int ticks, Runnable gone) {
        Vec3 top = e.position();
        // The bottom is a body height plus 0.3 below the surface, so the whole entity ends up
        // under it.
        Vec3 bottom = new Vec3(top.x, surfaceY - e.getBbHeight() - 0.3, top.z);
        Vec3 surf = new Vec3(top.x, surfaceY, top.z);
        double width = Math.max(0.4, e.getBbWidth() * 0.55);
        // The pool outlives the sink by 10 ticks, so it is still visible when the body vanishes.
        pool(level, surf, width + 0.4, ticks + 10, true);
        // noPhysics so physics and AI cannot push a sinking body off the line.
        e.noPhysics = true;
        // The step count uses the same minimum of two as emergeFrom, so t reaches exactly 1.
        Scheduler.repeat(Math.max(2, ticks), i -> {
            if (e.isRemoved()) return false;
            float t = (float) (i + 1) / Math.max(2, ticks);
            Vec3 pos = top.lerp(bottom, t * t * t); // lingers above, plunges at the end
            e.noPhysics = true;
            e.setPos(pos.x, pos.y, pos.z);
            e.setDeltaMovement(Vec3.ZERO);
            if (e instanceof Mob m) m.getNavigation().stop();
            if (i % 3 == 0) Fx.one(level, ripple(width * 1.4, 12), surf.add(0, 0.06, 0), Vec3.ZERO);
            // The callback runs on the last step. Unlike emergeFrom, noPhysics is left on here.
            if (i >= Math.max(2, ticks) - 1) gone.run();
            return true;
        });
    }
    // endregion

    /**
     * The wheel: a flat ring with two crossed flares turned 45 degrees apart, and an optional
     * bright hub at the center.
     */
    static void wheel(ServerLevel level, Vec3 center, double radius, int life, float roll, float spin, int color, boolean hub) {
        float r = (float) radius;
        // The rim lies flat
        Fx.one(level, Fx.particle(FxKind.RING).color(color).to(0xE8E4DA).size(r / 0.8F).life(life).flat(UP).hold().build(), center, Vec3.ZERO);
        // Two flares, one offset by 45 degrees, both spinning together
        Fx.one(level, Fx.particle(FxKind.FLARE).color(color).to(0xE8E4DA)
                .size(r * 1.38F).life(life).flat(UP).roll(roll).spin(spin).hold().build(), center.add(0, 0.01, 0), Vec3.ZERO);
        // 0.7853982 is pi/4 in radians. Offsetting the second flare's roll by it makes the two
        // flares form an eight-pointed star.
        Fx.one(level, Fx.particle(FxKind.FLARE).color(color).to(0xE8E4DA)
                .size(r * 1.38F).life(life).flat(UP).roll(roll + 0.7853982F).spin(spin).hold().build(), center.add(0, 0.02, 0), Vec3.ZERO);
        if (hub) Fx.one(level, Fx.particle(FxKind.CORE).color(0xFFFFFF).to(color).size(r * 0.16F).life(life).hold().build(), center, Vec3.ZERO);
    }

    /**
     * One turn of the wheel: it rotates an eighth of a turn over the given ticks, then flashes
     * with a shockwave and a brief still wheel.
     */
    static void wheelTurn(ServerLevel level, Vec3 center, double radius, int ticks, boolean big) {
        int color = 0xE8D080;
        // Spreads an eighth of a turn (pi/4) evenly over the ticks. For example, 8 ticks gives
        // about 0.098 radians per tick.
        float spin = 0.7853982F / (float) ticks;
        // Lives one tick past the turn, so it is still on screen when the flash fires at tick
        // `ticks`.
        wheel(level, center, radius, ticks + 1, 0F, spin, color, true);
        Scheduler.later(ticks, () -> {
            Fx.flash(level, center, color, big ? 1.6F : 1.0F, 8);
            Fx.shockwave(level, center, UP, color, radius * (big ? 3.2 : 2.2), 14);
            // A still wheel with no spin and no hub, lasting 14 ticks to match the shockwave.
            wheel(level, center, radius, 14, 0F, 0F, color, false);
        });
    }

    private ShadowFx() {}
}
