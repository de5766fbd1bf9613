package com.melberel.jjk.entity.curse;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The ambush sub-system: stationary curses that wait disguised and, on contact, show what they really are.
 *
 * Per-spirit state lives on {@link CursedSpirit} (anchor/anchorYaw/ambushCooldown/grab state). Stationary
 * spirits stand on their anchor — the navigation is halted and motion zeroed each tick.
 */
@EventBusSubscriber(modid = "jjk")
public final class Ambush {
	// 200-gt cadence with a per-player stagger: each player gets a spawn roll once per period.
	private static final int PERIOD = 200;
	/** Density gate: no new stationary curse if this many unowned stationary spirits are already within
	    48 blocks of the player. */
	static final int MAX_NEAR = 3;
	/** Distance band from the player for placement — close enough to walk into, far enough that it is a
	    discovery and not a collision. */
	private static final double MIN_DIST = 12;
	private static final double MAX_DIST = 30;

	// ===== goals =====

	/**
	 * The ambush's target rules. HurtByTarget leads (priority 1), except against friends. Then players who
	 * can perceive cursed energy, or any player standing within 4 blocks. NPC sorcerers and villagers after.
	 * Only unowned spirits pick targets on their own.
	 */
	static void goals(CursedSpirit cs, GoalSelector goals, GoalSelector targets) {
		targets.addGoal(1, new HurtByTargetGoal(cs) {
			@Override
			public boolean canUse() {
				LivingEntity attacker = cs.getLastHurtByMob();
				// a hit from a friend doesn't turn the spirit against it
				return super.canUse() && (attacker == null || !cs.isFriend(attacker));
			}
		});
		targets.addGoal(2, new NearestAttackableTargetGoal<>(cs, Player.class, true,
				(t, l) -> !cs.isOwned() && (LoreRules.perceivableByCursedEnergy(t) || cs.distanceTo(t) < 4)));
		// NPC sorcerers and villagers too, while unowned
		targets.addGoal(3, new NearestAttackableTargetGoal<>(cs, SorcererNpc.class, true, (t, l) -> !cs.isOwned()));
		targets.addGoal(3, new NearestAttackableTargetGoal<>(cs, AbstractVillager.class, true, (t, l) -> !cs.isOwned()));
	}

	// ===== tick dispatch =====

	static double reach(SpiritKind k) {
		return switch (k) {
			case WALL_MOUTH -> 2.4;
			case WELL_HAND -> 2.8;
			case MIMIC_FLOWER -> 2.6;
			case CHEST_MIMIC -> 2.2;
			default -> 2.8;
		};
	}

	private static boolean floats(SpiritKind k) {
		return k == SpiritKind.WELL_HAND || k == SpiritKind.WALL_MOUTH;
	}

