/*
 * Server-side effects for a domain whose shell is a dome of d.radius around d.center, limited to
 * the angular sector starting at sectorFrom and spanning sectorSpan radians. at maps an angle and
 * an elevation from 0 to 1 onto a point just inside the shell, and meridian chains beams from the
 * ground up to the crown at one angle; all three effects are built from these. push throttles
 * itself by game time and draws only on even ticks, engulf spreads its sweep over ENGULF_TICKS
 * scheduled repeats, and burst fires everything in a single call.
 */
package com.melberel.jjk.domain;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.util.Scheduler;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Visual effects for a domain's shatter: the contested seam between clashing
 *  domains, the engulf sweep, and the final outward burst. */
final class DomainShatter {

    /**
     * The number of scheduled repeats in the engulf sweep; the last one adds the flash, shockwave
     * and deplete sound.
     */
    static final int ENGULF_TICKS = 14;

    /** A random point on the shell within the domain's sector, at elevation
     *  elev (0 → the ground ring, 1 → the crown). */
    private static Vec3 onShell(DomainManager.Domain d, RandomSource r, double elev) {
        // Sector angles are radians, so this picks a uniform angle in [sectorFrom, sectorFrom +
        // sectorSpan).
        float a = d.sectorFrom + r.nextFloat() * d.sectorSpan;
        return at(d, a, elev);
    }

    /** Point on the shell at angle a and elevation elev. */
    private static Vec3 at(DomainManager.Domain d, double a, double elev) {
        // Elevation 0 to 1 becomes a polar angle of 0 to π/2, so elev 1 lands straight above the
        // centre at height rr.
        double e = elev * Math.PI / 2;
        double rr = d.radius - 0.5;   // just inside the shell
        return d.center.add(Math.cos(a) * Math.cos(e) * rr, Math.sin(e) * rr, Math.sin(a) * Math.cos(e) * rr);
    }

    private static void meridian(DomainManager.Domain d, double a, int color, float width, int life) {
        // Six segments run from elevation 0 to 1. Each one puts dark dust at its lower end, so the
        // crown point gets no dust.
        int n = 6;
        Vec3 prev = at(d, a, 0);
        for (int i = 1; i <= n; i++) {
            Vec3 p = at(d, a, (double) i / n);
            Fx.beam(d.level, prev, p, color, width, life);
            Fx.spawn(d.level, Fx.dust(0x23212A, 1.6f), prev, 2, 0.25, 0.01);
            prev = p;
        }
    }

