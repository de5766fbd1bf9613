package com.melberel.jjk.ability;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.gear.MomoBroomItem;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.angel.JacobsLadderTechnique;
import com.melberel.jjk.technique.higuruma.Confiscation;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Cursed-energy flight. While eligible, a survival player is lent
 * creative-style flight through a {@code NeoForgeMod.CREATIVE_FLIGHT}
 * attribute modifier; flying drains CE, and when the grant is taken
 * back mid-air the player gets a short fall-damage grace.
 *
 * <p>Creative/spectator players are never touched. Mobs fly through a
 * separate no-gravity hover/steer path.
 */
public final class CursedFlight {
    public static final Identifier MODIFIER_ID = JJK.id("cursed_flight");
    private static final AttributeModifier MODIFIER = new AttributeModifier(
            MODIFIER_ID, 1.0, AttributeModifier.Operation.ADD_VALUE);

    /** Vanilla's default flying speed. */
    public static final float VANILLA_SPEED = 0.05f;
    /** Length of the soft-fall grace after losing flight mid-air. */
    private static final int GRACE_TICKS = 100;
    /** Movement per tick below which flying costs no CE. */
    private static final double STILL = 0.03;

    /** Per-player flight bookkeeping. */
    private static final class State {
        Vec3 lastPos;
        Level lastLevel;
        /** CE at the end of the previous tick — regen delta lives here. */
        float lastCe = Float.NaN;
        boolean wasFlying;
        /** CE ran dry: re-grant is locked until CE climbs past a reserve. */
        boolean exhausted;
        /** Grace-fall ticks left. */
        int grace;
        /** Sky-only flight has been called and is currently armed. */
        boolean skyArmed;
    }

    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    public static boolean hasCursedFlight(Player player) {
        AttributeInstance a = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        return a != null && a.hasModifier(MODIFIER_ID);
    }

    /**
     * Whether this player is flying through cursed flight (not creative,
     * spectator or riding). On the local client this reads the flying
     * ability plus our modifier; elsewhere it reads the sorcerer
     * attachment's flight flag, which {@link #serverTick} maintains.
     */
    public static boolean isCursedFlying(Player player) {
        if (player.isCreative() || player.isSpectator() || player.isPassenger()) return false;
        if (player.level().isClientSide() && player.isLocalPlayer()) {
            return player.getAbilities().flying && hasCursedFlight(player);
        }
        return player.hasData(ModAttachments.SORCERER)
                && player.getData(ModAttachments.SORCERER).flightEnabled();
    }

    /** Cursed-flight speed for this sorcerer, scaled by their grade. */
    public static float flyingSpeed(SorcererData d) {
        Grade g = d.grade();
        float mult = g.atLeast(Grade.SPECIAL) ? 1.6f
                : g.atLeast(Grade.GRADE_1) ? 1.25f : 1.0f;
        return (float) (VANILLA_SPEED * mult * (double) Config.FLIGHT_SPEED.get());
    }

    /**
     * Flight speed for this player right now. Riding the broom without
     * being able to fly on one's own gives a 15% boost.
     */
    public static float flyingSpeed(Player player, SorcererData d) {
        boolean carried = MomoBroomItem.rides(player, d) && !Progression.canFly(d);
        return flyingSpeed(d) * (carried ? 1.15f : 1.0f);
    }

    /**
     * Whether this sorcerer flies by a lore form: insect wings,
     * Limitless, Sky Manipulation or Jacob's Ladder wings.
     */
    public static boolean loreFlyer(SorcererData d) {
        return insectWings(d) || d.hasTechnique("limitless")
                || d.hasTechnique("sky_manipulation")
                || JacobsLadderTechnique.wingsOut(d);
    }

    /** Whether the insect armour toggle is on. */
    public static boolean insectWings(SorcererData d) {
        return d.toggled("construction/insect_armour");
    }

