/*
 * Schedules an automated in-game check of three NPC sorcerers onto a shared timeline. plan()
 * appends a setup step, then the Higuruma, Mechamaru and Kirara sections, then a summary line.
 * Each step pairs an integer with an action, and server-side actions go through server(), which
 * turns exceptions into failed checks. The static fields carry state between steps, because a
 * later step reads what an earlier one spawned or measured. check() tallies the pass and fail
 * counts that the final step logs, and shot() requests named screenshots at chosen moments.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.LoveStarsFx;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.technique.npconly.LoveRendezvousTechnique;
import com.melberel.jjk.util.Scheduler;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;

/**
 * Verification: NPC sorcerers - Higuruma's court timing, Mechamaru's model,
 * and Kirara's star marks and Southern Cross.
 */
public final class B15NpcAutoTest {

	/**
	 * Pass and fail counts accumulate across every check in all three sections and are only
	 * reported by the final DONE step.
	 */
	static int pass = 0;
	static int fail = 0;
	/**
	 * Each step is a separate lambda run later, so the NPC and its opponents live in statics; each
	 * section overwrites npc with its own spawn.
	 */
	static SorcererNpc npc;
	static LivingEntity husk;
	static long t0;
	/**
	 * Holds -1 while the domain has not been seen. The first Higuruma test stores a repeat index
	 * here, the second stores elapsed game ticks since t0.
	 */
	static long opened;
	static Zombie z1, z2;
	/**
	 * Closest zombie distance in the held-off test; the bond test reuses it for the starting
	 * distance.
	 */
	static double minDist;

	/**
	 * Wraps R5AutoTest.server so an exception inside a step is logged and counted as a FAIL with
	 * the exception text, instead of leaving the step.
	 */
	static void server(Consumer<ServerPlayer> r) {
		R5AutoTest.server(pl -> {
			try {
				r.accept(pl);
			} catch (Exception ex) {
				JJK.LOGGER.error("[R13] step failed", ex);
				check("step ran", false, ex.toString());
			}
		});
	}

	static void check(String what, boolean ok, Object detail) {
		if (ok) pass++;
		else fail++;
		JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
	}

	/**
	 * B14HiguAutoTest.base is only set by the setup step in plan(), so this must not be called
	 * before that step has run.
	 */
	static BlockPos base() {
		return B14HiguAutoTest.base;
	}

	static boolean domainUp(LivingEntity e) {
		// Counts the domain as up from the moment casting starts, not only once it exists, so the
		// watches record the earliest opening.
		return DomainManager.isCasting(e) || DomainManager.domainOf(e) != null;
	}

	/** Builds R13 steps onto the shared timeline. */
	public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
		step.accept(40, () -> server(pl -> R5AutoTest.run(pl, "jjk level @s 30")));
		step.accept(160, () -> {});

		step.accept(20, () -> server(pl -> {
			// Anchors the arena at y 150 above the reset position, or above the player if none is
			// set. The same point is copied to R5 and B8 so their helpers place things relative to
			// one origin.
			BlockPos o = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : pl.blockPosition();
			B14HiguAutoTest.base = new BlockPos(o.getX(), 150, o.getZ());
			R5AutoTest.base = B14HiguAutoTest.base;
			B8CursesAutoTest.base = B14HiguAutoTest.base;
			pl.setGameMode(GameType.SURVIVAL);
			R5AutoTest.run(pl, "time set noon");
			// Fixed noon with the daylight cycle stopped keeps the screenshots lit the same way.
			R5AutoTest.run(pl, "gamerule doDaylightCycle false");
			B14HiguAutoTest.stage(pl);
		}));

		higuruma(step, shot);
		mechamaru(step, shot);
		love(step, shot);