    /** Draws the grinding seam between each domain and its non-allied neighbour.
     *  As t rises the seam leans into the losing side's sector. */
    static void push(List<DomainManager.Domain> live, @Nullable List<DomainManager.Domain> winners, float t) {
        if (live.isEmpty()) return;
        ServerLevel level = live.get(0).level;
        long now = level.getGameTime();
        // Only every other tick.
        if (now % 2 != 0) return;

        for (DomainManager.Domain m : live) {
            // The neighbour whose sector ends where this one starts.
            DomainManager.Domain prev = null;
            // The end angle of o minus the start of m is converted to degrees and wrapped into
            // [-180, 180). A gap under 1° counts as touching: an o at 0 with span π ends at 180°,
            // which meets an m starting at π. If several domains match, the last one in the list
            // is used.
            for (DomainManager.Domain o : live) if (o != m && Math.abs(Mth.wrapDegrees(Math.toDegrees(o.sectorFrom + o.sectorSpan - m.sectorFrom))) < 1) prev = o;
            if (prev == null || DomainClash.allied(m.owner(), prev.owner())) continue;
            boolean mWins = winners != null && winners.contains(m);
            boolean pWins = winners != null && winners.contains(prev);
            float ease = t * t * (3 - 2 * t);
            // How far the seam may lean, limited by the smaller sector.
            float room = (float) Math.min(Math.min(m.sectorSpan, prev.sectorSpan) * 0.2f, 2.5 / m.radius);
            // The lean is +room when prev is a winner, since that is checked first, and −room when
            // only m is. It is 0 when winners is null or holds neither. ease is a smoothstep of t,
            // so at t = 0.5 the seam has moved half of room.
            float lean = ((pWins ? 1 : mWins ? -1 : 0) * room) * ease;
            // Slight wobble that fades as the outcome settles.
            float sway = (float) ((Math.sin(now * 0.45) * 0.5 + Math.sin(now * 1.3) * 0.3) * 1.2 / m.radius) * (1 - 0.6f * ease);
            double seam = m.sectorFrom + lean + sway;
            // At radius 20 with two quarter sectors, room = min(0.2·π/2 ≈ 0.314, 2.5/20 = 0.125) =
            // 0.125 rad. The gap puts m's colour about 0.7 blocks to the +angle side and prev's
            // colour to the −angle side.
            double gap = 0.7 / m.radius;
            // Line width grows with size: radius 25 gives 0.35 + 0.2 = 0.55.
            float w = 0.35f + (float) m.radius * 0.008f;
            meridian(m, seam + gap, m.color(), w, 3);
            meridian(m, seam - gap, prev.color(), w, 3);
            RandomSource r = level.getRandom();
            Vec3 spark = at(m, seam, r.nextDouble() * 0.8);
            Fx.sparks(level, spark, Vec3.ZERO, 0xFFFFFF, 6, 0.35f, 1);
            if (now % 8 == 0) {
                Fx.sound(level, spark, SoundEvents.GRINDSTONE_USE, 2.5f, 0.45f + t * 0.3f);
                Fx.sound(level, at(m, seam, 0), SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.8f, 0.5f + t * 0.4f);
            }
        }
        // Rumble strength rises from 30 at t = 0 to 80 at t = 1. Distance is measured only from
        // the first live domain's centre, out to 1.5 radii.
        if (now % 10 == 0) {
            DomainManager.Domain d = live.get(0);
            for (ServerPlayer p : level.players()) {
                if (p.position().distanceTo(d.center) < d.radius * 1.5) Fx.rumble(p, 30 + (int) (t * 50), 10);
            }
        }
    }

    static void engulf(DomainManager.Domain d, int color, float from, float span) {
        ServerLevel level = d.level;
        Vec3 mid = at(d, from + span / 2f, 0.45);
        Fx.sound(level, d.center, SoundEvents.WARDEN_SONIC_BOOM, 3, 0.7f);
        Fx.sound(level, mid, SoundEvents.BEACON_DEACTIVATE, 3, 0.5f);
        for (ServerPlayer p : level.players()) {
            if (p.position().distanceTo(d.center) < d.radius * 1.5) {
                Fx.shake(p, 14, 0.6f);
                Fx.rumble(p, 90, 16);
            }
        }
        float w = 0.6f + (float) d.radius * 0.012f;
        Scheduler.repeat(ENGULF_TICKS, k -> {
            // f eases out quadratically: at k = 0 it is 1 − (13/14)² ≈ 0.138, and at k = 13 it is
            // 1. At that point both meridians meet at from + span/2.
            float f = 1 - (float) Math.pow(1 - (k + 1) / (float) ENGULF_TICKS, 2);
            // Both halves close at once from either edge, so the middle of the
            // sector is the last thing to go.
            for (double a : new double[]{from + span / 2f * f, from + span - span / 2f * f}) {
                meridian(d, a, color, w, 5);
                Fx.beam(level, at(d, a, 0).add(0, 0.2, 0), d.center.add(0, 0.2, 0), color, w * 0.6f, 5);
                Fx.spawn(level, Fx.glowDust(color, 2.2f), at(d, a, level.getRandom().nextDouble() * 0.7), 8, 1.2, 0.04);
            }
            if (k == ENGULF_TICKS - 1) {
                Fx.flash(level, mid, color, 5 + (float) d.radius * 0.08f, 10);
                Fx.shockwave(level, d.center.add(0, 0.3, 0), Fx.UP, color, d.radius * 1.05, 14);
                Fx.sound(level, mid, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 3, 0.6f);
            }
            return true;
        });
    }