    /**
     * Sky Manipulation users without Limitless, an unlock override or a
     * broom only fly once the flight is called via {@link #skyCall}.
     */
    public static boolean skyOnly(Player player, SorcererData d) {
        return d.hasTechnique("sky_manipulation") && !d.hasTechnique("limitless")
                && !d.flightUnlockedOverride() && !MomoBroomItem.rides(player, d);
    }

    /**
     * Calls sky-only flight: arms it, grants the modifier and starts
     * flying right away. No-op for everyone who isn't sky-only.
     */
    public static void skyCall(ServerPlayer player, SorcererData d) {
        if (player.isCreative() || player.isSpectator() || player.isPassenger()) return;
        if (!skyOnly(player, d)) return;
        State s = state(player);
        if (s.skyArmed || !eligible(player, d, s)) return;
        AttributeInstance attr = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (attr == null) return;
        s.skyArmed = true;
        if (!attr.hasModifier(MODIFIER_ID)) attr.addPermanentModifier(MODIFIER);
        Abilities ab = player.getAbilities();
        ab.setFlyingSpeed(flyingSpeed(player, d));
        ab.flying = true;
        // Launch off the ground, like the toggle does.
        if (player.onGround()) Aim.addPush(player, new Vec3(0, 0.42, 0));
        player.onUpdateAbilities();
        s.grace = 0;
    }

    private static boolean eligible(ServerPlayer player, SorcererData d, State s) {
        // Confiscation blocks only self-powered flight; a broom rider stays eligible regardless.
        // Infinite-CE sorcerers skip both the reserve and the above-1 check.
        return d.awakened() && player.isAlive()
                && (Progression.canFly(d) && !Confiscation.active(player)
                    || MomoBroomItem.rides(player, d))
                && !grounded(player)
                && (d.infiniteCe() || (!(s.exhausted
                        ? (s.exhausted = d.ce() < Math.max(10f, d.maxCe() * 0.08f))
                        : false) && d.ce() > 1.0f));
    }

    private static State state(ServerPlayer player) {
        return STATES.computeIfAbsent(player, p -> {
            State s = new State();
            s.lastPos = p.position();
            s.lastLevel = p.level();
            s.wasFlying = p.getAbilities().flying;
            return s;
        });
    }

