package com.melberel.jjk.sorcerer;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModStats;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;

/**
 * Honour - the sorcerer's own measure of where they stand, from 0 to 100, starting
 * at 50.
 * <p>
 * It moves on kills: of players, of graded curses, and of sorcerer and curse-user NPCs.
 * <p>
 * The value lives in {@link SorcererData#extra()}, and {@link #syncStat} copies it
 * onto the {@code honour} stat on every change.
 */
public final class Honour {
    public static final String KEY = "honour";

    public static final float START = 50f;

    // How much a kill moves you, by whose it was.
    /** A grade 2 curse. */
    public static final float CURSE_GRADE_2 = 0.2f;
    /** A grade 1 curse, or a curse-user NPC. */
    public static final float CURSE_GRADE_1 = 0.3f;
    /** A special grade or boss curse. */
    public static final float CURSE_SPECIAL = 0.5f;
    /** A sorcerer NPC; killing one costs this much. */
    public static final float SORCERER = 0.4f;
    /** A player. Gained when the victim's honour is below {@link #START}, lost otherwise. */
    public static final float PLAYER = 0.75f;

    public static float get(SorcererData data) {
        return data.extra().getFloatOr(KEY, START);
    }

    /** What {@code kill} is worth to whoever killed it, by the rules above. 0 when the
     *  victim is nothing we count. */
    public static float delta(LivingEntity kill) {
        if (kill instanceof ServerPlayer victim) {
            // The victim's honour before this kill decides the sign. Killing a player below 50
            // gains 0.75, and killing one at or above 50 loses it.
            return get(SorcererManager.data(victim)) < START ? PLAYER : -PLAYER;
        }
        if (kill instanceof CursedSpirit spirit) {
            Grade grade = spirit.kind().grade;
            // A boss counts as special regardless of its grade.
            if (spirit.isBoss() || grade.atLeast(Grade.SPECIAL)) {
                return CURSE_SPECIAL;
            }
            return grade.atLeast(Grade.GRADE_1) ? CURSE_GRADE_1
                    : grade.atLeast(Grade.GRADE_2) ? CURSE_GRADE_2 : 0f;
        }
        if (kill instanceof SorcererNpc npc) {
            if (npc.kind().faction == NpcKind.Faction.SORCERER) {
                return -SORCERER;
            }
            // A curse user: killing one gains honour.
            if (npc.kind().faction == NpcKind.Faction.CURSE_USER) {
                return CURSE_GRADE_1;
            }
        }
        return 0f;
    }

    /** Applies the delta for {@code kill} to {@code killer} and echoes it to the stat. */
    public static void onKill(ServerPlayer killer, LivingEntity kill) {
        float delta = delta(kill);
        if (delta != 0f) {
            shift(killer, delta);
        }
    }

    /** Moves honour by {@code by}, clamped to 0-100, and syncs the stat. */
    public static void shift(ServerPlayer player, float by) {
        SorcererData data = SorcererManager.data(player);
        // The value is clamped before storing, so a 0.75 gain at 99.5 ends at 100.
        float now = Math.max(0f, Math.min(100f, get(data) + by));
        data.extra().putFloat(KEY, now);
        data.markDirty();
        syncStat(player, data);
    }

    /** Copies honour onto the stat. The stat is an int and honour a float, so it is kept
     *  at a tenth of a point. */
    public static void syncStat(ServerPlayer player, SorcererData data) {
        player.getStats().setValue(player, Stats.CUSTOM.get(ModStats.HONOUR.get()),
                Math.round(get(data) * 10f));
    }

    private Honour() {
    }
}
