/*
 * Runs a timed, scripted check of domain expansions from the client, with screenshots. It builds a
 * level test site 600 blocks along x from the reset position. There it spawns a frozen Gojo NPC
 * and a Sukuna spirit, each with a tough zombie, opens their domains, and records PASS/FAIL checks
 * and named screenshots. plan queues every action through the step consumer, and server wraps
 * server-side actions so an exception counts as a failure. The static fields carry state between
 * steps: site and ground anchor at and cam, and the entity fields link setup to later checks. So
 * site must be set before any placement, and an entity must exist before ready or dom use it.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.LookLock;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.MobDomainLimits;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.limitless.LimitlessTechnique;
import com.melberel.jjk.technique.shrine.ShrineTechnique;
import com.melberel.jjk.technique.shrine.client.ShrineSkyPainter;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class G1DomainsAutoTest {

	/**
	 * Centre block of the test site, chosen in the first setup step; at and cam read it, so
	 * neither may run before that step.
	 */
	static BlockPos site;
	/**
	 * Top motion-blocking (non-leaf) height at the site; the floor is laid at ground - 1, so
	 * entities placed at dy = 0 stand on it.
	 */
	static int ground;
	/**
	 * Running tallies kept by check and logged at the end; the shown code never resets them.
	 */
	static int pass;
	static int fail;

	static SorcererNpc gojo;
	static CursedSpirit sukuna;
	static net.minecraft.world.entity.monster.zombie.Zombie zombie;
	/**
	 * Client yaw taken as the jump starts, compared later to prove the view did not turn.
	 */
	static float yawAtJump;
	/**
	 * Reused: in scenario A it holds the zombie's health before Gojo's blow, in scenario B the
	 * shrine storm's cut count.
	 */
	static float zombieHp;


	/**
	 * Counts one result and logs a single line with PASS or FAIL, the label and the detail.
	 */
	static void check(String what, boolean ok, Object detail) {
		if (ok) pass++; else fail++;
		JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
	}

	/**
	 * Any exception from the action is logged and recorded as a failed "step ran" check, so one
	 * broken step doesn't stop the remaining plan.
	 */
	static void server(java.util.function.Consumer<ServerPlayer> r) {
		R5AutoTest.server(p -> {
			try { r.accept(p); } catch (Exception e) {
				JJK.LOGGER.error("[R13] step failed", e);
				check("step ran", false, e.toString());
			}
		});
	}


	/**
	 * Minecraft yaw for facing from (x0, z0) towards (x1, z1), as atan2(-dx, dz) in degrees; a
	 * target one block towards +z gives 0, one block towards -x gives atan2(1, 0) = 90.
	 */
	static float yawTo(double x0, double z0, double x1, double z1) {
		return (float) Math.toDegrees(Math.atan2(-(x1 - x0), z1 - z0));
	}

	/**
	 * Sets the previous-tick yaw too, so the entity doesn't begin from an older heading.
	 */
	static void face(net.minecraft.world.entity.LivingEntity e, float yaw) {
		e.setYRot(yaw);
		e.setYBodyRot(yaw);
		e.setYHeadRot(yaw);
		e.yRotO = yaw;
	}

	/** Offset from the site centre, on the ground. */
	static Vec3 at(double dx, double dy, double dz) {
		// Adds 0.5 to centre on the block; y is absolute (ground + dy), not relative to the site's
		// own Y.
		return new Vec3(site.getX() + 0.5 + dx, ground + dy, site.getZ() + 0.5 + dz);
	}

	/** Put the camera at offset (dx, dy, dz) looking at offset (tx, ty, tz). */
	static void cam(ServerPlayer p, double dx, double dy, double dz, double tx, double ty, double tz) {
		Vec3 c = at(dx, dy, dz);
		Vec3 t = at(tx, ty, tz);
		float yaw = yawTo(c.x, c.z, t.x, t.z);
		// Pitch is the negated elevation angle, since positive pitch looks down; from (0, 30, 0)
		// to (0, 0, 10) atan2(-30, 10) is about -71.6, giving a pitch of 71.6, steeply down.
		float pitch = (float) -Math.toDegrees(Math.atan2(t.y - c.y, Math.hypot(t.x - c.x, t.z - c.z)));
		// Eye height is subtracted so the eye, not the feet, lands at the requested point.
		p.connection.teleport(c.x, c.y - p.getEyeHeight(), c.z, yaw, pitch);
	}

	/**
	 * Lifts max health and current health to 1000 so the test blows and domain effects don't kill
	 * the mob, and marks it persistent so it won't despawn; the attribute is null-checked before
	 * use.
	 */
	static void tough(net.minecraft.world.entity.Mob m) {
		var hp = m.getAttribute(Attributes.MAX_HEALTH);
		if (hp != null) hp.setBaseValue(1000.0);
		m.setHealth(1000.0f);
		m.setPersistenceRequired();
	}

	/** Reset the domain cooldown, burnout, CE and cooldowns, and the mobs' domain limits. */
	static void ready(net.minecraft.world.entity.LivingEntity caster) {
		var d = caster.getData(ModAttachments.SORCERER);
		d.setDomainCooldown(0);
		d.setBurnout(0);
		d.setCe(d.maxCe());
		d.clearCooldowns();
		// This limit reset is global, not tied to the caster passed in.
		MobDomainLimits.reset();
	}

	static void clear(ServerPlayer p) {
		// Iterates over a copy, so it stays valid if closing a domain changes the collection
		// DomainManager.all returns.
		for (var d : new java.util.ArrayList<>(DomainManager.all()))
			DomainManager.close(d);
		// Removes every non-player entity within 160 blocks, including the previous scenario's
		// caster and zombie.
		R5AutoTest.run(p, "kill @e[type=!player,distance=..160]");
	}

	static void camera(net.minecraft.client.CameraType t) {
		var mc = net.minecraft.client.Minecraft.getInstance();
		// The camera option is changed on the client thread through mc.execute.
		mc.execute(() -> mc.options.setCameraType(t));
	}

	static void shot(BiConsumer<Integer, Runnable> step, Consumer<String> shot, String name) {
		// Queues a screenshot 3 steps after the previous one, with names prefixed so each run's
		// images group together.
		step.accept(3, () -> shot.accept("r13_g1_" + name));
	}

	// =====================================================================
	// B6/G1 — DOMAINS
	// =====================================================================

	static DomainManager.Domain dom(net.minecraft.world.entity.LivingEntity owner) {
		// A null owner gives null without querying DomainManager.
		return owner == null ? null : DomainManager.domainOf(owner);
	}

	public static void plan(BiConsumer<Integer, Runnable> step,
							Consumer<String> command, Consumer<String> shot) {
		step.accept(100, () -> {});

		// ---- setup: move to a fresh site ----------------------------------
		step.accept(40, () -> server(p -> {
			// The site sits 600 blocks along x from the reset position, or from the player when
			// none is recorded.
			BlockPos at = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
			site = at.offset(600, 0, 0);
			ServerLevel l = p.level();
			// Loads the site's chunk (block >> 4 gives the chunk coordinate) so the height query
			// sees real terrain.
			l.getChunk(site.getX() >> 4, site.getZ() >> 4);
			ground = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, site.getX(), site.getZ());
			// Fixed noon with time frozen, no natural spawns and clear weather, so every
			// screenshot is lit alike and no stray mob wanders in.
			R5AutoTest.run(p, "time set 6000");
			R5AutoTest.run(p, "gamerule advance_time false");
			R5AutoTest.run(p, "gamerule spawn_mobs false");
			R5AutoTest.run(p, "weather clear");
			p.setGameMode(GameType.SPECTATOR);
			cam(p, 0, 30, 0, 0, 0, 10);   // aerial
			var mc = net.minecraft.client.Minecraft.getInstance();
			mc.execute(() -> {
				// toggle flips the HUD, so it is called only when the HUD is shown.
				if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
				mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
			});
		}));
		step.accept(200, () -> {});  // the chunks at the site must stream

		// ---- the ground: a level floor ------------------------------------
		// Lay a grass floor just below ground level and clear the air above it.
		step.accept(10, () -> server(p -> {
			ServerLevel l = p.level();
			// Height is read again now that the chunks have streamed, since the first reading may
			// predate them.
			ground = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, site.getX(), site.getZ());
			// A 29 by 29 grass square (site ±14) one block below ground, then air 21 blocks high
			// above it.
			R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
					site.getX() - 14, ground - 1, site.getZ() - 14,
					site.getX() + 14, ground - 1, site.getZ() + 14));
			R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
					site.getX() - 14, ground, site.getZ() - 14,
					site.getX() + 14, ground + 20, site.getZ() + 14));
			JJK.LOGGER.info("[R13] site {} ground {}", site, ground);
		}));

		// ---- scenario A: UNLIMITED VOID (sign + release + JUMP) ------------
		step.accept(10, () -> server(p -> {
			clear(p);
			ServerLevel l = p.level();
			gojo = NpcSetup.type(NpcKind.GOJO).create(l, EntitySpawnReason.COMMAND);
			Vec3 g = at(0, 0, 0);
			// Yaw 180 faces -z, where the player is placed 8 blocks away.
			gojo.snapTo(g.x, g.y, g.z, 180, 0);   // faces -z, towards the player
			gojo.setNoAi(true);
			tough(gojo);
			face(gojo, 180);
			l.addFreshEntity(gojo);

			// a target zombie nearby
			R5AutoTest.afterBurst(() -> gojo, () -> {
				zombie =
						EntityTypes.ZOMBIE.create(l, EntitySpawnReason.COMMAND);
				Vec3 z = at(4, 0, -5);
				zombie.snapTo(z.x, z.y, z.z, 0, 0);
				zombie.setNoAi(true);
				tough(zombie);
				l.addFreshEntity(zombie);
			});

			p.setGameMode(GameType.SURVIVAL);
			p.setHealth(p.getMaxHealth());
			Vec3 me = at(0, 0, -8);
			// Yaw 0 faces +z towards Gojo, with pitch -4 tilting the view slightly up.
			p.connection.teleport(me.x, me.y, me.z, 0, -4);
		}));
		step.accept(30, () -> server(p -> {
			// Cooldown, burnout and CE are reset just before expanding so none of them blocks the
			// cast; the target gives the domain a victim.
			ready(gojo);
			gojo.setTarget(p);
			DomainManager.tryExpand(gojo);
			var d = dom(gojo);
			check("Unlimited Void opens", d != null, "");
			if (d != null)
				check("Unlimited Void is smaller (spec 36, was 52)",
						d.spec.radius == 36.0 && d.radius < 52.0, d.spec.radius + " / " + d.radius);
		}));
		step.accept(24, () -> {});
		shot(step, shot, "void_01_sign");
		step.accept(28, () -> {});
		shot(step, shot, "void_02_hush");
		step.accept(4, () -> {});
		shot(step, shot, "void_03_burst");

		step.accept(18, () -> {});
		shot(step, shot, "void_04_jump_lurch");

		// ---- the jump ------------------------------------------------------
		step.accept(2, () -> yawAtJump = net.minecraft.client.Minecraft.getInstance().player.getYRot());
		step.accept(20, () -> {});
		shot(step, shot, "void_05_jump");

		// In the jump: the victim is frozen, Gojo is held, his cast can't
		// start and his blow doesn't land.
		step.accept(2, () -> server(p -> {
			var d = dom(gojo);
			check("jump: the victim is frozen",
					p.getData(ModAttachments.SORCERER).stun() > 0,
					p.getData(ModAttachments.SORCERER).stun());
			check("jump: Gojo is held", LimitlessTechnique.voidHolds(gojo),
					d == null ? "no domain" : d.activeAge());

			var gd = gojo.getData(ModAttachments.SORCERER);
			MoveRef blue = new MoveRef("limitless", "blue");
			// Pressing blue while held must not start its cooldown; a cooldown of 0 or less
			// passes.
			Casting.press(gojo, gd, blue, zombie);
			check("jump: Gojo can't cast", gd.cooldown(blue.key()) <= 0,
					gd.cooldown(blue.key()));

			zombieHp = zombie.getHealth();
			// A 6-point mob attack credited to Gojo; the check passes only if the zombie's health
			// did not drop.
			zombie.hurtServer(p.level(), p.level().damageSources().mobAttack(gojo), 6);
			check("jump: Gojo's blow doesn't land",
					zombie.getHealth() >= zombieHp, zombieHp + " -> " + zombie.getHealth());
		}));
		// LookLock is client state, so this check runs outside server.
		step.accept(2, () -> check("jump: the victim's view is held", LookLock.active(), ""));

		// other angles of the held world
		step.accept(3, () -> camera(net.minecraft.client.CameraType.THIRD_PERSON_BACK));
		shot(step, shot, "void_06_jump_3rd");
		step.accept(3, () -> camera(net.minecraft.client.CameraType.FIRST_PERSON));

		step.accept(20, () -> {});
		shot(step, shot, "void_07_jump_late");

		// The view must not have turned during the jump.
		step.accept(2, () -> check("jump: the view stayed put",
				Math.abs(net.minecraft.client.Minecraft.getInstance().player.getYRot() - yawAtJump) < 0.5f,
				yawAtJump + " -> " + net.minecraft.client.Minecraft.getInstance().player.getYRot()));

		step.accept(8, () -> {});
		shot(step, shot, "void_08_exit");

		step.accept(16, () -> {});
		shot(step, shot, "void_09_limitless");

		step.accept(2, () -> server(p -> {
			check("after the jump: Gojo is free", !LimitlessTechnique.voidHolds(gojo), "");
			// The caster must be able to cast again.
			var gd = gojo.getData(ModAttachments.SORCERER);
			// Cooldowns are cleared first so any cooldown seen afterwards can only come from this
			// press and release.
			gd.clearCooldowns();
			MoveRef blue = new MoveRef("limitless", "blue");
			Casting.press(gojo, gd, blue, zombie);
			Casting.release(gojo, gd, blue, zombie);
			// Passes if the cast either started a cooldown or left something charging; the detail
			// lists the state needed to see why it failed.
			check("after the jump: Gojo can cast again",
					gd.cooldown(blue.key()) > 0 || !gd.charging().isEmpty(),
					gd.cooldown(blue.key()) + " charging '" + gd.charging()
							+ "' burnout " + gd.burnout() + " casting " + DomainManager.isCasting(gojo)
							+ " unlocked " + gd.unlocked(blue.resolve())
							+ " zombie " + (zombie != null && zombie.isAlive()));
		}));

		step.accept(80, () -> {});
		shot(step, shot, "void_10_splatter");

		// third person, from the front
		step.accept(3, () -> camera(net.minecraft.client.CameraType.THIRD_PERSON_FRONT));
		shot(step, shot, "void_11_3rd_front");
		step.accept(3, () -> camera(net.minecraft.client.CameraType.FIRST_PERSON));

		step.accept(100, () -> {});
		shot(step, shot, "void_12_splatter_late");

		// The board is cleared and the player returned to spectator before the outside view.
		step.accept(5, () -> server(p -> {   // clear the board for the next scenario
			clear(p);
			p.setGameMode(GameType.SPECTATOR);
			}));

		// ---- let the board empty completely, then rebuild -----------------
		step.accept(80, () -> {});
		step.accept(5, () -> server(p -> {
			ServerLevel l = p.level();
			gojo = NpcSetup.type(NpcKind.GOJO).create(l, EntitySpawnReason.COMMAND);
			Vec3 g = at(0, 0, 0);
			gojo.snapTo(g.x, g.y, g.z, 180, 0);
			gojo.setNoAi(true);
			tough(gojo);
			l.addFreshEntity(gojo);
			// outside, looking AT the dome from a distance
			cam(p, 26, 34, -50, 0, 6, 0);
			ready(gojo);
		}));
		step.accept(20, () -> server(p -> {
			// ready runs again right before expanding, so nothing gained during the wait blocks
			// the cast.
			ready(gojo);
			DomainManager.tryExpand(gojo);
		}));
		// The expansion, seen from outside the dome.
		step.accept(78, () -> {});
		shot(step, shot, "void_20_outside_swallow_a");
		step.accept(8, () -> {});
		shot(step, shot, "void_20_outside_swallow_b");
		step.accept(8, () -> {});
		shot(step, shot, "void_20_outside_swallow_c");
		step.accept(30, () -> {});
		shot(step, shot, "void_21_outside_sealed");

		// spectator inside the dome, looking at Gojo
		step.accept(5, () -> server(p -> cam(p, 6, 2, -6, 0, 1.6, 0)));
		step.accept(30, () -> {});
		shot(step, shot, "void_22_spectator_inside_jump");

		// the jump + splatter inside, same camera
		step.accept(90, () -> {});
		shot(step, shot, "void_23_spectator_inside_limitless");

		step.accept(5, () -> server(p -> clear(p)));
		step.accept(80, () -> {});

		// ---- scenario B: MALEVOLENT SHRINE ---------------------------------
		step.accept(5, () -> server(p -> {
			ServerLevel l = p.level();
			sukuna = ModEntities.spirit(SpiritKind.SUKUNA)
					.create(l, EntitySpawnReason.COMMAND);
			Vec3 s = at(0, 0, 0);
			sukuna.snapTo(s.x, s.y, s.z, 180, 0);
			sukuna.setNoAi(true);
			tough(sukuna);
			face(sukuna, 180);
			l.addFreshEntity(sukuna);

			// the victim, with fire resistance
			R5AutoTest.afterBurst(() -> sukuna, () -> {
				zombie =
						EntityTypes.ZOMBIE.create(l, EntitySpawnReason.COMMAND);
				// Zombie 12 blocks towards -z; fire resistance lasts 72000 ticks and shows no
				// particles or icon.
				Vec3 z = at(0, 0, -12);
				zombie.snapTo(z.x, z.y, z.z, 0, 0);
				zombie.setNoAi(true);
				tough(zombie);
				zombie.addEffect(new net.minecraft.world.effect.MobEffectInstance(
						net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE, 72000, 0, false, false));
				l.addFreshEntity(zombie);
			});
			cam(p, 14, 8, -20, 0, 4, 10);
		}));
		step.accept(20, () -> server(p -> {
			ready(sukuna);
			DomainManager.tryExpand(sukuna);
			check("Malevolent Shrine opens", dom(sukuna) != null, "");
		}));
		step.accept(48, () -> {});
		shot(step, shot, "shrine_01_hush");
		step.accept(6, () -> {});
		shot(step, shot, "shrine_02_burst");
		step.accept(30, () -> {});
		shot(step, shot, "shrine_03_reveal");
		step.accept(30, () -> {});
		shot(step, shot, "shrine_04_sealed");

		step.accept(5, () -> server(p -> {
			// remember the storm's cut count, to compare a few ticks later
			zombieHp = ShrineTechnique.stormCuts();
			var d = dom(sukuna);
			if (d != null && d.spec.sureHitScale != null) {
				// A base of 20 for "shrine:dismantle" must scale to 5, a quarter, within 0.001.
				float q = d.spec.sureHitScale.amount(d, sukuna, zombie, "shrine:dismantle", 20f);
				check("sure-hit echo at a quarter", Math.abs(q - 5f) < 0.001, q);
			}
			// With no domain the list is empty and no shrine check runs; each shrine prop must
			// have a block with a collision shape half a block below it.
			for (var pr : d == null ? java.util.List.<DomainProp>of() : d.props(PropKind.SHRINE)) {
				BlockPos below = BlockPos.containing(pr.position().add(0, -0.5, 0));
				check("the shrine stands on solid ground",
						!p.level().getBlockState(below).getCollisionShape(p.level(), below).isEmpty(),
						pr.position() + " on " + p.level().getBlockState(below));
			}
		}));

		// the slashes, close up
		step.accept(5, () -> server(p -> cam(p, 8, 3, -18, 0, 3, 0)));
		step.accept(25, () -> {});
		shot(step, shot, "shrine_05_slashes_close");
		// Client-side counter of drawn slashes, read without the server wrapper.
		step.accept(2, () -> check("the client draws the slashes",
				ShrineSkyPainter.spawned > 50, ShrineSkyPainter.spawned));
		step.accept(3, () -> server(p -> check("the storm cuts bodies inside (lightly: <1 HP a cut)",
				ShrineTechnique.stormCuts() > zombieHp,
				zombieHp + " -> " + ShrineTechnique.stormCuts())));

		step.accept(5, () -> server(p -> {
			// off to the side of the shrine, looking at it
			var d = dom(sukuna);
			// Falls back to a point 20 blocks towards +z when there is no domain or shrine; the
			// camera sits 30 out, 12 up and 26 back, facing the shrine with pitch 14 down.
			Vec3 sp = d != null && !d.props(PropKind.SHRINE).isEmpty()
					? d.props(PropKind.SHRINE).get(0).position() : at(0, 0, 20);
			p.connection.teleport(sp.x + 30, sp.y + 12, sp.z - 26,
					yawTo(sp.x + 30, sp.z - 26, sp.x, sp.z), 14);
		}));
		step.accept(20, () -> {});
		shot(step, shot, "shrine_06_shrine");

		step.accept(5, () -> server(p -> cam(p, 0, 70, -40, 0, 0, 30)));   // aerial
		step.accept(30, () -> {});
		shot(step, shot, "shrine_07_aerial");

		// inside, at eye level near the ground
		step.accept(5, () -> server(p -> cam(p, -5, 1.7, 2, 6, 1.5, 14)));
		step.accept(20, () -> {});
		shot(step, shot, "shrine_08_ground_eye");

		// ---- sky-open cast: anchored DOWN to the ground --------------------
		step.accept(5, () -> server(p -> clear(p)));
		step.accept(100, () -> {});
		step.accept(5, () -> server(p -> {
			ServerLevel l = p.level();
			sukuna = ModEntities.spirit(SpiritKind.SUKUNA)
					.create(l, EntitySpawnReason.COMMAND);
			Vec3 s = at(0, 30, 0);   // thirty blocks in the air
			sukuna.snapTo(s.x, s.y, s.z, 180, 0);
			sukuna.setNoAi(true);
			// No gravity keeps Sukuna thirty blocks up, so the domain is cast from the sky.
			sukuna.setNoGravity(true);
			tough(sukuna);
			l.addFreshEntity(sukuna);
			cam(p, 30, 40, -50, 0, 10, 10);
		}));
		step.accept(10, () -> server(p -> {
			ready(sukuna);
			DomainManager.tryExpand(sukuna);
			var d = dom(sukuna);
			// the dome's floor must rest on the ground below, within 3 blocks
			check("sky cast: anchored to the ground below",
					d != null && Math.abs((d.floorY + 1) - ground) <= 3,
					d == null ? "no domain" : "floor " + (d.floorY + 1) + " ground " + ground);
		}));
		step.accept(170, () -> {});
		shot(step, shot, "shrine_10_sky_cast");
		step.accept(5, () -> server(p -> {
			var d = dom(sukuna);
			for (var pr : d == null ? java.util.List.<DomainProp>of() : d.props(PropKind.SHRINE)) {
				BlockPos below = BlockPos.containing(pr.position().add(0, -0.5, 0));
				check("sky cast: the shrine stands on solid ground",
						!p.level().getBlockState(below).getCollisionShape(p.level(), below).isEmpty(),
						pr.position() + " on " + p.level().getBlockState(below));
			}
			clear(p);
		}));
		step.accept(60, () -> {});
		step.accept(5, () -> {
			var mc = net.minecraft.client.Minecraft.getInstance();
			// Shows the HUD again, then logs the final totals.
			if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();   // show the HUD again
			JJK.LOGGER.info("[R13] b6_g1 DONE pass={} fail={}", pass, fail);
		});
	}

	/**
	 * Static-only helper; it is never instantiated.
	 */
	private G1DomainsAutoTest() {}
}
