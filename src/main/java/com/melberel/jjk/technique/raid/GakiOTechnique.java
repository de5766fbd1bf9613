/*
 * Defines the Endless Hunger technique as three tap moves built by Move chains, each with an
 * onCast callback that scales RaidMoves.base(ctx). Devour pulls foes in, then after a delay bites
 * at a point in front of the caster and heals per foe bitten. Famine applies an area slam, then
 * status effects, then a direct cut to player food levels. Hungry Flame hands RaidMoves.cone a
 * per-entity callback that burns, starves and destroys food held by players.
 */
package com.melberel.jjk.technique.raid;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Gaki-ō (the Hungry Ghost King of Endless Hunger) — brutal devouring, spreading famine, and a parting gift:
 * the food in your victims' hands turning to ash.
 */
public class GakiOTechnique extends CursedTechnique {
    /**
     * These two colours feed colors() and the move effects.
     */
    public static final int ASH = 0x9A9080, GHOSTFIRE = 0x9AE8B0;

    public GakiOTechnique() {
        super("endless_hunger", "Endless Hunger");
        description("The king of hungry ghosts: it devours what it catches, spreads famine, and burns the food in your hands to ash.");
        colors(ASH, GHOSTFIRE);
        weight(0);

        // Devour — a gulping pull, then a bite at the mouth that hurts everything near it.
        addMove(Move.tap("devour", "Devour")
                .desc("Split the needle-thin mouth wide: everything near is sucked in and bitten, and every bite feeds you")
                .unlock(Grade.GRADE_4).cost(35).cooldownSeconds(9).needsTarget(10)
                .damage(52).anim("arms_spread").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster(); ServerLevel level = ctx.level();
                    // Each bitten foe takes twice the base damage.
                    float dmg = RaidMoves.base(ctx) * 2.0f;
                    // The bite is delayed by 28, two more than the 26 passed to the pull.
                    RaidMoves.pull(c, 11, 26); // gulp in
                    RaidMoves.later(28, c, () -> {
                        // The mouth is placed 1.6 along the flattened look direction at 35% of the
                        // caster's height, and is computed when the bite fires.
                        Vec3 mouth = c.position().add(RaidMoves.flat(c.getLookAngle(), c).scale(1.6))
                                .add(0, c.getBbHeight() * 0.35, 0);
                        Fx.sound(level, mouth, SoundEvents.GENERIC_EAT.value(), 2.5f, 0.4f); // the gulp
                        Fx.impact(level, mouth, 0x9A9080, 1.6f);
                        // Every bitten foe heals the caster by 3% of its max health: at 200 max
                        // health, 3 foes bitten give 18 health, and none bitten gives no heal.
                        int bitten = 0;
                        for (LivingEntity e : RaidMoves.foes(c, mouth, 4.5)) {
                            RaidMoves.hurt(c, e, dmg); bitten++; }
                        // feast: heal by a fraction of max HP for what was bitten.
                        if (bitten > 0) c.heal(c.getMaxHealth() * 0.03f * bitten); }); }));

        // Famine — a raw depletion aura around itself.
        addMove(Move.tap("famine", "Famine")
                .desc("Let the famine spread: everyone near starves, weakens and slows")
                .unlock(Grade.GRADE_4).cost(30).cooldownSeconds(12).needsTarget(12)
                .damage(16).anim("raise_hand").releaseDelay(-1)
                .onCast(ctx -> {
                    LivingEntity c = ctx.caster();
                    RaidMoves.clip(ctx, "special2"); // famine wind-up
                    // Damage is 0.6 times the base, fixed at cast time.
                    float dmg = RaidMoves.base(ctx) * 0.6f;
                    RaidMoves.later(10, c, () -> {
                        // The slam is passed a knock value of 0.0 over a radius of 13.
                        RaidMoves.slam(c, c.position(), 13, dmg, 0.0, ASH, SoundEvents.WARDEN_SONIC_CHARGE);
                        // The effects are Hunger V (amplifier 4) for 200 ticks, Weakness II for
                        // 160 and Slowness II for 100. Foes in range are then gathered again, and
                        // each player loses 6 food, clamped at 0, so 4 food drops to 0.
                        RaidMoves.effects(c, c.position(), 13,
                                new MobEffectInstance(MobEffects.HUNGER, 200, 4),
                                new MobEffectInstance(MobEffects.WEAKNESS, 160, 1),
                                new MobEffectInstance(MobEffects.SLOWNESS, 100, 1));
                        // Players also lose food level directly.
                        for (LivingEntity e : RaidMoves.foes(c, c.position(), 13))
                            if (e instanceof Player p)
                                p.getFoodData().setFoodLevel(Math.max(0, p.getFoodData().getFoodLevel() - 6)); }); }));

        // Hungry Flame — a ghost-fire cone that starves players and burns the food in their hands.
        addMove(Move.tap("hungry_flame", "Hungry Flame")
                .desc("Breathe the pale fire that burns in the hungry ghosts' mouths: it scorches and starves, and the food in your victims' hands turns to ash")
                .unlock(Grade.GRADE_3).cost(35).cooldownSeconds(13).needsTarget(12)
                .damage(26, "x4").anim("channel_forward").releaseDelay(-1)
                .onCast(ctx -> {
                    // A missing target aborts before the clip, so no wind-up plays.
                    LivingEntity t = ctx.target(12);
                    if (t == null) return;
                    RaidMoves.clip(ctx, "roar"); // the jaws opening
                    ServerLevel level = ctx.level();
                    // The cone deals the unscaled base damage and adds Hunger IV for 160 ticks;
                    // the lambda runs for each entity it affects.
                    RaidMoves.cone(ctx.caster(), t, 12, 45, RaidMoves.base(ctx), GHOSTFIRE,
                            ParticleTypes.SOUL_FIRE_FLAME, SoundEvents.SOUL_ESCAPE.value(),
                            e -> {
                                // Every affected entity burns for 4 seconds, whether or not it is
                                // a player.
                                e.igniteForSeconds(4);
                                if (e instanceof Player p) {
                                    // Players lose 4 food, floored at 0.
                                    p.getFoodData().setFoodLevel(Math.max(0, p.getFoodData().getFoodLevel() - 4));
                                    // The ash-rot: food in hand turns to ash.
                                    for (var hand : InteractionHand.values()) {
                                        ItemStack s = p.getItemInHand(hand);
                                        // Only non-empty stacks carrying the FOOD data component
                                        // are consumed.
                                        if (!s.isEmpty() && s.has(DataComponents.FOOD)) {
                                            // At most 2 items are removed: a stack of 5 drops to
                                            // 3, and a single item leaves an empty stack.
                                            s.shrink(Math.min(2, s.getCount()));
                                            // The particles and sound play once per hand that lost
                                            // food.
                                            Fx.spawn(level, ParticleTypes.ASH, p.position().add(0, 1.2, 0), 30, 0.4, 0.05);
                                            Fx.spawn(level, ParticleTypes.SMOKE, p.position().add(0, 1.2, 0), 10, 0.3, 0.02);
                                            Fx.sound(level, p.position(), SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.8f);
                                        }
                                    }
                                }
                            }, new MobEffectInstance(MobEffects.HUNGER, 160, 3));
                }));
    }
}
