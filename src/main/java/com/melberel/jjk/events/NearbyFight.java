package com.melberel.jjk.events;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.world.Curses;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A sorcerer fighting a cursed spirit some distance from the player. Ends
 * when one of the two falls; it counts as a success if the player was close.
 */
public final class NearbyFight extends RunningEvent {

    private final SorcererNpc sorcerer;
    private final CursedSpirit curse;
    /**
     * Ticks until the next clash effect; it counts down once per tick while the player is present.
     */
    private int nextClash = 20;

    private NearbyFight(ServerLevel level, ServerPlayer p, Vec3 at,
                        SorcererNpc sorcerer, CursedSpirit curse) {
        super(EventKind.NEARBY_FIGHT, level, p, at, 20 * 180);
        this.sorcerer = sorcerer;
        this.curse = curse;
    }

    /** Start one, or null if every attempt failed. */
    @Nullable
    static RunningEvent start(ServerPlayer p) {
        // Up to four tries, each at a new random spot and with a new kind.
        for (int attempt = 0; attempt < 4; attempt++) {
            RunningEvent e = tryStart(p);
            if (e != null) return e;
        }
        return null;
    }

    @Nullable
    private static RunningEvent tryStart(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 at = spotAround(level, p, 30, 45, true);   // far enough to watch, near enough to arrive
        if (at == null) return null;

        // The curse is picked to match the sorcerer's kind.
        NpcKind kind = NpcSetup.rollDojoKind(level.getRandom());
        SorcererNpc npc = spawnSorcererAt(level, kind, at);
        if (npc == null) return null;

        Vec3 cAt = at.add(3, 0, 1);
        cAt = new Vec3(cAt.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(cAt.x), (int) Math.floor(cAt.z)), cAt.z);
        // The curse is spawned 3 blocks east and 1 south, at surface height, and paired to the
        // sorcerer's kind.
        CursedSpirit cs = spawnCurseAt(level, Curses.matching(level.getRandom(), kind), cAt, npc);
        // The sorcerer is removed when no curse spawned, so a failed attempt leaves no stray NPC.
        if (cs == null) { npc.discard(); return null; }
        npc.setTarget(cs);

        NearbyFight f = new NearbyFight(level, p, at, npc, cs);
        f.spawned.add(npc);
        f.spawned.add(cs);
        cueFrom(p, at, EventSounds.CLASH, 2.0f);   // the fight opens with a clash the player hears
        return f;
    }

    @Override
    protected void tick() {
        ServerPlayer p = player();
        boolean sAlive = sorcerer.isAlive() && !sorcerer.isRemoved();
        boolean cAlive = curse.isAlive() && !curse.isRemoved();
        if (!sAlive || !cAlive) {
            // One side fell; it counts if the player was within 24 blocks.
            if (p != null && p.distanceToSqr(at) < 24 * 24) JJKTrigger.fire(p, "nearby_fight");
            finish(p != null && p.distanceToSqr(at) < 24 * 24);
            return;
        }
        // The event centre follows the midpoint of the two fighters, so distance checks and
        // effects track the fight.
        at = sorcerer.position().add(curse.position()).scale(0.5);

        if (age % 20 == 0) {
            // They keep each other targeted.
            if (sorcerer.getTarget() == null || !sorcerer.getTarget().isAlive()) sorcerer.setTarget(curse);
            if (curse.getTarget() == null || !curse.getTarget().isAlive()) curse.setTarget(sorcerer);
        }
        // Targets are kept even with no player; only sound and particles need one.
        if (p == null) return;

        if (--nextClash <= 0) {
            // The next clash comes 25 to 59 ticks later.
            nextClash = 25 + random.nextInt(35);
            // The clash sound only plays when the player is more than 12 blocks away.
            double d = p.distanceTo(sorcerer);
            // Louder past 40 blocks. Particles are shown whatever the distance.
            if (d > 12) cueFrom(p, at, EventSounds.CLASH, d > 40 ? 2.0f : 1.4f);
            flare(p, ParticleTypes.EXPLOSION, at.add(0, 1, 0), 2, 1.2, 0.8, 0);
            flare(p, ParticleTypes.CAMPFIRE_COSY_SMOKE, at.add(0, 1.5, 0), 4, 1.0, 1.0, 0.02);
            flare(p, ParticleTypes.CRIT, at.add(0, 1.2, 0), 18, 1.2, 0.8, 0.4);
        }
    }
}
