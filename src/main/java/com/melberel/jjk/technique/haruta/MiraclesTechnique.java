/*
 * Keeps a count of stored miracles for each entity in its persistent data. Every change goes
 * through set, which keeps the count between 0 and MAX and shows players a star bar. The passive's
 * attack hook adds a miracle on a random 15% of hits. Its hurt hook spends one to turn a lethal
 * hit into one that leaves 1 health. Lucky Dodge and Lucky Strike each spend one, while Flash Cut
 * never touches the count.
 */
package com.melberel.jjk.technique.haruta;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Haruta — stolen luck.
 * Hits sometimes steal the target's luck as a stored "miracle" (max 3). When something would kill the user the miracle
 * is spent instead — so Haruta survives what should kill you. The moves spend miracles for teleporting and guaranteed crits. */
public class MiraclesTechnique extends CursedTechnique {

    public static final int GREEN = 0x78C878, GOLD = 0xFFE07A;
    public static final int MAX = 3;
    static final String STORED = "jjk_miracles";
    public static final float STEAL_CHANCE = 0.15f;

    public MiraclesTechnique() {
        super("miracles", "Miracles");
        description("Store up little miracles - stolen luck that saves you when it matters.");
        colors(GREEN, GOLD);
        weight(8);
        passive(Passive.of("Luck Steal",
                        "Your hits sometimes steal the target's luck as a stored miracle (up to " + MAX + ")."
                        + " A killing blow spends one instead of you.")
                .onAttack(MiraclesTechnique::steal)
                .onHurt(MiraclesTechnique::saved));
        addMove(Move.tap("flash_cut", "Flash Cut").desc("Dash a few blocks forward and cut whatever you pass").unlock(Grade.GRADE_4)
                .cost(14).cooldownSeconds(2.2f).damage(8, "AoE").anim("hr_flash_cut").onCast(MiraclesTechnique::flashCut));
        addMove(Move.tap("lucky_dodge", "Lucky Dodge").desc("Spend a miracle: you're suddenly behind your target, untouched").unlock(Grade.GRADE_3)
                .cost(10).cooldownSeconds(3).needsTarget(16).requires(c -> stored(c) > 0, "No miracles stored")
                .anim("hr_lucky_dodge").onCast(MiraclesTechnique::luckyDodge));
        addMove(Move.charge("lucky_strike", "Lucky Strike").desc("A heavy cut; with a miracle stored it's sure to land on a vital point (spends it)").unlock(Grade.GRADE_2)
                .cost(30).cooldownSeconds(6).needsTarget(5).damage(20, "max").charge(8, 30)
                .chargeAnim("hr_strike_charge").anim("hr_lucky_strike").onCast(MiraclesTechnique::luckyStrike));
    }

    /**
     * Reads 0 when the key has never been written, so a fresh entity starts with no miracles.
     */
    public static int stored(LivingEntity e) {
        return e.getPersistentData().getIntOr(STORED, 0);
    }

    static void set(LivingEntity e, int n) {
        // Out-of-range counts are clamped, so set(e, 4) stores 3 and set(e, -1) stores 0.
        e.getPersistentData().putInt(STORED, Math.max(0, Math.min(MAX, n)));
        if (e instanceof ServerPlayer sp) {
            // The bar is rebuilt from the clamped value, so two stored miracles show "**-".
            Fx.actionBar(sp, "Miracles: " + "*".repeat(stored(e)) + "-".repeat(MAX - stored(e)), GOLD);
        }
    }

    private static float steal(LivingEntity user, SorcererData d, LivingEntity target, DamageSource src, float amount) {
        // A random number is drawn on every hit, even when the store is already full. Steals
        // happen only on the server.
        if (user.getRandom().nextFloat() < STEAL_CHANCE && stored(user) < MAX && user.level() instanceof ServerLevel level) {
            set(user, stored(user) + 1);
            target.addEffect(new MobEffectInstance(MobEffects.UNLUCK, 200, 0));
            user.addEffect(new MobEffectInstance(MobEffects.LUCK, 200, 0));
            Fx.line(level, Fx.dust(GOLD, 0.9f), target.position().add(0, target.getBbHeight() * 0.6, 0), user.position().add(0, 1.2, 0), 5, 0.01f);
            Fx.sound(level, user.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.6f);
        }
        // The hit's damage is returned unchanged, whether or not luck was stolen.
        return amount;
    }

