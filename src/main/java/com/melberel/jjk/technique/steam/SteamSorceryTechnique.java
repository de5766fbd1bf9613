/*
 * Defines a steam-themed cursed technique whose constructor registers five moves: a piston punch,
 * a toggled boiler buff, a forward steam jet, a charged pressure blast and a condensation pull.
 * The moves share state only through the caster's SorcererData. Piston Punch and Steam Jet read
 * the boiler toggle through lit() and hit harder or dash faster while it is on. Layered sound cues
 * are built once as static fields, and steam visuals go through puff() or TechVis.steam. Piston
 * Punch and Steam Jet finish their work later through Scheduler callbacks that capture the context
 * and the caster.
 */
package com.melberel.jjk.technique.steam;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.fx.TechVis;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Steam Sorcery - the body is an engine. Blow out pistons, boil up full power
 *  (at the cost of your meter and your gut), and vent the whole boiler at once. */
public class SteamSorceryTechnique extends CursedTechnique {
    public static final String ID = "steam_sorcery";
    public static final int STEAM = 0xEEF2F6;
    public static final int FIRE = 0xFF8A3A;

    public SteamSorceryTechnique() {
        super(ID, "Steam Sorcery");
        description("A steam engine inside your body: cursed energy is the water, the technique the fire. "
                + "The steam drives you past your limits - and burns through fuel and food.");
        colors(STEAM, FIRE); // steam and coal-orange
        weight(8);

        // The declared damage of 8 is the cold value; piston() itself picks 8 or 12 depending on
        // whether the boiler is lit.
        addMove(Move.tap("piston_punch", "Piston Punch")
                .desc("Steam blasts out of your elbow and drives your fist forward like a piston: a heavy blow "
                        + "that sends them flying (harder with the boiler lit)")
                .unlock(Grade.GRADE_4).cost(12f).cooldownSeconds(2f).damage(8f).anim("hb_piston")
                .onCast(SteamSorceryTechnique::piston));

        addMove(Move.toggle("boiler", "Boiler: Full Steam")
                .desc("Light the boiler: steam pours off your shoulders and you're faster, stronger and quicker "
                        + "to swing - but it guzzles energy and you get hungry fast. Banking the fire gives a little "
                        + "energy and health back")
                .unlock(Grade.GRADE_4).cost(15f).upkeep(0.45f).cooldownSeconds(5f).anim("hb_boiler")
                .onToggle((c, on) -> {
                    // Banking removes the three effects that boiler() keeps reapplying, so the
                    // buff ends at once instead of running out its remaining duration.
                    if (!on) {
                        c.caster().removeEffect(MobEffects.SPEED);
                        c.caster().removeEffect(MobEffects.STRENGTH);
                        c.caster().removeEffect(MobEffects.HASTE);
                        // Draining the boiler back into yourself.
                        SorcererData d = c.data();
                        // The refund is capped at the maximum: with 90 of 100 energy, banking
                        // leaves 100, not 110.
                        d.setCe(Math.min(d.maxCe(), d.ce() + 20f));
                        c.caster().heal(3f);
                    }
                    // The same sound and steam calls run for both lighting and banking; only the
                    // event, volume, pitch and puff size switch on the flag.
                    c.sound(on ? SoundEvents.FURNACE_FIRE_CRACKLE : SoundEvents.FIRE_EXTINGUISH, 1.2f, 0.7f);
                    Sfx.play(c.level(), c.caster().position(), HISS, on ? 1.0f : 0.7f, on ? 0.9f : 1.2f);
                    TechVis.steam(c.level(), c.caster().position().add(0, 1.5, 0), new Vec3(0, 0.3, 0),
                            on ? 0.9f : 0.6f, 3f, 20);
                })
                .whileActive(SteamSorceryTechnique::boiler));

        addMove(Move.tap("steam_jet", "Steam Jet")
                .desc("Vent steam behind you and shoot forward in a burst, scalding anyone you pass")
                .unlock(Grade.GRADE_3).cost(18f).cooldownSeconds(4f).damage(4f).anim("hb_jet")
                .onCast(SteamSorceryTechnique::jet));

        addMove(Move.charge("pressure_release", "Pressure Release")
                .desc("Hold to build pressure in the boiler, then vent it all at once: a scalding blast of steam "
                        + "bursts out around you, burning and blinding everyone close and throwing them back")
                .unlock(Grade.GRADE_3).cost(35f).cooldownSeconds(9f).damage(10f, "+ charge")
                .charge(12, 40).chargeAnim("hb_pressure_charge").anim("hb_pressure")
                .whileCharging(c -> {
                    // The hiss gets louder and higher as charge grows: at charge 0.5 it plays
                    // every 6 ticks at volume 0.5 and pitch 1.8.
                    if (c.ticks() % 6 == 0) {
                        c.sound(SoundEvents.FIRE_EXTINGUISH, 0.3f + 0.4f * c.charge(), 1.6f + 0.4f * c.charge());
                    }
                    if (c.ticks() % 8 == 0) {
                        c.sound(SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.8f, 0.6f + c.charge());
                    }
                })
                .onCast(SteamSorceryTechnique::pressure));

        addMove(Move.tap("condensation", "Reversal: Condensation")
                .desc("Run the engine backwards: the steam condenses - everything nearby is sucked in toward you, "
                        + "doused and chilled, and the heat flows back into your cursed energy")
                .unlock(Grade.GRADE_2).cost(20f).cooldownSeconds(14f).damage(5f).anim("hb_condense")
                .onCast(SteamSorceryTechnique::condense));
    }