    /** Apply and bill cursed flight for this tick. */
    public static void serverTick(ServerPlayer player, SorcererData d) {
        AttributeInstance attr = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (attr == null) return;
        // Read before state() inserts the entry, so it is true only on the first tick this map
        // sees the player, including after a game-mode switch cleared it.
        boolean firstTick = !STATES.containsKey(player);
        State s = state(player);
        Abilities ab = player.getAbilities();

        if (player.isCreative() || player.isSpectator()) {
            // Keep our hands off other modes; drop our grant so a later
            // switch back to survival starts clean.
            if (attr.hasModifier(MODIFIER_ID)) {
                attr.removeModifier(MODIFIER_ID);
                ab.setFlyingSpeed(VANILLA_SPEED);
                player.onUpdateAbilities();
            }
            d.setFlightEnabled(false);
            s.wasFlying = false;
            s.lastCe = Float.NaN;
            s.grace = 0;
            return;
        }

        boolean granted = attr.hasModifier(MODIFIER_ID);
        boolean changed = false;

        // Re-assert the grant on the first tick we see this player and
        // after dimension changes.
        if (granted && (firstTick || s.lastLevel != player.level())) {
            attr.removeModifier(MODIFIER_ID);
            attr.addPermanentModifier(MODIFIER);
            changed = true;
        }
        // A dimension change resets lastPos so cross-dimension distance is not billed as movement.
        if (s.lastLevel != player.level()) {
            s.lastLevel = player.level();
            s.lastPos = player.position();
        }

        // Sky-only flight ends as soon as the player stops flying; it
        // has to be called again.
        boolean skyOnly = skyOnly(player, d);
        if (!skyOnly) {
            s.skyArmed = false;
        } else if (s.skyArmed && granted && !ab.flying) {
            s.skyArmed = false;
            boolean aerial = !player.onGround() && !player.isInWater();
            revoke(player, attr, ab);
            granted = false;
            // revoke already pushed the abilities update, so no second update is needed for this
            // path.
            changed = false;
            if (aerial && !grounded(player)) startGrace(player, s);
        }

        // Sky-only players are eligible only while armed, so they do not get the grant back on
        // their own after it lapses.
        boolean eligible = eligible(player, d, s) && (!skyOnly || s.skyArmed);
        if (eligible && !granted) {
            attr.addPermanentModifier(MODIFIER);
            granted = true;
        } else if (!eligible && granted) {
            // CE ran dry / eligibility lost mid-flight: take the flight
            // back. Exhaustion locks the next grant until CE climbs past
            // a reserve; a mid-air drop earns a fall grace and a poof.
            boolean airborne = ab.flying && !player.onGround();
            // Only a real run-dry sets exhaustion; losing eligibility for other reasons, such as
            // grounding, does not lock regrant.
            if (d.ce() <= 1.0f && !d.infiniteCe()) s.exhausted = true;
            revoke(player, attr, ab);
            granted = false;
            changed = false;
            // No grace for unawakened players or grounded entities; ground() also clears grace
            // itself.
            if (airborne && !grounded(player) && d.awakened()) {
                startGrace(player, s);
            }
        }

        if (granted) {
            float speed = flyingSpeed(player, d);
            // The tolerance avoids sending an abilities update every tick because of float
            // rounding.
            if (Math.abs(ab.getFlyingSpeed() - speed) > 1.0e-5f) {
                ab.setFlyingSpeed(speed);
                changed = true;
            }
        }

        if (changed) player.onUpdateAbilities();

        // Riding counts as not flying, so passengers are neither billed nor given fall resets.
        boolean flying = granted && ab.flying && !player.isPassenger();
        Vec3 pos = player.position();
        double moved = pos.distanceTo(s.lastPos);
        s.lastPos = pos;
        s.wasFlying = flying;
        d.setFlightEnabled(flying);

        if (flying) {
            // Fall distance is reset each flying tick so a later revoke or drop starts measuring
            // from here.
            player.resetFallDistance();
            drain(player, d, s, moved);
        } else {
            s.lastCe = Float.NaN;
        }
        tickGrace(player, s);
    }

    /** CE drain while flying. */
    private static void drain(ServerPlayer player, SorcererData d, State s, double moved) {
        if (d.infiniteCe()) {
            s.lastCe = Float.NaN;
            return;
        }
        float ce = d.ce();
        // Take back up to one tick of regen gained since the last tick,
        // so CE doesn't regenerate while flying.
        if (!Float.isNaN(s.lastCe) && ce > s.lastCe) {
            float regen = Progression.ceRegen(d)
                    * CursedArmor.regenMultiplier(player);
            // Only the part of the increase up to one tick of regen is undone, e.g. lastCe 50, now
            // 58, regen 3 gives 55; a gain larger than regen, such as a refill from elsewhere,
            // keeps the excess.
            ce -= Math.min(ce - s.lastCe, regen);
        }
        // Hovering or drifting under 0.03 blocks per tick costs nothing, and six_eyes removes the
        // movement cost entirely, though regen is still held back.
        if (moved > STILL && !d.hasTechnique("six_eyes")) {
            float mult = d.technique() == null ? 1f
                    : Progression.costMultiplier(d, d.technique());
            float cost = (float) (double) Config.FLIGHT_COST.get() * mult;
            // Sprint-flying costs 2.5 times the base, e.g. a configured 0.2 with multiplier 1
            // becomes 0.5 per tick.
            if (player.isSprinting()) cost *= 2.5f;
            ce -= cost;
        }
        // Clamped so CE never goes negative; reaching 1 or less makes the next serverTick mark the
        // player exhausted and revoke.
        ce = Math.max(0f, ce);
        d.setCe(ce);
        // Stored after the drain so the next tick's delta measures only regen gained since this
        // point.
        s.lastCe = ce;
    }

