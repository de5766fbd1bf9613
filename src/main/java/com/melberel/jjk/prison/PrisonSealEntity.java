/*
 * Runs a server-driven, timed animation with two modes. In seal mode it pins a living victim in
 * front of itself, drags it in, turns it into a sealed box item and delivers that box. In release
 * mode it brings stored contents back out and holds them briefly. The static factories set the
 * position, facing and synced data. Each server tick, tick advances AGE and dispatches to tickSeal
 * or tickRelease, which act at fixed tick thresholds. A static HELD set of UUIDs, shared by all
 * instances, marks the entities being held; finish and remove both clear it and deliver any
 * pending box.
 */
package com.melberel.jjk.prison;

import com.melberel.jjk.JJK;
import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.entity.npc.KenjakuPrison;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.util.Stun;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The Prison Realm sealing animation: holds the victim in front of a cube, pulls them in, captures
 * them and delivers the sealed box. In release mode it plays in reverse and brings the contents out.
 */
public class PrisonSealEntity extends Entity {

    /**
     * Stored as a byte in the synced MODE entry and compared with mode() in tick to choose the
     * seal or release branch.
     */
    public static final int MODE_SEAL = 0, MODE_RELEASE = 1;

    /**
     * AGE is only incremented on the server and synced so the client renderer can follow the
     * timeline. VICTIM holds a network entity id and defaults to -1, which is also its value in
     * release mode until contents come out.
     */
    private static final EntityDataAccessor<Integer> AGE = SynchedEntityData.defineId(PrisonSealEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> MODE = SynchedEntityData.defineId(PrisonSealEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> VICTIM = SynchedEntityData.defineId(PrisonSealEntity.class, EntityDataSerializers.INT);
    /**
     * OFFSET is the anchor (feet) minus the cube position, so the renderer can place the victim
     * relative to the seal.
     */
    private static final EntityDataAccessor<Vector3fc> OFFSET = SynchedEntityData.defineId(PrisonSealEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * SIZE packs the victim's width in x and height in y; z is always 0.
     */
    private static final EntityDataAccessor<Vector3fc> SIZE = SynchedEntityData.defineId(PrisonSealEntity.class, EntityDataSerializers.VECTOR3);

    /** Seal-phase timeline (ticks). */
    public static final int BURST_END = 24, WRAP_TIGHT = 50, HIDE_VICTIM = 80, PULL_START = 86,
            CAPTURE = 104, CLOSED = 116, SEAL_END = 126;
    /** Release-phase timeline. */
    public static final int REL_OUT = 14, REL_FREE = 28, REL_END = 36;

    /** Entities currently held by a seal or release animation. */
    private static final Set<UUID> HELD = new HashSet<>();

    /**
     * True from the moment a seal or bring-out adds the UUID until capture, free, finish or remove
     * clears it.
     */
    public static boolean isHeld(Entity e) {
        return HELD.contains(e.getUUID());
    }

    // ---- seal state ----
    @Nullable private UUID victimId;
    /**
     * In release mode this is the spot where the contents come out.
     */
    @Nullable private Vec3 anchor;          // victim feet position
    @Nullable private UUID sealerId;        // receives the box if kept (null without a player sealer)
    private boolean giveToSealer;           // put the box in the sealer's inventory
    private boolean captured;               // victim already taken this cast
    /**
     * Checked first in deliver, so a living keeper takes priority over the sealer and the ground
     * drop.
     */
    @Nullable private UUID keeperId;        // NPC that keeps the box when closed
    private boolean keeperSpecial;          //   …with the special flag
    /**
     * Captured on the first hold of a player; hold teleports the player back to these angles
     * whenever they turn away.
     */
    private float lockYaw, lockPitch;
    private boolean lockSet;
    // ---- release state ----
    @Nullable private CompoundTag contents;
    /**
     * Kept so HELD can be cleared for it at REL_FREE, in finish and in remove.
     */
    @Nullable private Entity released;
    // ---- shared ----
    @Nullable private ItemStack result;     // the completed box, delivered at CLOSED
    /**
     * Lets tickSeal treat a vanished victim as a player who logged out rather than a lost mob.
     */
    private boolean wasPlayer;              // victim is a player

    /**
     * No physics and no gravity keep the seal fixed where a factory places it.
     */
    public PrisonSealEntity(EntityType<? extends PrisonSealEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * The direction is flattened to the horizontal plane. For a 0.6 by 1.8 victim, lift =
     * clamp(0.81, 0.5, 1.6) = 0.81, and the cube sits 0.3 + 1.1 = 1.4 blocks out toward the
     * sealer, 0.81 above the feet.
     */
    public static PrisonSealEntity seal(ServerLevel level, @Nullable Player sealer, LivingEntity victim,
                                        boolean give) {
        var seal = new PrisonSealEntity(PrisonRegistry.SEAL.get(), level);
        Vec3 feet = victim.position();
        Vec3 toward = sealer != null
                ? sealer.position().subtract(feet).multiply(1, 0, 1)
                : victim.getLookAngle().multiply(1, 0, 1);
        // When the sealer stands on the victim's column, or the victim looks straight up or down,
        // the flattened vector is near zero, so +Z is used instead.
        if (toward.lengthSqr() < 1.0e-4) toward = new Vec3(0, 0, 1);
        toward = toward.normalize();
        double lift = Mth.clamp(victim.getBbHeight() * 0.45, 0.5, 1.6);
        // Place the cube just beyond the victim's width toward the sealer, at body height.
        Vec3 cube = feet.add(toward.scale(victim.getBbWidth() * 0.5 + 1.1)).add(0, lift, 0);
        seal.setPos(cube.x, cube.y, cube.z);
        // Yaw in degrees from atan2(-x, z): a direction of (0, 0, 1) gives 0 and (1, 0, 0) gives
        // -90.
        seal.setYRot((float) (Mth.atan2(-toward.x, toward.z) * (180.0 / Math.PI)));
        seal.victimId = victim.getUUID();
        seal.anchor = feet;
        seal.sealerId = sealer == null ? null : sealer.getUUID();
        seal.giveToSealer = give;
        seal.wasPlayer = victim instanceof Player;
        seal.victimName = victim instanceof Player p ? p.getGameProfile().name() : victim.getName().getString();
        seal.entityData.set(MODE, (byte) MODE_SEAL);
        seal.entityData.set(VICTIM, victim.getId());
        seal.entityData.set(OFFSET, new Vector3f((float) (feet.x - cube.x), (float) (feet.y - cube.y),
                (float) (feet.z - cube.z)));
        seal.entityData.set(SIZE, new Vector3f(victim.getBbWidth(), victim.getBbHeight(), 0));
        // The victim is marked held before the seal entity is spawned.
        HELD.add(victim.getUUID());
        // Unless the mob is already stunned, remember its original no-AI state.
        if (victim instanceof Mob m && !m.getPersistentData().getBooleanOr("jjk_stunned", false)) {
            m.getPersistentData().putBoolean("jjk_prison_noai", m.isNoAi());
        }
        // Brief stun; hold() keeps the victim pinned afterwards.
        Stun.apply(victim, 8);
        level.addFreshEntity(seal);
        Sfx.play(level, cube, PrisonSounds.UNFOLD, 1.3f);
        Fx.burst(level, Fx.dust(0xA01020, 1.4f), cube, 30, 0.25f);
        return seal;
    }

    /**
     * Uses the same geometry as seal, but with a 1.0 gap instead of 1.1. No entity is held until
     * tickRelease brings the contents out at REL_OUT.
     */
    public static PrisonSealEntity release(ServerLevel level, Entity opener, Vec3 at, CompoundTag contents,
                                           float victimW, float victimH) {
        var seal = new PrisonSealEntity(PrisonRegistry.SEAL.get(), level);
        Vec3 toward = opener.position().subtract(at).multiply(1, 0, 1);
        if (toward.lengthSqr() < 1.0e-4) toward = new Vec3(0, 0, 1);
        toward = toward.normalize();
        double lift = Mth.clamp(victimH * 0.45, 0.5, 1.6);
        Vec3 cube = at.add(toward.scale(victimW * 0.5 + 1.0)).add(0, lift, 0);
        seal.setPos(cube.x, cube.y, cube.z);
        seal.setYRot((float) (Mth.atan2(-toward.x, toward.z) * (180.0 / Math.PI)));
        seal.anchor = at;
        seal.contents = contents;
        seal.sealerId = opener.getUUID();
        seal.entityData.set(MODE, (byte) MODE_RELEASE);
        seal.entityData.set(OFFSET, new Vector3f((float) (at.x - cube.x), (float) (at.y - cube.y),
                (float) (at.z - cube.z)));
        seal.entityData.set(SIZE, new Vector3f(victimW, victimH, 0));
        level.addFreshEntity(seal);
        Sfx.play(level, cube, PrisonSounds.UNFOLD, 1.2f, 1.15f);
        return seal;
    }

    /** Seals the victim for an NPC keeper, which receives the box instead of a player. */
    public static PrisonSealEntity sealFor(ServerLevel level, LivingEntity keeper, LivingEntity victim, boolean special) {
        var seal = seal(level, null, victim, false);
        seal.keeperId = keeper.getUUID();
        seal.keeperSpecial = special;
        return seal;
    }

    // ---- accessors for the renderer ----
    public int age() {
        return entityData.get(AGE);
    }

    public int mode() {
        return entityData.get(MODE);
    }

    public int victimEntityId() {
        return entityData.get(VICTIM);
    }

    public Vector3fc victimOffset() {
        return entityData.get(OFFSET);
    }

    public Vector3fc victimSize() {
        return entityData.get(SIZE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(AGE, 0);
        builder.define(MODE, (byte) MODE_SEAL);
        builder.define(VICTIM, -1);
        builder.define(OFFSET, new Vector3f(0, 0, 1));
        builder.define(SIZE, new Vector3f(0.6f, 1.8f, 0));
    }

    /**
     * Only the server runs the timeline, and the client just receives the synced AGE. Age is
     * incremented before dispatch, so the first tick runs with age 1.
     */
    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) return;
        int age = age() + 1;
        entityData.set(AGE, age);
        // Any failure here must release the held victim and discard the seal.
        try {
            if (mode() == MODE_SEAL) tickSeal(level, age); else tickRelease(level, age);
        } catch (RuntimeException e) {
            JJK.LOGGER.error("Prison Realm animation failed", e);
            finish();
        }
    }

    // ---------------------------------------------------------------- seal

    private void tickSeal(ServerLevel level, int age) {
        // 1. The victim must still be alive and present — otherwise abort cleanly.
        Entity v = victimId == null ? null : level.getEntity(victimId);
        LivingEntity victim = v instanceof LivingEntity le && le.isAlive() && !le.isRemoved() ? le : null;
        // Once captured, the victim lookup is ignored and only the sounds, closing and delivery
        // remain.
        if (!captured) {
            if (victim == null) {
                // A player who logged out mid-seal is imprisoned anyway; anything else that vanished
                // aborts with a refund.
                if (wasPlayer && victimId != null && level.getServer().getPlayerList().getPlayer(victimId) == null) {
                    // The player is recorded as a prisoner here and the box is built immediately;
                    // the box is handed out at CLOSED like a normal capture.
                    PrisonData.get(level.getServer()).addPrisoner(victimId, victimName);
                    HELD.remove(victimId);
                    captured = true;
                    result = SealedPrisonRealmItem.ofPlayer(victimId, victimName);
                } else {
                    abort(level);
                    return;
                }
            } else {
                hold(victim, age);
            }
        }
        Vec3 c = position();
        // Heartbeats fall on ticks 32, 40, …, 80, and their pitch rises from 0.8 + 0.32 = 1.12 to
        // 1.6.
        if (age == BURST_END - 2) Sfx.play(level, c, PrisonSounds.BIND, 1.2f);
        if (age > BURST_END && age < PULL_START && age % 8 == 0) {
            // Heartbeat pulse until the pull starts.
            Fx.sound(level, c, SoundEvents.WARDEN_HEARTBEAT, 0.9f, 0.8f + age * 0.01f);
        }
        if (age == PULL_START) Sfx.play(level, c, PrisonSounds.FOLD, 1.3f);
        // Capture is attempted only on tick 104. Until then, hold keeps the victim in place on
        // every tick.
        if (age == CAPTURE && !captured && victim != null) capture(level, victim);
        if (age == CLOSED) {
            Sfx.play(level, c, PrisonSounds.LOCK, 1.1f);
            Fx.burst(level, ParticleTypes.SMOKE, c, 12, 0.04f);
            Fx.burst(level, Fx.dust(0xB8B8B4, 1.0f), c, 16, 0.12f);
            deliver(level);
        }
        // finish runs 10 ticks after CLOSED (126 versus 116), leaving the closing effects time to
        // play.
        if (age >= SEAL_END) finish();
    }

    private String victimName = "?";

    /**
     * Called every tick while not captured. Before PULL_START the target is the anchor. At age 95,
     * k = 9/18 = 0.5, squared to 0.25, so the victim is 0.2125 of the way to the cube.
     */
    private void hold(LivingEntity victim, int age) {
        if (anchor == null) anchor = victim.position();
        Vec3 target = anchor;
        if (age > PULL_START) {
            // Ease the victim toward the cube, reaching 85% of the way by CAPTURE.
            float k = Mth.clamp((age - PULL_START) / (float) (CAPTURE - PULL_START), 0, 1);
            k *= k;
            // Aim so the middle of the victim's body lands at the cube's center.
            Vec3 cubeFeet = position().subtract(0, victim.getBbHeight() * 0.5, 0);
            target = anchor.lerp(cubeFeet, k * 0.85);
        }
        // The stun and slowness are reapplied every tick with short durations, so they lapse soon
        // after holding stops.
        Stun.apply(victim, 6);
        victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 10, 4, false, false));
        victim.setDeltaMovement(Vec3.ZERO);
        victim.resetFallDistance();
        if (victim instanceof ServerPlayer sp) {
            if (!lockSet) { lockSet = true; lockYaw = sp.getYRot(); lockPitch = sp.getXRot(); }
            // The player is teleported only after drifting more than 0.2 blocks (0.04 squared) or
            // turning more than 1 degree, so small corrections don't resend a position every tick.
            if (sp.position().distanceToSqr(target) > 0.04
                    || Math.abs(Mth.wrapDegrees(sp.getYRot() - lockYaw)) > 1
                    || Math.abs(sp.getXRot() - lockPitch) > 1) {
                // An empty relative-flag set makes the coordinates and angles absolute.
                sp.teleportTo(sp.level(), target.x, target.y, target.z, Set.of(), lockYaw, lockPitch, false);
            }
        } else {
            // Non-players are moved directly, and a mob's path is stopped so its navigation
            // doesn't fight the pull.
            victim.setPos(target.x, target.y, target.z);
            if (victim instanceof Mob mob) mob.getNavigation().stop();
        }
    }

    private void capture(ServerLevel level, LivingEntity victim) {
        // Players inside a colony can't be captured.
        if (victim instanceof ServerPlayer && Colony.in(victim)) {
            abort(level);
            return;
        }
        // captured is set before the mob save is attempted; if the save fails, abort discards the
        // seal, so the flag doesn't matter.
        captured = true;
        HELD.remove(victim.getUUID());
        Vec3 c = position();
        Fx.burst(level, Fx.dust(0x8A0A18, 1.6f), victim.position().add(0, victim.getBbHeight() * 0.5, 0),
                40, 0.2f);
        Sfx.play(level, c, PrisonSounds.SWALLOW, 1.1f);
        if (victim instanceof ServerPlayer sp) {
            // A player becomes a box that references them by UUID and profile name, and
            // PrisonRealm.imprison handles the player.
            result = SealedPrisonRealmItem.ofPlayer(sp.getUUID(), sp.getGameProfile().name());
            PrisonRealm.imprison(sp);
        } else {
            CompoundTag tag = SealedPrisonRealmItem.saveMob(level, victim);
            if (tag == null) { // Mob couldn't be saved: abort and refund.
                abort(level);
                return;
            }
            result = SealedPrisonRealmItem.ofMob(tag, victim.getName());
            // The mob is discarded only after its tag has been saved into the box.
            victim.discard();
        }
    }

    /**
     * result is cleared before any handoff, so a later finish or remove cannot deliver the same
     * box twice.
     */
    private void deliver(ServerLevel level) {
        if (result == null) return;
        ItemStack box = result;
        result = null;
        // Remember where the box was made.
        SealedPrisonRealmItem.noteWhere(box, level, position());
        // Logging is controlled by the jjk.autotest JVM system property.
        if (Boolean.getBoolean("jjk.autotest")) {
            JJK.LOGGER.info("[AutoTest] prison box delivered: {} give={}", box, giveToSealer);
        }
        // An NPC keeper takes the box directly.
        if (keeperId != null && level.getEntity(keeperId) instanceof SorcererNpc keeper && keeper.isAlive()) {
            KenjakuPrison.keep(keeper, box, keeperSpecial);
            return;
        }
        Player sealer = sealerId == null ? null : level.getPlayerByUUID(sealerId);
        // Inventory add returns false when the box doesn't fit, and the box then falls through to
        // the ground drop.
        if (giveToSealer && sealer != null && sealer.getInventory().add(box)) return;
        // The drop spawns just below the cube with a small upward push, a 12-tick pickup delay and
        // no despawn timer.
        var drop = new ItemEntity(level, getX(), getY() - 0.1, getZ(), box, 0, 0.12, 0);
        drop.setPickUpDelay(12);
        drop.setUnlimitedLifetime();
        level.addFreshEntity(drop);
    }

    /**
     * Aborting always drops a fresh, empty Prison Realm item at the seal, then ends the animation
     * through finish.
     */
    private void abort(ServerLevel level) {
        if (Boolean.getBoolean("jjk.autotest")) JJK.LOGGER.info("[AutoTest] prison seal aborted at age {}", age());
        if (victimId != null) HELD.remove(victimId);
        Fx.burst(level, Fx.dust(0xA01020, 1.2f), position(), 20, 0.2f);
        Sfx.play(level, position(), PrisonSounds.HOLLOW, 1.0f);
        // Refund an empty Prison Realm.
        var refund = new ItemStack(ModItems.PRISON_REALM.get());
        level.addFreshEntity(new ItemEntity(level, getX(), getY(), getZ(), refund, 0, 0.1, 0));
        finish();
    }

    // ---------------------------------------------------------------- release

    private void tickRelease(ServerLevel level, int age) {
        // Release timeline: bind sound at 6, bring-out at 14, held from 15 to 27, freed at 28,
        // ended at 36.
        Vec3 c = position();
        if (age == 6) Sfx.play(level, c, PrisonSounds.BIND, 1.1f, 1.2f);
        if (age == REL_OUT && contents != null && anchor != null) {
            released = SealedPrisonRealmItem.bringOut(level, contents, anchor, sealerId);
            // Clearing contents makes the bring-out run once even if the age check matched again.
            contents = null;
            if (released != null) {
                entityData.set(VICTIM, released.getId()); // lets the renderer track the released entity
                HELD.add(released.getUUID());
                Sfx.play(level, c, PrisonSounds.SWALLOW, 1.1f, 1.3f); // reverse swallow
                Fx.burst(level, Fx.dust(0xA01020, 1.4f), anchor.add(0, 1, 0), 30, 0.2f);
            } else {
                Sfx.play(level, c, PrisonSounds.HOLLOW, 1.0f);
            }
        }
        // While held, the released entity is stunned each tick and its motion is zeroed.
        if (released instanceof LivingEntity le && age > REL_OUT && age < REL_FREE && le.isAlive()) {
            Stun.apply(le, 4);
            le.setDeltaMovement(Vec3.ZERO);
        }
        if (age == REL_FREE) {
            if (released != null) HELD.remove(released.getUUID());
            Sfx.play(level, c, PrisonSounds.FOLD, 0.9f, 1.3f);
        }
        if (age >= REL_END) {
            Fx.burst(level, Fx.dust(0x8A0A18, 1.0f), c, 14, 0.15f);
            finish();
        }
    }

    // ---------------------------------------------------------------- lifecycle / protection

    private void finish() {
        // Calling discard leads to remove, which repeats these steps harmlessly: set removal
        // ignores absent UUIDs, and result is already null after deliver.
        if (victimId != null) HELD.remove(victimId);
        if (released != null) HELD.remove(released.getUUID());
        if (result != null && level() instanceof ServerLevel level) deliver(level);
        discard();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Backstop: whatever removed us, never leave a held victim frozen forever.
        if (victimId != null) HELD.remove(victimId);
        if (released != null) HELD.remove(released.getUUID());
        // A box still pending when the seal is removed is delivered rather than lost.
        if (result != null && level() instanceof ServerLevel level) deliver(level);
        // Runs for every removal reason, including chunk unload and commands, after the HELD
        // cleanup and pending delivery above.
        super.remove(reason);
    }

    /** The seal cannot be damaged. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    /**
     * Together with the overrides that follow, this makes the seal ignore picking, pushing,
     * collision, attacks, explosions and pistons, so nothing can interrupt the animation.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE_ENTITY;
    }

    /**
     * The entity is never written to disk, and the save methods below are empty, so all seal state
     * lives only in memory.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /** Always rendered, regardless of camera distance. */
    @Override
    public boolean shouldRender(double camX, double camY, double camZ) {
        return true;
    }

    /**
     * Nothing is read or written because shouldBeSaved returns false.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