    /**
     * Key under which SorcererData records whether the boiler toggle is on; lit() reads it.
     */
    static final String BOILER = ID + "/boiler";

    static boolean lit(MoveContext c) { return c.data().toggled(BOILER); }

    static void puff(net.minecraft.server.level.ServerLevel l, Vec3 at, Vec3 dir, int n) {
        // Speed and size scale with n, and the third argument is 3 only for n up to 6, else 0. For
        // example, n = 10 gives speed 0.65 and size 1.1, while n = 8 gives 0.59 and 0.98.
        TechVis.steam(l, at, dir.normalize().scale(0.35 + n * 0.03), 0.5f + n * 0.06f, n <= 6 ? 3f : 0f, 22);
    }

    /** Rich steam hiss: lava-extinguish (wet fizz) + a breeze rush for the escaping pressure. */
    static final com.melberel.jjk.fx.Sfx.Cue HISS = Sfx.cue("steam_hiss",
            Sfx.layer(SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.75f),
            Sfx.layer(SoundEvents.LAVA_EXTINGUISH, 0.5f, 1.3f),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.35f, 1.5f, 1));

    static final com.melberel.jjk.fx.Sfx.Cue PISTON = Sfx.cue("steam_piston",
            Sfx.layer(SoundEvents.PISTON_EXTEND, 1.2f, 0.6f),
            Sfx.layer(SoundEvents.FIRE_EXTINGUISH, 0.8f, 1.3f),
            Sfx.layer(SoundEvents.IRON_GOLEM_ATTACK, 0.6f, 0.8f, 2));

    /** Pressure venting: a low explosion thud with wet steam on top. */
    static final com.melberel.jjk.fx.Sfx.Cue VENT_BOOM = Sfx.cue("steam_vent",
            Sfx.layer(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.5f),
            Sfx.layer(SoundEvents.FIRE_EXTINGUISH, 2.0f, 0.5f),
            Sfx.layer(SoundEvents.LAVA_EXTINGUISH, 1.2f, 0.6f),
            Sfx.layer(net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 1.0f, 0.6f, 1),
            Sfx.layer(SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.9f, 6));

    private static void piston(MoveContext c) {
        var l = c.level(); var me = c.caster(); boolean hot = lit(c);
        Vec3 look = c.look();
        // The exhaust puff sits just behind the punching hand and points backward, opposite the
        // punch.
        puff(l, Aim.hand(me, true).subtract(look.scale(0.6)).add(0, 0.3, 0), look.reverse(), 10);
        Sfx.play(l, me.position(), PISTON, 1.0f);
        // The hit lands 2 ticks after the cast, using the look direction and boiler state captured
        // at cast time, so turning or banking in between changes nothing.
        Scheduler.later(2, () -> {
            Vec3 reach = c.eye().add(look.scale(1.8));
            for (LivingEntity t : c.around(reach, 1.8)) {
                // A positive dot product with the look vector means the target is in front of the
                // caster; targets behind the caster are skipped even if they fall inside the
                // sphere.
                if (t.position().subtract(me.position()).dot(look) < 0) continue;
                Hits.noFrames(t);
                c.damage(t, hot ? 12f : 8f);
                Aim.knockFrom(t, me.position(), hot ? 1.8 : 1.2, 0.3);
                Fx.punchHit(l, t.position().add(0, t.getBbHeight() / 2, 0), look, SteamSorceryTechnique.STEAM, 1, true);
            }
            puff(l, reach, look, 8);
        });
        // The small horizontal lunge is applied immediately, before the delayed hit resolves.
        Aim.addPush(me, look.multiply(1, 0, 1).scale(0.35));
    }

    private static void boiler(MoveContext c) {
        var me = c.caster(); var l = c.level();
        // Every 20 ticks the 40-tick effects are reapplied, so they overlap and do not lapse while
        // the toggle stays active. Only players pay the hunger cost.
        if (me.tickCount % 20 == 0) {
            me.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 1, false, false));
            me.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 40, 0, false, false));
            me.addEffect(new MobEffectInstance(MobEffects.HASTE, 40, 1, false, false));
            if (me instanceof net.minecraft.server.level.ServerPlayer sp) sp.causeFoodExhaustion(0.9f);
        }
        // The crackle and the hiss run on 30- and 12-tick cycles, so they fall on different ticks
        // and rarely coincide.
        if (me.tickCount % 30 == 0) Fx.sound(l, me.position(), SoundEvents.FURNACE_FIRE_CRACKLE, 0.6f, 0.6f);
        // steam pressure hiss leaking off the boiler, now and then
        if (me.tickCount % 12 == 0) Fx.sound(l, me.position(), SoundEvents.FIRE_EXTINGUISH, 0.18f, 1.7f);
    }

    private static void jet(MoveContext c) {
        var me = c.caster();
        // The vertical part of the look is cut to 30% before normalising, so even a steep upward
        // look gives a mostly horizontal dash.
        Vec3 dir = c.look().multiply(1, 0.3, 1).normalize();
        Aim.push(me, dir.scale(lit(c) ? 2.0 : 1.5).add(0, 0.2, 0));
        // Clearing fall distance keeps the caster from taking fall damage that built up before the
        // dash.
        me.fallDistance = 0;
        com.melberel.jjk.fx.Sfx.play(c.level(), me.position(), HISS, 1.3f, 0.7f);
        c.sound(net.minecraft.sounds.SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.8f, 1.2f); // the jets' rush
        // The callback returns false once the caster has died, producing no more puffs or hits;
        // otherwise steam trails every second tick.
        Scheduler.repeat(8, t -> {
            if (!me.isAlive()) return false;
            if (t % 2 == 0) puff(c.level(), me.position().add(0, 1, 0), dir.reverse(), 9);
            for (LivingEntity e : c.around(me.position().add(0, 1, 0), 1.6)) {
                // tickCount - t stays the same for the whole dash, so each target is hit once per cast
                if (e.getPersistentData().getIntOr("jjk_steam_jet", -1) == me.tickCount - t) continue;
                // The marker is stored on the target's own persistent data, so each
                // caster-and-cast pair is recognised by its start tick.
                e.getPersistentData().putInt("jjk_steam_jet", me.tickCount - t);
                c.damage(e, 4f);
            }
            return true;
        });
    }

    private static void pressure(MoveContext c) {
        float ch = c.charge();
        var l = c.level(); var me = c.caster();
        Vec3 at = me.position().add(0, 1, 0);
        // Radius and damage scale with charge. At charge 0.5 the radius is 4.5, damage is 15 and
        // knockback strength is 1.7; at charge 0 these are 3, 10 and 1.2.
        double r = 3f + 3f * ch;
        // The whole boiler goes at once: a huge scalding cloud.
        TechVis.steam(l, at.add(0, -0.4, 0), new Vec3(0, r * 0.11, 0), (float) r, 1f, 26);
        for (LivingEntity e : c.around(at, r)) {
            c.damage(e, 10f + 10f * ch);
            Aim.knockFrom(e, at, 1.2 + ch, 0.45);
            // The blindness lasts 30 ticks and shows no particles.
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false));
        }
        Sfx.play(l, at, VENT_BOOM, 1.2f);
        c.shake(6);
    }

    private static void condense(MoveContext c) {
        var l = c.level(); var me = c.caster();
        Vec3 at = me.position().add(0, 1, 0);
        double r = 9;
        int pulled = 0;
        for (LivingEntity e : c.around(at, r)) {
            // The vector points from the target to the caster's chest, so the push draws each
            // target inward.
            Vec3 d = at.subtract(e.position());
            c.damage(e, 5f);
            // Pull strength grows with distance and is capped: at 5 blocks it is 1.05, and at 9
            // blocks the raw 1.57 is held to 1.4.
            Aim.push(e, d.normalize().scale(Math.min(1.4, 0.4 + d.length() * 0.13)).add(0, 0.2, 0));
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 50, 1, false, true));
            e.clearFire();
            Fx.spawn(l, ParticleTypes.FALLING_WATER, e.position().add(0, e.getBbHeight(), 0), 12, 0.3, 0);
            pulled++;
        }
        TechVis.steam(l, at, Vec3.ZERO, (float) (r * 0.8), 2f, 30);
        Fx.spawn(l, ParticleTypes.DRIPPING_WATER, at, 20, 0.5, 0);
        // Both the caster and the doused targets are put out, which matches the condensation
        // theme.
        me.clearFire();
        // The heat comes back to you.
        SorcererData d = c.data();
        // The refund is 15 plus 6 per affected entity, so 3 targets give 33, capped at the
        // maximum. Non-player casters get it only when below the maximum.
        if (c.isPlayer() || d.ce() < d.maxCe()) d.setCe(Math.min(d.maxCe(), d.ce() + 15f + 6 * pulled));
        c.sound(SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE, 1.4f, 0.6f);
        c.sound(SoundEvents.WATER_AMBIENT, 1.2f, 0.8f);
    }
}
