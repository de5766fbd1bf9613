/*
 * Runs a three-wave curse attack around one player. Each tick follows the player, spawns the next
 * wave once age reaches its entry in WAVE_AT, re-targets idle curses and updates the boss bar.
 * spawnWave finds a spot for the curses to come from, spawns curses weighted by grade near it and
 * adds each successful spawn to total. That total then sets both the bar's later progress and the
 * size of the reward. The event fails if the player is gone or dead, and succeeds once every wave
 * has been handled and alive() reports zero.
 */
package com.melberel.jjk.events;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.world.Curses;
import com.melberel.jjk.world.JPiece;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Curse Outbreak: three waves of curses of mixed grades close in on the player; clear them all for a reward. */
public final class CurseOutbreak extends RunningEvent {
    /**
     * Event ages at which waves 0, 1 and 2 start; the last entry also sets the scale of the bar
     * while waves are still pending.
     */
    private static final int[] WAVE_AT = { 0, 400, 800 };
    /**
     * Index of the next wave to spawn; it equals WAVE_AT.length once all three have been handled.
     */
    private int wave;
    /**
     * Curses actually spawned so far, counted across all waves.
     */
    private int total;
    @Nullable
    private Vec3 waveFrom;

    private CurseOutbreak(ServerLevel level, ServerPlayer p) {
        super(EventKind.CURSE_OUTBREAK, level, p, p.position(), 60 * 80);
        showBar(BossEvent.BossBarColor.RED);
        barFor(p);
        // The bar starts empty and fills toward the last wave's start age.
        bar.setProgress(0);
    }

    /** Null when there is no spot around the player for the curses to come from. */
    @Nullable
    static RunningEvent start(ServerPlayer p) {
        // A spot is only checked here; each wave searches again, with a wider fallback.
        if (spotAround(p.level(), p, 20, 32, true) == null) return null;
        return new CurseOutbreak(p.level(), p);
    }

    @Override
    protected void tick() {
        var p = player();
        // Failure leads onFinish to return early, so no reward is given.
        if (p == null || !p.isAlive()) { finish(false); return; }
        barFor(p);
        at = p.position();
        // The post-increment passes 0, 1 and 2 to spawnWave, and at most one wave spawns per tick.
        if (wave < WAVE_AT.length && age >= WAVE_AT[wave]) spawnWave(p, wave++);
        // A flash where each wave comes from so it doesn't materialise out of nowhere.
        if (waveFrom != null && age % 10 == 0 && age - WAVE_AT[Math.max(0, wave - 1)] < 120) {
            flare(p, ParticleTypes.LARGE_SMOKE, waveFrom.add(0, 4, 0), 12, 1.5, 3, 0.02);
            flare(p, ParticleTypes.CRIMSON_SPORE, waveFrom.add(0, 6, 0), 30, 2.5, 4, 0.02);
        }
        int alive = alive();
        // Keep them on the player (unaware spawns + target loss happen).
        if (age % 40 == 0) {
            // Only curses with no target are pointed at the player, so a curse already fighting
            // something keeps its target.
            for (var e : spawned) if (e instanceof CursedSpirit cs && cs.isAlive() && cs.getTarget() == null) cs.setTarget(p);
        }
        // While waves are pending the bar shows age/800, so age 400 gives 0.5. Afterwards it shows
        // alive/total, so 5 of 11 left gives about 0.45. A total of 0 pins the bar at 0 and avoids
        // dividing by zero.
        if (bar != null) bar.setProgress(total == 0 ? 0 :
                wave < WAVE_AT.length ? Math.min(1f, age / (float) WAVE_AT[WAVE_AT.length - 1]) : alive / (float) total);
        if (wave >= WAVE_AT.length && alive == 0) finish(true);
    }

    private void spawnWave(ServerPlayer p, int n) {
        var from = spotAround(level, p, 20, 32, true);
        // The fallback uses a wider ring, 16 to 36, and passes false instead of true.
        if (from == null) from = spotAround(level, p, 16, 36, false);
        // With no spot the wave is skipped, but the caller has already advanced the wave index, so
        // it is never retried.
        if (from == null) return;
        waveFrom = from; // where the curses stream out of - the flash marks this
        // Waves 0 and 1 each spawn 4 curses and the last wave spawns 3, plus a possible bigger
        // one.
        int count = n == 2 ? 3 : 4;
        for (int i = 0; i < count; i++) {
            // Wave 0 is all grade 4. Wave 1 is an even split of grade 4 and grade 3. Wave 2 is
            // grade 2 one time in three, otherwise grade 3.
            Grade g = switch (n) {
                case 0 -> Grade.GRADE_4;
                case 1 -> random.nextBoolean() ? Grade.GRADE_4 : Grade.GRADE_3;
                default -> random.nextInt(3) == 0 ? Grade.GRADE_2 : Grade.GRADE_3;
            };
            var at = spotNear(from, 4);
            var cs = spawnCurse(Curses.pick(random, g), at, p);
            if (cs != null) {
                // Failed spawns are not counted, so total can be below the number attempted.
                total++;
                cs.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false));
            }
        }
        // Sometimes a bigger curse joins the last wave.
        if (n == 2 && random.nextInt(4) == 0) {
            var cs = spawnCurse(Curses.pick(random, Grade.SEMI_GRADE_1, Grade.GRADE_1), spotNear(from, 3), p);
            if (cs != null) total++;
        }
        cueFrom(p, from, n == 0 ? EventSounds.OUTBREAK : EventSounds.WAVE, n == 0 ? 2.2f : 1.6f);
        // The logged count is the running total, not the size of this wave.
        JJK.devLog("[Events] outbreak wave {} ({} curses) from {}", n + 1, total, BlockPos.containing(from).toShortString());
    }

    /** A point near c that actually stands on ground (falls back to c). */
    private Vec3 spotNear(Vec3 c, int r) {
        // The offset is uniform in [-r, r], so r = 4 gives 9 possible columns on each axis.
        int x = (int) Math.floor(c.x) + random.nextInt(2 * r + 1) - r;
        int z = (int) Math.floor(c.z) + random.nextInt(2 * r + 1) - r;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // A surface more than 6 blocks above or below the origin, such as a cliff top or a pit, is
        // rejected, and the curse then spawns at the origin itself.
        return Math.abs(y - c.y) <= 6 ? new Vec3(x + 0.5, y, z + 0.5) : c;
    }

    @Override
    protected void onFinish(boolean success) {
        var p = player();
        if (!success || p == null) return;
        // Base 30 experience plus 6 per spawned curse, so 11 curses give 96.
        ExperienceOrb.award(level, p.position(), 30 + total * 6);
        var table = level.getServer().reloadableRegistries().getLootTable(JPiece.loot("events/outbreak_reward"));
        var params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, p.position())
                .withParameter(LootContextParams.THIS_ENTITY, p).withLuck(p.getLuck()).create(LootContextParamSets.GIFT);
        for (var stack : table.getRandomItems(params)) {
            var ie = new ItemEntity(level, p.getX(), p.getY() + 1.2, p.getZ(), stack,
                    random.nextGaussian() * 0.08, 0.25, random.nextGaussian() * 0.08);
            level.addFreshEntity(ie);
        }
        level.sendParticles(ParticleTypes.SOUL, p.getX(), p.getY() + 1, p.getZ(), 30, 0.8, 1, 0.8, 0.04);
        cueFrom(p, p.getEyePosition().add(0, 2, 0), EventSounds.CLEARED, 1.2f);
        JJKTrigger.fire(p, "outbreak_survived");
    }
}
