package com.melberel.jjk.technique.kashimo;

import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Hits;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Kashimo's amber form: a lethal hit below the health threshold triggers a transformation,
 * a timed rampage of lightning strikes, and then an overheat.
 */
public final class KashimoAmber {
    static final String AT = "jjk_amber_at";
    /** Fraction of max health at or below which a hit triggers amber. */
    public static final float TRIGGER = 0.25F;
    /** Ticks of the transformation windup. */
    static final int TRANSFORM = 40;
    static final int RAMPAGE_END = 120;
    /**
     * Amber lasts 224 ticks in all: a 120-tick rampage plus 8 * 13 = 104 ticks, for 120 + 104 =
     * 224.
     */
    static final int DEATH = RAMPAGE_END + 8 * 13;
    static final int HOT = 0xC9A6FF;

    public static int age(SorcererNpc npc) {
        // A stored 0 means amber never started, so age returns -1. Any real start writes a nonzero
        // game time.
        long at = npc.getPersistentData().getLongOr(AT, 0L);
        return at == 0L ? -1 : (int) (npc.level().getGameTime() - at);
    }

    public static boolean active(SorcererNpc npc) {
        int a = age(npc);
        // The age window includes both ends, so ticks 0 through DEATH inclusive count as active,
        // and overheating counts as active on its own.
        return (a >= 0 && a <= DEATH) || AmberHeat.overheating(npc);
    }

    public static boolean intercept(SorcererNpc npc, ServerLevel level,
                                     DamageSource source, float dealt) {
        // Damage that bypasses invulnerability is never swallowed and never triggers amber.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // Already in amber or overheating: the hit is swallowed.
        if (active(npc)) return true;
        // A past amber run leaves its start time behind, so amber triggers at most once per
        // entity.
        if (age(npc) >= 0) return false;
        if (!MythicalBeastAmberTechnique.has(npc)) return false;
        if (npc.getPersistentData().getBooleanOr("jjk_amber_off", false)) return false;
        // Only transform when this hit would drop him to the trigger threshold.
        if (npc.getHealth() - dealt * npc.kind().damageTaken() > npc.getMaxHealth() * TRIGGER) {
            return false;
        }
        start(npc, level);
        return true;
    }

    public static void start(SorcererNpc npc, ServerLevel level) {
        npc.getPersistentData().putLong(AT, level.getGameTime());
        // This raises health to at least 8% of max, for example 3.2 on 40, but never lowers it.
        npc.setHealth(Math.max(npc.getHealth(), npc.getMaxHealth() * 0.08F));
        npc.getNavigation().stop();
        npc.castAnim("ka_amber", true);

        // Transformation burst and a bolt from the sky.
        SetPiece.send(level, SetPiece.AMBER, npc.position(), Vec3.ZERO, 1F,
                npc.getId(), 0F, 0x7E, HOT, 0xFFFFFF);
        Fx.flash(level, npc.position().add(0, 1, 0), 0xF4ECFF, 6, 12);
        Fx.light(level, npc.position().add(0, 1.5, 0), HOT, 20, 40);
        Fx.sound(level, npc.position(), SoundEvents.LIGHTNING_BOLT_THUNDER, 3, 0.6F);
        Fx.sound(level, npc.position(), SoundEvents.BEACON_ACTIVATE, 2, 0.6F);
        MythicalBeastAmberTechnique.skyBolt(level, npc.position());
        Fx.shakeNear(level, npc.position(), 32, 20);
    }

