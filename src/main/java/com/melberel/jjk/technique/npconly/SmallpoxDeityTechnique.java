/*
 * Defines a disease-themed technique with three moves and the Pox Graveyard domain. The
 * constructor registers each move's unlock grade, cost, cooldown and cast handler. The static
 * handlers deal damage, apply a shared bundle of status effects, and spawn particles and sound.
 * Miasma queues timed pulses through the scheduler, and Coffin hands its target to PoxBurial.
 */
package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;

/**
 * <b>Smallpox Deity</b> - disease made divine: a sickening touch, a cloud of miasma, and the coffin burial, with the
 * Pox Graveyard as its domain.
 */
public class SmallpoxDeityTechnique extends CursedTechnique {

    public static final int ASH = 0x8A8A7A, SICK = 0xB8A84A;
    public static final int COUNT_TICKS = 60;

    public SmallpoxDeityTechnique() {
        super("smallpox_deity", "Smallpox Deity");
        description("Disease made divine: a sickening touch, and the coffin that counts to three.");
        colors(ASH, SICK);
        weight(1);

        addMove(Move.tap("pox_touch", "Pox Touch")
                .desc("A touch that spreads the pox: poison and withering").unlock(Grade.GRADE_4)
                .cost(14).cooldownSeconds(3).needsTarget(4).damage(6).anim("px_touch")
                .onCast(SmallpoxDeityTechnique::poxTouch));

        addMove(Move.tap("miasma", "Miasma")
                .desc("Breathe out a cloud of disease around you").unlock(Grade.GRADE_3)
                .cost(30).cooldownSeconds(10).anim("px_miasma")
                .onCast(SmallpoxDeityTechnique::miasma));

        addMove(Move.tap("coffin", "Coffin")
                .desc("Seal the target in a coffin and count to three: break out in time, or the disease takes them")
                .unlock(Grade.GRADE_2)
                .cost(70).cooldownSeconds(25).damage(26).anim("px_coffin")
                .onCast(mx -> { var t = mx.target(20.0); if (t != null) coffin(mx.level(), mx.caster(), t, 26f * mx.power()); }));

        domain(PoxGraveyard.spec());
    }

    private static void poxTouch(MoveContext mx) {
        var t = mx.target(4.0);
        if (t == null) return;
        mx.damage(t, 6);
        // With 100 ticks, this gives Poison II and Weakness for 100 ticks each, and Wither for 50.
        sicken(t, 100);
        Fx.spawn(mx.level(), Fx.dust(SICK, 1.2f), t.position().add(0, 1.0, 0), 14, 0.3, 0.02);
        mx.sound(SoundEvents.ZOMBIE_INFECT, 1f, 0.6f);
    }

    /** Poison, withering and weakness on one target. */
    static void sicken(net.minecraft.world.entity.LivingEntity t, int ticks) {
        t.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.POISON, ticks, 1));
        // Wither gets half the duration by integer division, so 101 ticks becomes 50.
        t.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.WITHER, ticks / 2, 0));
        t.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.WEAKNESS, ticks, 0));
    }

    private static void miasma(MoveContext mx) {
        var level = mx.level(); var c = mx.caster().position();
        // This queues six pulses at ticks 0, 10, 20, 30, 40 and 50. The centre is captured at cast
        // time, so the cloud stays where it was breathed even if the caster moves.
        for (int i = 0; i < 60; i += 10) {
            Scheduler.later(i, () -> {
                Fx.smoke(level, c.add(0, 0.8, 0), SICK, 30, 4.5);
                // Each pulse finds the entities within 5 blocks again and re-applies a 60-tick
                // sickening to each.
                for (var e : mx.around(c, 5.0)) sicken(e, 60);
            });
        }
        mx.sound(SoundEvents.ZOMBIE_VILLAGER_CURE, 0.8f, 0.5f);
    }

    /** The coffin burial itself is handled by {@link PoxBurial}. */
    public static void coffin(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity caster,
                              net.minecraft.world.entity.LivingEntity t, float dmg) {
        PoxBurial.start(level, caster, t, null, null, dmg);
    }
}