	/** Per-tick behaviour of an anchored spirit. */
	static void tick(CursedSpirit cs, ServerLevel level) {
		SpiritKind k = cs.kind();
		// pin to the placement spot — ON it, not merely near it
		if (cs.anchor == null) {
			cs.anchor = cs.position();
			// The yaw is taken from the body only on the first tick, and only if nothing set
			// anchorYaw beforehand. trySpawn sets anchorYaw itself, so this covers spirits created
			// by other means.
			if (cs.tickCount <= 1 && cs.anchorYaw == 0) cs.anchorYaw = cs.getYRot();
		}
		cs.getNavigation().stop();
		cs.setNoGravity(floats(k));
		Vec3 v = cs.getDeltaMovement();
		// no horizontal motion; floating kinds get no vertical motion either, the rest may only fall
		cs.setDeltaMovement(0, floats(k) ? 0 : Math.min(0, v.y), 0);
		// re-seat position and facing whenever the body has drifted off the anchor
		if ((floats(k) || cs.onGround()) && cs.position().distanceToSqr(cs.anchor) > 0.02)
			// floating kinds keep the anchor's height, grounded ones keep their own Y
			cs.snapTo(cs.anchor.x, floats(k) ? cs.anchor.y : cs.getY(), cs.anchor.z, cs.anchorYaw, 0);
		// grounded kinds follow the height they actually stand at
		cs.anchor = new Vec3(cs.anchor.x, floats(k) ? cs.anchor.y : cs.getY(), cs.anchor.z);
		cs.setYRot(cs.anchorYaw);
		cs.yBodyRot = cs.anchorYaw;
		if (cs.ambushCooldown > 0) cs.ambushCooldown--;
		LivingEntity t = cs.getTarget();
		// A grab in progress takes over the tick before the disguise or target checks. This way
		// the hold still runs after reveal has cleared the disguise, and the rest of the tick is
		// skipped until the hold ends.
		if (cs.grabTicks > 0) { holdTick(cs, level); return; }
		if (cs.isDisguised()) {
			cs.setYHeadRot(cs.anchorYaw); // never track a player while posing
			// A chest mimic never calls reveal from this path; it wakes only through onHurt.
			if (k == SpiritKind.CHEST_MIMIC) return; // never reveals on proximity; alone it is just a chest
			if (t != null && t.isAlive() && cs.ambushCooldown <= 0 && inReach(cs, t)
					&& cs.getSensing().hasLineOfSight(t)) reveal(cs, level, t);
			return;
		}
		if (t != null && t.isAlive()) {
			cs.getLookControl().setLookAt(t, 40, 40);
			if (inReach(cs, t)) {
				// Refreshing awakeTicks every tick in reach keeps the countdown below from
				// reaching zero while the prey stays close.
				cs.awakeTicks = 100; // in range = never re-disguise mid-fight
				if (cs.ambushCooldown <= 0) bite(cs, level, t, 1.0F);
			}
		}
		// re-pose once the prey is gone or out of reach: the ambush is a cycle
		if (--cs.awakeTicks <= 0 && (t == null || !t.isAlive() || cs.distanceTo(t) > reach(k) + 1.5)) {
			cs.setDisguised(true);
			cs.setTarget(null);
			Fx.sound(level, cs.position(), k == SpiritKind.CHEST_MIMIC ? SoundEvents.CHEST_CLOSE
					: k == SpiritKind.WALL_MOUTH ? SoundEvents.STONE_PLACE
					: k == SpiritKind.WELL_HAND ? SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE
					: SoundEvents.BIG_DRIPLEAF_TILT_UP, 0.5F, 0.7F);
		}
	}

	private static boolean inReach(CursedSpirit cs, LivingEntity t) {
		double d = cs.distanceTo(t);
		if (cs.kind() == SpiritKind.WELL_HAND)
			// the hand lives in the water: its prey must be in the water too, or very close
			return d < reach(cs.kind()) && (t.isInWater() || d < 1.8);
		return d < reach(cs.kind()) && Math.abs(t.getY() - cs.getY()) < 2.2;
	}

	// ===== reveal + grab + bite =====

