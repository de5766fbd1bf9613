/*
 * Summons rat or pteranodon shikigami a few ticks apart around the caster, and registers each one
 * with Trails so that its path becomes a cutting line. Each shikigami also gets a Behavior that
 * circles the current prey in a figure-eight. Sever asks Trails to cut everything on the caster's
 * lines at once. The Territory toggle is read through the sorcerer attachment by territory();
 * while it is on, new trails start longer and stronger, existing ones are empowered, and the
 * shikigami keep extending their own lifetime.
 */
package com.melberel.jjk.technique.dhruv;

import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shikigami trails: summoned shikigami leave a cutting line behind them as they run; anything
 * that crosses those lines is cut. Land shikigami circle the prey on the ground, the pteranodons
 * loop overhead. Territory makes the trails last longer, cut harder and keeps the shikigami alive.
 */
public class TrailShikigamiTechnique extends CursedTechnique {

    public static final String ID = "trail_shikigami";
    public static final int RED = 0xE0242C, BROWN = 0x5A4A3A;

    /**
     * Both values are ages in server ticks, because Trails expires points against a counter that
     * it advances once per server tick; 600 is three times 200, and TRAIL_LIFE is also reused
     * below as the shikigami lifetime extension.
     */
    static final int TRAIL_LIFE = 200, TERRITORY_LIFE = 600;
    static final String TERRITORY = "trail_shikigami/territory";

    public TrailShikigamiTechnique() {
        super(ID, "Shikigami Trails");
        description("Two kinds of shikigami - four-eyed rats on the ground, pteranodons in the "
                + "air - and every path they run is your territory: whatever crosses it is cut.");
        colors(RED, BROWN);
        weight(8);

        addMove(Move.tap("land_shikigami", "Land Shikigami")
                .desc("Two giant rat shikigami scurry out and run rings round your target - every "
                        + "line they draw on the ground cuts whoever crosses it")
                .unlock(Grade.GRADE_4).cost(22).cooldownSeconds(8).damage(4, "per cut").anim("dh_land")
                .onCast(ctx -> summon(ctx, ShikigamiKind.DHRUV_RODENT, 2)));

        addMove(Move.tap("air_shikigami", "Air Shikigami")
                .desc("Three pteranodon shikigami take wing and loop over your target - their "
                        + "paths hang in the air and cut whatever flies or jumps into them")
                .unlock(Grade.GRADE_3).cost(28).cooldownSeconds(10).damage(4, "per cut").anim("dh_air")
                .onCast(ctx -> summon(ctx, ShikigamiKind.DHRUV_PTEROSAUR, 3)));

        addMove(Move.tap("sever", "Sever")
                .desc("Every one of your lines cuts at once - everyone standing on a trail takes a deep slash")
                .unlock(Grade.GRADE_3).cost(18).cooldownSeconds(6).damage(12).anim("dh_sever")
                .requires(user -> Trails.points(user) > 0, "No trails out")
                .onCast(ctx -> {
                    // Trails.sever returns how many entity hits it counted across all of the
                    // caster's trails, so the screen only shakes when at least one hit landed.
                    int cut = Trails.sever(ctx.caster(), 12 * ctx.power());
                    ctx.sound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.4f, 0.6f);
                    ctx.sound(SoundEvents.TRIDENT_RETURN, 1, 1.6f);
                    if (cut > 0) ctx.shake(4);
                }));

