/*
 * Drives a scripted in-game run through the colony feature as a chain of timed steps. plan hands
 * each action, with a delay count, to the caller's step scheduler in a fixed order, and sends chat
 * commands and screenshot names through the two other callbacks. Server-side actions go through
 * server, which turns a thrown exception into a recorded failure; other steps read client state
 * such as the HUD, the veil list and open screens directly. Results add up in the static pass and
 * fail counters through check and are logged at the end. Later sections rely on static fields
 * filled by earlier ones: the chosen barrier gate, the way back recorded on entry, the ramp cell,
 * the interior building and the rival fake player.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.NoFallDamage;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.gui.NpcBossBars;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.colony.ColonyAreas;
import com.melberel.jjk.colony.ColonyBuildings;
import com.melberel.jjk.colony.ColonyCity;
import com.melberel.jjk.colony.ColonyCityFeature;
import com.melberel.jjk.colony.ColonyData;
import com.melberel.jjk.colony.ColonyHighways;
import com.melberel.jjk.colony.ColonySpawner;
import com.melberel.jjk.colony.ColonyVeils;
import com.melberel.jjk.colony.client.ColonyClient;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.games.Bounties;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.games.Factions;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.veil.client.VeilClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static state and static step builders; the fields below carry results from one
 * scheduled step to the next.
 */
public final class B14CityAutoTest {

	/**
	 * Running totals bumped by check and logged in plan's last step; nothing in the shown code
	 * resets them.
	 */
	static int pass = 0;
	static int fail = 0;

	// Handed from one step to the next.
	static volatile ColonyVeils.Gate gate;
	/**
	 * The way back stored in the player's colony entry on the first walk-in. The Leave check
	 * expects to end within 2 blocks of it.
	 */
	static volatile Vec3 entryBack;
	/**
	 * Position seen on the first poll that finds the player in the colony; it stays null if none
	 * of the 20 polls does.
	 */
	static volatile Vec3 dropAt;
	/**
	 * Height taken right after landing in the colony sky. The fall check needs the player more
	 * than 3 blocks below it.
	 */
	static volatile double fallY;
	/**
	 * Shared slot for a sorcerer NPC. The UI section keeps its Yuta spawn here so a later step can
	 * read and discard it, and the free-for-all section then stores Nobara.
	 */
	static volatile SorcererNpc nobara;
	static volatile SorcererNpc megumi;
	static volatile CursedSpirit curseA;
	static volatile CursedSpirit curseB;
	/**
	 * Fake player made in the XP section. The faction, gift and ally checks in later sections and
	 * the cleanup in plan use it.
	 */
	static volatile net.neoforged.neoforge.common.util.FakePlayer rival;
	/**
	 * Name of the faction made for the player and the rival. While it is null, plan's cleanup
	 * skips leaving factions.
	 */
	static volatile String faction;
	/**
	 * Integer.MIN_VALUE marks "no ramp cell found". The ramp view returns null in that case, so no
	 * framing move is made for it.
	 */
	static volatile int rampCx = Integer.MIN_VALUE;
	static volatile int rampCz;
	static volatile boolean rampAlongX;
	// x0, z0, x1, z1, floors
	static volatile int[] building;
	/**
	 * Set when the population section sees one colony fighter targeting another.
	 */
	static volatile boolean sawFight;
	/**
	 * Collects each NPC that kill spawns and hurts; the kill section clears it first.
	 */
	static final List<Mob> KILLED = new ArrayList<>();

	// The city's base height and the size of its grid cells.
	static final int BASE = 64;
	/**
	 * One grid cell is 80 blocks, which is 5 chunks. That is why cell cx maps to chunks cx*5 to
	 * cx*5+4 in the loading loops below.
	 */
	static final int CELL = 80;

	/**
	 * Wraps a server-side action so an exception is logged and counted as a failed "step ran"
	 * check. A broken step therefore never stops the steps queued after it.
	 */
	static void server(java.util.function.Consumer<ServerPlayer> r) {
		R5AutoTest.server(p -> {
			try {
				r.accept(p);
			} catch (Exception e) {
				JJK.LOGGER.error("[R13] step failed", e);
				check("step ran", false, e.toString());
			}
		});
	}

	/**
	 * Each call adds exactly one to pass or fail and logs a PASS or FAIL line with the detail's
	 * string form.
	 */
	static void check(String what, boolean ok, Object detail) {
		if (ok) pass++;
		else fail++;
		JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
	}

	static void info(String what, Object detail) {
		JJK.LOGGER.info("[R13] info {} ({})", what, detail);
	}

	static MinecraftServer srv(ServerPlayer p) {
		return p.level().getServer();
	}

	static ServerLevel colony(ServerPlayer p) {
		return Colony.level(srv(p));
	}

	/** Puts the player's eye at {@code eye}, facing {@code target}. */
	static void look(ServerPlayer p, ServerLevel level, Vec3 eye, Vec3 target) {
		// Yaw follows the game's convention that 0 faces +z and 90 faces -x, hence atan2(-dx, dz).
		// Pitch is negated so a target above the eye gives a negative pitch. For example, a target
		// 10 blocks straight along +z gives yaw 0 and pitch 0.
		Vec3 d = target.subtract(eye);
		float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
		// Teleports the feet to eye height minus the player's eye height, so the camera ends
		// exactly at the requested eye point.
		p.teleportTo(level, eye.x, eye.y - p.getEyeHeight(), eye.z, java.util.Set.of(), yaw, pitch, true);
	}

	// The shared "frame, then shoot" run every view uses.
	static void view(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> shot, String name,
			java.util.function.Supplier<Vec3[]> where) {
		// Framing gets a delay of 50 and the shot a delay of 5, leaving time for the client to
		// render the new view first. If the supplier returns null, no move is made but the shot is
		// still taken from wherever the player is.
		step.accept(50, () -> server(p -> {
			Vec3[] v = where.get();
			if (v != null) look(p, colony(p), v[0], v[1]);
		}));
		step.accept(5, () -> shot.accept("r13_b14c_" + name));
	}

