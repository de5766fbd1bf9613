package com.melberel.jjk.entity.boss.umibozu;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.util.Aim;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Umibozu, a multipart water boss. The head and four five-segment arms are {@link UmibozuPart}s whose
 * positions are interpolated from the keyframes in {@link UmibozuPoses}; the fight logic lives in
 * {@link UmibozuFight}, ticked from {@code customServerAiStep}.
 */
public class Umibozu extends Mob implements Enemy, GeoEntity {

	public static final float SCALE = 4.0f;
	public static final float MAX_HEALTH = 16384.0f;

	/** Damage above SOFT_CAP is scaled by OVER_CAP; SEA_REGEN is healed each second while submerged. */
	static final float SOFT_CAP = 12.0f;
	static final float OVER_CAP = 0.2f;
	static final float SEA_REGEN = 4.0f;

	public enum Action {
		NONE(null, 0, false),
		EMERGE("emerge", 7.0f, false),
		ROAR("roar", 3.5f, false),
		SLAM("slam", 2.4f, false),
		SWEEP("sweep", 2.4f, false),
		GRAB("grab", 3.2f, false),
		WAVE("wave", 3.6f, false),
		SUBMERGE("submerge", 4.0f, true),
		DEATH("death", 7.0f, true),
		// Boss-clip repertoire below.
		MAELSTROM("maelstrom", 4.0f, false),
		SPIT("spit", 2.4f, false),
		SUMMON("summon", 3.0f, false),
		LADLE("ladle", 3.4f, false),
		HURL("hurl", 2.4f, false),
		BREACH("breach", 5.0f, false);

		public final @Nullable String clip;
		/** Clip length in ticks. */
		public final int ticks;
		/** Hold the clip's final pose (submerged/death) instead of settling to idle. */
		public final boolean hold;
		final @Nullable RawAnimation anim;

		Action(@Nullable String clip, float seconds, boolean hold) {
			this.clip = clip;
			// Seconds to ticks at 20 per second, rounded. For example, 2.4 s gives 48 and 3.2 s
			// gives 64.
			this.ticks = Math.round(seconds * 20);
			this.hold = hold;
			this.anim = clip == null ? null : (hold ? RawAnimation.begin().thenPlayAndHold(clip) : RawAnimation.begin().thenPlay(clip));
		}
	}

	/** action in bits 0-3, a sequence counter above (animations restart when it changes). */
	private static final EntityDataAccessor<Integer> DATA_ACTION =
			SynchedEntityData.defineId(Umibozu.class, EntityDataSerializers.INT);

	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
	private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("swim");

	private static final float HEAD_W = 17.0f;
	private static final float HEAD_H = 14.0f;
	private static final float[] ARM_SIZE = {5.0f, 4.5f, 4.0f, 3.5f, 3.0f};
	private static final float[] ARM_SIZE_LOW = {4.5f, 4.0f, 3.5f, 3.0f, 2.6f};

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	/** index 0 head, then 4 arms × 5 segments — matching {@link UmibozuPoses} columns. */
	private final UmibozuPart[] parts;

	/** Ticks since the current action started, plus the last action sequence seen by the animation and the client. */
	private int actionAge, seenSeq = -1, clientSeq = -1;
	private int dying;

	/** Damage divisor applied after armor. */
	float bulk = 16.0f;
	/** The fight brain's next decision tick. */
	int nextThink;
	@Nullable String lastMove;

