package com.melberel.jjk.technique.cursemanipulation;

import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Small passives for Curse Manipulation users.
 *
 * <ul>
 *   <li>A well-stocked book {@code WHISPER}s now and then.</li>
 *   <li>Nearby unowned grade-4 curses {@code ACKNOWLEDGE} the user: they stop
 *       and look at them for a while.</li>
 * </ul>
 */
final class CurseDetails {

    private CurseDetails() {}

    static void tick(LivingEntity user, SorcererData d) {
        if (!(user instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel level)) return;
        // The offsets 91 and 13 keep the two passives from landing on the same tick; whisper draws
        // every 200 ticks, acknowledge every 40.
        if (sp.tickCount % 200 == 91) whisper(level, sp, d);
        if (sp.tickCount % 40 == 13) acknowledge(level, sp);
    }

    // One draw every ten seconds; more stored curses and darkness make it likelier.
    private static void whisper(ServerLevel level, ServerPlayer sp, SorcererData d) {
        int n = CurseManipulationTechnique.absorbed(d).size();
        // Fewer than three stored curses never whisper.
        if (n < 3) return;
        // A one-in-odds draw, floored at two. For example, with 12 curses at night the odds are 5
        // - 2 = 3, a one-in-three chance.
        int odds = Math.max(2, (level.isDarkOutside() ? 5 : 9) - n / 6);
        if (level.getRandom().nextInt(odds) != 0) return;
        Feel.soundTo(sp, SoundEvents.SOUL_ESCAPE.value(), 0.35f, 0.45f + level.getRandom().nextFloat() * 0.15f);
        // A quieter cave sound shortly after.
        Scheduler.later(7, () -> {
            if (sp.isAlive()) Feel.soundTo(sp, SoundEvents.AMBIENT_CAVE.value(), 0.18f, 0.7f);
        });
        // Motes drawn in toward the player's head.
        Vec3 head = sp.getEyePosition();
        Fx.disc(level, Fx.particle(FxKind.MOTE).color(CurseMoves.RIM).to(CurseMoves.PURPLE)
                .size(0.05f, 0).life(26).attract(head).glowing().build(),
                sp.position().add(0, 0.6, 0), 1.4, 5, 0);
    }

    // Unowned grade-4 curses nearby that aren't targeting the player stop and look at them.
    private static void acknowledge(ServerLevel level, ServerPlayer sp) {
        for (var cs : level.getEntitiesOfClass(CursedSpirit.class,
                sp.getBoundingBox().inflate(10), c -> c.isAlive() && !c.isOwned())) {
            // isOwned and a minion owner are both checked, and a curse already chasing the player
            // is left alone.
            if (cs.kind().grade != Grade.GRADE_4 || cs.getTarget() == sp
                    || Minions.ownerId(cs) != null) continue;
            // A per-curse cooldown of 400 ticks keyed by entity id stops the same curse bowing
            // every 40 ticks.
            if (!Passive.ready(sp, "cm_bow:" + cs.getId())) continue;
            Passive.cooldown(sp, "cm_bow:" + cs.getId(), 400);
            cs.getNavigation().stop();
            cs.getLookControl().setLookAt(sp, 30f, 30f);
            // Keep it still and looking for a while.
            Scheduler.repeat(24, i -> {
                if (!cs.isAlive()) return false;
                cs.getNavigation().stop();
                cs.getLookControl().setLookAt(sp, 30f, 30f);
                return true;
            });
            Fx.one(level, Fx.particle(FxKind.RING).color(CurseMoves.RIM).to(CurseMoves.PURPLE)
                    .size(0.1f, 0.5f).life(10).flat(Fx.UP).easeOut().build(),
                    cs.position().add(0, 0.05, 0), Vec3.ZERO);
        }
    }
}
