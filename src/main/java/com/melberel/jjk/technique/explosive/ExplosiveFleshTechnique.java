/*
 * Implements a cursed technique whose moves each injure the caster a little and then throw, fire
 * or plant exploding pieces. Every move that costs health goes through selfHarm, which writes a
 * regrowth deadline into the caster's persistent data; the Regrowth passive reads that deadline
 * every tick and heals. Thrown pieces are projectiles whose hits call boom. Planted pieces are
 * Mine records kept in the shared MINES list for each caster, and each one is watched by its own
 * repeating check. detonateAll empties that list, which tells the checks to stop, and schedules
 * bigger blasts of its own.
 */
package com.melberel.jjk.technique.explosive;

import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tooth Bomb - Eye Rocket - teeth scattered as mines, then detonated. Self-harm is the whole point.
 */
public class ExplosiveFleshTechnique extends CursedTechnique {
    public static final String ID = "explosive_flesh";

    public static final int BLAST = 0xFF7A2A;  // explosion orange
    public static final int BONE  = 0xF2EBD8;  // tooth ivory

    /** Planted teeth: owner -> list of (level, position, expires). */
    private static final Map<LivingEntity, List<Mine>> MINES = new WeakHashMap<>();

    /**
     * The expires value is an absolute tick, taken as the caster's tickCount plus 240.
     */
    record Mine(ServerLevel level, Vec3 at, int expires) {}