	private final ServerBossEvent bossBar = new ServerBossEvent(UUID.randomUUID(), Component.literal("Umibozu"),
			BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
	/** Player-clear radius. */
	static final double CLEAR = 24.0;

	public Umibozu(EntityType<? extends Umibozu> type, Level level) {
		super(type, level);
		noPhysics = true;
		setNoGravity(true);
		xpReward = 0;
		setPersistenceRequired();
		// One head plus 4 arms of 5 segments each makes 21 parts. placeParts reads three shorts
		// per part from every pose row, so each row needs 63 entries.
		parts = new UmibozuPart[1 + 4 * 5];
		parts[0] = new UmibozuPart(this, "head", HEAD_W, HEAD_H, 1.5f);
		for (int a = 0; a < 4; a++) {
			for (int i = 0; i < 5; i++) {
				// Representative segment radius doubles as the targeting bb.
				float s = (a < 2 ? ARM_SIZE : ARM_SIZE_LOW)[i];
				parts[1 + a * 5 + i] = new UmibozuPart(this, "arm", s, s, 0.6f);
			}
		}
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, MAX_HEALTH)
				.add(Attributes.ARMOR, 12.0)
				.add(Attributes.ARMOR_TOUGHNESS, 4.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
				.add(Attributes.ATTACK_DAMAGE, 20.0)
				.add(Attributes.FOLLOW_RANGE, 128.0)
				.add(Attributes.MOVEMENT_SPEED, 0.2);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_ACTION, 0);
	}

	public Action action() {
		// The masked value must stay below values().length, or this throws.
		return Action.values()[entityData.get(DATA_ACTION) & 0xF];
	}

	int actionSeq() {
		return entityData.get(DATA_ACTION) >>> 4;
	}

	public int actionAge() {
		return actionAge;
	}

	/** Start an action (server only), bumping the sequence counter. */
	public void act(Action a) {
		if (level().isClientSide()) return;
		// The sequence sits above bit 4 and the action ordinal in bits 0-3, so there is room for
		// at most 16 actions; there are 15 now. Restarting the same action still changes the
		// value, so clients and the animation controller see a fresh start.
		entityData.set(DATA_ACTION, ((actionSeq() + 1) << 4) | a.ordinal());
		actionAge = 0;
		if (a == Action.EMERGE) sound(SoundEvents.GENERIC_SPLASH, 6.0f, 0.4f);
		if (a == Action.SUBMERGE) sound(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 6.0f, 0.5f);
	}

	/** Resting in the water: can't be hit (handled at the {@link #hurtServer} door) and regenerates. */
	public boolean submerged() {
		Action a = action();
		// These windows are in ticks. The ends of SUBMERGE (80 ticks) and DEATH (140) count, and
		// so do the first 50 of EMERGE's 140, while the body is still under the surface.
		return (a == Action.SUBMERGE && actionAge > 60) || (a == Action.EMERGE && actionAge < 50) || (a == Action.DEATH && actionAge > 110);
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// The client keeps its own actionAge and resets it only when the sequence changes. Timed
		// client effects then line up with the server's tick counts.
		if (DATA_ACTION.equals(key) && level().isClientSide() && actionSeq() != clientSeq) {
			clientSeq = actionSeq();
			actionAge = 0;
		}
	}

