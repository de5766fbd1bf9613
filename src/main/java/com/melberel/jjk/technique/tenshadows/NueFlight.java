package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Le vol sur le Nue : un CALL en l'air fait venir un Nue porteur que le
 * sorcier enfourche. */
public final class NueFlight {

    public static final float CALL_COST = 25f;
    public static final String CARRY = "jjk_nue_carry";

    /** CALL en l'air : le Nue vient porter le sorcier. Grade 2+ (ou tout
     *  débloqué) ; sinon un simple battement d'ailes et un court délai. */
    public static void airCall(ServerPlayer sp, SorcererData d) {
        // Already riding: no new Nue and no cost.
        if (sp.isPassenger()) return;
        if (!com.melberel.jjk.technique.Passive.ready(sp, "nue_flight")) return;
        // Below grade 2 without everything unlocked: only a flap and a 20-tick cooldown, and no
        // cursed energy is spent.
        if (!d.grade().atLeast(Grade.GRADE_2) && !d.allUnlocked()) {
            com.melberel.jjk.technique.Passive.cooldown(sp, "nue_flight", 20);
            com.melberel.jjk.fx.Fx.sound(sp.level(), sp.position(),
                    SoundEvents.PHANTOM_FLAP, 0.4f, 1.6f);
            return;
        }
        // Creative and infinite cursed energy skip the cost; a failed spend stops here with no
        // cooldown.
        if (!sp.isCreative() && !d.infiniteCe() && !d.trySpend(CALL_COST)) return;
        com.melberel.jjk.technique.Passive.cooldown(sp, "nue_flight", 30);
        call(sp);
    }

    /** Le Nue apparaît au-dessus du cavalier, qui l'enfourche. */
    public static Shikigami call(LivingEntity rider) {
        ServerLevel level = (ServerLevel) rider.level();
        Vec3 at = rider.position().add(0, rider.getBbHeight() + 0.4, 0);
        // Les Nue qui ne portent personne sont renvoyés.
        for (Shikigami old : TenShadowsTechnique.nues(rider)) {
            // Carrier Nue are kept and only idle ones are dismissed, so a Nue that is carrying
            // someone is not pulled away.
            if (!old.isCarrier()) old.dismiss();
        }
        // Spawned 0.4 above the rider's head and lasting 12000 ticks.
        Shikigami nue = Shikigami.summon(
                ShikigamiKind.NUE, rider, at, 12000, null);
        nue.getPersistentData().putBoolean(CARRY, true);
        nue.makeCarrier();
        nue.setNoGravity(true);
        // Forced mount, so the rider sits on the fresh Nue even while something else blocks it.
        rider.startRiding(nue, true, true);
        Fx.spawn(level, Fx.dust(0x2A2238, 1.6f), at, 24, .6, .05);
        Fx.spawn(level, ParticleTypes.ELECTRIC_SPARK, at, 8, .6, .1);
        // Le swoop + un flap grave.
        Fx.sound(level, at, SoundEvents.PHANTOM_SWOOP, 1.2f, 1.1f);
        Fx.sound(level, at, SoundEvents.PHANTOM_FLAP, 1f, 0.9f);
        return nue;
    }

    /** Renvoie le Nue : un cavalier encore à plus de 3 blocs du sol se pose
     *  doucement, puis le Nue fond. */
    public static void release(Shikigami nue, LivingEntity rider) {
        ServerLevel level = (ServerLevel) nue.level();
        Fx.sound(level, nue.position(), SoundEvents.PHANTOM_FLAP, 0.8f, 0.8f);
        // A soft landing is used only for a live rider still more than 3 blocks up, measured
        // within 6 blocks.
        if (rider.isAlive() && rider != nue
                && com.melberel.jjk.technique.feel.Feel.heightAboveGround(level, rider, 6) > 3.0)
            com.melberel.jjk.ability.CursedFlight.softLanding(rider, 200);
        TenShadowsTechnique.melt(level, nue);
    }

    private NueFlight() {}
}