    private static void revoke(ServerPlayer player, AttributeInstance attr, Abilities ab) {
        attr.removeModifier(MODIFIER_ID);
        ab.setFlyingSpeed(VANILLA_SPEED);
        // mayFly is checked after the modifier is removed, so flight stays only if something else
        // still allows it.
        if (ab.flying && !player.mayFly()) ab.flying = false;
        player.onUpdateAbilities();
    }

    private static void startGrace(ServerPlayer player, State s) {
        // GRACE_TICKS is 100 ticks, five seconds at 20 ticks per second; SOFT makes the first
        // landing inside that window deal no fall damage.
        s.grace = GRACE_TICKS; // 5s soft glide
        softLanding(player, GRACE_TICKS);
        player.resetFallDistance();
        if (player.level() instanceof ServerLevel sl) {
            Fx.spawn(sl, ParticleTypes.POOF, player.position().add(0, 0.2, 0), 6, 0.3, 0.02);
        }
    }

    private static void tickGrace(ServerPlayer player, State s) {
        if (s.grace <= 0) return;
        s.grace--;
        player.resetFallDistance();
        // Grace ends on landing, in water, or when time runs out; only an ambient slow-falling
        // effect at amplifier 0 with at most 100 ticks left is removed, so stronger or longer
        // effects from elsewhere stay.
        if (player.onGround() || player.isInWater() || s.grace == 0) {
            MobEffectInstance mefx = player.getEffect(MobEffects.SLOW_FALLING);
            if (mefx != null && mefx.isAmbient() && mefx.getAmplifier() == 0
                    && mefx.getDuration() <= 100) {
                player.removeEffect(MobEffects.SLOW_FALLING);
            }
            s.grace = 0;
        }
    }

    // ---- external grounding ----

    /** Game time until which each entity is kept out of the air. */
    private static final Map<LivingEntity, Long> GROUNDED = new WeakHashMap<>();

    /**
     * Take flight away from an entity for {@code ticks} game ticks: mobs
     * stop flying; survival players lose the grant and any armed sky
     * flight or grace.
     */
    public static void ground(LivingEntity e, int ticks) {
        if (e.level().isClientSide()) return;
        // merge with max means a shorter grounding never shortens one already running.
        GROUNDED.merge(e, e.level().getGameTime() + ticks, Math::max);
        if (e instanceof Mob mob) {
            setMobFlying(mob, false);
            return;
        }
        if (!(e instanceof ServerPlayer sp)) return;
        if (sp.isCreative() || sp.isSpectator()) return;
        AttributeInstance attr = sp.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (attr != null && attr.hasModifier(MODIFIER_ID)) {
            revoke(sp, attr, sp.getAbilities());
        }
        State s = STATES.get(sp);
        if (s != null) { s.skyArmed = false; s.grace = 0; }
        if (sp.hasData(ModAttachments.SORCERER)) {
            sp.getData(ModAttachments.SORCERER).setFlightEnabled(false);
        }
    }

    /** True while this entity is grounded by {@link #ground}. */
    public static boolean grounded(LivingEntity e) {
        // Fast path for the common case where nothing has been grounded.
        if (GROUNDED.isEmpty()) return false;
        Long until = GROUNDED.get(e);
        // Entries are not removed on expiry; the game-time check alone ends grounding, and the
        // weak map drops unloaded entities.
        return until != null && e.level().getGameTime() < until;
    }

    /** A survival player currently flying on the cursed-flight grant. */
    public static boolean flyingNow(Entity e) {
        return e instanceof Player pl && pl.getAbilities().flying
                && !pl.isCreative() && !pl.isSpectator()
                && !pl.isPassenger() && hasCursedFlight(pl);
    }

    /** Carried airspeed is preserved through a hurt, not clamped. */
    public static boolean keepMomentum = true;

    /** Fastest a cursed flyer may sink per tick unless diving along its look. */
    public static final double FLYER_MAX_DROP = 0.3;