    /** The dome shatters outward: glass shards, lightning, flash and shockwave.
     *  Purely visual; no real block is touched. */
    static void burst(DomainManager.Domain d) {
        ServerLevel level = d.level;
        RandomSource r = level.getRandom();
        int col = d.outsideColor();
        // The sector's middle direction, 0.6 radii out and 0.4 radii up: at radius 20 that is 12
        // blocks out and 8 up.
        Vec3 mid = d.center.add(Math.cos(d.sectorFrom + d.sectorSpan / 2f) * d.radius * 0.6, d.radius * 0.4,
                Math.sin(d.sectorFrom + d.sectorSpan / 2f) * d.radius * 0.6);
        BlockState glass = shardBlock(col);

        Fx.flash(level, mid, 0xFFFFFF, 6 + (float) d.radius * 0.1f, 8);
        Fx.light(level, mid, col, 16, 20);
        Fx.shockwave(level, d.center.add(0, 0.3, 0), Fx.UP, col, d.radius * 1.1, 16);

        // A full circle at radius 40 gives 8 + 10 = 18 pieces, and a half sector gives 13. The cap
        // of 26 applies only once radius times the sector fraction exceeds 72.
        int pieces = (int) Math.min(26, 8 + d.radius * 0.25 * (d.sectorSpan / (float) (Math.PI * 2)));
        for (int i = 0; i < pieces; i++) {
            Vec3 at = onShell(d, r, 0.15 + r.nextDouble() * 0.8);
            // The outward unit vector gets a 0.3 upward lift and is not renormalised afterwards.
            Vec3 out = at.subtract(d.center).normalize().add(0, 0.3, 0);
            Fx.fakeBlocks(level, at, out, glass, 2 + r.nextInt(2), 0.5f + r.nextFloat() * 0.7f, 0.5f + r.nextFloat() * 0.5f, 50 + r.nextInt(30), false);
            Fx.spawn(level, Fx.dust(col, 1.8f), at, 10, 1.2, 0.08);
            // Every third shard (i = 0, 3, 6, …) also sends lightning to another random point on
            // the shell.
            if (i % 3 == 0) Fx.lightning(level, at, onShell(d, r, 0.2 + r.nextDouble() * 0.7), 0xFFFFFF, 0.4f, true);
        }
        Fx.burst(level, Fx.dust(col, 2), mid, 140, 1.3f);
        Fx.sound(level, mid, SoundEvents.GLASS_BREAK, 4, 0.45f);
        Fx.sound(level, d.center, SoundEvents.GLASS_BREAK, 4, 0.7f);
        Fx.sound(level, mid, SoundEvents.AMETHYST_CLUSTER_BREAK, 3, 0.5f);
        Fx.sound(level, d.center, SoundEvents.WARDEN_SONIC_BOOM, 2.5f, 0.55f);
        for (ServerPlayer p : level.players()) {
            if (p.position().distanceTo(d.center) < d.radius * 1.5) {
                Fx.shake(p, 18, 0.8f);
                Fx.hitStop(p, 3, 2);
                Fx.chroma(p, 10, 3);
            }
        }
    }

    /** Picks a stained glass colour roughly matching rgb for the shards. */
    private static BlockState shardBlock(int rgb) {
        // The checks run in order and the first match wins. For 0xD02020, r = 208 exceeds 1.6·32,
        // so it is red. For 0xFFB000, r = 255 does not exceed 1.6·176, but the orange test matches
        // and g = 176 > 170 makes it yellow.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        if (r + g + b < 120) return Blocks.STAINED_GLASS.black().defaultBlockState();
        if (r > 200 && g > 200 && b > 200) return Blocks.STAINED_GLASS.white().defaultBlockState();
        if (r > g * 1.6 && r > b * 1.6) return Blocks.STAINED_GLASS.red().defaultBlockState();
        if (r > 180 && g > 120 && b < 100) return g > 170 ? Blocks.STAINED_GLASS.yellow().defaultBlockState() : Blocks.STAINED_GLASS.orange().defaultBlockState();
        if (g > r && g > b) return Blocks.STAINED_GLASS.lime().defaultBlockState();
        if (b > r && b > g) return r > 100 ? Blocks.STAINED_GLASS.purple().defaultBlockState() : Blocks.STAINED_GLASS.lightBlue().defaultBlockState();
        if (r > 200 && b > 150) return Blocks.STAINED_GLASS.pink().defaultBlockState();
        return Blocks.STAINED_GLASS.gray().defaultBlockState();
    }

    private DomainShatter() {}
}
