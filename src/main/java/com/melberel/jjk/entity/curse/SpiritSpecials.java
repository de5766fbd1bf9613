package com.melberel.jjk.entity.curse;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.technique.cursemanipulation.CaptureBook;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Special techniques for four spirit kinds:
 *  swallow (engulf, hold, regurgitate), band (a projectile-reflecting wall that bursts outward),
 *  bind (chains that stun and crush) and rainbowDragon (rainbow beam at range, coil up close).
 */
public final class SpiritSpecials {

    // palettes
    static final int INK = 0x0A050E, CURSE = 0x7A3AB8, RIM = 0x9A72C8;
    /**
     * Colour lookups always index this array modulo its length, so colours can be added or removed
     * without an index going out of range.
     */
    static final int[] RAINBOW = {0xE85A5A, 0xF0A040, 0xE8D85A, 0x6ACF7A, 0x5AB4F0, 0x8A6AE0, 0xD070D0};
    /**
     * Persistent-data key flagging an entity as held inside a swallowing spirit; swallow refuses
     * targets already carrying it, so one foe is never held twice.
     */
    private static final String HELD = "jjk_swallowed";

    // ---------- swallow ----------
    /** Engulf a nearby foe after a short wind-up and hold it inside for up to 3s while grinding it;
     *  it is spat out at the end, or early if either dies or the spirit takes heavy damage. */
    public static int swallow(CursedSpirit s, LivingEntity t, ServerLevel level, double dist, boolean sees) {
        // Only targets within 6 blocks, in sight, and no wider than 1.6 or taller than 2.6 can be
        // engulfed; returning 0 means the technique was not used and no cost is paid.
        if (dist > 6 || !sees || t.getBbWidth() > 1.6f || t.getBbHeight() > 2.6f || held(t)) return 0;
        // Cost is paid only after every range and size check has passed. A refusal from
        // payForTechnique also returns 0, so no cooldown starts.
        if (!CaptureBook.payForTechnique(s, 0.15f)) return 0;
        s.triggerAnim("action", "special");
        Fx.sound(level, s.position(), SoundEvents.RAVAGER_ROAR, 1.2f, 1.4f);
        // The 8-tick wind-up re-checks life and a 7-block range, one block looser than the cast
        // range, so a target that stepped back slightly is still caught.
        Scheduler.later(8, () -> {
            // If the wind-up aborts here, the held flag was never set, so there is nothing to
            // clear.
            if (!s.isAlive() || !t.isAlive() || s.distanceTo(t) > 7f) return;
            // The flag is set before the hold starts. Every way out of the repeat goes through
            // spit, which removes it.
            t.getPersistentData().putBoolean(HELD, true);
            Fx.sound(level, t.position(), SoundEvents.GENERIC_EAT.value(), 1.6f, 0.5f);
            Fx.burst(level, Fx.dust(0x8A2A3A, 1.4f), t.position().add(0, t.getBbHeight() * 0.5, 0), 16, 0.3f);
            // Health at the moment of engulfing; losing more than 15% of max health after this
            // point spits the target out early, e.g. max 200 and hp0 180 releases below 150.
            float hp0 = s.getHealth();
            // held inside; spat out after 3s, or early if either dies or the spirit is hurt
            Scheduler.repeat(60, i -> {
                // The threshold is fixed at hp0. Healing during the hold only widens the margin
                // and never resets it.
                boolean hurt = s.getHealth() < hp0 - s.getMaxHealth() * 0.15f;
                // Tick 59 is the last of the 60 repeats, so the target is always released and the
                // held flag cleared, even if nothing else ends the hold.
                if (!s.isAlive() || !t.isAlive() || hurt || i == 59) {
                    // Runs even when the spirit has died, so a target still alive is always put
                    // back outside.
                    spit(s, t, level);
                    return false;
                }
                Vec3 in = s.position().add(0, 0.3, 0);
                // The target is pinned to the spirit's position every tick and its velocity
                // zeroed, so it cannot walk or be knocked out while held.
                t.teleportTo(in.x, in.y, in.z);
                t.setDeltaMovement(Vec3.ZERO);
                // blinded and hidden inside the belly
                t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false));
                // Blindness and darkness last 30 ticks and are refreshed each tick, so both linger
                // about 1.5s after release, unlike the 3-tick invisibility.
                t.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 30, 0, false, false));
                // Invisibility lasts only 3 ticks and is refreshed each tick, so the target
                // reappears almost at once after release.
                t.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 3, 0, false, false));
                // Damage lands on ticks 6, 18, 30, 42 and 54, at most five hits over the hold.
                if (i % 12 == 6) {
                    // acid grinds it periodically
                    Aim.technique(s, t, (float) s.kind().damage * 0.45f);
                    Fx.sound(level, in, SoundEvents.SLIME_SQUISH, 1.0f, 0.5f);
                }
                // This fires on every fourth tick, giving 15 puffs over the 60-tick hold.
                if (i % 4 == 0) Fx.spawn(level, Fx.dust(0x8A2A3A, 1.0f), in.add(0, 0.6, 0), 3, 0.4, 0.01);
                return true;
            });
        });
        // Cooldown in ticks, 220 to 279, returned even though the engulf may still fail after the
        // wind-up.
        return 220 + s.getRandom().nextInt(60);
    }

    /**
     * Also counts a held target as not swallowable again, since swallow checks this before
     * casting.
     */
    public static boolean held(LivingEntity t) {
        // Missing key reads as false, so entities never swallowed are not held.
        return t.getPersistentData().getBooleanOr(HELD, false);
    }

    private static void spit(CursedSpirit s, LivingEntity t, ServerLevel level) {
        // The flag is cleared before the alive check so a target that died inside does not keep
        // it.
        t.getPersistentData().remove(HELD);
        // A dead target gets no teleport, push, nausea or effects.
        if (!t.isAlive()) return;
        // The look direction is flattened to the horizontal plane; when looking straight up or
        // down it is near zero and falls back to +Z so normalize never divides by zero.
        Vec3 f = s.getLookAngle(); f = new Vec3(f.x, 0, f.z).lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : new Vec3(f.x, 0, f.z).normalize();
        // Exits just past the spirit's own width so the target is not placed inside its hitbox.
        Vec3 out = s.position().add(f.scale(s.getBbWidth() + 0.6)).add(0, 0.4, 0);
        t.teleportTo(out.x, out.y, out.z);
        // The push comes after the teleport, so the target is launched from the exit point: 0.9
        // forward and 0.45 up.
        Aim.push(t, f.scale(0.9).add(0, 0.45, 0));
        // Nausea for 80 ticks, i.e. 4s after release.
        t.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 80, 0));
        Fx.burst(level, Fx.dust(0x6A1A2A, 1.6f), out, 24, 0.35f);
        Fx.spawn(level, ParticleTypes.SQUID_INK, out, 8, 0.3, 0.05);
        Fx.sound(level, out, SoundEvents.SLIME_BLOCK_BREAK, 1.4f, 0.6f);
    }

    // ---------- band ----------
    /** A wall rises in front of the spirit for 56 ticks: it reflects incoming projectiles and shoves
     *  foes forward, then bursts outward on the last tick. */
    public static int band(CursedSpirit s, LivingEntity t, ServerLevel level, double dist, boolean sees) {
        if (dist > 14 || !sees) return 0;
        if (!CaptureBook.payForTechnique(s, 0.10f)) return 0;
        s.triggerAnim("action", "special");
        Fx.sound(level, s.position(), SoundEvents.CROSSBOW_LOADING_MIDDLE.value(), 1.4f, 0.5f);
        Vec3 d = t.position().subtract(s.position());
        // Horizontal direction to the target, with the same +Z fallback when both stand at the
        // same spot.
        Vec3 fwd = new Vec3(d.x, 0, d.z).lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : new Vec3(d.x, 0, d.z).normalize();
        // side is fwd turned 90 degrees in the horizontal plane. With hw 2.5 the wall is 5 blocks
        // long and 3.2 tall.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        // The wall's centre, side vector and extent are fixed at cast time; the wall does not
        // follow the spirit or target afterwards.
        Vec3 c = s.position().add(fwd.scale(1.6));
        double hw = 2.5, h = 3.2;
        // the barrier stands in front of the spirit for 56 ticks
        Scheduler.repeat(56, i -> {
            // If the spirit dies, the wall vanishes at once and never bursts.
            if (!s.isAlive()) return false;
            Vec3 a = c.add(side.scale(-hw)), b = c.add(side.scale(hw));
            // The outline is drawn on even ticks only, 28 times over the 56 ticks.
            if (i % 2 == 0) {
                // outline and cross-bars of the wall
                for (double y : new double[]{0.1, h}) {
                    Fx.line(level, Fx.dust(INK, 0.7f), a.add(0, y, 0), b.add(0, y, 0), 3, 0);
                    Fx.line(level, Fx.dust(0xC89A64, 0.5f), a.add(0, y, 0), b.add(0, y, 0), 3, 0);
                }
                for (Vec3 p : new Vec3[]{a, b}) {
                    Fx.line(level, Fx.dust(INK, 0.7f), p, p.add(0, h, 0), 3, 0);
                    Fx.line(level, Fx.dust(0xC89A64, 0.5f), p, p.add(0, h, 0), 3, 0);
                }
                // Bars for k 1 to 3 sit at quarter heights: 0.8, 1.6 and 2.4 with h 3.2.
                for (int k = 1; k < 4; k++)
                    Fx.line(level, Fx.dust(0xB88C5C, 0.35f), a.add(0, h * k / 4, 0), b.add(0, h * k / 4, 0), 1, 0);
            }
            // The box spans both ends of the wall and its full height, widened by 0.6 so thin
            // walls still catch entities.
            AABB wall = new AABB(a.x, a.y, a.z, b.x, b.y + h, b.z).inflate(0.6);
            // reflect incoming projectiles and shove foes forward
            for (Projectile p : level.getEntitiesOfClass(Projectile.class, wall.inflate(0.6),
                    proj -> proj.getOwner() != s && !s.isFriend(proj.getOwner()))) {
                // Projectiles are looked up in a box 1.2 wider than the wall outline. Reflected
                // ones fly back at 80% of their incoming speed. The filter skips the spirit's own
                // projectiles and those of its friends.
                Vec3 v = p.getDeltaMovement();
                // Only projectiles moving back toward the spirit are reversed; ones already flying
                // away are left alone, so a reflected projectile is not flipped again next tick.
                if (v.dot(fwd) < 0) {
                    // needsSync makes the new velocity reach clients, which would otherwise still
                    // draw the old path.
                    p.setDeltaMovement(v.scale(-0.8)); p.needsSync = true;
                    Fx.sound(level, p.position(), SoundEvents.SLIME_JUMP, 1.0f, 0.6f);
                }
            }
            // Foes inside the box are pushed 0.5 forward on every one of the 56 ticks, not just
            // once.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, wall, ent -> ent != s && !s.isFriend(ent)))
                Aim.push(e, fwd.scale(0.5).add(0, 0.1, 0));
            // 55 is the last of 56 repeats, so the burst happens once, only if the spirit lived
            // that long.
            if (i == 55) {
                Fx.sound(level, c, SoundEvents.CROSSBOW_SHOOT, 2.0f, 0.5f);
                // bursts outward on the last tick
                Fx.shockwave(level, c.add(0, 1.5, 0), fwd, 0xC89A64, 4, 10);
                // Burst is centred 2.5 blocks ahead of the wall, i.e. on the target's side.
                for (LivingEntity e : Aim.around(level, c.add(fwd.scale(2.5)), 3.5, s)) {
                    // Friends are skipped, so the burst damages and launches only hostiles.
                    if (s.isFriend(e)) continue;
                    Aim.technique(s, e, (float) s.kind().damage * 1.2f);
                    Aim.push(e, fwd.scale(1.6).add(0, 0.5, 0));
                }
            }
            return true;
        });
        // Cooldown of 200 to 259 ticks.
        return 200 + s.getRandom().nextInt(60);
    }

    // ---------- bind ----------
    /** A black stain spreads under the foe, then chains stun and hold it in place before a crushing
     *  blow slams it down. */
    public static int bind(CursedSpirit s, LivingEntity t, ServerLevel level, double dist, boolean sees) {
        // Range and sight are checked only at cast. Later stages follow the target wherever it
        // goes.
        if (dist > 16 || !sees) return 0;
        if (!CaptureBook.payForTechnique(s, 0.15f)) return 0;
        s.triggerAnim("action", "special");
        Fx.sound(level, s.position(), SoundEvents.SCULK_SHRIEKER_SHRIEK, 1.2f, 0.6f);
        Scheduler.repeat(70, i -> {
            // Ends the whole sequence at once if either dies; later stages never run.
            if (!s.isAlive() || !t.isAlive()) return false;
            // Read every tick, so the stain, chains and crush all track the target's current
            // position.
            Vec3 at = t.position();
            if (i < 12) {
                if (i % 3 == 0) {
                    // a spreading black stain under the feet + a rune ring
                    Fx.disc(level, Fx.dust(INK, 1.6f), at.add(0, 0.05, 0), 0.6 + i * 0.12, 14, 0);
                    Fx.ring(level, Fx.dust(RIM, 0.8f), at.add(0, 0.06, 0), Fx.UP, 0.7 + i * 0.12, 16, 0);
                }
                return true;
            }
            // Stun starts when the stain finishes; 40 ticks covers ticks 12 through 51, matching
            // the holding phase.
            if (i == 12) {
                // stunned for 40 ticks
                Stun.apply(t, 40);
                Aim.technique(s, t, (float) s.kind().damage * 0.5f);
                Fx.sound(level, at, SoundEvents.SILVERFISH_AMBIENT, 1.6f, 0.5f);
                Fx.sound(level, at, SoundEvents.CHAIN_PLACE, 1.4f, 0.6f);
            }
            if (i < 52) {
                // three chain-arms coil up the foe's body while it is held still
                double r = Math.max(0.5, t.getBbWidth() * 0.7);
                for (int k = 0; k < 3; k++) {
                    // Arms are spaced about 2.1 radians, roughly a third of a turn, apart, and
                    // their height wraps within the target's body height.
                    double ang = i * 0.5 + k * 2.1, y = (i * 0.12 + k * 0.6) % t.getBbHeight();
                    Vec3 p = at.add(Math.cos(ang) * r, y, Math.sin(ang) * r);
                    Fx.one(level, Fx.dust(INK, 0.8f), p, Vec3.ZERO);
                    Fx.one(level, Fx.dust(0x52405E, 0.5f), p, Vec3.ZERO);
                }
                if (i % 4 == 0) Fx.disc(level, Fx.dust(INK, 1.5f), at.add(0, 0.05, 0), 1.6, 10, 0);
                // Velocity is zeroed each holding tick as well as stunning, so knockback cannot
                // carry the target off.
                t.setDeltaMovement(Vec3.ZERO);
                return true;
            }
            // The crush fires once at tick 52; ticks 53 to 69 only draw falling chains.
            if (i == 52) {
                // the chains close: crushing burst + yank down
                Fx.disc(level, Fx.dust(INK, 2.2f), at.add(0, 0.05, 0), 2.2, 40, 0);
                Fx.ring(level, Fx.dust(RIM, 1.1f), at.add(0, 0.06, 0), Fx.UP, 2.3, 32, 0);
                Fx.sound(level, at, SoundEvents.WARDEN_DIG, 1.6f, 0.6f);
                Aim.technique(s, t, (float) s.kind().damage * 1.1f);
                // Pushed 1.2 straight down, slamming an airborne target into the ground.
                Aim.push(t, new Vec3(0, -1.2, 0));
                // Amplifier 3 is Slowness IV, for 60 ticks.
                t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 3));
                t.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 50, 0));
                Fx.shakeNear(level, at, 12, 8);
            }
            // chains falling onto the foe after the crush
            if (i > 52 && i % 3 == 0) {
                // Each chain starts 4 blocks above the target, offset randomly up to 1 block
                // either way horizontally.
                Vec3 top = at.add((level.getRandom().nextDouble() - 0.5) * 2, 4, (level.getRandom().nextDouble() - 0.5) * 2);
                Fx.line(level, Fx.dust(INK, 0.7f), top, at, 3, 0);
                Fx.line(level, Fx.dust(0x52405E, 0.4f), top, at, 3, 0);
            }
            return true;
        });
        // Cooldown of 240 to 299 ticks.
        return 240 + s.getRandom().nextInt(60);
    }

    // ---------- rainbow dragon: coil up close, beam at range (half the time) ----------
    public static int rainbowDragon(CursedSpirit s, LivingEntity t, ServerLevel level, double dist, boolean sees) {
        // Both modes need sight. Below 4.5 blocks the coil is always attempted, with no random
        // roll.
        if (!sees) return 0;
        if (dist < 4.5) {
            if (!CaptureBook.payForTechnique(s, 0.10f)) return 0;
            return coil(s, t, level);
        }
        // Beyond 4.5 blocks the beam is tried only half the time and not past 26; a 0 here costs
        // nothing.
        if (dist > 26 || s.getRandom().nextInt(2) == 0) return 0;
        if (!CaptureBook.payForTechnique(s, 0.12f)) return 0;
        return breath(s, t, level);
    }

    /** The breath: a rainbow beam from the mouth that sweeps from the target's first position toward
     *  its current one, hitting everything along the ray. */
    private static int breath(CursedSpirit s, LivingEntity t, ServerLevel level) {
        s.triggerAnim("action", "special");
        Fx.sound(level, s.position(), SoundEvents.ENDER_DRAGON_GROWL, 1.4f, 1.3f);
        // aim is locked at cast time, then swept toward the target
        Vec3 aim0 = t.position().add(0, t.getBbHeight() * 0.5, 0);
        // Ticks 0 to 11 charge, 12 to 33 fire, giving 22 firing ticks.
        Scheduler.repeat(34, i -> {
            if (!s.isAlive()) return false;
            // Rebuilt each tick from the spirit's current eyes and look, so the beam origin
            // follows the spirit while the aim is swept.
            Vec3 mouth = s.getEyePosition().add(s.getLookAngle().scale(s.getBbWidth() * 1.2));
            if (i < 12) {
                // charge-up: light gathers at the mouth for 12 ticks
                if (i % 2 == 0) Fx.gather(level, mouth, RAINBOW[(i / 2) % RAINBOW.length], 1.6, 6, 6);
                return true;
            }
            // the beam swings toward the target over the sweep
            Vec3 aim = t.isAlive() ? aim0.lerp(t.position().add(0, t.getBbHeight() * 0.5, 0), (i - 12) / 22.0) : aim0;
            Vec3 dir = aim.subtract(mouth).normalize();
            // Reach of 28 blocks is longer than the 26-block cast range, so a target at the edge
            // is still covered.
            Vec3 end = mouth.add(dir.scale(28));
            BlockHitResult hit = Aim.clip(level, mouth, end, s);
            // The beam stops at the first block, so walls shield entities behind them.
            if (hit.getType() != HitResult.Type.MISS) end = hit.getLocation();
            Fx.beam(level, mouth, end, INK, 0.9f, 2);
            Fx.beam(level, mouth, end, RAINBOW[i % RAINBOW.length], 0.6f, 2);
            // a rainbow spiral winds around the beam
            if (i % 3 == 0) Fx.spiral(level, Fx.glowDust(RAINBOW[(i / 3) % RAINBOW.length], 1.1f), mouth, end, 0.5, 18);
            // Within ticks 12 to 33 this fires on 12, 16, 20, 24, 28 and 32, six hits at most per
            // entity.
            if (i % 4 == 0) {
                // every 4 ticks it hits everything along the ray
                for (LivingEntity e : Aim.along(level, mouth, end, 1.2, s)) {
                    if (s.isFriend(e)) continue;
                    Aim.technique(s, e, (float) s.kind().damage * 0.55f);
                }
                Fx.impact(level, end, RAINBOW[(i / 4) % RAINBOW.length], 0.8f);
            }
            if (i % 6 == 0) Fx.sound(level, mouth, SoundEvents.BEACON_AMBIENT, 1.4f, 1.6f);
            return true;
        });
        // Cooldown of 160 to 199 ticks.
        return 160 + s.getRandom().nextInt(40);
    }

    /** The coil: rainbow coils wrap the stunned target and crush it periodically. */
    private static int coil(CursedSpirit s, LivingEntity t, ServerLevel level) {
        s.triggerAnim("action", "special");
        Fx.sound(level, s.position(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.6f, 0.6f);
        // The stun matches the 36-tick coil, so the target is held for all of it.
        Stun.apply(t, 36);
        Scheduler.repeat(36, i -> {
            // The stun is already applied before the repeat starts, so ending early here does not
            // lift it.
            if (!s.isAlive() || !t.isAlive()) return false;
            Vec3 c = t.position();
            double r = t.getBbWidth() * 0.6 + 0.6;
            for (int k = 0; k < 2; k++) {
                // The two coils are half a turn apart. Height climbs 0.07 per tick and wraps at
                // 0.4 above the target's height.
                double ang = i * 0.45 + k * Math.PI, y = (i * 0.07) % (t.getBbHeight() + 0.4);
                Vec3 p = c.add(Math.cos(ang) * r, y, Math.sin(ang) * r);
                Fx.one(level, Fx.dust(INK, 0.8f), p, Vec3.ZERO);
                // Offsetting the second coil by 3 colours keeps the two strands different colours
                // each tick.
                Fx.one(level, Fx.glowDust(RAINBOW[(i + k * 3) % RAINBOW.length], 1.1f), p, Vec3.ZERO);
            }
            // Crush hits on ticks 11, 23 and 35, three in all.
            if (i % 12 == 11) {
                Aim.technique(s, t, (float) s.kind().damage * 0.7f);
                Fx.sound(level, c, SoundEvents.ANVIL_LAND, 0.7f, 0.5f);
                Fx.burst(level, Fx.dust(INK, 1.2f), c.add(0, t.getBbHeight() * 0.5, 0), 10, 0.25f);
            }
            return true;
        });
        // Cooldown of 140 to 179 ticks.
        return 140 + s.getRandom().nextInt(40);
    }

    /**
     * Static holder only; never instantiated.
     */
    private SpiritSpecials() {}
}