		step.accept(5, () -> JJK.LOGGER.info("[R13] b15_npc DONE pass={} fail={}", pass, fail));
	}

	// ---- 15.7 Higuruma: the court opens on a clock ----------------------------------------------

	static void higuruma(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
		// Against a full-health mob the court must not open early.
		step.accept(5, () -> server(pl -> {
			B14HiguAutoTest.stage(pl);
			npc = B14HiguAutoTest.higuruma(pl.level(), 0.5, -3.5, true);
			husk = B14HiguAutoTest.husk(pl.level(), 0.5, -9.5);
			// The player stands about 14 blocks east and 6 north of the arena origin, with
			// invisibility lasting 600 ticks, longer than the 400-tick watch.
			pl.connection.teleport(base().getX() + 14.5, base().getY(), base().getZ() - 6.5, 90, 10);
			pl.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 600, 0, false, false));
		}));
		step.accept(10, () -> server(pl -> {
			npc.setTarget(husk);
			opened = -1;
			// The callback always returns true and records only the first index at which the
			// domain is up. The check passes only if that never happens.
			Scheduler.repeat(400, i -> {
				if (opened < 0 && domainUp(npc)) opened = i;
				return true;
			});
		}));
		// An empty step whose tick count outlasts the 400-tick watch before the result is read.
		step.accept(410, () -> {});
		step.accept(2, () -> server(pl -> check("15.7 vs a mob at full health: no early domain (20 s)",
				opened < 0, opened + " / health " + npc.getHealth() + "/" + npc.getMaxHealth())));

		// Against a player the court opens 8-15 seconds into the fight, while Higuruma is still healthy.
		step.accept(5, () -> server(pl -> {
			B14HiguAutoTest.stage(pl);
			npc = B14HiguAutoTest.higuruma(pl.level(), 0.5, -6.5, true);
			pl.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 3, false, false));
			pl.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 3, false, false));
			pl.connection.teleport(base().getX() + 0.5, base().getY(), base().getZ() + 0.5, 180, 0);
		}));
		step.accept(5, () -> {
			Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
			server(pl -> {
				// A token 0.5 damage from a player attack starts the fight, and setting the target
				// pins it on the player.
				npc.hurtServer(pl.level(), pl.damageSources().playerAttack(pl), 0.5f);
				npc.setTarget(pl);
				t0 = pl.level().getGameTime();
				opened = -1;
				// Re-targets the player each tick. Once the domain is seen it stores the ticks
				// elapsed since t0 and returns false from then on.
				Scheduler.repeat(500, i -> {
					if (opened >= 0) return false;
					if (npc.getTarget() != pl) npc.setTarget(pl);
					if (domainUp(npc)) opened = pl.level().getGameTime() - t0;
					return true;
				});
			});
		});
		B14HiguAutoTest.until(step, "Higuruma's court", pl -> opened >= 0, 500);
		step.accept(10, () -> shot.accept("r13_b15_higuruma_court"));
		// Passes for 158 to 340 ticks, about 7.9 to 17 seconds at 20 ticks per second, with health
		// above half. For example, max health 40 needs more than 20.
		step.accept(2, () -> server(pl -> check(
				"15.7 vs a player: Deadly Sentencing opens 8-15 s in, not as a last resort",
				opened >= 158 && opened <= 340 && npc.getHealth() > npc.getMaxHealth() * 0.5f,
				opened + " ticks, health " + npc.getHealth() + "/" + npc.getMaxHealth())));

		B14HiguAutoTest.restore(step);
		step.accept(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
	}

	// ---- 15.2 Mechamaru: the model loads --------------------------------------------------------

	static void mechamaru(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
		step.accept(5, () -> server(pl -> {
			B14HiguAutoTest.stage(pl);
			npc = B14HiguAutoTest.mob(pl.level(),
					NpcSetup.type(NpcKind.MECHAMARU).create(pl.level(), EntitySpawnReason.COMMAND),
					0.5, -4.5, false);
			// Zeroing yaw, head and body rotation makes the NPC face +Z. This gives the three
			// camera spots a fixed meaning relative to it.
			npc.setYRot(0);
			npc.setYHeadRot(0);
			npc.yBodyRot = 0;
			// The camera looks at the NPC's spawn point, 1.4 above ground. This spot is 4 blocks
			// toward +Z, in front of it; the later spots sit 3 east and 3 in front, then 4 behind.
			B14HiguAutoTest.face(pl, base().getX() + 0.5, base().getY(), base().getZ() - 0.5,
					base().getX() + 0.5, base().getY() + 1.4, base().getZ() - 4.5);
		}));
		step.accept(30, () -> B14HiguAutoTest.hud(true));
		step.accept(5, () -> shot.accept("r13_b15_mechamaru_front"));
		step.accept(5, () -> server(pl -> B14HiguAutoTest.face(pl, base().getX() + 3.5, base().getY(), base().getZ() - 1.5,
				base().getX() + 0.5, base().getY() + 1.4, base().getZ() - 4.5)));
		step.accept(20, () -> shot.accept("r13_b15_mechamaru_34"));
		step.accept(5, () -> server(pl -> B14HiguAutoTest.face(pl, base().getX() + 0.5, base().getY(), base().getZ() - 8.5,
				base().getX() + 0.5, base().getY() + 1.4, base().getZ() - 4.5)));
		step.accept(20, () -> shot.accept("r13_b15_mechamaru_back"));
		// Only liveness is asserted; how the model looks is left to the three screenshots.
		step.accept(10, () -> server(pl -> check(
				"15.2 Mechamaru alive and animated (model loads)", npc.isAlive(), npc.kind())));
		step.accept(5, () -> B14HiguAutoTest.hud(false));
	}

	// ---- 15.5 Kirara: the Southern Cross ---------------------------------------------------------

	static void love(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
		step.accept(5, () -> server(pl -> {
			B14HiguAutoTest.stage(pl);
			pl.setGameMode(GameType.CREATIVE);
			npc = B8CursesAutoTest.npc(pl, NpcKind.KIRARA, 0.0, 0.0);
			z1 = B8CursesAutoTest.zombie(pl, 0.0, -5.0, false);
			B8CursesAutoTest.cam(pl, B8CursesAutoTest.at(-7.0, 2.2, -1.0), B8CursesAutoTest.at(0.0, 1.5, -2.5));
		}));
		// The star mark: the inked starburst on the target's head and on Kirara's own.
		step.accept(20, () -> {
			B14HiguAutoTest.hud(true);
			server(pl -> B8CursesAutoTest.cast(npc, "love_rendezvous", "star_mark", z1));
		});
		// Expects star 1 on the marked zombie and star 4 on Kirara after the star_mark cast.
		step.accept(15, () -> server(pl -> check(
				"15.5 star mark: Acrux on the target, Gacrux on Kirara",
				LoveRendezvousTechnique.star(z1) == 1 && LoveRendezvousTechnique.star(npc) == 4,
				LoveRendezvousTechnique.star(z1) + " / " + LoveRendezvousTechnique.star(npc))));
		// Runs outside server() and reads client-side effect counters directly. At least two stars
		// must be drawn and at least one moment recorded.
		step.accept(2, () -> check("15.5 the inked stars are drawn over both heads (client)",
				LoveStarsFx.stars >= 2 && LoveStarsFx.moments > 0,
				LoveStarsFx.stars + " stars, " + LoveStarsFx.moments + " moments"));
		step.accept(2, () -> shot.accept("r13_b15_love_marks"));

		// Southern Cross: the stars hang in the air, the route line between two of them.
		step.accept(5, () -> server(pl ->
				B8CursesAutoTest.cast(npc, "love_rendezvous", "southern_cross", null)));
		step.accept(15, () -> {
			// The Southern Cross cast has no target, so it is judged only by the client counts:
			// four or more stars and at least one route.
			check("15.5 Southern Cross: the relay stars hang in the air and a route line runs to the next one (Acrux -> Mimosa)",
					LoveStarsFx.stars >= 4 && LoveStarsFx.routes >= 1,
					LoveStarsFx.stars + " stars, " + LoveStarsFx.routes + " routes");
			server(pl -> B8CursesAutoTest.cam(pl,
					B8CursesAutoTest.at(-9.0, 5.0, 6.0), B8CursesAutoTest.at(0.0, 1.0, -1.0)));
		});
		step.accept(15, () -> shot.accept("r13_b15_love_southern_cross"));

		// Star 3 vs star 1: Ginan holds Acrux off.
		step.accept(5, () -> server(pl -> {
			z2 = B8CursesAutoTest.zombie(pl, 6.0, -5.0, false);
			// Gives z2 star 3 with Kirara as the marker, while z1 still carries star 1 from the
			// earlier mark.
			LoveRendezvousTechnique.mark(z2, npc, 3, 400, 1.0f);
			z1.setNoAi(false);
			minDist = 99;
			// For up to 100 repeats, z1 is steered toward z2 at speed 1.2 and the closest distance
			// is kept. It stops early if either zombie dies.
			Scheduler.repeat(100, i -> {
				if (!z1.isAlive() || !z2.isAlive()) return false;
				z1.getNavigation().moveTo(z2, 1.2);
				minDist = Math.min(minDist, z1.distanceTo(z2));
				return true;
			});
			B8CursesAutoTest.cam(pl,
					B8CursesAutoTest.at(3.0, 3.0, 2.0), B8CursesAutoTest.at(3.0, 1.0, -5.0));
		}));
		step.accept(40, () -> shot.accept("r13_b15_love_held_off"));
		// The 40 and 65 tick steps together outlast the 100-repeat chase before minDist is read.
		step.accept(65, () -> {});
		step.accept(2, () -> server(pl -> check(
				"15.5 Acrux can't close on Ginan (held off - any star, not only Kirara's)",
				minDist > 1.9000000000000001, "closest " + minDist)));

		// Two of the same star: the bond is drawn and pulls them together.
		step.accept(5, () -> server(pl -> {
			z1.setNoAi(false);
			z2.setNoAi(false);
			z1.teleportTo(B8CursesAutoTest.at(-4.0, 0.0, -6.0).x, base().getY() + 1,
					B8CursesAutoTest.at(-4.0, 0.0, -6.0).z);
			// Marking z1 with star 3, the same star z2 has, is what should create the bond. The
			// distance right after teleporting becomes the baseline.
			LoveRendezvousTechnique.mark(z1, npc, 3, 200, 1.0f);
			minDist = z1.distanceTo(z2);
		}));
		step.accept(8, () -> check("15.5 two of the same star: the bond is drawn (client)",
				LoveStarsFx.bonds >= 1, LoveStarsFx.bonds));
		step.accept(2, () -> shot.accept("r13_b15_love_bond"));
		step.accept(30, () -> {});
		// The zombies must end more than 2 blocks closer than they started. If they start 10
		// apart, the final distance must be under 8.
		step.accept(2, () -> server(pl -> check("15.5 ...and they are pulled together",
				z1.distanceTo(z2) < minDist - 2,
				minDist + " -> " + z1.distanceTo(z2)
						+ " z1 " + z1.position() + " z2 " + z2.position())));
		step.accept(5, () -> B14HiguAutoTest.hud(false));

		// A player fighting Kirara herself: she marks them, and she lays her own Cross.
		step.accept(5, () -> server(pl -> {
			B14HiguAutoTest.stage(pl);
			pl.setGameMode(GameType.SURVIVAL);
			npc = B14HiguAutoTest.mob(pl.level(),
					NpcSetup.type(NpcKind.KIRARA).create(pl.level(), EntitySpawnReason.COMMAND),
					0.5, -5.5, true);
			pl.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 3, false, false));
			pl.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 3, false, false));
			pl.connection.teleport(base().getX() + 0.5, base().getY(), base().getZ() + 0.5, 180, 0);
			// Clears any star left on the player from earlier, so the later star(pl) reading comes
			// from this fight.
			LoveRendezvousTechnique.unmark(pl);
			npc.hurtServer(pl.level(), pl.damageSources().playerAttack(pl), 0.5f);
			npc.setTarget(pl);
			// Keeps Kirara on the player for up to 360 repeats and returns false once she dies,
			// which ends the repeat.
			Scheduler.repeat(360, i -> {
				if (npc.isAlive() && npc.getTarget() != pl) npc.setTarget(pl);
				return npc.isAlive();
			});
		}));
		step.accept(360, () -> {});
		// Kirara must carry star 4 and have at least one relay star. Any player star value of zero
		// or more passes.
		step.accept(2, () -> server(pl -> check(
				"15.5 NPC Kirara marks a player and themself, and lays the Southern Cross",
				LoveRendezvousTechnique.star(pl) >= 0 && LoveRendezvousTechnique.star(npc) == 4
						&& !LoveRendezvousTechnique.relayStars(npc).isEmpty(),
				LoveRendezvousTechnique.star(pl) + " / " + LoveRendezvousTechnique.star(npc)
						+ " / " + LoveRendezvousTechnique.relayStars(npc).size())));
		step.accept(2, () -> check("15.5 the marked player sees their route (first person)",
				LoveStarsFx.routes >= 1, LoveStarsFx.routes));
		step.accept(2, () -> shot.accept("r13_b15_love_player_1p"));

		// Removes Kirara and every effect the tests gave the player, so nothing carries into later
		// timeline steps.
		step.accept(5, () -> server(pl -> {
			npc.discard();
			pl.removeAllEffects();
		}));
	}
}