	/**
	 * The order matters. setup picks the gate that veils, entry and death use; entry records the
	 * way back that kills checks; xp creates the rival and faction that kills and the final
	 * cleanup need.
	 */
	public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
		step.accept(5, () -> command.accept("effect clear @s"));
		setup(step, command);
		generation(step, command, shot);
		veils(step, command, shot);
		entry(step, command, shot);
		inside(step, command, shot);
		exits(step, command, shot);
		xp(step);
		ffa(step, command, shot);
		population(step, command, shot);
		kills(step, command, shot);
		death(step, command, shot);
		// Writes two colony entries for fixed player ids in different dimensions, round-trips the
		// data and checks that kills, the way back, the dimension and the yaw all come back per
		// player.
		step.accept(5, () -> server(p -> {
			ColonyData d = ColonyData.get(srv(p));
			UUID a = UUID.fromString("00000000-0000-4000-8000-0000000c0101");
			UUID b = UUID.fromString("00000000-0000-4000-8000-0000000c0102");
			d.start(a, Level.OVERWORLD, new Vec3(10.5, 70, -20.5), 45f).kills = 3;
			d.start(b, Level.NETHER, new Vec3(-4.5, 80, 7.5), 90f).kills = 1;
			ColonyData back = d.roundTrip();
			ColonyData.Entry ea = back.entry(a);
			ColonyData.Entry eb = back.entry(b);
			check("colony data survives a save / load, per player (relog, restart, several players)",
					ea != null && eb != null && ea.kills == 3 && eb.kills == 1
							&& ea.back.distanceTo(new Vec3(10.5, 70, -20.5)) < 1e-6
							&& eb.dim == Level.NETHER && Math.abs(ea.yaw - 45f) < 1e-4,
					ea == null ? "a missing" : (ea.kills + "/" + (eb == null ? "b missing" : eb.kills + " " + eb.dim.identifier())));
			// Ends both fake entries so they don't stay in the saved colony data after the check.
			d.end(a);
			d.end(b);
			// Leave things as the next run expects: out of the colony, out of the faction.
			if (Colony.in(p)) Colony.out(p);
			if (faction != null) {
				Factions.get(srv(p)).leave(p);
				if (rival != null) Factions.get(srv(p)).leave(rival);
			}
		}));
		step.accept(5, () -> command.accept("gamemode survival @s"));
		step.accept(20, () -> JJK.LOGGER.info("[R13] b14_city DONE pass={} fail={}", pass, fail));
	}

	// --- 1. Setup ------------------------------------------------------------
	static void setup(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> command) {
		// Resets the player's colony state before anything else, so a run that stopped midway
		// doesn't leave them inside the colony or with an entry or answer already on record.
		step.accept(5, () -> server(p -> {
			MinecraftServer server = srv(p);
			if (Colony.in(p)) {
				info("left in the colony by an earlier run - taking them out", p.position());
				Colony.out(p);
				// The player is only moved back to the reset position when one is set; otherwise
				// Colony.out alone decides where they end up.
				if (DevAutoTest.resetPos != null) {
					BlockPos r = DevAutoTest.resetPos;
					p.teleportTo(server.overworld(), r.getX() + 0.5, r.getY(), r.getZ() + 0.5, java.util.Set.of(), 0f, 0f, true);
				}
			}
			// Clearing the entry, the agreed answer and the remembered side means the walk-in
			// later on has to ask again.
			ColonyData.get(server).end(p.getUUID());
			ColonyData.get(server).forgetAgreed(p.getUUID());
			Colony.forgetSide(p.getUUID());
			// Make sure the player is in the Culling Games.
			CullingGames g = CullingGames.get(server);
			// Joining is conditional so a player already in the games isn't joined twice.
			if (!g.in(p.getUUID())) g.join(p, false);
			SorcererData d = SorcererManager.data(p);
			info("test player", "awakened " + d.awakened() + " grade " + d.grade() + " fall-immune " + NoFallDamage.immune(p));
			check("the colony dimension exists", Colony.level(server) != null, Colony.DIMENSION.identifier());

			// The spawn tables.
			List<NpcKind> npcs = new ArrayList<>();
			List<SpiritKind> curses = new ArrayList<>();
			// wn and wc sum the pick weights of each table, and wSpecial sums the weight of curses
			// graded Special or above. The later check needs all curse weight to be Special, so
			// wSpecial == wc, with wc > 0 so an empty table fails.
			int wn = 0, wc = 0, wSpecial = 0;
			for (ColonySpawner.Pick pick : ColonySpawner.npcs()) {
				npcs.add(pick.npc());
				wn += pick.weight();
			}
			for (ColonySpawner.Pick pick : ColonySpawner.curses()) {
				curses.add(pick.curse());
				wc += pick.weight();
				if (pick.curse().grade.atLeast(Grade.SPECIAL)) wSpecial += pick.weight();
			}
			// Rejects any outbreak, Sukuna or stationary curse kind and the two named NPC kinds in
			// a single boolean.
			boolean noBosses = curses.stream().noneMatch(k -> k.isOutbreak()
					|| k == SpiritKind.SUKUNA || k.isStationary())
					&& !npcs.contains(NpcKind.RIKO) && !npcs.contains(NpcKind.KOGANE);
			check("spawn tables leave out the raid / End / one-off bosses and event entities", noBosses,
					npcs.size() + " npc kinds, " + curses.size() + " curse kinds");
			check("spawn tables hold the named and generic people and the disaster curses (v1.0.3.1 b16: no Fly Heads - Special Grade only)",
					npcs.containsAll(List.of(NpcKind.GOJO, NpcKind.YUTA, NpcKind.RYU, NpcKind.URO, NpcKind.GETO,
							NpcKind.STUDENT, NpcKind.CURSE_USER, NpcKind.GRADE_1))
							&& curses.containsAll(List.of(SpiritKind.JOGO, SpiritKind.HANAMI, SpiritKind.DAGON,
									SpiritKind.MAHITO, SpiritKind.KUROURUSHI))
							&& !curses.contains(SpiritKind.FLY_HEAD),
					"");
			check("16.53: every curse in the colony's table is Special Grade", wc > 0 && wSpecial == wc,
					wSpecial + " of " + wc + " curse weight");
			info("spawn tables", "npc weight " + wn + " over " + npcs.size() + " kinds; curse weight " + wc
					+ " over " + curses.size() + " kinds; Gojo "
					+ ColonySpawner.npcs().stream().filter(x -> x.npc() == NpcKind.GOJO).findFirst().map(x -> x.weight()).orElse(-1)
					+ ", Student " + ColonySpawner.npcs().stream().filter(x -> x.npc() == NpcKind.STUDENT).findFirst().map(x -> x.weight()).orElse(-1));

			// How many regions around the middle hold a barrier.
			ServerLevel ow = server.overworld();
			int n = 0, regions = 0;
			// Scans regions -6 to 6 on each axis, 13 x 13 = 169 regions. The check then needs
			// between 169/8 = 21 and 169/3 = 56 of them to hold a barrier.
			for (int rx = -6; rx <= 6; rx++)
				for (int rz = -6; rz <= 6; rz++) {
					regions++;
					if (ColonyVeils.at(ow, rx, rz) != null) n++;
				}
			check("16.53: colony barriers in about 1 in 4 of the 544-block squares (1 in 3-8)",
					n >= regions / 8 && n <= regions / 3,
					n + " of " + regions + " regions of 544");
			// The world spawn point must not fall inside any barrier.
			BlockPos sp = ow.getRespawnData().pos();
			check("...and never at the world spawn", ColonyVeils.containing(ow, Vec3.atCenterOf(sp)) == null, sp);

			// The test uses the barrier nearest the player.
			ColonyVeils.Gate best = null;
			// Keeps the gate whose center is nearest the player among those near returns within
			// 3000 blocks. With none, gate stays null and the later barrier steps return early.
			for (ColonyVeils.Gate g2 : ColonyVeils.near(ow, p.position(), 3000)) {
				if (best == null || g2.center().distanceTo(p.position()) < best.center().distanceTo(p.position()))
					best = g2;
			}
			gate = best;
			check("a barrier within 3000 blocks", best != null,
					best == null ? "none" : best.center() + " id " + best.id());
		}));
	}

	// --- 2. The city ---------------------------------------------------------
	static void generation(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
		// 12 x 12 chunks in one step at a random spot, timed by the wall clock and
		// by the city feature's own counters.
		step.accept(5, () -> server(p -> {
			// Uses a fresh random spot 150 to 549 chunks out on each axis, with random sign, so
			// the chunks are likely ungenerated and the timing covers real generation.
			ServerLevel c = colony(p);
			RandomSource r = RandomSource.create(System.nanoTime());
			int cx0 = (r.nextBoolean() ? 1 : -1) * (150 + r.nextInt(400));
			int cz0 = (r.nextBoolean() ? 1 : -1) * (150 + r.nextInt(400));
			// The city feature's counters are read before and after, so only the chunks and time
			// it adds during this loop are counted; WORST is zeroed so it holds this loop's
			// slowest chunk.
			long n0 = ColonyCityFeature.CHUNKS.get();
			long t0n = ColonyCityFeature.NANOS.get();
			ColonyCityFeature.WORST.set(0);
			long t0 = System.nanoTime();
			for (int dx = 0; dx < 12; dx++)
				for (int dz = 0; dz < 12; dz++)
					c.getChunk(cx0 + dx, cz0 + dz);
			long wall = System.nanoTime() - t0;
			long chunks = ColonyCityFeature.CHUNKS.get() - n0;
			// Average milliseconds per counted chunk, or -1 when the feature ran on none. That
			// case still fails because the check needs at least 100 chunks.
			double avg = chunks == 0 ? -1 : (ColonyCityFeature.NANOS.get() - t0n) / 1e6 / chunks;
			double worst = ColonyCityFeature.WORST.get() / 1e6;
			info("colony chunk generation", "144 chunks at chunk " + cx0 + "," + cz0 + " in "
					+ wall / 1_000_000 + " ms wall (" + String.format("%.1f", wall / 1e6 / 144)
					+ " ms per chunk, all stages); city feature " + chunks + " chunks, avg "
					+ String.format("%.2f", avg) + " ms, worst " + String.format("%.2f", worst) + " ms");
			check("city feature is fast (avg < 15 ms per chunk, worst < 80 ms)", chunks >= 100
					&& avg < 15 && worst < 80,
					String.format("%d chunks, avg %.2f ms, worst %.2f ms", chunks, avg, worst));
		}));
		// Load the chunks around the middle, three rows per step.
		for (int row = -9; row <= 9; row += 3) {
			// A final copy of the loop variable is needed for the lambda. Rows -9, -6, ... 9 cover
			// chunk x -9 to 11, each step loading 3 x 19 chunks.
			final int r0 = row;
			step.accept(2, () -> server(p -> {
				ServerLevel c = colony(p);
				for (int cx = r0; cx < r0 + 3; cx++)
					for (int cz = -9; cz <= 9; cz++)
						c.getChunk(cx, cz);
			}));
		}

		// The generation checks read blocks around the origin, which the row steps above have just
		// loaded.
		step.accept(5, () -> server(p -> {
			ServerLevel c = colony(p);
			long seed = c.getSeed();

			// The grid: a road along each road line.
			int roads = 0, cells = 0;
			for (int cx = -3; cx <= 2; cx++)
				for (int cz = -3; cz <= 2; cz++) {
					// Only cells whose road runs along z are sampled, and cz == 2 is skipped. A
					// road counts if the block 2 in from the cell edge at height BASE, halfway
					// along the cell, is one of the four concrete colours; 95% of sampled cells
					// must match.
					if (!ColonyCity.zRoad(seed, cx, cz) || cz == 2) continue;
					cells++;
					Block b = c.getBlockState(new BlockPos(cx * CELL + 2, BASE, cz * CELL + CELL / 2)).getBlock();
					if (b == Blocks.CONCRETE.gray() || b == Blocks.CONCRETE.black()
							|| b == Blocks.CONCRETE.white() || b == Blocks.CONCRETE.yellow()) roads++;
				}
			check("streets on the grid (a road on every road line)", cells > 10 && roads >= cells * 0.95,
					roads + "/" + cells);

			// The expressway along x at z 80, 18 up, and its piers.
			int d = 82;
			int deck = 0;
			for (int x = -CELL / 2; x <= CELL / 2; x++)
				if (!c.getBlockState(new BlockPos(x, d, 83)).isAir()) deck++;
			int piers = 0, pierSpots = 0;
			List<String> noPier = new ArrayList<>();
			// Pier spots run at x -41, -25, -9, 7, 23, 39, six in all. Light grey concrete must
			// stand on both median sides at y 68, and up to two spots may lack it.
			for (int x = -CELL / 2 - 1; x <= CELL / 2; x += 16) {
				pierSpots++;
				// The median: pier blocks at z 79 and z 81.
				if (c.getBlockState(new BlockPos(x, 68, 79)).is(Blocks.CONCRETE.lightGray())
						&& c.getBlockState(new BlockPos(x, 68, 81)).is(Blocks.CONCRETE.lightGray()))
					piers++;
				else noPier.add(x + ": " + c.getBlockState(new BlockPos(x, 68, 79)).getBlock()
						+ " / " + c.getBlockState(new BlockPos(x, 68, 81)).getBlock());
			}
			check("an expressway along x at z 80, deck 18 up",
					ColonyHighways.xLine(1) && deck >= 60.75, deck + "/" + (CELL + 1));
			check("its piers in the median every 16 blocks", piers >= pierSpots - 2,
					piers + "/" + pierSpots + " missing " + noPier);

			// The expressway along z at x 160, 28 up, and the overpass where it
			// crosses the other one.
			int hd = 92;
			// The crossing expressway's deck sits at BASE + 28 = 92 and is sampled along z at x
			// 163, with the same three-quarter threshold.
			int high = 0;
			for (int z = -CELL / 2; z <= CELL / 2; z++)
				if (!c.getBlockState(new BlockPos(163, hd, z)).isAir()) high++;
			check("an expressway along z at x 160, deck 28 up",
					ColonyHighways.zLine(2) && high >= 60.75, high + "/" + (CELL + 1));
			// At the crossing, the lower deck must be solid at x 164, the upper deck solid at x
			// 163, and the column at x 164 from y 83 up to 89 all air for the clearance.
			boolean under = !c.getBlockState(new BlockPos(164, d, 83)).isAir();
			boolean over = !c.getBlockState(new BlockPos(163, hd, 83)).isAir();
			boolean clear = true;
			for (int y = d + 1; y <= hd - 3; y++)
				if (!c.getBlockState(new BlockPos(164, y, 83)).isAir()) clear = false;
			check("the overpass: one deck over the other with clearance between", under && over && clear,
					"under " + under + " over " + over + " clear " + clear);

			// Plot kinds and heights: mid-rise or taller somewhere, a tower somewhere.
			int tall = 0, mid = 0, top = 0, n = 0;
			// Counts plot kinds per cell for the info line. plotKind must return 0 to 25, or the
			// array index throws.
			int[] kinds = new int[26];
			for (int cx = -3; cx <= 2; cx++)
				for (int cz = -3; cz <= 2; cz++) {
					n++;
					kinds[ColonyCity.plotKind(seed, cx, cz)]++;
					int h = 0;
					// Samples each cell every 4 blocks from 14 to 66 on both axes, 14 x 14 points,
					// skipping the edge strips where roads run.
					for (int x = 14; x <= CELL - 14; x += 4)
						for (int z = 14; z <= CELL - 14; z += 4) {
							int wx = cx * CELL + x, wz = cz * CELL + z;
							// Height of the first free block above the column, less BASE, is the
							// building height at that point; the cell keeps its largest. The 36
							// cells need at least 20% (8) reaching 20 and one reaching 44.
							int y = c.getChunk(wx >> 4, wz >> 4)
									.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx & 15, wz & 15) + 1;
							h = Math.max(h, y - BASE);
						}
					if (h >= 20) mid++;
					if (h >= 44) tall++;
					top = Math.max(top, h);
				}
			info("plot kinds " + java.util.Arrays.toString(ColonyAreas.KIND_NAMES), java.util.Arrays.toString(kinds));
			check("a city: some mid-rise or taller (20+), some towers (44+)",
					mid >= n * 0.2 && tall >= 1, mid + " mid-rise+, " + tall + " tall of " + n + " blocks, tallest " + top);

			// No chests or other block entities anywhere in the city.
			int chests = 0;
			// Counts block entities in the 19 x 19 loaded chunks around the middle; any at all
			// fails.
			for (int cx = -9; cx <= 9; cx++)
				for (int cz = -9; cz <= 9; cz++)
					chests += c.getChunk(cx, cz).getBlockEntities().size();
			check("no chests or other block entities in the city", chests == 0, chests);

			// The first apartment block found: count its balcony railings.
			int balcony = -1;
			String aptAt = "none";
			outer:
			for (int cx = -9; cx <= 8; cx++)
				for (int cz = -9; cz <= 8; cz++)
					if (ColonyCity.plotKind(seed, cx, cz) == 8) {
						// Loads the cell's 5 x 5 chunks first, because the scan below reads every
						// column of the 80 x 80 cell from BASE + 5 to BASE + 49.
						for (int dx = 0; dx < 5; dx++)
							for (int dz = 0; dz < 5; dz++)
								c.getChunk(cx * 5 + dx, cz * 5 + dz);
						// balcony stays -1 when no cell of kind 8 is found, so the check fails and
						// reports cell "none". Only the first such cell is counted before the
						// labelled break.
						balcony = 0;
						for (int x = 0; x < CELL; x++)
							for (int z = 0; z < CELL; z++) {
								BlockPos fp = new BlockPos(cx * CELL + x, BASE + 5, cz * CELL + z);
								for (int y = BASE + 5; y < BASE + 50; y++) {
									if (c.getBlockState(fp.relative(Direction.UP, y - fp.getY()))
											.is(Blocks.STAINED_GLASS_PANE.white())) balcony++;
								}
							}
						aptAt = cx + "," + cz;
						break outer;
					}
			check("an apartment block with balconies (railings)", balcony > 20, balcony + " railing panes in cell " + aptAt);

			// The interchange ramp nearest the middle: no step over half a block on
			// the way up to the deck.
			int bestD = Integer.MAX_VALUE;
			// Picks the ramp cell with the smallest cx² + cz² among cells -9 to 8, so a tie keeps
			// the first one found.
			for (int cx = -9; cx <= 8; cx++)
				for (int cz = -9; cz <= 8; cz++) {
					if (!ColonyHighways.rampCell(seed, cx, cz)) continue;
					int dd = cx * cx + cz * cz;
					if (dd < bestD) {
						bestD = dd;
						rampCx = cx;
						rampCz = cz;
						rampAlongX = true;
					}
				}
			// The sentinel left in place means no ramp cell in the searched area.
			if (rampCx == Integer.MIN_VALUE) {
				check("an interchange ramp near the middle", false, "none in 18 x 18 blocks");
			} else {
				// Load the ramp's cell and the chunks around it.
				for (int dx = -1; dx <= 5; dx++)
					for (int dz = -1; dz <= 2; dz++)
						c.getChunk(rampCx * 5 + dx, rampCz * 5 + dz);
				// The walk starts at prev = BASE + 2 = 66 and goes along cell-local x 12 to 71 at
				// z = cell z + 15, and the deck is at 82. Each column's surface is the first
				// non-air, non-fluid block found scanning down from 83; BASE is used when none is
				// found.
				int deckY = 82;
				double prev = BASE + 2, maxStep = 0, last = 0;
				for (int a = 12; a <= 71; a++) { // cell-local x along the ramp
					int x = rampCx * CELL + a, z = rampCz * CELL + CELL / 2 - 25;
					double h = BASE;
					for (int y = deckY + 1; y >= BASE; y--) {
						BlockState s = c.getBlockState(new BlockPos(x, y, z));
						// Fluids are skipped so water or lava isn't taken as the ramp surface.
						if (!s.isAir() && s.getFluidState().isEmpty()) {
							// A bottom slab is half a block.
							h = y + (s.getBlock() instanceof SlabBlock && s.getValue(SlabBlock.TYPE) == SlabType.BOTTOM ? 0.5 : 1);
							break;
						}
					}
					// Only rises count as steps: a bottom slab at 66 after a surface of 66 gives
					// 66.5, a step of 0.5. A descent gives a negative value and never raises
					// maxStep.
					maxStep = Math.max(maxStep, h - prev);
					prev = h;
					last = h;
				}
				// Where the ramp meets the deck there is a gap in the parapet.
				BlockPos gapAt = new BlockPos(rampCx * CELL + 67, deckY + 1, rampCz * CELL + 7);
				// Passing needs the largest rise at most 0.51, the last column at 82.9 or higher,
				// and air at the parapet gap at cell-local (67, 7) one above the deck.
				check("an interchange ramp: no step above half a block, up to the deck, through a gap in the parapet",
						maxStep <= 0.51 && last >= deckY + 0.9 && c.getBlockState(gapAt).isAir(),
						"cell " + rampCx + "," + rampCz + " max step " + maxStep + " top " + last + " deck " + (deckY + 1));
			}

			// A building of 4+ floors standing on the ground, for the interior shot.
			for (int cx = -2; cx <= 2 && building == null; cx++)
				for (int cz = -2; cz <= 1 && building == null; cz++)
					for (ColonyBuildings.Bldg b : ColonyCity.buildings(seed, cx, cz))
						if (b.floors() >= 4 && b.type() == 0 && b.y0() == BASE + 1) {
							// Takes the first building with at least 4 floors, type 0 and floor at
							// BASE + 1. The inner break leaves only the for-each; the two outer
							// loops stop on building != null.
							building = new int[]{b.x0(), b.z0(), b.x1(), b.z1(), b.floors()};
							break;
						}
			info("interior building", building == null ? "none" : Arrays.toString(building));
		}));

		// Spectator mode lets the camera be placed in the air and inside blocks for the views
		// below.
		step.accept(5, () -> command.accept("gamemode spectator @s"));
		// A first look over the city, then time for the client to load what it sees.
		step.accept(5, () -> server(p -> look(p, colony(p),
				new Vec3(-40, 150, -80), new Vec3(160, 70, 80))));
		// An empty step that only spends time while the client loads the area seen from the first
		// viewpoint.
		step.accept(80, () -> {});
		view(step, shot, "aerial_crossing", ()
				-> new Vec3[]{new Vec3(70, 134, -20), new Vec3(160, 78, 80)});
		view(step, shot, "aerial_se", ()
				-> new Vec3[]{new Vec3(300, 150, 260), new Vec3(150, 72, 90)});
		view(step, shot, "aerial_overpass", ()
				-> new Vec3[]{new Vec3(122, 108, 124), new Vec3(160, 84, 80)});
		view(step, shot, "deck", ()
				-> new Vec3[]{new Vec3(40, 84.6, 83.5), new Vec3(150, 84, 83.5)});
		view(step, shot, "under_deck", ()
				-> new Vec3[]{new Vec3(60, 67, 85.5), new Vec3(120, 72, 78.5)});
		view(step, shot, "overpass", () -> new Vec3[]{new Vec3(120, 84.6, 82.5), new Vec3(170, 92, 82.5)});
		view(step, shot, "street", ()
				-> new Vec3[]{new Vec3(3.5, 66.6, -22), new Vec3(3.5, 68, 40)});
		// Frames the ramp cell chosen above; with no ramp the supplier returns null and the shot
		// is taken unmoved.
		view(step, shot, "ramp",
				() -> rampCx == Integer.MIN_VALUE ? null : new Vec3[]{
						new Vec3(rampCx * CELL + 2, 74, rampCz * CELL + CELL / 2),
						new Vec3(rampCx * CELL + CELL / 2, 73, rampCz * CELL + 15)});
		// Reads building once into a local, because the field is volatile and could in principle
		// change between reads. The eye is placed 9.6 above BASE near one corner, looking toward
		// the far corner.
		view(step, shot, "interior", () -> {
			int[] b = building;
			return b == null ? null : new Vec3[]{
					new Vec3(b[0] + 3.5, BASE + 9.6, b[1] + 4.5),
					new Vec3(b[2] - 2, BASE + 8, b[3] - 2)};
		});
	}

	/** A ground point {@code signed} blocks outside the barrier (negative: inside), at {@code angle} round its center. */
	static Vec3 gatePoint(ServerLevel ow, ColonyVeils.Gate g, double signed, double angle) {
		// The radius is 64 plus signed, so the barrier's curtain is taken to lie 64 blocks out.
		// For example, signed 22 gives a point 86 blocks from the center and signed -2 a point 62
		// blocks out, just inside.
		Vec3 c = g.center();
		double r = 64.0 + signed;
		int x = (int) Math.floor(c.x + Math.cos(angle) * r);
		int z = (int) Math.floor(c.z + Math.sin(angle) * r);
		// The chunk is loaded before the heightmap lookup so the height comes from the real
		// terrain.
		ow.getChunk(x >> 4, z >> 4);
		int y = ow.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		return new Vec3(x + 0.5, y, z + 0.5);
	}

	// --- 3. The barrier ------------------------------------------------------
	static void veils(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
		// Load the land around the barrier and look at it from far off.
		step.accept(5, () -> server(p -> {
			// Returns when setup found no gate; every later barrier step does the same.
			ColonyVeils.Gate g = gate;
			if (g == null) return;
			ServerLevel ow = srv(p).overworld();
			Vec3 c = g.center();
			// Loads 13 x 13 chunks shifted 9 chunks toward -x. The camera sits 150 blocks west of
			// the center, about 9.4 chunks, so the loaded area centers on it.
			for (int dx = -6; dx <= 6; dx++)
				for (int dz = -6; dz <= 6; dz++)
					ow.getChunk(((int) c.x >> 4) + dx - 9, ((int) c.z >> 4) + dz);
			look(p, ow, new Vec3(c.x - 150, c.y + 30, c.z + 12),
					c.add(0, 18, 0));
		}));
		// Waits so the client can receive the barrier before the client-side check.
		step.accept(100, () -> {});
		step.accept(5, () -> {
			ColonyVeils.Gate g = gate;
			// Runs on the client side without server(). It passes only if the client's veil list
			// holds the gate's id marked as sealed.
			boolean known = g != null && VeilClient.veils().stream().anyMatch(v -> v.id == g.id() && v.sealed());
			check("the client draws the barrier (synced as a sealed veil)", known,
					g == null ? "no gate" : VeilClient.veils().size() + " veils");
		});
		step.accept(5, () -> shot.accept("r13_b14c_veil_far"));

		step.accept(40, () -> server(p -> {
			ColonyVeils.Gate g = gate;
			if (g == null) return;
			ServerLevel ow = srv(p).overworld();
			// Views from 22 blocks outside the curtain, at the same fixed angle that all the
			// gatePoint calls in this test use.
			Vec3 at = gatePoint(ow, g, 22, 2.827433388230814);
			look(p, ow, at.add(0, 7, 0), g.center().add(0, 14, 0));
		}));
		// Closer, from just outside the barrier.
		step.accept(5, () -> shot.accept("r13_b14c_veil_near"));
	}

	// --- 4. The walk-in ------------------------------------------------------
	static void entry(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
		step.accept(5, () -> command.accept("gamemode survival @s"));
		// Out of the games, just outside the barrier: a non-participant walks on
		// through.
		step.accept(10, () -> server(p -> {
			ColonyVeils.Gate g = gate;
			if (g == null) return;
			// Removes the player from the games and syncs, so the next walk is made as a
			// non-participant.
			CullingGames.get(srv(p)).remove(p.getUUID());
			CullingGames.get(srv(p)).sync(p);
			ServerLevel ow = srv(p).overworld();
			// Starts 5 blocks outside, then a later step moves them 2 blocks inside, so the move
			// crosses the curtain.
			Vec3 at = gatePoint(ow, g, 5, 2.827433388230814);
			p.teleportTo(ow, at.x, at.y, at.z, java.util.Set.of(), 0f, 0f, true);
		}));
		step.accept(10, () -> server(p -> {
			ColonyVeils.Gate g = gate;
			if (g == null) return;
			Vec3 at = gatePoint(srv(p).overworld(), g, -2, 2.827433388230814);
			p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
		}));
		step.accept(20, () -> server(p -> {
			ColonyVeils.Gate g = gate;
			if (g == null) { check("a barrier to test", false, ""); return; }
			// A non-participant passes if they are not in the colony, their bounding-box center is
			// inside the gate, and no prompt is pending (prompted 0).
			boolean through = !Colony.in(p) && g.contains(p.getBoundingBox().getCenter())
					&& Colony.prompted(p) == 0;
			check("a non-participant walks on through the barrier (not stopped, not taken in)", through,
					p.level().dimension().identifier() + " "
							+ String.format("%.1f", g.signed(p.getBoundingBox().getCenter())) + " from the curtain");
			// Join the games for the rest of the run.
			CullingGames.get(srv(p)).join(p, false);
			// Rejoins and syncs, so the next walk is made as a participant.
			CullingGames.get(srv(p)).sync(p);
		}));
		// A participant walks into the barrier: stopped, and asked first.
		step.accept(10, () -> server(p -> {
			ColonyVeils.Gate g = gate;
			if (g == null) return;
			Vec3 at = gatePoint(srv(p).overworld(), g, -2, 2.827433388230814);
			p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
		}));
		step.accept(10, () -> server(p -> {
			ColonyVeils.Gate g = gate;
			if (g == null) return;
			// Passes if the participant is still outside the colony and the pending prompt names
			// this gate's id.
			check("a participant walking into the barrier is stopped and asked first",
					!Colony.in(p) && Colony.prompted(p) == g.id(), "prompted " + Colony.prompted(p));
			// Answers yes on the server directly. The entry screen, if open, is closed through the
			// client's execute so the close runs on the client thread.
			Colony.answer(p, g.id(), true);
			// Answered for them; close the entry screen if it opened.
			if (net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof com.melberel.jjk.colony.client.ColonyEntryScreen)
				net.minecraft.client.Minecraft.getInstance().execute(() -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(null));
		}));

		// --- 5. The fall ----------------------------------------------------------
		step.accept(10, () -> server(p -> {
			ColonyVeils.Gate g = gate;
			if (g == null) return;
			info("flying before the walk-in", p.getAbilities().flying);
			Vec3 at = gatePoint(srv(p).overworld(), g, -2, 2.827433388230814);
			p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
		}));
		boolean[] seen = {false};
		// Twenty steps of delay 1 poll for the first moment the player is inside; the seen flag
		// stops further recording.
		for (int i = 0; i < 20; i++)
			step.accept(1, () -> {
				if (!seen[0]) server(p -> {
					if (Colony.in(p) && !seen[0]) {
						seen[0] = true;
						dropAt = p.position();
					}
				});
			});
		step.accept(2, () -> server(p -> {
			Vec3 at = dropAt;
			ColonyData.Entry e = ColonyData.get(srv(p)).entry(p.getUUID());
			// Landing is only counted when a drop position was recorded, which means a poll caught
			// the player inside.
			check("a participant walking into the barrier lands in the colony", Colony.in(p) && at != null,
					p.level().dimension().identifier());
			// The drop must be above y 265 and within the drop radius plus one block of the colony
			// origin, measured flat.
			check("in the sky (y 275) within colonyDropRadius (5000) of 0, 0",
					at != null && at.y > 265.0 && Math.hypot(at.x, at.z) <= Colony.dropRadius() + 1, at);
			entryBack = e == null ? null : e.back;
			ColonyVeils.Gate g = gate;
			// The way back is measured one block up and must be more than 1 block outside the
			// curtain; it is kept in entryBack for the Leave check.
			check("the way back is outside the barrier",
					e != null && g != null && g.signed(e.back.add(0, 1, 0)) > 1.0,
					e == null ? "no entry" : e.back + " "
							+ (g == null ? "" : String.format("%.1f", g.signed(e.back.add(0, 1, 0)))));
			fallY = p.getY();
		}));
		// Shortly after the drop: really falling, nothing slowing it.
		step.accept(15, () -> server(p -> check("a real fall: no slow falling, dropping",
				!p.hasEffect(net.minecraft.world.effect.MobEffects.SLOW_FALLING) && p.getY() < fallY - 3,
				String.format("%.1f -> %.1f", fallY, p.getY()))));
		// A shot while falling.
		step.accept(5, () -> shot.accept("r13_b14c_falling"));
		step.accept(100, () -> {});
	}

	// --- 6. Inside -----------------------------------------------------------
	static void inside(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
		step.accept(5, () -> server(p -> {
			// Below y 170 and alive means the fall ended on the ground without killing them. The
			// player is then moved to x 2.5 (80/32 is 2 in integer division), z -20.5, one above
			// BASE.
			check("landed alive", p.isAlive() && p.getY() < 170.0,
					String.format("y %.1f health %.1f", p.getY(), p.getHealth()));
			p.teleportTo(colony(p), CELL / 32 + 0.5, BASE + 1, -20.5, java.util.Set.of(), 0f, 10f, true);
		}));
		step.accept(20, () -> {
			// Reads the client's HUD state; "0 / 5" means no kills yet out of a quota of 5.
			check("the HUD shows the colony and the kill count",
					ColonyClient.drawn && ColonyClient.shown.contains("0 / 5"), ColonyClient.shown);
			shot.accept("r13_b14c_hud");
		});

		// --- 7. The UI --------------------------------------------------------------
		// A real boss-bar owner: Yuta, with the player added to his bar.
		step.accept(5, () -> server(p -> {
			// Cleared first, so any entry found later comes from this step's spawn.
			NpcBossBars.DRAWN.clear();
			// Yuta is held without AI so he stays put. His private boss event is reached by
			// reflection, made visible and given the player, so the bar is really sent to the
			// client.
			SorcererNpc y = NpcSetup.type(NpcKind.YUTA).spawn(colony(p),
					BlockPos.containing(p.position().add(5, 0, 5)), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
			nobara = y;
			if (y == null) return;
			y.setNoAi(true);
			try {
				java.lang.reflect.Field f = SorcererNpc.class.getDeclaredField("bossEvent");
				f.setAccessible(true);
				net.minecraft.server.level.ServerBossEvent ev = (net.minecraft.server.level.ServerBossEvent) f.get(y);
				ev.setVisible(true);
				ev.addPlayer(p);
			} catch (ReflectiveOperationException | RuntimeException e) {
				info("boss event", e.toString());
			}
		}));
		// Looks in the client boss overlay's private event map for Yuta's UUID as a key. Passing
		// needs the bar received, at least one bar skipped by the colony HUD, and Yuta not among
		// the bars drawn.
		step.accept(30, () -> {
			SorcererNpc y = nobara;
			// Receiving is not drawing: the bar reaches the client, the boss-bar
			// layer is what the colony skips.
			boolean received = false;
			try {
				net.minecraft.client.gui.components.BossHealthOverlay overlay =
						net.minecraft.client.Minecraft.getInstance().gui.hud.getBossOverlay();
				java.lang.reflect.Field f = net.minecraft.client.gui.components.BossHealthOverlay.class.getDeclaredField("events");
				f.setAccessible(true);
				received = y != null && ((java.util.Map<?, ?>) f.get(overlay)).containsKey(y.getUUID());
			} catch (ReflectiveOperationException | RuntimeException e) {
				info("boss overlay", e.toString());
			}
			int hidden = ColonyClient.bossBarsHidden;
			boolean drawn = y != null && NpcBossBars.DRAWN.containsKey(y.getUUID());
			check("no boss bars in the colony (Yuta's bar reaches the client, the layer is skipped)",
					received && hidden > 0 && !drawn,
					"received " + received + " skipped " + hidden + " drawn " + drawn);
		});
		step.accept(5, () -> shot.accept("r13_b14c_no_bossbar"));
		// Discards the Yuta NPC and clears the slot before the free-for-all section reuses it.
		step.accept(5, () -> server(p -> { if (nobara != null) nobara.discard(); nobara = null; }));
	}

	// --- 8. Leaving ------------------------------------------------------------
	static void exits(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
		step.accept(5, () -> server(p -> {
			ServerLevel ow = srv(p).overworld();
			// A plain teleport to the overworld is made first; the player must still be in the
			// colony after it.
			p.teleportTo(ow, 0.5, 100, 0.5, java.util.Set.of(), 0f, 0f, true);
			check("dimension travel out is blocked (any mod's teleport)", Colony.in(p), p.level().dimension().identifier());
			net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl pearl =
					EntityTypes.ENDER_PEARL.create(colony(p), net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
			// Teleport events are built and posted by hand: a pearl landing at x 860, a pearl at x
			// 10 and chorus fruit to z 820. None may be cancelled, and Colony.bound() must be 0.
			double past = 860.0;
			net.minecraft.world.phys.BlockHitResult hit = net.minecraft.world.phys.BlockHitResult.miss(
					new Vec3(past, BASE + 6, 0.5), Direction.UP, BlockPos.containing(past, BASE + 6, 0));
			net.neoforged.neoforge.event.entity.EntityTeleportEvent.EnderPearl out =
					new net.neoforged.neoforge.event.entity.EntityTeleportEvent.EnderPearl(
							p, past, BASE + 6, 0.5, pearl, 0f, hit);
			net.neoforged.neoforge.event.entity.EntityTeleportEvent.EnderPearl in =
					new net.neoforged.neoforge.event.entity.EntityTeleportEvent.EnderPearl(
							p, 10.0, BASE + 6, 0.5, pearl, 0f, hit);
			net.neoforged.neoforge.event.entity.EntityTeleportEvent.ItemConsumption chorus =
					new net.neoforged.neoforge.event.entity.EntityTeleportEvent.ItemConsumption(
							p, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CHORUS_FRUIT), 0.5, BASE + 6, 820.0);
			net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(out);
			net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(in);
			net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(chorus);
			// Travel inside the colony is not restricted: neither the pearls nor the
			// chorus fruit are cancelled.
			check("16.53: no inner barrier - an ender pearl past the old 800 ring isn't cancelled (nor one near the middle)",
					Colony.bound() == 0 && !out.isCanceled() && !in.isCanceled(),
					out.isCanceled() + " / " + in.isCanceled());
			check("16.53: ...nor chorus fruit past it", !chorus.isCanceled(), "");

			// A real bed block, right-clicked: in the colony it neither sets the
			// spawn nor lets them sleep.
			BlockPos bed = BlockPos.containing(p.position()).offset(2, 0, 0);
			// Places a red bed facing east, foot 2 blocks east of the player and head one further,
			// with flag 3 so neighbours update and clients see it.
			net.minecraft.world.level.block.state.BlockState foot = Blocks.BED.red().defaultBlockState()
					.setValue(net.minecraft.world.level.block.BedBlock.FACING, Direction.EAST)
					.setValue(net.minecraft.world.level.block.BedBlock.PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT);
			colony(p).setBlock(bed, foot, 3);
			colony(p).setBlock(bed.east(), foot.setValue(net.minecraft.world.level.block.BedBlock.PART,
					net.minecraft.world.level.block.state.properties.BedPart.HEAD), 3);
			// Compares the respawn config before and after the click. The check fails only if the
			// player sleeps or the new respawn config points into the colony dimension.
			ServerPlayer.RespawnConfig before = p.getRespawnConfig();
			colony(p).getBlockState(bed).useWithoutItem(colony(p), p,
					new net.minecraft.world.phys.BlockHitResult(Vec3.atCenterOf(bed), Direction.UP, bed, false));
			ServerPlayer.RespawnConfig after = p.getRespawnConfig();
			check("a bed in the colony neither sleeps nor sets the spawn",
					!p.isSleeping() && (after == null || after.respawnData().dimension() != Colony.DIMENSION),
					(after == null ? "no spawn" : after.respawnData().dimension().identifier())
							+ " (was " + (before == null ? "none" : before.respawnData().dimension().identifier()) + ")");
			// Removes both bed halves so they don't stay in the city.
			colony(p).setBlock(bed, Blocks.AIR.defaultBlockState(), 3);
			colony(p).setBlock(bed.east(), Blocks.AIR.defaultBlockState(), 3);

			// A nether portal at the player's feet.
			BlockPos feet = BlockPos.containing(p.position());
			net.minecraft.world.level.block.state.BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState();
			// Flag 18 sends the change to clients and skips neighbour shape updates, so the
			// frameless portal blocks are placed as they are.
			colony(p).setBlock(feet, portal, 18);
			colony(p).setBlock(feet.above(), portal, 18);
		}));
		// The long delay gives the portal time to act before checking that the player is still
		// inside.
		step.accept(130, () -> server(p -> {
			check("a nether portal doesn't take them out", Colony.in(p), p.level().dimension().identifier());
			// Clean the portal up.
			BlockPos feet = BlockPos.containing(p.position());
			// Clears portal blocks from one below to two above the feet, in case the player moved.
			for (int dy = -1; dy <= 2; dy++)
				if (colony(p).getBlockState(feet.above(dy)).is(Blocks.NETHER_PORTAL))
					colony(p).setBlock(feet.above(dy), Blocks.AIR.defaultBlockState(), 18);

			// Out past the old 800 ring.
			ServerLevel colony = colony(p);
			// Chunk 50 covers x 800 to 815, so the target at x 805.5 is loaded before the
			// teleport.
			colony.getChunk(50, 0);
			p.connection.teleport(805.5, BASE + 20, 0.5, 90f, 0f);
		}));
		step.accept(10, () -> server(p -> {
			// Passes if the player is still in the colony and more than 800 blocks from the bound
			// center, which means nothing pushed them back.
			check("16.53: no inner barrier - walking past the old 800 ring isn't pushed back (still in the colony)",
					Colony.in(p) && p.position().distanceTo(Colony.BOUND_CENTER) > 800,
					String.format("%.1f from the middle", p.position().distanceTo(Colony.BOUND_CENTER)));
		}));

		// Spectator mode is used for the framing and switched back to survival right after.
		step.accept(5, () -> command.accept("gamemode spectator @s"));
		view(step, shot, "barrier", () -> new Vec3[]{
				new Vec3(720, 104, -30),
				new Vec3(810, 94, 20)});
		step.accept(5, () -> command.accept("gamemode survival @s"));
		// Returns the player to the usual spot near the colony origin for the next sections.
		step.accept(5, () -> server(p ->
				p.teleportTo(colony(p), CELL / 32 + 0.5, BASE + 1, -20.5, java.util.Set.of(), 0f, 10f, true)));
	}

	// --- 9. XP -----------------------------------------------------------------
	static void xp(java.util.function.BiConsumer<Integer, Runnable> step) {
		step.accept(5, () -> server(p -> {
			MinecraftServer server = srv(p);
			ServerLevel ow = server.overworld();
			// A fake player with a fixed id, placed at y 100 over the origin and given an awakened
			// level of 25 so it can take part in the games.
			rival = net.neoforged.neoforge.common.util.FakePlayerFactory.get(ow,
					new com.mojang.authlib.GameProfile(
							UUID.fromString("1b2c3d4e-0000-4000-8000-0000000c0103"), "ColonyRival"));
			rival.setPos(0.5, BASE + 36, 0.5);
			SorcererData d = SorcererManager.data(rival);
			d.setAwakened(true);
			d.setLevel(25);
			CullingGames g = CullingGames.get(server);
			g.join(rival, false);
			// Both start at 20 levels, so a gift that went through would show as a changed level.
			p.setExperienceLevels(20);
			rival.setExperienceLevels(20);
			// The gifts and bounties go both ways, because the player is inside the colony and the
			// rival is not.
			boolean outGift = g.give(p, rival, 5);
			boolean inGift = g.give(rival, p, 5);
			boolean outBounty = Bounties.get(server).place(p, rival, 1);
			boolean inBounty = Bounties.get(server).place(rival, p, 1);
			check("no XP gift out of the colony", !outGift && p.experienceLevel == 20, "levels " + p.experienceLevel);
			check("no XP gift to someone in the colony", !inGift && rival.experienceLevel == 20, "levels " + rival.experienceLevel);
			check("no bounty from or on someone in the colony", !outBounty && !inBounty, outBounty + " / " + inBounty);
			// Colony.xpBlocker must give a reason in both directions and null when the other side
			// is null.
			check("Colony.xpBlocker names both directions",
					Colony.xpBlocker(p, rival) != null && Colony.xpBlocker(rival, p) != null
							&& Colony.xpBlocker(rival, null) == null, "");

			// In the colony even faction mates are fair game.
			Factions f = Factions.get(server);
			// Both leave any faction first so create, invite and accept can all succeed.
			f.leave(p);
			f.leave(rival);
			// A name based on the clock is used so a name left over from a run that stopped early
			// doesn't block create.
			faction = "Colony" + System.nanoTime() % 100000;
			boolean made = f.create(p, faction) && f.invite(p, rival) && f.accept(rival, faction);
			check("in the colony, faction mates aren't allies (players are fair game too)",
					made && !Factions.allies(p, rival), "made " + made);
		}));
	}

	// --- 10. Free-for-all -------------------------------------------------------------
	static void ffa(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
		step.accept(5, () -> command.accept("gamemode spectator @s"));
		step.accept(5, () -> server(p -> {
			ServerLevel ow = srv(p).overworld();
			ServerLevel c = colony(p);
			// Relations first, by hand, outside: two sorcerers are allies, two wild
			// curses are friends.
			SorcererNpc n0 = NpcSetup.type(NpcKind.NOBARA).create(ow, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
			// These four are only created, not spawned, in the overworld. They serve as a control
			// for the normal relations outside the colony.
			SorcererNpc m0 = NpcSetup.type(NpcKind.MEGUMI).create(ow, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
			CursedSpirit a0 = ModEntities.spirit(SpiritKind.BIG_MOUTH).create(ow, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
			CursedSpirit b0 = ModEntities.spirit(SpiritKind.BIG_MOUTH).create(ow, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
			check("control: outside, sorcerers don't hunt each other and wild curses are friends",
					!NpcRelations.hunts(n0, m0) && NpcRelations.protects(n0, m0) && a0.isFriend(b0), "");

			// Four spawns inside the colony.
			BlockPos at = new BlockPos(2, BASE + 1, 30);
			// The NPCs are placed 6 blocks apart at z 30 and 36, and the curses near z 0 and -4,
			// so each pair is close enough to notice each other.
			nobara = NpcSetup.type(NpcKind.NOBARA).spawn(c, at, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
			megumi = NpcSetup.type(NpcKind.MEGUMI).spawn(c, at.offset(0, 0, 6), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
			curseA = ModEntities.spirit(SpiritKind.RAINBOW_DRAGON).spawn(c, at.offset(0, 0, -30), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
			curseB = ModEntities.spirit(SpiritKind.RAINBOW_DRAGON).spawn(c, at.offset(3, 0, -34), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
			check("in the colony: sorcerers hunt each other and players, nobody protects anyone",
					nobara != null && megumi != null && NpcRelations.hunts(nobara, megumi)
							&& !NpcRelations.protects(nobara, megumi) && NpcRelations.hunts(megumi, nobara), "");
			// A Geto NPC is created only as the argument to disasterCamp; it is never spawned.
			check("in the colony: wild curses aren't friends (no disaster-curse camp either)",
					curseA != null && curseB != null && !curseA.isFriend(curseB)
							&& !NpcRelations.disasterCamp(curseA, NpcSetup.type(NpcKind.GETO)
									.create(c, net.minecraft.world.entity.EntitySpawnReason.COMMAND)), "");
			// The camera goes to (12, 70, 12), that is CELL/32 + 10, looking toward the NPCs.
			look(p, c, new Vec3(CELL / 32 + 10, BASE + 6, CELL / 32 + 10),
					new Vec3(2.0, 65.5, 26.0));
		}));
		// They find the fight themselves.
		boolean[] npcFight = {false};
		boolean[] curseFight = {false};
		// Up to 40 polls of delay 10 each. A pair counts as fighting on a target, a last attacker
		// or, for the sorcerers, either one's death.
		for (int i = 0; i < 40; i++)
			step.accept(10, () -> {
				// Once both fights are seen, the remaining polls do nothing.
				if (npcFight[0] && curseFight[0]) return;
				server(p -> {
					if (nobara != null && megumi != null
							&& (nobara.getTarget() == megumi || megumi.getTarget() == nobara
							|| nobara.getLastHurtByMob() == megumi || megumi.getLastHurtByMob() == nobara
							|| !nobara.isAlive() || !megumi.isAlive())) npcFight[0] = true;
					if (curseA != null && curseB != null
							&& (curseA.getTarget() == curseB || curseB.getTarget() == curseA
							|| curseA.getLastHurtByMob() == curseB || curseB.getLastHurtByMob() == curseA))
						curseFight[0] = true;
				});
			});
		step.accept(5, () -> {
			check("two sorcerers (normally allies) fight each other in the colony", npcFight[0], "");
			check("two wild curses fight each other in the colony", curseFight[0], "");
		});
		// A shot of Nobara, or of where she was.
		step.accept(5, () -> server(p -> {
			SorcererNpc n = nobara;
			// Falls back to near her spawn point when Nobara is gone.
			Vec3 c = n != null && n.isAlive() ? n.position() : new Vec3(2, BASE + 1, 32);
			look(p, colony(p), c.add(7, 4, -6), c.add(0, 1.2, 2));
		}));
		step.accept(5, () -> shot.accept("r13_b14c_ffa_sorcerers"));
		step.accept(5, () -> server(p -> {
			// Discards all four so they don't join the population section's count.
			for (Entity e : new Entity[]{nobara, megumi, curseA, curseB})
				if (e != null) e.discard();
		}));
	}

	// --- 11. Population + perf ---------------------------------------------------------
	static void population(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
		// Creative mode and resistance keep the player from dying while the colony fills with
		// fighters around them.
		step.accept(5, () -> command.accept("gamemode creative @s"));
		step.accept(5, () -> command.accept("effect give @s resistance infinite 4 true"));
		step.accept(5, () -> server(p ->
				p.teleportTo(colony(p), CELL / 32 + 0.5, BASE + 1, -20.5, java.util.Set.of(), 0f, 10f, true)));
		// Wait for the colony's fighters to turn up and run into each other.
		boolean[] fight = {false};
		// Up to 30 polls of delay 20, each scanning colony fighters within 80 blocks for one that
		// targets another fighter and not the player.
		for (int i = 0; i < 30; i++)
			step.accept(20, () -> {
				if (fight[0]) return;
				server(p -> {
					for (LivingEntity e : colony(p).getEntitiesOfClass(LivingEntity.class,
							p.getBoundingBox().inflate(80), ColonySpawner::fighter)) {
						if (e instanceof Mob m && m.getTarget() != null && m.getTarget() != p
								&& ColonySpawner.fighter(m.getTarget())) {
							fight[0] = true;
							sawFight = true;
							info("fighters at it", m.getName().getString() + " -> " + m.getTarget().getName().getString());
						}
					}
				});
			});
		step.accept(5, () -> server(p -> {
			ServerLevel c = colony(p);
			List<LivingEntity> near = c.getEntitiesOfClass(LivingEntity.class,
					p.getBoundingBox().inflate(80), ColonySpawner::fighter);
			boolean allowed = true;
			StringBuilder kinds = new StringBuilder();
			// Goes over every entity in the colony level and picks out those whose persistent data
			// carries the jjk_colony flag. It logs their kinds and marks a failure on any curse
			// kind the spawner disallows and on the two named NPC kinds.
			for (Entity e : c.getAllEntities()) {
				if (!e.getPersistentData().getBooleanOr("jjk_colony", false)) continue;
				if (e instanceof CursedSpirit cs && !ColonySpawner.curseAllowed(cs.kind())) allowed = false;
				if (e instanceof SorcererNpc n && (n.kind() == NpcKind.RIKO || n.kind() == NpcKind.KOGANE)) allowed = false;
				kinds.append(e instanceof SorcererNpc n ? n.kind().id
						: e instanceof CursedSpirit cs ? cs.kind().id : e.getName().getString()).append(' ');
			}
			check("the colony fills with fighters around the player", ColonySpawner.spawned > 0 && !near.isEmpty(),
					ColonySpawner.spawned + " made, " + near.size() + " near: " + kinds);
			// The cap is checked only within 80 blocks of the player, with a slack of two.
			check("the population cap holds (near the player <= cap + 2)", near.size() <= ColonySpawner.cap() + 2,
					near.size() + " / " + ColonySpawner.cap());
			check("only allowed kinds turn up", allowed, kinds);
			check("the colony's fighters fight each other", fight[0], "");

			info("server tick time in the colony",
					String.format("%.1f ms (smoothed)", srv(p).getCurrentSmoothedTickTime()));
			// 50 ms is the tick budget at 20 ticks per second.
			check("server tick time stays under 50 ms with the colony populated",
					srv(p).getCurrentSmoothedTickTime() < 50.0f,
					String.format("%.1f ms", srv(p).getCurrentSmoothedTickTime()));

			// Close in on a fighter for the next shot.
			LivingEntity focus = null;
			// Takes the last nearby mob with a non-player target, otherwise the first nearby
			// fighter. Spectator mode is set directly so the camera can be placed freely.
			for (LivingEntity e : near)
				if (e instanceof Mob m && m.getTarget() != null && m.getTarget() != p) focus = e;
			if (focus == null && !near.isEmpty()) focus = near.getFirst();
			if (focus != null) {
				p.setGameMode(GameType.SPECTATOR);
				look(p, c, focus.position().add(8, 5, 8), focus.position().add(0, 1, 0));
			}
		}));
		step.accept(10, () -> shot.accept("r13_b14c_population"));
		step.accept(5, () -> command.accept("gamemode survival @s"));
	}

	// --- 12. Kills and the quota --------------------------------------------------------
	static void kills(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
		step.accept(5, () -> server(p -> {
			ServerLevel c = colony(p);
			p.teleportTo(c, CELL / 32 + 0.5, BASE + 1, -20.5, java.util.Set.of(), 0f, 10f, true);
			// Start from no XP, so the kills' XP shows.
			p.setExperienceLevels(0);
			// With both levels and points at zero, any XP from the kills shows in the later check.
			p.setExperiencePoints(0);
			KILLED.clear();
			for (int i = 0; i < 3; i++)
				kill(p, c);
			// Each kill call adds one only if its spawn succeeded, so a failed spawn shows up as a
			// count below 3.
			check("3 kills counted", Colony.kills(p) == 3, Colony.kills(p));
			// Leaving must fail at 3 kills, and the player must still be inside after trying.
			check("leaving is blocked before 5 kills", !Colony.leave(p) && Colony.in(p), Colony.kills(p));
		}));
		// Wait for the client to show the count.
		boolean[] seen = {false};
		// Up to 20 client-side polls; the flag sticks once the client count and HUD text both show
		// 3 of 5.
		for (int i = 0; i < 20; i++)
			step.accept(2, () -> seen[0] |= ColonyClient.kills == 3 && ColonyClient.shown.contains("3 / 5"));
		step.accept(5, () -> check("the HUD and J menu know the count (3)", seen[0], ColonyClient.shown));

		// Two more kills: the quota.
		step.accept(5, () -> server(p -> {
			// Two more kills bring the count to the quota of 5; the colony entry must then have
			// its reminded flag set.
			for (int i = 0; i < 2; i++)
				kill(p, colony(p));
			ColonyData.Entry e = ColonyData.get(srv(p)).entry(p.getUUID());
			check("5 kills: the quota, and the reminder shown once",
					Colony.kills(p) == 5 && e != null && e.reminded, Colony.kills(p));
		}));
		// Let the kills' XP orbs reach them.
		step.accept(60, () -> server(p -> check("kills inside give normal XP (orbs dropped and picked up)",
				p.experienceLevel > 0 || p.experienceProgress > 0, "level " + p.experienceLevel
						+ " + " + String.format("%.2f", p.experienceProgress))));
		// The HUD text mentioning the J menu is taken as the sign that it has switched to its
		// quota form.
		step.accept(5, () -> {
			check("the HUD turns gold at the quota",
					ColonyClient.kills >= 5 && ColonyClient.shown.contains("J menu"), ColonyClient.shown);
			shot.accept("r13_b14c_hud_quota");
		});

		// Leaving is in the J menu's Culling Games screen, at the quota.
		step.accept(20, () -> SorcererScreen.openOn("CULLING", "BOARD"));
		// Opens the Culling Games board screen and checks on the client that Leave is enabled at
		// the quota.
		step.accept(20, () -> {
			check("the J menu's Leave is lit", ColonyClient.canLeave(), "");
			shot.accept("r13_b14c_jmenu_leave");
		});
		// Closes the screen before ColonyClient.leave is called.
		step.accept(10, () -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(null));
		step.accept(30, ColonyClient::leave);
		// After leaving, the player must be within 2 blocks of entryBack, outside the curtain,
		// with no colony entry left. Gifts and faction alliance must then work again against the
		// rival.
		step.accept(5, () -> server(p -> {
			Vec3 back = entryBack;
			ColonyVeils.Gate g = gate;
			check("Leave takes them back to where they came in",
					!Colony.in(p) && back != null && p.position().distanceTo(back) < 2,
					p.level().dimension().identifier() + " " + p.position() + " vs " + back);
			check("...outside the barrier, the colony entry closed",
					g != null && g.signed(p.getBoundingBox().getCenter()) > 0
							&& ColonyData.get(srv(p)).entry(p.getUUID()) == null, "");
			boolean gift = rival != null && CullingGames.get(srv(p)).give(rival, p, 1);
			check("control: out of the colony, XP gifts work again", gift, "");
			check("control: out of the colony, faction mates are allies again",
					rival != null && Factions.allies(p, rival), "");
		}));
		// Checked after a further wait, so the client has had time to hear that the player left.
		step.accept(20, () -> check("the HUD is gone outside", !ColonyClient.drawn, ColonyClient.shown));
	}

	static void kill(ServerPlayer p, ServerLevel c) {
		// Spawns a student 1.5 blocks away on x and z. On a null spawn it returns without counting
		// anything.
		SorcererNpc n = NpcSetup.type(NpcKind.STUDENT)
				.spawn(c, BlockPos.containing(p.position().add(1.5, 0, 1.5)), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
		if (n == null) return;
		// No AI keeps it from moving or fighting back. The damage comes from the player's own
		// attack source so the colony credits the kill, and 100000 is far above any health.
		n.setNoAi(true);
		// A player's kill, so it counts.
		n.hurtServer(c, p.damageSources().playerAttack(p), 100000f);
		KILLED.add(n);
	}

	// --- 13. Death ------------------------------------------------------------------------
	static void death(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
		// In through the barrier.
		step.accept(10, () -> server(p -> {
			// Re-entry takes two moves inside, as the first walk-in did: the first raises the
			// prompt, the second enters after the answer.
			ColonyVeils.Gate g = gate;
			if (g == null) return;
			Vec3 at = gatePoint(srv(p).overworld(), g, -2, 2.827433388230814);
			p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
		}));
		step.accept(10, () -> server(p -> {
			ColonyVeils.Gate g = gate;
			if (g == null) return;
			// Answers yes and closes the entry screen as in the entry section, then moves inside
			// again to take the way in.
			Colony.answer(p, g.id(), true);
			if (net.minecraft.client.Minecraft.getInstance().gui.screen()
					instanceof com.melberel.jjk.colony.client.ColonyEntryScreen)
				net.minecraft.client.Minecraft.getInstance().execute(() -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(null));
			Vec3 at = gatePoint(srv(p).overworld(), g, -2, 2.827433388230814);
			p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
		}));
		step.accept(20, () -> server(p -> {
			check("back in through the barrier", Colony.in(p), p.level().dimension().identifier());
			if (!Colony.in(p)) return;
			// Two fresh kills after re-entry must give a count of 2, which shows the count started
			// over with the new entry.
			p.teleportTo(colony(p), CELL / 32 + 0.5, BASE + 1, -20.5, java.util.Set.of(), 0f, 10f, true);
			kill(p, colony(p));
			kill(p, colony(p));
			check("a fresh count (2)", Colony.kills(p) == 2, Colony.kills(p));
		}));
		// Clears the resistance before the kill command.
		step.accept(5, () -> command.accept("effect clear @s"));
		step.accept(5, () -> command.accept("kill @s"));
		// Wait through the death and the respawn.
		step.accept(120, () -> {});
		// After the respawn the player must be alive, outside the colony, with kills back to 0 and
		// no colony entry.
		step.accept(5, () -> server(p -> {
			check("dying inside: respawned outside the colony", p.isAlive() && !Colony.in(p),
					p.level().dimension().identifier());
			check("...and the kill count reset",
					Colony.kills(p) == 0 && ColonyData.get(srv(p)).entry(p.getUUID()) == null, Colony.kills(p));
		}));
		// Gives the player infinite resistance again once the death checks are done.
		step.accept(5, () -> command.accept("effect give @s resistance infinite 4 true"));
	}

	/**
	 * Private so the class can't be instantiated; everything is used statically.
	 */
	private B14CityAutoTest() {}
}