    public ExplosiveFleshTechnique() {
        super(ID, "Explosive Flesh");
        description("Tear out your own teeth and eyes and blow them up - thrown, fired, planted. "
                + "Every piece costs you some health; it grows back.");
        colors(BLAST, BONE);
        weight(8);

        passive(Passive.of("Regrowth", "What you tear out grows back: for a while after hurting "
                        + "yourself you regenerate, and you shrug off the pain.")
                .tick((user, data) -> {
                    // A missing key reads as 0, so until minus tickCount is negative and nothing
                    // heals.
                    int until = user.getPersistentData().getIntOr("jjk_hz_regrow", 0);
                    // A key further off than 200 ticks is from before a reload restarted the count.
                    if (until - user.tickCount > 200) user.getPersistentData().remove("jjk_hz_regrow");
                    // selfHarm sets until to tickCount + 200, and healing needs fewer than 140
                    // ticks left. Harm at tick 1000 gives until 1200, so healing runs on ticks
                    // 1080 through 1180 that are multiples of 20, six heals of 1 HP each.
                    if (user.tickCount % 20 == 0 && until > user.tickCount
                            && until - user.tickCount < 140 && user.getHealth() < user.getMaxHealth()) {
                        user.heal(1.0F);
                    }
                }));

        addMove(Move.tap("tooth_bomb", "Tooth Bomb")
                .desc("Rip out a tooth and flick it: it blows up on whatever it hits. Costs you a little health")
                .unlock(Grade.GRADE_4).cost(10).cooldownSeconds(2).damage(8).anim("hz_tooth").onCast(ctx -> {
                    // Costs 1 health, then throws a tooth at speed 1.4 that bursts with radius 2.2
                    // for 8 damage.
                    selfHarm(ctx, 1.0f, "You rip out a tooth");
                    fling(ctx, 1.4, 0.18f, 2.2, 8, false);
                }));

        addMove(Move.tap("eye_rocket", "Eye Rocket")
                .desc("Gouge out an eye and fire it with a tooth blast behind it: it flies fast and explodes hard. Costs you health, and you're half blind for a moment")
                .unlock(Grade.GRADE_3).cost(22).cooldownSeconds(5).damage(14).anim("hz_eye").onCast(ctx -> {
                    selfHarm(ctx, 2.5f, "You gouge out an eye");
                    // The blindness lasts 25 ticks at amplifier 0, with no particles and no icon.
                    ctx.caster().addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 25, 0, false, false));
                    Fx.explosionVisual(ctx.level(), ctx.hand(true), BLAST, 0.35f);
                    fling(ctx, 2.6, 0.24f, 3.2, 14, true);
                }));

        addMove(Move.tap("scatter_teeth", "Scatter Teeth")
                .desc("Tear out a handful of teeth and toss them around where you look: they lie there as mines and go off when someone comes near")
                .unlock(Grade.GRADE_3).cost(24).cooldownSeconds(9).damage(7, "x4").anim("hz_scatter")
                .onCast(ExplosiveFleshTechnique::scatter));

        // The requires gate reads MINES, so Detonate is available only while mines from Scatter
        // Teeth are still in the list.
        addMove(Move.tap("detonate", "Detonate")
                .desc("Set off every tooth you have planted at once - each blast bigger than if it had been stepped on")
                .unlock(Grade.GRADE_2).cost(18).cooldownSeconds(4).anim("hz_detonate")
                .requires(user -> !MINES.getOrDefault(user, List.of()).isEmpty(), "No teeth planted")
                .onCast(ExplosiveFleshTechnique::detonateAll));
    }

    static void selfHarm(MoveContext ctx, float amount, String what) {
        LivingEntity me = ctx.caster();
        Fx.spawn(ctx.level(), Fx.blood(0.2f), me.getEyePosition().add(ctx.look().scale(0.3)).add(0, -0.15, 0), 5, 0.06, 0.03);
        // The regrowth stamp is written for every caster, even one the block below does not
        // damage.
        me.getPersistentData().putInt("jjk_hz_regrow", me.tickCount + 200);
        if (me instanceof ServerPlayer sp && !sp.isCreative() && sp.getHealth() > 2) {
            // Health never drops below 2. At 5 health, a cost of 2.5 takes min(2.5, 3), leaving
            // 2.5. At 3 health, it takes min(2.5, 1), leaving 2.
            sp.setHealth(sp.getHealth() - Math.min(amount, sp.getHealth() - 2));
            Fx.actionBar(sp, what, 0xC86040);
        }
        ctx.sound(SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, 0.6f, 0.7f);
    }

    static void fling(MoveContext ctx, double speed, float size, double radius, float dmg, boolean eye) {
        Vec3 from = ctx.hand(true);
        Vec3 v = ctx.look().scale(speed);
        // The eye is paler, lasts 40 ticks instead of 30 and trails smoke each tick.
        TechniqueProjectile.spawn(ctx.caster(), TechniqueProjectile.Visual.ORB,
                eye ? 0xF4F0E8 : BONE, size, from, v, eye ? 40 : 30,
                new TechniqueProjectile.Behavior() {
                    @Override public void onTick(TechniqueProjectile p, ServerLevel level) {
                        if (eye) Fx.spawn(level, ParticleTypes.SMOKE, p.position(), 1, 0.02, 0);
                    }
                    @Override public boolean onHitEntity(TechniqueProjectile p, ServerLevel level, LivingEntity t) {
                        boom(ctx, level, p.position(), radius, dmg); return true;
                    }
                    @Override public boolean onHitBlock(TechniqueProjectile p, ServerLevel level, BlockHitResult hit) {
                        boom(ctx, level, hit.getLocation(), radius, dmg); return true;
                    }
                });
        ctx.sound(SoundEvents.SNOWBALL_THROW, 0.9f, eye ? 0.6f : 1.2f);
    }

    static void boom(MoveContext ctx, ServerLevel level, Vec3 at, double radius, float dmg) {
        // Each entity that Aim.around returns within radius takes dmg and is knocked away from the
        // blast point.
        for (LivingEntity e : Aim.around(level, at, radius, ctx.caster())) {
            Hits.noFrames(e);
            ctx.damage(e, dmg);
            Aim.knockFrom(e, at, 0.9, 0.35);
        }
        // Blast flash, smoke and explosion sound.
        Fx.explosion(level, at, BLAST, (float) radius * 0.45f);
        Fx.spawn(level, ParticleTypes.LARGE_SMOKE, at, 6, radius * 0.25, 0.03);
        Fx.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 1.1f, 1.2f);
        // Crater on big blasts where griefing is allowed.
        if (Aim.canGrief(level) && radius >= 3) Destruction.crater(level, at, radius * 0.5, 0.6);
        // Screen shake reaches four times the radius, so a 2.2 blast shakes up to 8.8 blocks away.
        Fx.shakeNear(level, at, radius * 4.0, 4);
    }

    private static void scatter(MoveContext ctx) {
        selfHarm(ctx, 2.0f, "You tear out a handful of teeth");
        ServerLevel level = ctx.level();
        Vec3 c = ctx.aimPoint(16);
        // The same list object is kept in MINES and captured by every scheduled check. Clearing it
        // in detonateAll is what makes those checks stand down.
        List<Mine> mine = MINES.computeIfAbsent(ctx.caster(), k -> new ArrayList<>());
        for (int i = 0; i < 4; i++) {
            // Each tooth gets its own quarter-turn plus a random offset of up to one radian. The
            // four land spread around the aim point, 1.8 blocks out and 0.15 up.
            double a = i * (Math.PI / 2) + ctx.caster().getRandom().nextDouble();
            Vec3 at = c.add(Math.cos(a) * 1.8, 0.15, Math.sin(a) * 1.8);
            Mine m = new Mine(level, at, ctx.caster().tickCount + 240);
            mine.add(m);
            Fx.line(level, Fx.dust(BONE, 0.6f), ctx.hand(true), at, 3, 0);
            // Armed mine: goes off when someone comes near, on expiry, or when the caster dies.
            Scheduler.repeat(240, t -> {
                if (!mine.contains(m)) return false;                 // detonated by command already
                if (t % 10 == 0) Fx.spawn(level, Fx.dust(BLAST, 0.5f), at, 1, 0.02, 0);
                // Any entity that Aim.around finds within 1.5 blocks of the mine counts as someone
                // approaching.
                boolean approach = !Aim.around(level, at, 1.5, ctx.caster()).isEmpty();
                if (approach || t >= 239 || !ctx.caster().isAlive()) {
                    // The mine is removed before it explodes, so a later Detonate cannot set it
                    // off a second time.
                    mine.remove(m);
                    boom(ctx, level, at, 2.2, 7);
                    return false;
                }
                return true;
            });
        }
        ctx.sound(SoundEvents.BONE_BLOCK_PLACE, 1.0f, 1.4f);
    }

    private static void detonateAll(MoveContext ctx) {
        List<Mine> mine = MINES.get(ctx.caster());
        if (mine == null) return;
        // The mines are copied before the list is cleared. The copy drives the explosions, while
        // every armed check sees its mine gone and stops.
        List<Mine> all = new ArrayList<>(mine);
        mine.clear();
        for (int i = 0; i < all.size(); i++) {
            Mine m = all.get(i);
            // The blasts are spaced two ticks apart: four mines go off at 0, 2, 4 and 6 ticks.
            // Mines from repeated scatters pile up, so eight would run to 14 ticks.
            Scheduler.later(i * 2, () -> boom(ctx, m.level(), m.at(), 3.0, 10.5f));
        }
        ctx.sound(SoundEvents.TNT_PRIMED, 1.0f, 1.6f);
    }
}