	/** The reveal: the disguise drops, a stinger fires, and the grab window opens. */
	static void reveal(CursedSpirit cs, ServerLevel level, LivingEntity t) {
		SpiritKind k = cs.kind();
		cs.setDisguised(false);
		cs.triggerAnim("action", "special");
		cs.awakeTicks = 120;
		cs.grabbed = t;
		cs.grabTicks = 20;
		// The 26-tick cooldown outlasts the 20-tick grab, so tick cannot call bite again right as
		// the hold's own bite lands.
		cs.ambushCooldown = 26;
		Vec3 mouth = mouth(cs);
		switch (k) {
			case MIMIC_FLOWER -> {
				Fx.sound(level, mouth, SoundEvents.BIG_DRIPLEAF_TILT_DOWN, 1.2F, 0.6F);
				Fx.sound(level, mouth, SoundEvents.EVOKER_FANGS_ATTACK, 0.9F, 0.7F);
				Fx.spawn(level, ParticleTypes.SPORE_BLOSSOM_AIR, mouth, 8, 0.4, 0.02);
			}
			case WALL_MOUTH -> {
				Fx.sound(level, mouth, SoundEvents.STONE_BREAK, 1.2F, 0.5F);
				Fx.sound(level, mouth, SoundEvents.WARDEN_ROAR, 0.5F, 1.6F);
				Fx.spawn(level, Fx.block(Blocks.STONE.defaultBlockState()), mouth, 16, 0.3, 0.1);
			}
			case CHEST_MIMIC -> {
				Fx.sound(level, mouth, SoundEvents.CHEST_OPEN, 1.2F, 0.6F);
				Fx.sound(level, mouth, SoundEvents.RAVAGER_ROAR, 0.5F, 1.7F);
				Fx.spawn(level, Fx.block(Blocks.OAK_PLANKS.defaultBlockState()), mouth, 10, 0.3, 0.1);
			}
			default -> {
				Fx.sound(level, mouth, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0F, 0.6F);
				Fx.sound(level, mouth, SoundEvents.DROWNED_AMBIENT_WATER, 1.2F, 0.5F);
				Fx.spawn(level, ParticleTypes.SPLASH, cs.position().add(0, cs.getBbHeight(), 0), 20, 0.4, 0.1);
			}
		}
		// Slowness level 5 lasts 24 ticks, which covers the 20-tick grab window.
		t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 24, 5, false, false));
		if (t instanceof ServerPlayer sp) Fx.shake(sp, 8, 0.6F);
		SpiritKindAbilities.trace(cs, "ambush_grab " + t.getName().getString());
	}

	/** The hold after a reveal: the well hand drags its prey under, the other kinds clamp it in front of
	    the mouth. Ends with a bite, or early if the prey dies, leaves the level or gets more than 6 blocks away. */
	private static void holdTick(CursedSpirit cs, ServerLevel level) {
		LivingEntity t = cs.grabbed;
		cs.grabTicks--;
		// The grab ends early when the prey dies, changes level, or is more than 6 blocks away.
		// The counter is zeroed so the next tick returns to normal behaviour without a bite.
		if (t == null || !t.isAlive() || t.level() != level || cs.distanceTo(t) > 6) {
			cs.grabTicks = 0;
			cs.grabbed = null;
			return;
		}
		cs.getLookControl().setLookAt(t, 60, 60);
		Vec3 fwd = Vec3.directionFromRotation(0, cs.anchorYaw);
		if (cs.kind() == SpiritKind.WELL_HAND) {
			// drag toward the hand and downward, harder while in the water
			Vec3 pull = cs.position().subtract(t.position());
			// Each horizontal pull is 0.3 times the offset, capped at 0.3 per tick. For example,
			// prey 2 blocks off gets pushed 0.3, and prey 0.5 blocks off gets pushed 0.15.
			Aim.push(t, new Vec3(Mth.clamp(pull.x * 0.3, -0.3, 0.3), t.isInWater() ? -0.18 : -0.05,
					Mth.clamp(pull.z * 0.3, -0.3, 0.3)));
			// drain air while it holds, floored at -10
			if (t.isInWater() && cs.grabTicks % 5 == 0) t.setAirSupply(Math.max(-10, t.getAirSupply() - 30));
			if (cs.grabTicks % 3 == 0) Fx.spawn(level, ParticleTypes.BUBBLE, t.position().add(0, t.getBbHeight() * 0.5, 0), 4, 0.3, 0.05);
		} else {
			// pull the target toward a spot just in front of the mouth, letting it fall but not rise
			Vec3 hold = cs.position().add(fwd.scale(cs.getBbWidth() * 0.5 + t.getBbWidth() * 0.5 + 0.35));
			Vec3 to = new Vec3(hold.x - t.getX(), 0, hold.z - t.getZ());
			Aim.push(t, new Vec3(Mth.clamp(to.x * 0.45, -0.45, 0.45), Math.min(0, t.getDeltaMovement().y), Mth.clamp(to.z * 0.45, -0.45, 0.45)));
			if (cs.grabTicks % 4 == 0) Fx.spawn(level, Fx.blood(0.8F), t.position().add(0, t.getBbHeight() * 0.45, 0), 3, 0.2, 0.02);
		}
		// grabTicks starts at 20 in reveal, so the bite lands on the 20th hold tick unless the
		// grab broke off first. The well hand bites at 0.8 times base damage, the other kinds at
		// 1.3 times.
		if (cs.grabTicks == 0) {
			bite(cs, level, t, cs.kind() == SpiritKind.WELL_HAND ? 0.8F : 1.3F);
			cs.grabbed = null;
		}
	}

	private static void bite(CursedSpirit cs, ServerLevel level, LivingEntity t, float mult) {
		cs.triggerAnim("action", "attack");
		// The cooldown after a bite is 24 to 33 ticks, so bites in range happen at a random
		// cadence rather than every tick.
		cs.ambushCooldown = 24 + cs.getRandom().nextInt(10);
		Aim.hurt(t, cs.damageSources().mobAttack(cs), (float) cs.kind().damage * mult);
		Vec3 at = t.position().add(0, t.getBbHeight() * 0.5, 0);
		Fx.burst(level, Fx.blood(1.1F), at, 10, 0.25F);
		Fx.sound(level, at, SoundEvents.EVOKER_FANGS_ATTACK, 1.0F, 0.8F);
		Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_CRIT, 0.7F, 0.6F);
		if (cs.kind() == SpiritKind.MIMIC_FLOWER)
			t.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0)); // cheap flower venom, 3s
		SpiritKindAbilities.trace(cs, "ambush_bite " + t.getName().getString() + " hp " + t.getHealth());
	}

	/** A disguised spirit hurt by a living attacker targets it and drops its disguise; within reach it
	    grabs at once. */
	static void onHurt(CursedSpirit cs, ServerLevel level, DamageSource source) {
		if (!cs.isDisguised() || !(source.getEntity() instanceof LivingEntity attacker)) return;
		cs.setTarget(attacker);
		// The grab starts only within reach plus 0.5 blocks. Hits from farther away only wake the
		// spirit and set its target, and it never chases because it is anchored.
		if (cs.distanceTo(attacker) < reach(cs.kind()) + 0.5) reveal(cs, level, attacker);
		else {
			// too far to strike yet: still stands up and faces the threat
			cs.setDisguised(false);
			cs.triggerAnim("action", "special");
			cs.awakeTicks = 100;
		}
	}

	private static Vec3 mouth(CursedSpirit cs) {
		Vec3 fwd = Vec3.directionFromRotation(0, cs.anchorYaw);
		return cs.position().add(fwd.scale(cs.getBbWidth() * 0.5)).add(0, cs.getBbHeight() * 0.6, 0);
	}

	// ===== spawning =====

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		Guard.accept("Ambush.onLevelTick", event, Ambush::onLevelTickBody);
	}

	private static void onLevelTickBody(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
		if (level.getDifficulty() == Difficulty.PEACEFUL) return;
		if (!level.getGameRules().get(GameRules.SPAWN_MOBS) || !level.getGameRules().get(GameRules.SPAWN_MONSTERS)) return;
		// spawn multiplier: 0 or less disables ambush spawning, below 1 thins the rolls
		double mult = Config.SPIRIT_SPAWN_MULTIPLIER.get();
		if (mult <= 0) return;
		RandomSource random = level.getRandom();
		for (ServerPlayer p : level.players()) {
			// The id times 37 offsets each player's phase within the 200-tick period, so players
			// are rolled on different ticks and each one gets exactly one roll per period.
			if (p.isSpectator() || (level.getGameTime() + p.getId() * 37L) % PERIOD != 0) continue;
			if (random.nextInt(2) != 0) continue; // half the turns pass: "uncommon"
			// The multiplier is applied as a probability, so values of 1 or more change nothing
			// here. The check comes before trySpawn so a thinned roll never pays for the entity
			// search and placement work.
			if (mult < 1.0 && random.nextDouble() > mult) continue; // dialed in: gate BEFORE trySpawn
			trySpawn(level, p, random, null);
		}
	}

	/**
	 * One attempt at a stationary-curse ambush near {@code p}; returns the spawned spirit or null.
	 * {@code force} pins the kind and skips the biome restrictions; density, placement and the unseen
	 * gate still hold.
	 */
	@Nullable
	public static CursedSpirit trySpawn(ServerLevel level, ServerPlayer p, RandomSource r, @Nullable SpiritKind force) {
		// density: unowned stationary spirits already around the player block a new one
		if (level.getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(48),
						cs -> cs.kind().isStationary() && !cs.isOwned()).size() >= MAX_NEAR) {
			if (Boolean.getBoolean("jjk.autotest")) JJK.LOGGER.info("[curse5] ambush spawn failed ({}): crowded", force);
			return null;
		}
		for (int attempt = 0; attempt < 24; attempt++) {
			double ang = r.nextDouble() * Math.PI * 2;
			double dist = MIN_DIST + r.nextDouble() * (MAX_DIST - MIN_DIST);
			int x = Mth.floor(p.getX() + Math.cos(ang) * dist);
			int z = Mth.floor(p.getZ() + Math.sin(ang) * dist);
			Placement pl = place(level, p, x, z, r, force);
			// Each rejected spot uses up one of the 24 attempts. If all 24 fail, null is returned.
			if (pl == null || !hidden(level, pl.pos, pl.kind)) { why(pl == null ? "place:" + lastWhy : "visible"); continue; }
			CursedSpirit cs = ModEntities.spirit(pl.kind).create(level, EntitySpawnReason.NATURAL);
			if (cs == null) return null;
			cs.snapTo(pl.pos.x, pl.pos.y, pl.pos.z, pl.yaw, 0);
			cs.anchorYaw = pl.yaw;
			cs.setYHeadRot(pl.yaw);
			cs.yBodyRot = pl.yaw;
			// Floating kinds skip the collision check because they sit inside the water column or
			// against a wall. The 0.05 deflate stops touching faces from counting as a collision.
			if (!level.noCollision(cs, cs.getBoundingBox().deflate(0.05)) && !floats(pl.kind)) { why("collision"); continue; }
			cs.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(pl.pos)), EntitySpawnReason.NATURAL, null);
			level.addFreshEntity(cs);
			JJK.LOGGER.debug("Ambush: {} at {} ({} blocks from {})", pl.kind.id, BlockPos.containing(pl.pos),
					(int) p.position().distanceTo(pl.pos), p.getName().getString());
			if (Boolean.getBoolean("jjk.autotest"))
				JJK.LOGGER.info("[curse5] ambush spawn {} at {} dist {} lookDot {}", pl.kind.id, BlockPos.containing(pl.pos),
						String.format("%.1f", p.position().distanceTo(pl.pos)), String.format("%.2f", lookDot(p, pl.pos)));
			return cs;
		}
		if (Boolean.getBoolean("jjk.autotest")) JJK.LOGGER.info("[curse5] ambush spawn failed ({}): {}", force, WHY);
		WHY.clear();
		return null;
	}

	private record Placement(SpiritKind kind, Vec3 pos, float yaw) {}

	/** Why the last attempts failed — placement accounting, collected only under autotest. */
	private static String lastWhy = "";
	private static final Map<String, Integer> WHY = new TreeMap<>();

	/** Records a failure reason and returns null, so callers can {@code return why(...)}. */
	private static <T> T why(String reason) {
		lastWhy = reason;
		// Both branches of this expression yield the same key, so the reason is always counted as
		// given.
		if (Boolean.getBoolean("jjk.autotest")) WHY.merge(reason.startsWith("place:") ? reason : reason, 1, Integer::sum);
		return null;
	}

	/** Find a column near the player with a habitat fit — or null. */
	@Nullable
	private static Placement place(ServerLevel level, ServerPlayer p, int x, int z, RandomSource r, @Nullable SpiritKind force) {
		int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		// underground habitats only make sense for a player who is deep and covered
		boolean underground = p.getY() < surface - 6 && !level.canSeeSky(p.blockPosition());
		if (underground) {
			for (int dy = -4; dy <= 4; dy++) {
				BlockPos at = new BlockPos(x, p.getBlockY() + dy, z);
				// The spot and the block above it must both be air, which leaves two blocks of
				// headroom.
				if (!level.getBlockState(at).isAir() || !level.getBlockState(at.above()).isAir()) continue;
				// dark spots only: an ambush wants unlit walls
				if (level.getBrightness(LightLayer.BLOCK, at) > 7 || level.getBrightness(LightLayer.SKY, at) > 3) continue;
				BlockState floor = level.getBlockState(at.below());
				if (!floor.isFaceSturdy(level, at.below(), Direction.UP)) continue;
				boolean built = builtAround(level, at) >= 4;
				// chest mimic: only when forced, and only among built blocks
				if ((force == SpiritKind.CHEST_MIMIC) && built)
					return new Placement(SpiritKind.CHEST_MIMIC, new Vec3(x + 0.5, at.getY(), z + 0.5), 90F * r.nextInt(4));
				// wall mouth: natural stone at foot and head height on one side, open air on the other
				if (force == SpiritKind.WALL_MOUTH || force == null) for (Direction d : Direction.Plane.HORIZONTAL) {
					BlockPos wall = at.relative(d);
					BlockState ws = level.getBlockState(wall);
					if (ws.is(BlockTags.BASE_STONE_OVERWORLD)
							&& level.getBlockState(wall.above()).is(BlockTags.BASE_STONE_OVERWORLD)
							&& level.getBlockState(at.relative(d.getOpposite())).isAir()) {
						// nudged slightly toward the wall, facing away from it
						Vec3 pos = new Vec3(x + 0.5 + d.getStepX() * 0.04, at.getY() + 0.6, z + 0.5 + d.getStepZ() * 0.04);
						return new Placement(SpiritKind.WALL_MOUTH, pos, d.getOpposite().toYRot());
					}
				}
			}
			return why("underground: no spot");
		}
		// surface habitats: the column must be near the player's own height
		BlockPos top = new BlockPos(x, surface, z);
		// Surface columns more than 12 blocks above or below the player are rejected.
		if (Math.abs(surface - p.getBlockY()) > 12) return why("height");
		if (level.getFluidState(top.below()).is(FluidTags.WATER)) {
			// well hand: at least 2 blocks of water, not in the open ocean unless forced
			if (force != null && force != SpiritKind.WELL_HAND) return why("water");
			int depth = 0;
			while (depth < 6 && level.getFluidState(top.below(depth + 1)).is(FluidTags.WATER)) depth++;
			Holder<Biome> b = level.getBiome(top);
			if (depth < 2 || (force == null && (b.is(BiomeTags.IS_OCEAN) || b.is(BiomeTags.IS_DEEP_OCEAN)))) return why("shallow/ocean");
			if (force == null && !b.is(BiomeTags.IS_RIVER) && !b.is(Biomes.SWAMP) && !b.is(Biomes.MANGROVE_SWAMP)
					&& r.nextInt(3) != 0) return why("water biome"); // rivers/swamps always host; other water rarely
			// The hand sits 1.6 blocks below the water surface, under the top water block.
			return new Placement(SpiritKind.WELL_HAND, new Vec3(x + 0.5, surface - 1.6, z + 0.5), r.nextFloat() * 360);
		}
		if (force != null && force != SpiritKind.MIMIC_FLOWER) return why("not water");
		// mimic flower: soil in a forest or flowery biome, with room to stand
		Holder<Biome> b = level.getBiome(top);
		boolean fits = b.is(BiomeTags.IS_FOREST) || b.is(Biomes.MEADOW) || b.is(Biomes.CHERRY_GROVE)
				|| b.is(Biomes.SUNFLOWER_PLAINS) || b.is(Biomes.FLOWER_FOREST) || b.is(Biomes.DARK_FOREST)
				|| b.is(Biomes.PALE_GARDEN);
		if (force != SpiritKind.MIMIC_FLOWER && !fits) return why("biome");
		BlockState ground = level.getBlockState(top.below());
		boolean soil = ground.is(BlockTags.DIRT) || ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.PODZOL)
				|| ground.is(Blocks.MOSS_BLOCK) || ground.is(Blocks.COARSE_DIRT) || ground.is(Blocks.ROOTED_DIRT);
		if (!soil) return why("ground " + ground.getBlock());
		if (level.getBlockState(top).canBeReplaced() && level.getBlockState(top.above()).isAir())
			return new Placement(SpiritKind.MIMIC_FLOWER, new Vec3(x + 0.5, surface, z + 0.5), r.nextFloat() * 360);
		return why("space " + level.getBlockState(top).getBlock());
	}

	/** Count of "built" blocks (planks, rails, cobble, bricks, fences, cobwebs, spawners) in a 7×5×7 box
	    around the spot; stops counting at 6. */
	private static int builtAround(ServerLevel level, BlockPos at) {
		int n = 0;
		// The box spans -3 to 3 on x and z and -1 to 3 on y, which gives 7 by 5 by 7 blocks. The
		// count stops early at 6 because callers only need to know whether it reaches 4.
		for (BlockPos b : BlockPos.betweenClosed(at.offset(-3, -1, -3), at.offset(3, 3, 3))) {
			BlockState s = level.getBlockState(b);
			if (s.is(BlockTags.PLANKS) || s.is(BlockTags.RAILS) || s.is(Blocks.COBBLESTONE)
					|| s.is(Blocks.MOSSY_COBBLESTONE) || s.is(BlockTags.STONE_BRICKS) || s.is(Blocks.SPAWNER)
					|| s.is(Blocks.DEEPSLATE_BRICKS) || s.is(Blocks.DEEPSLATE_TILES)
					|| s.is(BlockTags.WOODEN_FENCES) || s.is(Blocks.COBWEB)) if (++n >= 6) return n;
		}
		return n;
	}

	/**
	 * The unseen gate: no player may see {@code pos} become a spirit. Any player within 10 blocks rules the
	 * spot out; a farther player rules it out only when facing it and with a clear ray to the body's centre.
	 */
	static boolean hidden(ServerLevel level, Vec3 pos, SpiritKind kind) {
		// the body's centre, not its feet: that is where the sight line actually aims
		Vec3 center = pos.add(0, 0.6, 0);
		List<ServerPlayer> near = level.getEntitiesOfClass(ServerPlayer.class, new AABB(BlockPos.containing(pos)).inflate(64),
				other -> !other.isSpectator());
		for (ServerPlayer pl : near) {
			double d = pl.position().distanceTo(pos);
			// close = no, whatever the direction
			if (d < 10) return false;
			// A dot of 0.35 means roughly 70 degrees off the look direction; anything wider counts
			// as not facing the spot.
			if (lookDot(pl, center) < 0.35) continue; // not facing it
			Vec3 eye = pl.getEyePosition();
			HitResult hit = level.clip(new ClipContext(eye, center,
					ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, pl));
			// occluded unless the ray got through or stopped right at the spot itself
			if (hit.getType() != HitResult.Type.MISS && !(hit.getLocation().distanceTo(center) < 0.9)) continue;
			return false;
		}
		return true;
	}

	/** Cosine between the player's look direction and the direction from its eyes to {@code at}. */
	static double lookDot(ServerPlayer p, Vec3 at) {
		Vec3 to = at.subtract(p.getEyePosition());
		// When the eye is at the target, the direction has no length, so this returns 1 and treats
		// the spot as looked at rather than dividing by zero.
		return to.lengthSqr() < 1.0e-6 ? 1 : to.normalize().dot(p.getLookAngle());
	}

	private Ambush() {}
}
