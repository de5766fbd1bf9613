/*
 * Defines a cursed technique with three moves that share one six-round counter kept in the
 * caster's persistent NBT data. Single shots and the fan both go through fire, which spends a
 * round, sets a 36-tick reload deadline when the cylinder empties, and spawns a projectile. The
 * charged move only sets a flag, and the next call to fire consumes it to make that one shot
 * heavier and piercing. Reloading is lazy: shots refills the counter only when it is read after
 * the stored deadline has passed.
 */
package com.melberel.jjk.technique.mai;

import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Mai Zenin - Construction. A six-shot cursed-energy revolver; once in a while,
 *  a heavyweight bullet made from nothing. */
public class ConstructionTechnique extends CursedTechnique {

    public static final int VIOLET = 0x6F4A8A, STEEL = 0xD0D0D0;
    public static final int CYLINDER = 6;
    /**
     * NBT keys in the caster's persistent data: rounds remaining, the game tick when the reload
     * finishes, and the pending made-bullet flag.
     */
    static final String SHOTS = "jjk_mai_shots", RELOAD = "jjk_mai_reload", MADE = "jjk_mai_made";

    public ConstructionTechnique() {
        super("construction", "Construction");
        description("A revolver loaded with cursed energy - and, once in a while, a bullet made from nothing.");
        colors(VIOLET, STEEL);
        weight(9);

        addMove(Move.tap("revolver", "Revolver")
                .desc("Fire a cursed-energy round. Six in the cylinder, then a short reload")
                .unlock(Grade.GRADE_4)
                .cost(5.0f).cooldown(6).anim("point").onCast(c -> fire(c, 0.0)));

        addMove(Move.tap("fan_the_hammer", "Fan the Hammer")
                .desc("Empty what's left in the cylinder in a quick spread")
                .unlock(Grade.GRADE_3)
                .cost(12.0f).cooldownSeconds(6.0f).anim("point")
                .onCast(ConstructionTechnique::fan));

        addMove(Move.charge("construction", "Construction")
                .desc("Make a bullet from nothing (long cooldown). Your next shot is that bullet: it pierces and hits enormously hard")
                .unlock(Grade.GRADE_3)
                .cost(80.0f).cooldownSeconds(120.0f).charge(30, 30).slowWhileCharging(0.6f)
                .chargeAnim("hand_sign").anim("raise_hand")
                .whileCharging(c -> Fx.gather(c.level(), c.hand(true), VIOLET, 0.6, 2, 5))
                .onCast(ConstructionTechnique::construct));
    }

    /** The shared 6-round counter, reloading itself after a moment. */
    static int shots(LivingEntity e) {
        CompoundTag t = e.getPersistentData();
        // The refill needs both conditions: the deadline has passed and the cylinder is empty. A
        // missing RELOAD reads as 0, so a fresh entity counts as reloaded. A missing SHOTS reads
        // as a full cylinder.
        if (e.level().getGameTime() >= t.getLongOr(RELOAD, 0L) && t.getIntOr(SHOTS, CYLINDER) <= 0)
            t.putInt(SHOTS, CYLINDER);                       // reload is done
        return t.getIntOr(SHOTS, CYLINDER);
    }

    /**
     * Returns false with a dry-fire click when empty. Spread scales a random offset added to the
     * look vector: 0 for the tap move and 0.18 for the fan.
     */
    static boolean fire(MoveContext c, double spread) {
        LivingEntity e = c.caster();
        CompoundTag t = e.getPersistentData();
        int left = shots(e);
        if (left <= 0) { c.sound(SoundEvents.DISPENSER_FAIL, 0.6f, 1.6f); return false; }
        boolean made = t.getBooleanOr(MADE, false);
        // The flag is cleared before the projectile spawns, so one made bullet is spent by exactly
        // one shot, even if that shot misses.
        t.putBoolean(MADE, false);
        t.putInt(SHOTS, left - 1);
        if (left - 1 <= 0) {
            // Example: emptying the cylinder at tick 1000 stores 1036, so shots returns 0 until
            // that tick and 6 on the first read at or after it. The scheduled sound only signals
            // this and does not refill anything.
            t.putLong(RELOAD, e.level().getGameTime() + 36);
            Scheduler.later(36, () -> {
                if (e.isAlive()) Fx.sound(c.level(), e.position(),
                        net.minecraft.sounds.SoundEvents.CROSSBOW_LOADING_END.value(), 0.9f, 1.3f);
            });
        }

        RandomSource r = e.getRandom();
        Vec3 dir = c.look().add((r.nextDouble() - 0.5) * spread, (r.nextDouble() - 0.5) * spread,
                (r.nextDouble() - 0.5) * spread).normalize();
        // The anonymous behavior captures made as it was at fire time, so a flag set afterwards
        // cannot change this projectile's damage or piercing.
        float dmg = made ? 40.0f : 6.0f;
        TechniqueProjectile.spawn(e, TechniqueProjectile.Visual.ORB, made ? 0xF0E6FF : VIOLET,
                made ? 0.35f : 0.18f, c.hand(true), dir.scale(made ? 4.5 : 3.6), 30,
            new TechniqueProjectile.Behavior() {
                @Override public void onTick(TechniqueProjectile p, ServerLevel level) {
                    if (made) Fx.spawn(level, Fx.dust(0xF0E6FF, 0.8f), p.position(), 2, 0.02, 0.0);
                }
                @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity target) {
                    c.damage(target, dmg);
                    if (made && !target.isAlive()) JJKTrigger.fire(c.caster(), "made_bullet");
                    Fx.impact(level, p.position(), made ? 0xF0E6FF : VIOLET, made ? 1.4f : 0.4f);
                    return !made;                    // a made bullet punches through the first target
                }
            });
        c.sound(SoundEvents.FIREWORK_ROCKET_BLAST, made ? 1.6f : 0.8f, made ? 0.6f : 1.6f);
        c.sound(SoundEvents.CROSSBOW_SHOOT, 0.7f, 1.5f);
        Fx.spawn(c.level(), ParticleTypes.SMOKE,
                c.hand(true).add(c.look().scale(0.5)), 3, 0.05, 0.02);
        if (e instanceof ServerPlayer sp)
            Fx.actionBar(sp, (left - 1) + " / " + CYLINDER + (made ? "   - the made bullet" : ""), STEEL);
        return true;
    }

    private static void fan(MoveContext c) {
        // The count is read once, then that many fire calls are scheduled two ticks apart (0, 2, 4
        // and so on). Each call rechecks shots, so rounds spent in between leave the later calls
        // dry-firing. A pending made bullet goes into the first shot that actually fires.
        int left = shots(c.caster());
        for (int i = 0; i < left; i++)
            Scheduler.later(i * 2, () -> { if (c.caster().isAlive()) fire(c, 0.18); });
    }

    private static void construct(MoveContext c) {
        // This only raises the flag. Casting again before firing does not stack a second made
        // bullet.
        c.caster().getPersistentData().putBoolean(MADE, true);
        Fx.flare(c.level(), c.hand(true), 0xF0E6FF, 1.4f, 14);
        c.sound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f, 0.6f);
        c.actionBar("A bullet from nothing - your next shot", 0xF0E6FF);
    }
}