        addMove(Move.toggle("territory", "Territory")
                .desc("Claim the land: while it's held your trails last three times as long and cut "
                        + "twice as hard, and your shikigami don't fade")
                .unlock(Grade.GRADE_1).cost(40).upkeep(0.4f).cooldownSeconds(20).anim("dh_territory")
                .onToggle((ctx, on) -> {
                    if (on) {
                        // empower only raises values through Math.max, so switching on never
                        // shortens a trail or weakens its cut; with power 1 the damage becomes 8,
                        // twice the base 4.
                        Trails.empower(ctx.caster(), TERRITORY_LIFE, 8 * ctx.power());
                        Fx.shockwave(ctx.level(), ctx.caster().position().add(0, 0.1, 0), Fx.UP, RED, 14, 20);
                        ctx.sound(SoundEvents.WARDEN_HEARTBEAT, 1.4f, 0.6f);
                    }
                })
                .whileActive(ctx -> {
                    // empower only touches trails that exist at call time, so it is repeated every
                    // 40 ticks; this also re-sends the longer client line.
                    if (ctx.caster().tickCount % 40 == 0) Trails.empower(ctx.caster(), TERRITORY_LIFE, 8 * ctx.power());
                }));
    }

    /**
     * hasData is checked first so that a caster without sorcerer data reads as having no
     * territory.
     */
    static boolean territory(LivingEntity owner) {
        return owner.hasData(ModAttachments.SORCERER)
                && owner.getData(ModAttachments.SORCERER).toggled(TERRITORY);
    }

    private static void summon(MoveContext ctx, ShikigamiKind kind, int count) {
        LivingEntity me = ctx.caster();
        ServerLevel level = ctx.level();
        // The target may be null; the behaviour then finds its own prey.
        LivingEntity target = ctx.target(400);
        boolean air = kind.flying;
        boolean big = territory(me);
        // For example, power 1.5 with territory held gives 4 * 1.5 * 2 = 12 per cut, and 6 without
        // it.
        float dmg = 4 * ctx.power() * (big ? 2 : 1);
        for (int i = 0; i < count; i++) {
            final int n = i;
            // Spawns are staggered 4 ticks apart, and the isAlive check drops a spawn whose caster
            // died in the meantime.
            Scheduler.later(i * 4, () -> {
                if (!me.isAlive()) return;
                // The sideways offset is centred on the row: count 3 gives -1.2, 0 and 1.2, and
                // count 2 gives -0.6 and 0.6.
                Vec3 side = ctx.look().cross(Fx.UP).normalize().scale((n - (count - 1) / 2.0) * 1.2);
                // The look vector is flattened so the spawn point sits 1.5 blocks ahead
                // horizontally, and flyers start 1.4 blocks up.
                Vec3 at = me.position().add(ctx.look().multiply(1, 0, 1).normalize().scale(1.5))
                        .add(side).add(0, air ? 1.4 : 0.1, 0);
                Shikigami s = Shikigami.summon(kind, me, at, 400, behaviour(me, target, air, n));
                // The trail life is fixed at summon time from the territory state; only empower
                // can raise it later.
                Trails.start(level, me, s, big ? TERRITORY_LIFE : TRAIL_LIFE, dmg);
                Fx.spawn(level, Fx.dust(RED, 1.2f), at, 14, 0.4, 0.04);
                Fx.sound(level, at, air ? SoundEvents.PHANTOM_FLAP : SoundEvents.SILVERFISH_AMBIENT, 1,
                        air ? 1.3f : 0.6f);
            });
        }
    }

    static Shikigami.Behavior behaviour(LivingEntity owner, @Nullable LivingEntity target,
                                        boolean air, int n) {
        return new Shikigami.Behavior() {
            @Nullable LivingEntity prey = target;
            // Starting angles are spread 2.1 radians apart so the shikigami do not stack on one
            // point.
            double ang = n * 2.1;

            @Override
            public void tick(Shikigami s, ServerLevel level) {
                // Prey is looked up again every 10 ticks: the owner's own target if it is a Mob,
                // else the mob it last hurt, else the mob that last hurt it.
                if (prey == null || !prey.isAlive()) {
                    // re-acquire lazily - the owner's target or last fight, else what hit them
                    if ((prey == null || !prey.isAlive()) && s.tickCount % 10 == 0) {
                        prey = owner instanceof Mob m && m.getTarget() != null
                                ? m.getTarget() : owner.getLastHurtMob();
                        if (prey == null) prey = owner.getLastHurtByMob();
                    }
                }
                // territory: keep pushing the lifetime out so the shikigami doesn't fade
                if (territory(owner) && s.tickCount % 20 == 0) s.setLifetime(s.tickCount + TRAIL_LIFE);

                // Steering stops while there is no living prey in the shikigami's own level.
                if (prey == null || !prey.isAlive() || prey.level() != s.level()) return;
                // run/fly loops around the prey, the line cutting as it goes
                double laps = air ? 0.09 : 0.11;
                // Even and odd shikigami turn opposite ways, so their paths cross each other.
                ang += laps * (n % 2 == 0 ? 1 : -1);
                // The radius shrinks by 0.01 per tick: a rat starts at 4.5 and reaches the 2.2
                // floor at tick 230.
                double r = Math.max(2.2, (air ? 5.0 : 4.5) - s.tickCount * 0.01);
                Vec3 c = prey.position();
                double phase = ang + n * Math.PI / 2;
                // sin(phase) on x and sin(2 * phase) at half the radius on z trace a figure-eight;
                // flyers bob between 0.9 and 4.1 blocks above the prey.
                Vec3 want = c.add(Math.sin(phase) * r, air ? 0.9 + Math.abs(Math.cos(phase)) * 3.2 : 0,
                        Math.sin(phase * 2) * r * 0.5);
                Vec3 d = want.subtract(s.position());
                if (air) {
                    s.getMoveControl().setWantedPosition(want.x, want.y, want.z, 1.6);
                    // Past one block away, flyers keep 70% of their velocity and add 0.18 toward
                    // the goal, which gives smooth banking loops.
                    if (d.lengthSqr() > 1) s.setDeltaMovement(s.getDeltaMovement()
                            .scale(0.7).add(d.normalize().scale(0.18)));
                } else if (s.tickCount % 4 == 0) {
                    // Ground paths are recomputed only every fourth tick.
                    s.getNavigation().moveTo(want.x, want.y, want.z, 1.6);
                }
                s.setTarget(null); // don't bite; the cutting is the attack
                if (s.tickCount % 50 == 0) s.triggerAnim("action", "special");
            }

            @Override
            public boolean leashed() {
                return false;
            }
        };
    }
}
