/*
 * Registers a sword technique with one passive and three moves. The passive raises outgoing damage
 * by 15% only when the attacker is a Mob whose current target is the entity being hit. Iai dashes
 * in and cuts, Flying Slash fires a slash projectile, and Armour Split is a charged cut that also
 * wears down the target's worn armour. All damage goes through ctx.damage with fixed numbers.
 */
package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A blade honed for centuries, with cursed energy running down its edge. */
public class DaidoSwordTechnique extends CursedTechnique {

    public static final int STEEL = 0xC8D0D8;
    public static final int EDGE = 0x5A6AFF;

    public DaidoSwordTechnique() {
        super("daido_sword", "Daido Sword Style");
        description("A blade honed for centuries, and cursed energy running down its edge.");
        colors(STEEL, EDGE);
        weight(1);

        // Only the mob's current target takes the bonus; blows at anything else land as normal.
        passive(Passive.of("Duelist", "Blows against a single opponent you're already fighting land 15% harder.")
                .onAttack((user, d, target, src, amount) ->
                        user instanceof Mob m && m.getTarget() == target
                                ? amount * 1.15f : amount));

        addMove(Move.tap("iai", "Iai")
                .desc("A quick-draw cut: lunge in and strike before they move").unlock(Grade.GRADE_4)
                .cost(14f).cooldownSeconds(3f).damage(11f).anim("dd_iai").onCast(ctx -> {
                    // Only targets within 7 blocks count.
                    var t = ctx.target(7);
                    if (t == null) {
                        return;
                    }
                    // Runs to a spot 1.4 blocks short of the target, measured along the flattened
                    // look direction. The cut happens in the arrival callback.
                    ctx.runTo(t.position().subtract(ctx.look().multiply(1, 0, 1).normalize().scale(1.4)), () -> {
                        // The target may have died during the dash. Then the cut is skipped.
                        if (!t.isAlive()) {
                            return;
                        }
                        // Flat 11 damage. Unlike the handlers in the receipt technique, nothing
                        // here scales by ctx.power().
                        ctx.damage(t, 11f);
                        Fx.slash(ctx.level(), t.position().add(0, 1, 0), ctx.look(), 0, STEEL, 2.0f, 6);
                        ctx.sound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 1.3f);
                    });
                }));

        addMove(Move.tap("flying_slash", "Flying Slash")
                .desc("Throw a cut through the air").unlock(Grade.GRADE_3)
                .cost(22f).cooldownSeconds(5f).damage(12f).anim("dd_flying_slash")
                .onCast(ctx -> TechniqueProjectile.spawn(ctx.caster(), TechniqueProjectile.Visual.SLASH,
                        EDGE, 1.4f, ctx.eye(), ctx.look().scale(1.7), 30, new TechniqueProjectile.Behavior() {
                            @Override
                            public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity t) {
                                // Each entity the projectile reports hitting takes 12 damage.
                                ctx.damage(t, 12f);
                                return false;
                            }

                            @Override
                            public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, BlockHitResult hit) {
                                return true;
                            }
                        })));

        addMove(Move.charge("armour_split", "Armour Split")
                .desc("A slow, perfect stroke that splits armour as well as flesh").unlock(Grade.GRADE_2)
                .cost(40f).cooldownSeconds(12f).damage(26f, "max").charge(12, 30)
                .chargeAnim("dd_split_charge").anim("dd_split").onCast(ctx -> {
                    // Needs a target within 5 blocks once the charge is released.
                    var t = ctx.target(5);
                    if (t == null) {
                        return;
                    }
                    // The damage is 14 plus 12 times the charge. A charge of 1 gives the 26 listed
                    // as "max", and a charge of 0.5 gives 20.
                    ctx.damage(t, 14f + 12f * ctx.charge());
                    for (var s : new EquipmentSlot[]{
                            EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                            EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                        var st = t.getItemBySlot(s);
                        // Empty slots and items that can't take damage are skipped. Every other
                        // worn piece loses 30 durability and can break.
                        if (!st.isEmpty() && st.isDamageableItem()) {
                            st.hurtAndBreak(30, t, s);
                        }
                    }
                    Vec3 at = t.position().add(0, 1, 0);
                    Fx.slash(ctx.level(), at, ctx.look(), 90, EDGE, 2.6f, 8);
                    // Knocks the target away from the caster's position.
                    Aim.knockFrom(t, ctx.caster().position(), 0.8, 0.2);
                    ctx.sound(SoundEvents.SHIELD_BREAK, 1.2f, 0.7f);
                }));
    }
}