    public static boolean tick(SorcererNpc npc, ServerLevel level) {
        // Overheated: stand still.
        if (AmberHeat.overheating(npc)) {
            npc.getNavigation().stop();
            return true;
        }
        int a = age(npc);
        if (a < 0 || a > DEATH) return false;
        LivingEntity target = target(npc, level);
        SorcererData sData = AmberHeat.data(npc);
        // Heat ramps linearly with age and never drops below its current value. At age 60 it is 60
        // / 120 = 0.5, and it reaches 1 at RAMPAGE_END.
        AmberHeat.set(npc, sData, Math.max(AmberHeat.heat(sData), Math.min(1F, a / (float) RAMPAGE_END)));

        // Any tick from RAMPAGE_END onward hands control to the overheat. After that the first
        // branch returns early on every later tick.
        if (a >= RAMPAGE_END) {
            // Rampage over: he overheats.
            AmberHeat.overheat(npc);
            return true;
        }

        Vec3 pos = npc.position();
        if (a < TRANSFORM) {
            // PHASE 1 — TRANSFORMATION: rooted in place while arcs crackle off him.
            npc.setDeltaMovement(0, Math.min(0.02, npc.getDeltaMovement().y), 0);
            if (a % 4 == 0) {
                RandomSource rand = npc.getRandom();
                Vec3 chest = pos.add(0, 1, 0);
                SetPiece.send(level, SetPiece.VOLT, chest,
                        chest.add(rand.nextGaussian() * 3, 2 + rand.nextDouble() * 6,
                                rand.nextGaussian() * 3), 0.18F, 0,
                        1.1F, 5, HOT, AmberHeat.deep(1F));
            }
            if (a % 10 == 0)
                Fx.sound(level, pos, SoundEvents.BEACON_AMBIENT, 2, 0.5F + a / 80F);
            if (target != null) npc.getLookControl().setLookAt(target);
            return true;
        }

        // PHASE 2 — RAMPAGE: every 10 ticks he dashes to a point beside the target and strikes.
        if (target != null && (a - TRANSFORM) % 10 == 0) {
            // Integer division means the angle steps by 2.4 radians per strike. At age 50 that is
            // 5 * 2.4 = 12 radians.
            double ang = (a / 10) * 2.4;       // rotate the landing point around the target
            Vec3 tgt = target.position().add(Math.cos(ang) * 2.2, 0, Math.sin(ang) * 2.2);
            // The landing point is pulled back to where the aim stops, measured from the target's
            // chest, and then lowered to foot height.
            tgt = Aim.loadedEnd(level, target.position().add(0, 1, 0), tgt
                    .add(0, 1, 0)).add(0, -1, 0);
            Vec3 from = npc.position();
            FastRun.run(npc, tgt);
            npc.getLookControl().setLookAt(target);
            npc.castAnim("ka_amber_strike", false);
            // Bolt along the dash path, then an arc into the target.
            Vec3 mid = target.position().add(0, target.getBbHeight() * 0.55, 0);
            MythicalBeastAmberTechnique.bolt(level, from.add(0, 1, 0),
                    tgt.add(0, 1, 0), 0.3F, 6, HOT, AmberHeat.deep(1F));
            SetPiece.send(level, SetPiece.VOLT, tgt.add(0, 1.2, 0),
                    mid, 0.35F, 0, 0.9F, 7, 0xFFFFFF, HOT);
            // Clear invulnerability frames so every strike lands.
            Hits.noFrames(target);
            // Zap damage is divided by power, so a higher power value weakens each hit.
            AmberHeat.zap(npc, target, 30F / AmberHeat.power(npc));
            MythicalBeastAmberTechnique.charge(target, 200);
            Aim.knockFrom(target, tgt, 0.6, 0.25);
            Fx.impact(level, mid, HOT, 1.4F);
            Fx.chunkBurst(level, tgt, Fx.UP, 4, 0.4F);
            Fx.sound(level, mid, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.6F, 1.2F);
            // Every third strike also calls a sky bolt on the target.
            if ((a - TRANSFORM) % 30 == 0)
                MythicalBeastAmberTechnique.skyBolt(level, target.position());
        }
        // Periodic shockwave that zaps everything nearby.
        if ((a - TRANSFORM) % 20 == 5) {
            Fx.shockwave(level, npc.position().add(0, 1, 0), Fx.UP, HOT, 10, 12);
            for (LivingEntity e : Aim.around(level, npc.position().add(0, 1, 0), 10, npc)) {
                AmberHeat.zap(npc, e, 10F / AmberHeat.power(npc));
                MythicalBeastAmberTechnique.charge(e, 200);
            }
            Fx.sound(level, npc.position(), SoundEvents.WARDEN_SONIC_CHARGE, 1.2F, 1.8F);
        }
        return true;
    }

    @Nullable
    private static LivingEntity target(SorcererNpc npc, ServerLevel level) {
        LivingEntity cur = npc.getTarget();
        // The current target is kept only while it is alive, in this level and within 48 blocks.
        // Otherwise the nearest entity within 24 blocks is picked, skipping creative and spectator
        // players.
        if (cur != null && cur.isAlive() && cur.level() == level
                && cur.distanceTo(npc) < 48) return cur;
        LivingEntity best = null;
        for (LivingEntity e : Aim.around(level, npc.position(), 24, npc)) {
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            if (best == null || e.distanceTo(npc) < best.distanceTo(npc)) best = e;
        }
        return best;
    }

    private KashimoAmber() {}
}
