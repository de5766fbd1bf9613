package com.melberel.jjk.technique.npconly;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The G Warstaff: a giant pen that cuts. Cutting someone stores their UUID and an expiry time in the
 * cutter's persistent data; while that mark lasts, hits from the marked attacker roll to be dodged
 * with a sidestep.
 *
 * Panel Trap pins the target in place; Ink Splash blinds.
 */
public class GWarstaffTechnique extends CursedTechnique {

    public static final int INK = 0x1A1A24;
    public static final int PAGE = 0xF4F0E4;

    static final String READ = "jjk_gpen_read"; // UUID of someone whose panels are written
    static final String READ_UNTIL = "jjk_gpen_until";

    /** Chance a written panel lets the victim dodge the marked hit. */
    public static final float DODGE = 0.4f;

    public GWarstaffTechnique() {
        super("g_warstaff", "G Warstaff");
        description("Cut someone with the G-pen and see the next panels of their future.");
        colors(INK, PAGE);
        weight(1);

        passive(Passive.of("Future Panels", "Someone you've cut recently: you see their blows coming and dodge many of them.")
                .onAttack((user, d, target, src, amount) -> {
                    // cutting marks the target for a while
                    read(user, target);
                    return amount;
                })
                .onHurt(GWarstaffTechnique::foresee));

        addMove(Move.tap("pen_slash", "Pen Slash").desc("A sweeping stroke of the giant pen: an ink cut that reads the target's future")
                .unlock(Grade.GRADE_4).cost(12).cooldownSeconds(2).damage(7).anim("gw_pen_slash")
                .onCast(ctx -> {
                    LivingEntity t = ctx.target(5);
                    if (t == null) return;
                    ctx.damage(t, 7);
                    // Only the damaged target is marked. The mark is written on the caster, so
                    // only the caster gains the dodge against that target.
                    read(ctx.caster(), t);
                    // The slash effect is drawn at chest height of the target, not at the caster.
                    Fx.slash(ctx.level(), t.position().add(0, 1, 0), ctx.look(), 30, INK, 2.0F, 8);
                    ctx.sound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.8F);
                }));

        addMove(Move.tap("panel_trap", "Panel Trap").desc("Frame the target in a comic panel: they're stuck in the frame for a moment")
                .unlock(Grade.GRADE_3).cost(30).cooldownSeconds(10).anim("gw_panel")
                .onCast(ctx -> {
                    LivingEntity t = ctx.target(16);
                    if (t == null) return;
                    t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 4));
                    Vec3 c = t.position().add(0, 1, 0);
                    Fx.ring(ctx.level(), Fx.dust(INK, 1.4F), c, ctx.look(), 1.4, 40, 0f);
                    ctx.sound(SoundEvents.BOOK_PUT, 1.2F, 0.8F);
                }));

        addMove(Move.tap("ink_splash", "Ink Splash").desc("Flick ink across their eyes").unlock(Grade.GRADE_3)
                .cost(18).cooldownSeconds(8).anim("gw_ink")
                .onCast(ctx -> {
                    LivingEntity t = ctx.target(10);
                    if (t == null) return;
                    t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
                    Fx.streaks(ctx.level(), ctx.hand(true), t.position().add(0, 1.6, 0), INK, 10);
                    ctx.sound(SoundEvents.INK_SAC_USE, 1.2F, 1f);
                }));
    }

    /**
     * Only one mark is kept per user. Cutting a second entity overwrites the first entity's UUID
     * and restarts the timer, so only the most recent victim can be dodged.
     */
    static void read(LivingEntity user, LivingEntity target) {
        user.getPersistentData().putString(READ, target.getStringUUID());
        // 200 ticks is ten seconds at 20 ticks per second. Each new cut pushes the expiry out
        // again rather than adding to it.
        user.getPersistentData().putLong(READ_UNTIL, user.level().getGameTime() + 200L); // about ten seconds
    }

    // the panel read: hits from someone the victim cut recently roll to be dodged
    private static float foresee(LivingEntity victim, SorcererData d, DamageSource src, float amount) {
        // Outside a server level, or when the damage has no living attacker behind it (such as
        // falls or fire), the hit passes through untouched.
        if (!(src.getEntity() instanceof LivingEntity hitter) || !(victim.level() instanceof ServerLevel level)) return amount;

        CompoundTag tag = victim.getPersistentData();
        // The victim's stored mark must name this exact hitter. A hit from anyone else is never
        // dodged, even when a mark is active.
        if (!hitter.getStringUUID().equals(tag.getStringOr(READ, ""))) return amount;
        // The comparison is strict, so a hit on the expiry tick itself can still be dodged.
        if (level.getGameTime() > tag.getLongOr(READ_UNTIL, 0)) return amount;

        // Each marked hit rolls independently. With DODGE at 0.4, about two hits in five do no
        // damage.
        if (victim.getRandom().nextFloat() < DODGE) {
            // dodge the blow with a step to the side
            Vec3 side = hitter.getLookAngle().cross(new Vec3(0, 1, 0)).normalize().scale(victim.getRandom().nextBoolean() ? 0.7 : -0.7);
            Aim.push(victim, side.add(0, 0.15, 0));
            Fx.spawn(level, Fx.dust(INK, 1.0F), victim.position().add(0, 1, 0), 8, 0.3, 0);
            Fx.sound(level, victim.position(), SoundEvents.BOOK_PAGE_TURN, 1.0F, 1.4F);
            // Returning 0 cancels the whole hit; there is no partial reduction.
            return 0;
        }
        return amount; // the panel just ends in a cut
    }
}