	@Override
	public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData data) {
		SpawnGroupData d = super.finalizeSpawn(level, difficulty, reason, data);
		// Anchor at the water surface and play the emerge.
		snapToSurface();
		act(Action.EMERGE);
		UmibozuFight.awaken(this);
		// The fight brain waits for the emerge clip plus one second before its first decision.
		nextThink = tickCount + Action.EMERGE.ticks + 20;
		return d;
	}

	@Override
	public void tick() {
		super.tick();
		actionAge++;
		Action a = action();
		if (!level().isClientSide()) {
			if (a != Action.NONE && !a.hold && actionAge >= a.ticks) {
				// Keeps the sequence and clears the action bits to NONE. Because the sequence is
				// unchanged, the client does not reset its age when the action settles to rest.
				entityData.set(DATA_ACTION, actionSeq() << 4); // settle to rest
			}
			if (tickCount % 20 == 0) snapToSurface();
			// Regenerate once a second while submerged.
			if (tickCount % 20 == 0 && submerged() && a != Action.DEATH && isAlive()) heal(SEA_REGEN);
			if (level() instanceof ServerLevel sl) serverFx(sl, a);
		} else {
			clientFx(a);
		}
		placeParts();
	}

	@Override
	protected void customServerAiStep(ServerLevel level) {
		super.customServerAiStep(level);
		bossBar.setProgress(getHealth() / getMaxHealth());
		if (tickCount % 20 == 0) {
			// The list is copied because removePlayer changes the set while it is being walked.
			// Adding at 128 and removing past 160 leaves a margin, so the bar does not flicker at
			// the edge.
			for (ServerPlayer sp : List.copyOf(bossBar.getPlayers())) {
				if (sp.distanceTo(this) > 160 || sp.level() != level) bossBar.removePlayer(sp); // left the fight
			}
			// addPlayer is called every second for everyone in range. A player who is already
			// tracked stays a single entry.
			for (ServerPlayer sp : level.getPlayers(pl -> pl.distanceTo(this) <= 128)) bossBar.addPlayer(sp);
		}
		UmibozuFight.tick(this, level);
	}

	@Override
	public void stopSeenByPlayer(ServerPlayer player) {
		super.stopSeenByPlayer(player);
		bossBar.removePlayer(player);
	}

	/** World position of an arm segment's centre. */
	public Vec3 armPoint(int arm, int i) {
		UmibozuPart p = parts[1 + Mth.clamp(arm, 0, 3) * 5 + Mth.clamp(i, 0, 4)];
		return p.position().add(0, p.getBbHeight() / 2.0, 0);
	}

	/** The mouth's world point. */
	public Vec3 mouth() {
		UmibozuPart h = parts[0];
		float yaw = yBodyRot * Mth.DEG_TO_RAD;
		return h.position().add(-Mth.sin(yaw) * HEAD_W * 0.45, h.getBbHeight() * 0.3, Mth.cos(yaw) * HEAD_W * 0.45);
	}

	public void faceNow(Vec3 at) {
		UmibozuFight.turn(this, at, 360.0f);
	}

	/** Keep the body at the water surface: rise through water above it, or sink onto water just below. */
	private void snapToSurface() {
		BlockPos p = blockPosition();
		if (level().getFluidState(p).is(FluidTags.WATER)) {
			while (level().getFluidState(p.above()).is(FluidTags.WATER) && p.getY() < level().getMaxY()) p = p.above();
			setPos(getX(), p.getY() + 1, getZ());
		} else if (level().getFluidState(p.below()).is(FluidTags.WATER) || level().getFluidState(p.below(2)).is(FluidTags.WATER)) {
			while (!level().getFluidState(p.below()).is(FluidTags.WATER)) p = p.below();
			setPos(getX(), p.getY(), getZ());
		}
	}

	// ── server fx (sounds, screen shake, the SWELL) ────────────────────────

	/** Timed sounds, screen shakes and swells for the current action. */
	private void serverFx(ServerLevel level, Action a) {
		int t = actionAge;
		if (a == Action.ROAR) {
			if (t == 18) {
				sound(SoundEvents.ENDER_DRAGON_GROWL, 8.0f, 0.45f);
				sound(SoundEvents.RAVAGER_ROAR, 8.0f, 0.35f);
			}
			if (t >= 18 && t <= 56 && t % 4 == 2) shakeNear(level, 112.0, 10, 0.85f);
		}
		if (a == Action.EMERGE) {
			if (t == 24 || t == 70) sound(SoundEvents.GENERIC_SPLASH, 8.0f, 0.3f);
			if (t >= 40 && t <= 110 && t % 6 == 0) shakeNear(level, 96.0, 8, 0.35f);
			// Rising water pushes a wide ring as it surfaces.
			if (t >= 4 && t <= 70 && t % 2 == 0) swell(level, 24);
			// one tall ripple as the crown breaks
			if (t == 30) Fx.shockwave(level, position().add(0, 0.3, 0), Fx.UP, 0x7A1FB0, 30, 30);
		}
		if (a == Action.BREACH && t >= 20 && t <= 30 && t % 2 == 0) swell(level, CLEAR * 0.7);
		if ((a == Action.SLAM && t == 21) || (a == Action.WAVE && t == 32)) {
			sound(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 8.0f, 0.4f);
			shakeNear(level, 80.0, 12, 0.6f);
		}
	}

	/** One swell beat: every entity in the column is pushed away from the centre, weaker at the rim. */
	private void swell(ServerLevel level, double radius) {
		AABB box = new AABB(position(), position())
				.inflate(radius, 0, radius).expandTowards(0, 40.0, 0).expandTowards(0, -6.0, 0);
		for (Entity e : level.getEntities(this, box,
				other -> !(other instanceof UmibozuPart) && !other.isSpectator() && !other.isPassenger()
						&& (!(other instanceof Player pl) || !pl.isCreative() || !pl.getAbilities().flying))) {
			Vec3 out = new Vec3(e.getX() - getX(), 0, e.getZ() - getZ());
			double d = out.length();
			if (d > radius) continue;
			// A target right at the centre is pushed along +x, which avoids normalising a zero
			// vector.
			out = d < 0.001 ? new Vec3(1, 0, 0) : out.scale(1 / d);
			// Push strength falls from 1.35 at the centre to 0.45 at the rim. For example, halfway
			// out gives 0.9.
			double k = 0.45 + 0.9 * (1 - d / radius); // heavier near the centre
			Aim.push(e, out.scale(k).add(0, 0.18, 0));
		}
	}

	private void shakeNear(ServerLevel level, double radius, int ticks, float strength) {
		for (ServerPlayer p : level.players()) {
			double d = p.position().distanceTo(position());
			// Strength drops to 30% at the edge. For example, halfway out keeps 65%.
			if (d < radius) Fx.shake(p, ticks, strength * (float) (1 - d / radius * 0.7));
		}
	}

	private void sound(SoundEvent s, float volume, float pitch) {
		level().playSound(null, getX(), getY() + 10, getZ(), s, SoundSource.HOSTILE, volume, pitch);
	}

	// ── client fx (the water the model can't draw) ─────────────────────────

	private void clientFx(Action a) {
		int t = actionAge;
		Level lvl = level();
		if (a == Action.EMERGE && t > 30 && t < 130) {
			// Water sheeting off the rising body, up to the current spill height, plus surface sprays.
			float k = SCALE / 16.0f;
			// The spill height grows 0.3 blocks per tick after tick 30 and caps at 28.
			double top = Math.max(0, Math.min(28, (t - 30) * 0.30));
			for (int i = 0; i < 18; i++) {
				double ang = random.nextDouble() * Math.PI * 2;
				double r = (36 + random.nextDouble() * 8) * k;
				double y = getY() + random.nextDouble() * top;
				lvl.addParticle(ParticleTypes.FALLING_WATER, getX() + Math.cos(ang) * r, y, getZ() + Math.sin(ang) * r, 0, 0, 0);
			}
			for (int i = 0; i < 6; i++) {
				double ang = random.nextDouble() * Math.PI * 2;
				double r = (30 + random.nextDouble() * 20) * k;
				lvl.addParticle(ParticleTypes.SPLASH, getX() + Math.cos(ang) * r, getY() + 0.2, getZ() + Math.sin(ang) * r, 0, 0.3, 0);
			}
		}
		if ((a == Action.SUBMERGE && t > 20 && t < 70) || (a == Action.DEATH && t > 60 && t < 130)) {
			for (int i = 0; i < 8; i++) {
				double ang = random.nextDouble() * Math.PI * 2;
				double r = (20 + random.nextDouble() * 24) * SCALE / 16.0;
				lvl.addParticle(ParticleTypes.BUBBLE_POP, getX() + Math.cos(ang) * r, getY() + 0.1, getZ() + Math.sin(ang) * r, 0, 0.05, 0);
				lvl.addParticle(ParticleTypes.SPLASH, getX() + Math.cos(ang) * r, getY() + 0.2, getZ() + Math.sin(ang) * r, 0, 0.2, 0);
			}
		}
		// Impact splashes at the low arm segments.
		if ((a == Action.SLAM && t == 21) || (a == Action.WAVE && t == 32) || (a == Action.SWEEP && t >= 18 && t <= 28)) {
			for (int p = 1; p < parts.length; p++) {
				UmibozuPart part = parts[p];
				// Only segments within 3 blocks of the body's base count as touching the water.
				if (part.getY() > getY() + 3) continue;
				for (int i = 0; i < 6; i++) {
					lvl.addParticle(ParticleTypes.SPLASH, part.getX() + random.nextGaussian() * 1.5, getY() + 0.3, part.getZ() + random.nextGaussian() * 1.5, 0, 0.6, 0);
				}
			}
		}
	}

	// ── the rest rig (shapes + fields) ─────────────────────────────────────

	/** Hand-applied keyframes: phase t walks linearly through the current clip's control points. */
	private void placeParts() {
		Action a = action();
		UmibozuPoses.Clip clip = clip(a == Action.NONE ? (isMovingHorizontally() ? "swim" : "idle") : a.clip);
		// Rest poses are always sampled at t = 0. Action clips are clamped to their own length.
		// For example, a 48-tick SLAM at age 60 samples 2.4 s.
		float t = a == Action.NONE ? 0 : Math.min(actionAge / 20f, clip.seconds());
		float[] times = clip.times();
		int i = 0;
		while (i < times.length - 1 && t > times[i + 1]) i++;
		int j = Math.min(i + 1, times.length - 1);
		// A zero-length interval would divide by zero, which is why the j == i case gives u = 0.
		float u = j == i ? 0 : Mth.clamp((t - times[i]) / (times[j] - times[i]), 0, 1);
		short[] a0 = clip.points()[i];
		short[] a1 = clip.points()[j];
		float yaw = yBodyRot * Mth.DEG_TO_RAD;
		float cos = Mth.cos(yaw), sin = Mth.sin(yaw);
		// Pose units are 1/16 block scaled by SCALE. With SCALE 4, 16 units come to 4 blocks.
		float k = SCALE / 16.0f;
		for (int n = 0; n < parts.length; n++) {
			// body-local → world: rotate by yaw, bb = feet-down
			float x = Mth.lerp(u, a0[n * 3], a1[n * 3]) * k;
			float y = Mth.lerp(u, a0[n * 3 + 1], a1[n * 3 + 1]) * k;
			// The pose z axis points the opposite way to the body's local z, so it is negated
			// before the yaw rotation.
			float z = -Mth.lerp(u, a0[n * 3 + 2], a1[n * 3 + 2]) * k;
			UmibozuPart p = parts[n];
			// Previous positions are set to the current ones before moving, so render
			// interpolation runs from the last placed pose.
			p.xo = p.xOld = p.getX();
			p.yo = p.yOld = p.getY();
			p.zo = p.zOld = p.getZ();
			// setPos takes a feet position, so half the box height is subtracted to centre the
			// part on its keyframe point.
			p.setPos(getX() + x * cos - z * sin, getY() + y - p.getBbHeight() / 2.0, getZ() + x * sin + z * cos);
		}
	}

	private boolean isMovingHorizontally() {
		return getDeltaMovement().horizontalDistanceSqr() > 0.0001 || Math.abs(getX() - xo) + Math.abs(getZ() - zo) > 0.01;
	}

	private static UmibozuPoses.Clip clip(String name) {
		for (UmibozuPoses.Clip c : UmibozuPoses.CLIPS) if (c.name().equals(name)) return c;
		return UmibozuPoses.CLIPS[0];
	}

	// ── damage ─────────────────────────────────────────────────────────────

	/** Damage routed from a sub-part, scaled by its multiplier. */
	boolean hurtPart(ServerLevel level, UmibozuPart part, DamageSource source, float amount) {
		if (submerged()) return false;
		// The part multiplier is applied before the shared gate, so every hit still passes through
		// hurtServer's submerged and death checks.
		return hurtServer(level, source, amount * part.multiplier);
	}

	/** One door for every damage source — submerged/dying = sealed. */
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Once DEATH starts, further damage is refused, so the death clip is not cut short.
		if (submerged() || action() == Action.DEATH) return false;
		return super.hurtServer(level, source, amount);
	}

	@Override
	protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
		float reduced = super.getDamageAfterArmorAbsorb(source, amount);
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return reduced; // /kill & void: unreduced
		// Divide by bulk, then soften everything above the cap.
		reduced /= Math.max(1f, bulk);
		// Everything above 12 keeps a fifth. For example, 22 after the bulk divide gives 12 + 10 ×
		// 0.2 = 14.
		return reduced > SOFT_CAP ? SOFT_CAP + (reduced - SOFT_CAP) * OVER_CAP : reduced;
	}

	/** Set the damage divisor (at least 1). */
	public void setBulk(float b) {
		bulk = Math.max(1f, b);
	}

	public float bulk() {
		return bulk;
	}

	// ── the rig (sub-entities) ─────────────────────────────────────────────

	public UmibozuPart[] getSubEntities() {
		return parts;
	}

	@Override
	public boolean isMultipartEntity() {
		return true;
	}

	@Override
	public PartEntity<?>[] getParts() {
		return parts;
	}

	@Override
	public void recreateFromPacket(ClientboundAddEntityPacket packet) {
		super.recreateFromPacket(packet);
		// Part ids follow the parent's id in order, starting at parent + 1. The server side must
		// assign them the same way, or hits on a part will not resolve to it.
		for (int i = 0; i < parts.length; i++) parts[i].setId(i + packet.getId() + 1);
	}

	// ── death = submerged, forever ─────────────────────────────────────────

	@Override
	public void die(DamageSource source) {
		super.die(source);
		if (!level().isClientSide()) act(Action.DEATH);
	}

	/** No corpse: the body is removed once the death clip has played. */
	@Override
	protected void tickDeath() {
		// The count starts once death processing begins, and removal waits the full 140-tick DEATH
		// clip. The sinking bubbles and the held pose play out before removal.
		dying++;
		if (!level().isClientSide() && dying >= Action.DEATH.ticks && !isRemoved()) {
			remove(RemovalReason.KILLED);
		}
	}

	// ── flags ──────────────────────────────────────────────────────────────

	@Override
	public void checkDespawn() {
	}

	@Override
	public boolean removeWhenFarAway(double distance) {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	protected void doPush(Entity entity) {
	}

	@Override
	protected void pushEntities() {
	}

	@Override
	public boolean canUsePortal(boolean allowPassengers) {
		return false;
	}

	@Override
	public boolean isPushedByFluid() {
		return false;
	}

	@Override
	public boolean canBreatheUnderwater() {
		return true;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// The squared comparison equals a 384-block render distance.
		return distance < 384.0 * 384.0;
	}

	// ── GeckoLib ───────────────────────────────────────────────────────────

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>("base", 10, test ->
				test.setAndContinue(((Umibozu) test.animatable()).isMovingHorizontally() ? SWIM : IDLE)));
		controllers.add(new AnimationController<>("action", 6, test -> {
			Umibozu u = (Umibozu) test.animatable();
			Action a = u.action();
			// At rest this layer stops, and the base controller's idle or swim animation shows
			// through.
			if (a.anim == null) return PlayState.STOP; // rest = only the base layer plays
			// The animation controller is reset once for each new sequence, so repeating the same
			// action still restarts its clip from frame 0.
			if (u.actionSeq() != u.seenSeq) {
				u.seenSeq = u.actionSeq();
				test.controller().reset(); // play every action from ITS keyframe 0
			}
			return test.setAndContinue(a.anim);
		}));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