    /**
     * Clamps a cursed flyer's downward speed to {@link #FLYER_MAX_DROP}
     * unless the motion follows where it is looking.
     */
    public static Vec3 limitDrop(Entity e, Vec3 v) {
        if (v.y < -FLYER_MAX_DROP && flyingNow(e)
                && v.normalize().dot(e.getLookAngle()) <= 0.7) {
            return new Vec3(v.x, -FLYER_MAX_DROP, v.z);
        }
        return v;
    }

    /** Game time until which a fall deals no damage. */
    private static final Map<LivingEntity, Long> SOFT = new WeakHashMap<>();

    public static void softLanding(LivingEntity e, int ticks) {
        e.resetFallDistance();
        // Replaces any earlier deadline instead of taking the max, unlike ground.
        SOFT.put(e, e.level().getGameTime() + ticks);
    }

    /** Toggle flying for a player who holds the cursed-flight grant. */
    public static void toggle(ServerPlayer player, SorcererData d) {
        if (player.isCreative() || player.isSpectator() || !hasCursedFlight(player)) return;
        Abilities ab = player.getAbilities();
        // Only the flying flag is flipped; the grant and speed stay, and serverTick turns off
        // flight status on the next tick.
        ab.flying = !ab.flying;
        if (ab.flying && player.onGround()) Aim.addPush(player, new Vec3(0, 0.42, 0));
        player.onUpdateAbilities();
    }

    // ---- mob flight ----

    private static final class MobFlight {
        boolean landing;
        int landingTicks;
        @Nullable
        Vec3 steer;
        double steerSpeed;
        long steerTime = Long.MIN_VALUE;
        double hoverY = Double.NaN;
    }

    private static final Map<Mob, MobFlight> MOBS = new WeakHashMap<>();
    /** Persistent-data flag marking a mob we put into no-gravity flight. */
    private static final String MOB_TAG = "jjk_mob_flying";

    public static boolean canMobFly(Mob mob) {
        if (!mob.hasData(ModAttachments.SORCERER)) return false;
        SorcererData d = mob.getData(ModAttachments.SORCERER);
        return d.awakened() && Progression.canFly(d) && d.stun() <= 0 && !grounded(mob);
    }

    public static boolean isMobFlying(Mob mob) {
        MobFlight f = MOBS.get(mob);
        return f != null && !f.landing;
    }

