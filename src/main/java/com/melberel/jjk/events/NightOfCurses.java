package com.melberel.jjk.events;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.world.Curses;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * A whole night of curses in the overworld. A natural night runs until the
 * sun comes up; the sky is tinted for everyone, and curses spawn near players
 * in waves.
 *
 * There is no "beat it" objective: survive it and sunrise is the reward.
 * The forced variant, started in daylight, runs until its countdown ends.
 */
public final class NightOfCurses extends RunningEvent {

    /** Sky tint sent to clients while a night runs. */
    static final float TINT = 1.0f;

    /** Most wild curses near a player before no more are added. */
    private static final int MAX_AROUND = 8;

    private final boolean forced;

    private NightOfCurses(ServerLevel level, boolean forced) {
        // A natural night allows up to 13000 ticks as an upper bound; the sunrise check normally
        // ends it first. A forced one runs 3600 ticks.
        super(EventKind.NIGHT_OF_CURSES, level, null, Vec3.ZERO, forced ? 20 * 180 : 13000);
        this.forced = forced;
        showBar(BossEvent.BossBarColor.RED);
        bar.setOverlay(BossEvent.BossBarOverlay.PROGRESS);
        bar.setCreateWorldFog(true);
    }

    /** Start one, or null (not the overworld, or one is already running). */
    @Nullable
    static RunningEvent start(ServerPlayer player) {
        ServerLevel level = player.level();
        // Only one night runs per level, and only in the overworld.
        if (level.dimension() != Level.OVERWORLD || running(level)) return null;

        // Started in daylight means forced: it runs on a countdown instead of until sunrise.
        NightOfCurses n = new NightOfCurses(level, level.isBrightOutside());
        for (ServerPlayer p : level.players()) {
            PacketDistributor.sendToPlayer(p, new SkyPayload(TINT));
            n.barFor(p);
            announce(p);
        }
        return n;
    }

    /** The night cue plays behind and above the player. */
    private static void announce(ServerPlayer p) {
        cueFrom(p, p.getEyePosition().add(p.getLookAngle().scale(-10)).add(0, 6, 0),
                EventSounds.NIGHT, 2.0f);
    }

    /** Is one already going on this level? */
    public static boolean running(ServerLevel level) {
        for (RunningEvent e : WorldEvents.active()) {
            if (e instanceof NightOfCurses && e.level() == level && !e.finished()) return true;
        }
        return false;
    }

    /** Sends the current sky tint to a player. */
    static void sync(Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        // Any player outside the overworld, or with no night running, is sent a tint of 0.
        boolean on = sp.level().dimension() == Level.OVERWORLD && running(sp.level());
        PacketDistributor.sendToPlayer(sp, new SkyPayload(on ? TINT : 0.0f));
    }

    @Override
    protected void tick() {
        // A natural night ends at sunrise; a forced one runs its countdown.
        if (!forced && age > 200 && level.isBrightOutside()) {
            finish(true);
            return;
        }
        // A natural night fills the bar from the clock: full at dusk, empty near sunrise.
        if (bar != null) {
            // The time of day within a 24000-tick day.
            long t = level.getOverworldClockTime() % 24000L;
            float left = forced ? 1.0f - (float) age / maxAge
                    : Math.max(0f, Math.min(1f, (23500L - t) / 10500f));
            bar.setProgress(left);
        }

        // Show the bar to players who joined later.
        if (age % 100 == 0) {
            for (ServerPlayer p : level.players()) barFor(p);
        }

        // Spawns and spores run once a second, and only when the level allows hostiles.
        if (age % 20 != 0 || !WorldEvents.hostileAllowed(level)) return;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || p.isCreative()) continue;
            // Crimson spores overhead now and then.
            if (random.nextInt(4) == 0) {
                flare(p, ParticleTypes.CRIMSON_SPORE, p.position().add(0, 3, 0), 40, 12, 4, 0.01);
            }
            // Every 28 seconds per player, one or two curses; a quarter are grade 1.
            if ((age / 20 + p.getId()) % 28 != 0) continue;
            int around = level.getEntitiesOfClass(CursedSpirit.class,
                    new AABB(p.blockPosition()).inflate(48), c -> !c.isOwned()).size();
            // The cap is checked once per wave; a wave of two can take the count one past 8.
            if (around >= MAX_AROUND) continue;
            int n = 1 + random.nextInt(2);
            for (int i = 0; i < n; i++) {
                Vec3 at = spotAround(level, p, 22, 38, true);
                // A failed spot skips that curse only, not the rest of the wave.
                if (at == null) continue;
                // 25% grade 1; the other 75% is split evenly between grade 2 and grade 3.
                Grade g = random.nextInt(100) < 25 ? Grade.GRADE_1
                        : (random.nextBoolean() ? Grade.GRADE_2 : Grade.GRADE_3);
                CursedSpirit cs = spawnCurse(Curses.pick(random, g), at, p);
                if (cs != null) {
                    JJK.LOGGER.debug("[Events] night of curses: {} near {}",
                            cs.kind().id, p.getName().getString());
                }
            }
            // The wave cue comes from a spot around the player, or the player's own position.
            cueFrom(p, spotAround(level, p, 20, 30, true) instanceof Vec3 v ? v : p.position(),
                    EventSounds.WAVE, 1.4f);
        }
    }

    @Override
    protected void onFinish(boolean success) {
        for (ServerPlayer p : level.players()) {
            // The tint is cleared for every player on both outcomes; the reward only follows
            // success.
            PacketDistributor.sendToPlayer(p, new SkyPayload(0.0f));
            if (success && p.isAlive()) {
                // Sunrise.
                cueFrom(p, p.getEyePosition().add(0, 8, 0), EventSounds.DAWN, 1.2f);
                JJKTrigger.fire(p, "night_of_curses");
            }
        }
    }
}