    private static float saved(LivingEntity victim, SorcererData d, DamageSource source, float amount) {
        // The test passes whenever the hit would take all remaining health, for example 20 damage
        // against 20 health.
        if (!(amount < victim.getHealth()) && stored(victim) > 0 && victim.level() instanceof ServerLevel level) {
            set(victim, stored(victim) - 1);
            Fx.flare(level, victim.position().add(0, 1, 0), GOLD, 3f, 14);
            Fx.sound(level, victim.position(), SoundEvents.TOTEM_USE, 0.6f, 1.6f);
            // The damage is reduced so that exactly 1 health remains: at 6 health the hit becomes
            // 5. At 1 health or less it becomes 0.
            return Math.max(0, victim.getHealth() - 1);
        }
        return amount;
    }

    private static void flashCut(MoveContext ctx) {
        ServerLevel level = ctx.level();
        // The look vector is flattened to the horizontal so the dash stays level even when the
        // caster looks up or down.
        Vec3 from = ctx.caster().position(), dir = ctx.look().multiply(1, 0, 1).normalize();
        Vec3 to = from.add(dir.scale(5));
        // The search centre is the midpoint of the 5-block dash, so a radius of 3 reaches past
        // both its start and its end.
        for (LivingEntity e : ctx.around(from.add(dir.scale(2.5)), 3)) {
            ctx.damage(e, 8);
            Fx.slash(level, e.position().add(0, e.getBbHeight() * 0.6, 0), dir, 20, GREEN, 1.4f, 6);
        }
        // Damage is dealt before the teleport, so targets are found along the path from the
        // starting position.
        ctx.teleport(to);
        Fx.streaks(level, from.add(0, 1, 0), to.add(0, 1, 0), GREEN, 8);
        ctx.sound(SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 1.4f);
    }

    private static void luckyDodge(MoveContext ctx) {
        LivingEntity t = ctx.target(16);
        // The count is checked again at cast time and reported on the action bar, in case miracles
        // were spent after the move's requirement was checked.
        if (stored(ctx.caster()) <= 0) { ctx.actionBar("No miracles stored", 0xFF8080); return; }
        // With no target, the move ends before any miracle is spent.
        if (t == null) return;
        set(ctx.caster(), stored(ctx.caster()) - 1);
        // The landing point is 1.6 blocks behind the target, opposite its horizontal facing.
        Vec3 back = t.position().subtract(t.getLookAngle().multiply(1, 0, 1).normalize().scale(1.6));
        Fx.burst(ctx.level(), Fx.dust(GOLD, 1f), ctx.caster().position().add(0, 1, 0), 14, 0.2f);
        ctx.teleport(back);
        // Resistance at amplifier 4 (level V) blocks all damage for 20 ticks, which is one second.
        ctx.caster().addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 20, 4, false, false));
        ctx.sound(SoundEvents.ENDERMAN_TELEPORT, 0.7f, 1.6f);
    }

    private static void luckyStrike(MoveContext ctx) {
        LivingEntity t = ctx.target(5);
        if (t == null) return;
        boolean sure = stored(ctx.caster()) > 0;
        if (sure) set(ctx.caster(), stored(ctx.caster()) - 1);
        // For example, a charge of 0.5 gives 15 damage, or 27 when a miracle is spent.
        float dmg = (10 + 10 * ctx.charge()) * (sure ? 1.8f : 1f);
        ctx.damage(t, dmg);
        Aim.knockFrom(t, ctx.caster().position(), 0.8, 0.3);
        Vec3 at = t.position().add(0, t.getBbHeight() * 0.6, 0);
        Fx.slash(ctx.level(), at, ctx.look(), 45, sure ? GOLD : GREEN, 2.2f, 8);
        if (sure) Fx.spawn(ctx.level(), ParticleTypes.CRIT, at, 18, 0.3, 0.3);
        ctx.sound(SoundEvents.PLAYER_ATTACK_CRIT, 1.2f, sure ? 0.7f : 1f);
    }
}