    public static void setMobFlying(Mob mob, boolean flying) {
        if (mob.level().isClientSide()) return;
        MobFlight f = MOBS.get(mob);
        if (flying) {
            // Already flying: do nothing, so the hover height and effects are not reset.
            if (f != null && !f.landing) return;
            if (f == null) {
                f = new MobFlight();
                MOBS.put(mob, f);
            }
            f.landing = false;
            // A grounded mob hovers 1.5 blocks above its start and gets an upward push; an
            // airborne one holds its current height.
            f.hoverY = mob.getY() + (mob.onGround() ? 1.5 : 0.0);
            mob.setNoGravity(true);
            mob.getPersistentData().putBoolean(MOB_TAG, true);
            if (mob.onGround()) Aim.addPush(mob, new Vec3(0, 0.45, 0));
            if (mob.level() instanceof ServerLevel sl) {
                SorcererData d = mob.hasData(ModAttachments.SORCERER)
                        ? mob.getData(ModAttachments.SORCERER) : null;
                int color = d != null ? d.color() : 0xBFD8FF;
                Fx.one(sl, Fx.particle(FxKind.RING).color(0xFFFFFF).to(color).size(0.3f, 2.2f).life(12)
                                .flat(new Vec3(0, 1, 0)).easeOut().flash().build(),
                        mob.position().add(0, 0.05, 0), Vec3.ZERO);
                Fx.spawn(sl, ParticleTypes.POOF, mob.position().add(0, 0.1, 0), 6, 0.4, 0.03);
                sl.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.BREEZE_JUMP,
                        SoundSource.HOSTILE, 0.7f, 0.9f);
            }
        } else if (f != null && !f.landing) {
            // Landing keeps the entry until the mob touches down, enters water, or 200 ticks pass,
            // so fall damage stays reset while it drops.
            f.landing = true;
            f.landingTicks = 0;
            f.steer = null;
            mob.setNoGravity(false);
            // Cleared with gravity so a reload does not treat the mob as mid-flight.
            mob.getPersistentData().remove(MOB_TAG);
        }
    }

    /** Steer a flying mob toward {@code target}; starts flight if needed. */
    public static void flyToward(Mob mob, Vec3 target, double speed) {
        MobFlight f = MOBS.get(mob);
        if (f == null || f.landing) {
            setMobFlying(mob, true);
            f = MOBS.get(mob);
            if (f == null) return;
        }
        f.steer = target;
        f.steerSpeed = speed;
        f.steerTime = mob.level().getGameTime();
    }

    private static void mobTick(Mob mob, MobFlight f) {
        if (!mob.isAlive()) {
            MOBS.remove(mob);
            return;
        }
        mob.resetFallDistance();
        if (f.landing) {
            // The 200-tick cap makes sure the entry is dropped even if the mob never lands.
            if (mob.onGround() || mob.isInWater() || ++f.landingTicks > 200) {
                MOBS.remove(mob);
            }
            return;
        }
        if (mob.hasData(ModAttachments.SORCERER) && mob.getData(ModAttachments.SORCERER).stun() > 0) {
            setMobFlying(mob, false);
            return;
        }
        // Gravity is forced off again each tick in case something else turned it back on.
        if (!mob.isNoGravity()) mob.setNoGravity(true);
        Vec3 v = mob.getDeltaMovement();
        long now = mob.level().getGameTime();
        // A steer order holds for a few ticks; otherwise hover in place.
        boolean steering = f.steer != null && now - f.steerTime <= 5L;
        if (steering) {
            Vec3 to = f.steer.subtract(mob.position());
            double dist = to.length();
            // Speed eases off near the target: at distance 2 with speed 1 the mob moves at 0.5;
            // within 0.4 blocks it aims to stop.
            Vec3 want = dist < 0.4 ? Vec3.ZERO : to.scale(Math.min(f.steerSpeed, dist * 0.25) / dist);
            // Moves 20% toward the wanted velocity each tick, so turns and stops are smoothed.
            v = v.add(want.subtract(v).scale(0.2));
            // Hover height follows the mob while steering so it holds the altitude it reaches once
            // steering ends.
            f.hoverY = mob.getY();
            if (want.horizontalDistanceSqr() > 0.0001 && mob.getTarget() == null) {
                // Faces travel direction only with no attack target, leaving aiming to the mob's
                // own AI.
                float yaw = (float) Math.toDegrees(Math.atan2(-want.x, want.z));
                mob.setYRot(yaw);
                mob.setYBodyRot(yaw);
                mob.setYHeadRot(yaw);
            }
        } else {
            if (Double.isNaN(f.hoverY)) f.hoverY = mob.getY();
            double bob = Math.sin(mob.tickCount * 0.08) * 0.08;
            double dy = (f.hoverY + bob - mob.getY()) * 0.1;
            // Damps horizontal motion and eases toward hover height plus a small sine bob of plus
            // or minus 0.08.
            v = new Vec3(v.x * 0.8, v.y * 0.6 + dy, v.z * 0.8);
        }
        mob.setDeltaMovement(v);
        // Marked for sync because velocity is set directly, outside normal movement.
        mob.needsSync = true;
        if (mob.level() instanceof ServerLevel sl && mob.tickCount % 4 == 0 && v.lengthSqr() > 0.02) {
            SorcererData d = mob.hasData(ModAttachments.SORCERER)
                    ? mob.getData(ModAttachments.SORCERER) : null;
            int color = d != null ? d.color() : 0xBFD8FF;
            Fx.one(sl, Fx.particle(FxKind.RING).color(0xFFFFFF).to(color).size(0.15f, 0.7f).life(10)
                            .flat(v.normalize()).easeOut().flash().build(),
                    mob.position().add(0, mob.getBbHeight() * 0.5, 0).subtract(v.scale(1.5)), Vec3.ZERO);
        }
    }

    @EventBusSubscriber(modid = "jjk")
    public static final class Events {
        @SubscribeEvent
        public static void onPlayerTick(PlayerTickEvent.Post event) {
            Guard.accept("CursedFlight.onPlayerTick", event, ev -> onPlayerTickBody(ev));
        }

        /** Unawakened players lose any leftover grant. */
        private static void onPlayerTickBody(PlayerTickEvent.Post event) {
            if (!(event.getEntity() instanceof ServerPlayer sp) || !sp.isAlive()) return;
            SorcererData d = sp.getData(ModAttachments.SORCERER);
            // Awakened players are handled through serverTick; this covers only a grant left on an
            // unawakened player.
            if (d.awakened() || !hasCursedFlight(sp)) return;
            AttributeInstance attr = sp.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
            if (attr == null) return;
            boolean midAir = sp.getAbilities().flying && !sp.onGround() && !sp.isCreative() && !sp.isSpectator();
            revoke(sp, attr, sp.getAbilities());
            d.setFlightEnabled(false);
            if (midAir) startGrace(sp, state(sp));
        }

        @SubscribeEvent
        public static void onGameMode(PlayerEvent.PlayerChangeGameModeEvent event) {
            if (!(event.getEntity() instanceof ServerPlayer sp)) return;
            GameType to = event.getNewGameMode();
            if ((to == GameType.CREATIVE || to == GameType.SPECTATOR) && hasCursedFlight(sp)) {
                AttributeInstance attr = sp.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
                if (attr != null) attr.removeModifier(MODIFIER_ID);
                sp.getAbilities().setFlyingSpeed(VANILLA_SPEED);
                sp.getData(ModAttachments.SORCERER).setFlightEnabled(false);
                // Dropping the state makes the next survival tick count as a first tick and
                // rebuild from scratch.
                STATES.remove(sp);
            }
        }

        /** Keep a flyer's own motion (damped) through a hit. */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onHurt(LivingIncomingDamageEvent event) {
            if (keepMomentum && event.getEntity() instanceof ServerPlayer sp && flyingNow(sp)) {
                Vec3 m = sp.getKnownMovement();
                // Carries the player's own recent motion, horizontal at 91% and vertical at 60%,
                // before damage runs at highest priority.
                sp.setDeltaMovement(m.x * 0.91, m.y * 0.6, m.z * 0.91);
            }
        }

        @SubscribeEvent
        public static void onFall(LivingFallEvent event) {
            if (SOFT.isEmpty()) return;
            // The entry is removed on any fall, so a soft landing covers only one fall.
            Long until = SOFT.remove(event.getEntity());
            if (until != null && event.getEntity().level().getGameTime() <= until) {
                event.setDamageMultiplier(0f);
            }
        }

        @SubscribeEvent
        public static void onEntityTick(EntityTickEvent.Post event) {
            Guard.accept("CursedFlight.onEntityTick", event, ev -> onEntityTickBody(ev));
        }

        private static void onEntityTickBody(EntityTickEvent.Post event) {
            if (MOBS.isEmpty() || !(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) return;
            MobFlight f = MOBS.get(mob);
            if (f != null) mobTick(mob, f);
        }

        /** A mob reloaded mid-flight has no flight state; restore its gravity. */
        @SubscribeEvent
        public static void onJoin(EntityJoinLevelEvent event) {
            if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)
                    || MOBS.containsKey(mob)) return;
            if (!mob.getPersistentData().contains(MOB_TAG)) return;
            mob.getPersistentData().remove(MOB_TAG);
            mob.setNoGravity(false);
        }

        private Events() {}
    }

    private CursedFlight() {}
}
