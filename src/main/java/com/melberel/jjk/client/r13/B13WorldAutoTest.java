/*
 * Drives an in-game test by queueing timed steps through the caller's step, command and shot
 * consumers. plan() only enqueues lambdas that run later in order, so values one step finds reach
 * later steps only through the static fields (sp, pieces, east, inner, worm and the ring results).
 * The Shibuya part places the structure, picks two cells near its crossing, walks every city cell
 * to count blocks and block entities, then poses the player for screenshots. The Ouroboros part
 * spawns the boss, waits for its ring to close, hits it and reads the ring's state. Every check
 * adds to the pass or fail total logged at the end.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.boss.Ouroboros;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.world.ShibuyaCityPiece;
import com.melberel.jjk.world.ShibuyaPiece;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * In the world: Shibuya is placed and inspected, then the
 * Ouroboros ring is tested.
 *
 * The structure is placed by command and the pieces are then read back: chests,
 * loot barrels, crafting tables, item frames, furniture, grey blocks and tall
 * columns are counted. Shots fly over the city, stand in the streets and the
 * crossing, look inside a building, and are taken again at night.
 */
public final class B13WorldAutoTest {
	/**
	 * Totals kept across both parts by check() and printed by the last step of plan().
	 */
	static int pass;
	static int fail;

	/**
	 * Set by the placement step and read by later steps, which all return early or take no pose
	 * while it is null.
	 */
	static volatile ShibuyaPiece sp;
	static volatile List<StructurePiece> pieces;
	/**
	 * The cell used for the street and aerial shots, chosen in the placement step; null means
	 * those views take their shot without moving the player.
	 */
	static volatile ShibuyaCityPiece east;
	static volatile ShibuyaCityPiece inner;
	/**
	 * Never assigned in this class, so while it stays null the Ouroboros is spawned where the
	 * player stands.
	 */
	static BlockPos sea;

	/**
	 * Runs r on the server player and turns any exception into a logged, failed "step ran" check
	 * instead of letting it leave the consumer. Later steps are still queued and still run.
	 */
	static void server(Consumer<ServerPlayer> r) {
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
	 * The detail object is only logged, so callers pass counts or short strings that explain a
	 * failure.
	 */
	static void check(String what, boolean ok, Object detail) {
		if (ok) {
			pass++;
		} else {
			fail++;
		}
		JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
	}

	static void hud(boolean hide) {
		Hud hud = Minecraft.getInstance().gui.hud;
		// toggle() flips the state, so it is called only on a mismatch. A second call with the
		// same value does nothing.
		if (hud.isHidden() != hide) {
			hud.toggle();
		}
	}

	static void look(ServerPlayer p, Vec3 eye, Vec3 target) {
		Vec3 d = target.subtract(eye);
		// Yaw uses the game's convention, where 0 faces +Z. A target due east, d = (1, 0, 0),
		// gives atan2(-1, 0) = -90 degrees.
		float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		// Pitch is negative when looking up. A target 10 blocks up and 10 blocks away horizontally
		// gives atan2(10, 10) = 45, so the pitch is -45.
		float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
		// The feet go eye height below the requested eye point, so the camera sits exactly at eye.
		// The empty set makes every coordinate absolute.
		p.teleportTo(p.level(), eye.x, eye.y - p.getEyeHeight(), eye.z, Set.of(), yaw, pitch, true);
	}

	/**
	 * Waits 30 ticks, poses the player, then 5 ticks later takes the shot. The positions come from
	 * a Supplier because the fields they read are only filled once earlier steps have run. A null
	 * array still takes the shot from wherever the player is.
	 */
	static void view(BiConsumer<Integer, Runnable> step, Consumer<String> shot,
			String name, Supplier<Vec3[]> where) {
		step.accept(30, () -> server(p -> {
			Vec3[] v = where.get();
			if (v != null) {
				look(p, v[0], v[1]);
			}
		}));
		step.accept(5, () -> shot.accept("r13_b13w_" + name));
	}

	/** Tests the condition every 5 ticks until it holds, for at most max ticks. */
	static void until(BiConsumer<Integer, Runnable> step, Predicate<ServerPlayer> cond, int max) {
		boolean[] done = {false};
		// The flag is reset when the steps run, not when they are queued, so the same array works
		// even if the schedule is replayed.
		step.accept(1, () -> done[0] = false);
		// The number of checks is max / 5 with integer division, so max = 23 gives 4 checks over
		// 20 ticks. Once the condition holds, the remaining steps still use up their time but skip
		// the test.
		for (int i = 0; i < max / 5; i++) {
			step.accept(5, () -> {
				if (!done[0]) {
					server(p -> {
						if (cond.test(p)) {
							done[0] = true;
						}
					});
				}
			});
		}
	}

	/** Takes a shot the first tick the condition holds, or after max ticks regardless. */
	static void shotWhen(BiConsumer<Integer, Runnable> step, Consumer<String> shot,
			String name, BooleanSupplier cond, int max) {
		boolean[] taken = {false};
		// One single-tick step per tick of max, plus the fallback below, so this always takes max
		// + 1 ticks whether or not the condition holds early.
		for (int i = 0; i < max; i++) {
			step.accept(1, () -> {
				if (taken[0]) {
					return;
				}
				if (cond.getAsBoolean()) {
					taken[0] = true;
					shot.accept("r13_b13w_" + name);
				}
			});
		}
		step.accept(1, () -> {
			if (!taken[0]) {
				JJK.LOGGER.info("[R13] (shot {} taken late)", name);
				shot.accept("r13_b13w_" + name);
			}
		});
	}

	public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
		// Clouds are turned off before any shot, so the aerial views are not blocked by them.
		step.accept(5, () -> Minecraft.getInstance().options.cloudStatus().set(CloudStatus.OFF));
		step.accept(5, () -> command.accept("effect clear @s"));
		shibuya(step, command, shot);
		ouroboros(step, command, shot);
		step.accept(5, () -> hud(false));
		// Runs last, after both parts, so the totals include every check queued above.
		step.accept(20, () -> JJK.LOGGER.info("[R13] b13_world DONE pass={} fail={}", pass, fail));
	}

	static Vec3 cell(ShibuyaCityPiece c, double x, double y, double z) {
		// Offsets are relative to the cell's origin corner, unlike the firstBuilding() values used
		// for the interior shots, which are used as world X and Z as they stand.
		BlockPos o = c.origin();
		return new Vec3(o.getX() + x, o.getY() + y, o.getZ() + z);
	}

	/** Grey blocks: concrete, stone, gravel, glass panes, rubble. */
	static boolean grey(BlockState s) {
		Block b = s.getBlock();
		return b == Blocks.CONCRETE.gray() || b == Blocks.CONCRETE.lightGray()
				|| b == Blocks.STONE || b == Blocks.ANDESITE || b == Blocks.POLISHED_ANDESITE
				|| b == Blocks.SMOOTH_STONE || b == Blocks.STONE_BRICKS || b == Blocks.COBBLESTONE
				|| b == Blocks.GRAVEL || b == Blocks.TUFF || b == Blocks.CRACKED_STONE_BRICKS
				|| b == Blocks.GLASS_PANE;
	}

	/** Terrain and wild trees - not part of the district. */
	static boolean natural(BlockState s) {
		Block b = s.getBlock();
		// Leaves count as terrain only when not persistent. Spruce and dark oak logs are excluded,
		// so those logs count as district blocks. Because the block walk tests this first, stone,
		// andesite and tuff, which are also in grey(), never add to the grey count there.
		return b == Blocks.STONE || b == Blocks.ANDESITE || b == Blocks.DIORITE
				|| b == Blocks.GRANITE || b == Blocks.TUFF || b == Blocks.DEEPSLATE
				|| b == Blocks.DIRT || b == Blocks.GRASS_BLOCK || b == Blocks.SNOW_BLOCK
				|| b == Blocks.SNOW || b == Blocks.POWDER_SNOW || b == Blocks.CALCITE
				|| b == Blocks.ICE || b == Blocks.PACKED_ICE
				|| s.is(BlockTags.LEAVES) && !s.getValue(LeavesBlock.PERSISTENT)
				|| s.is(BlockTags.LOGS) && b != Blocks.SPRUCE_LOG && b != Blocks.DARK_OAK_LOG;
	}

	/** Blocks counted as furniture: stairs, slabs, shelves, potted plants, quartz. */
	static boolean furniture(BlockState s) {
		Block b = s.getBlock();
		// Any StairBlock subclass counts, whatever its material.
		return s.getBlock() instanceof StairBlock || b == Blocks.SPRUCE_SLAB
				|| b == Blocks.SMOOTH_QUARTZ_SLAB || b == Blocks.BOOKSHELF
				|| b == Blocks.POTTED_AZALEA || b == Blocks.SMOOTH_QUARTZ;
	}

	// --- Shibuya in the world -------------------------------------------

	static void shibuya(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
		step.accept(5, () -> command.accept("gamemode spectator @s"));
		// Time 6000 is midday, so the daytime shots share the same light. The night shot sets
		// 18000 and then returns here.
		step.accept(5, () -> command.accept("time set 6000"));

		step.accept(5, () -> server(p -> {
			ServerLevel level = p.level();
			long t0 = System.nanoTime();
			BlockPos spot = B9WShibuyaAutoTest.dry(level, 138, -1638);
			// The player is put 60 blocks above the chosen spot with a pitch of 60 degrees,
			// looking down, before placing, so the area around the structure is near the player.
			p.teleportTo(level, spot.getX(), spot.getY() + 60, spot.getZ(), Set.of(), 0f, 60f, true);
			sp = B9WShibuyaAutoTest.place(level, spot.offset(-24, 0, -24), Direction.NORTH, 373177L);
			pieces = B9WShibuyaAutoTest.pieces;
			// nanoTime difference divided by 1,000,000 gives milliseconds. It covers only the
			// placement call.
			JJK.LOGGER.info("[R13] info Shibuya placed in {} ms", (System.nanoTime() - t0) / 1_000_000);
			check("Shibuya placed", sp != null && pieces != null, pieces == null ? 0 : pieces.size());
			if (sp == null) {
				return;
			}
			// The cells used by the shots: one east of the crossing,
			// and one near it with a building of 3 or more storeys.
			BlockPos c = sp.worldPos(24, 0, 24);
			for (StructurePiece piece : pieces) {
				if (piece instanceof ShibuyaCityPiece cp) {
					BlockPos o = cp.origin();
					// Takes a cell whose 48-block Z span contains the crossing and whose origin
					// lies 1 to 59 blocks east of it. For example, with the crossing at x = 100,
					// an origin at x = 130 qualifies. Later matches overwrite earlier ones, so the
					// last match in piece order wins.
					if (o.getZ() <= c.getZ() && o.getZ() + 48 > c.getZ()
							&& o.getX() > c.getX() && o.getX() < c.getX() + 60) {
						east = cp; // east of the crossing, level with it
					}
					// Used only while east is still null: the first cell whose centre (origin +
					// 24) is within 60 blocks on both axes. A later match of the first test still
					// replaces it.
					if (east == null && Math.abs(o.getX() + 24 - c.getX()) <= 60
							&& Math.abs(o.getZ() + 24 - c.getZ()) <= 60) {
						east = cp; // otherwise any cell near the crossing
					}
					// Index 4 of firstBuilding() is compared as a storey count. The first nearby
					// cell with 3 or more is kept.
					if (inner == null && cp.firstBuilding() != null && cp.firstBuilding()[4] >= 3
							&& Math.abs(o.getX() + 24 - c.getX()) <= 60
							&& Math.abs(o.getZ() + 24 - c.getZ()) <= 60) {
						inner = cp;
					}
				}
			}
			check("found the cells for the shots", east != null && inner != null, east + " / " + inner);
			// Start high, over the crossing.
			look(p, Vec3.atCenterOf(c).add(-40, 70, -60), Vec3.atCenterOf(c));
		}));

		// The HUD is hidden 240 ticks later, before the counting step and all the shots, and is
		// shown again at the end of plan().
		step.accept(240, () -> hud(true));

		// Walk the footprint and count what the city is made of.
		step.accept(5, () -> server(p -> {
			if (sp == null) {
				return;
			}
			ServerLevel level = p.level();
			int cells = 0;
			int chests = 0;
			int crafting = 0;
			int barrels = 0;
			int furn = 0;
			int greyN = 0;
			int solid = 0;
			int cols = 0;
			int tall = 0;
			int[] kinds = new int[6];
			for (StructurePiece piece : pieces) {
				if (piece instanceof ShibuyaCityPiece cp) {
					cells++;
					// Kinds 5 and above share the last bucket, which the log calls park. A
					// negative kind would throw here and be caught by server().
					kinds[Math.min(5, cp.kind())]++;
					BlockPos o = cp.origin();
					for (int x = 0; x < 48; x++) {
						for (int z = 0; z < 48; z++) {
							int wx = o.getX() + x;
							int wz = o.getZ() + z;
							// WORLD_SURFACE gives one above the highest non-air block, so top - 1
							// is the column's top block.
							int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);
							cols++;
							// More than 24 blocks above the cell floor counts as tall (6 storeys
							// at 4 blocks each), unless the top block is terrain or a wild tree.
							if (top - o.getY() > 24 && !natural(level.getBlockState(
									new BlockPos(wx, top - 1, wz)))) {
								tall++; // 6+ storeys off the floor
							}
							// The scan starts one above the floor and stops below the surface or
							// 89 blocks up, whichever comes first.
							for (int y = o.getY() + 1; y < Math.min(top, o.getY() + 90); y++) {
								BlockState s = level.getBlockState(new BlockPos(wx, y, wz));
								if (s.isAir() || natural(s)) {
									continue;
								}
								if (s.getBlock() == Blocks.CRAFTING_TABLE) {
									crafting++;
								}
								if (furniture(s)) {
									furn++;
								}
								// Iron bars, and in the game glass panes too since they extend
								// IronBarsBlock, count as solid though they do not occlude. Only
								// solid blocks can count as grey, so the grey ratio is over solid
								// blocks alone.
								if (s.canOcclude() || s.getBlock() instanceof IronBarsBlock) {
									solid++;
									if (grey(s)) {
										greyN++;
									}
								}
							}
						}
					}
					// Chests and loot barrels inside the cell.
					for (int cx = o.getX() >> 4; cx <= ((o.getX() + 47) >> 4); cx++) {
						for (int cz = o.getZ() >> 4; cz <= ((o.getZ() + 47) >> 4); cz++) {
							for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values()) {
								BlockPos bp = be.getBlockPos();
								if (bp.getX() >= o.getX() && bp.getX() < o.getX() + 48
										&& bp.getZ() >= o.getZ() && bp.getZ() < o.getZ() + 48
										&& bp.getY() >= o.getY()) {
									if (be instanceof ChestBlockEntity) {
										chests++;
									}
									// Only barrels with a loot table set are counted, so plain
									// barrels do not satisfy the barrel minimum.
									if (be instanceof BarrelBlockEntity b && b.getLootTable() != null) {
										barrels++;
									}
								}
							}
						}
					}
				}
			}
			// Chests and loot barrels inside the centre piece's bounding box.
			BoundingBox box = sp.getBoundingBox();
			int centreChests = 0;
			int centreBarrels = 0;
			for (int cx = box.minX() >> 4; cx <= (box.maxX() >> 4); cx++) {
				for (int cz = box.minZ() >> 4; cz <= (box.maxZ() >> 4); cz++) {
					for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values()) {
						// isInside is inclusive of both box corners, matching the inclusive chunk
						// range above.
						if (!box.isInside(be.getBlockPos())) {
							continue;
						}
						if (be instanceof ChestBlockEntity) centreChests++;
						if (be instanceof BarrelBlockEntity b && b.getLootTable() != null) centreBarrels++;
					}
				}
			}
			// Item frames are searched 130 blocks out on X and Z and 40 on Y around the centre
			// piece, wider than the chunk scans.
			AABB all = AABB.of(box).inflate(130, 40, 130);
			int frames = level.getEntitiesOfClass(ItemFrame.class, all).size();

			// With nothing counted, the ratio defaults to 1, so the grey and tall checks below
			// fail rather than divide by zero.
			float greyRatio = solid == 0 ? 1f : (float) greyN / solid;
			float tallRatio = cols == 0 ? 1f : (float) tall / cols;
			JJK.LOGGER.info("[R13] info city: {} cells (tower {}, midrise {}, fallen {}, plaza {}, shops {}, park {}), "
					+ "{} solid blocks, grey {}%, tall columns {}%, furniture {}, loot barrels {} (+{} in the centre)",
					cells, kinds[0], kinds[1], kinds[2], kinds[3], kinds[4], kinds[5],
					solid, Math.round(greyRatio * 100), Math.round(tallRatio * 100),
					furn, barrels, centreBarrels);

			check("a 5 x 5 city round the crossing", cells >= 16, cells);
			// Needs no chests in the cells or the centre, and at least 6 loot barrels in total
			// between them.
			check("no chests anywhere in Shibuya (loot in barrels)",
					chests == 0 && centreChests == 0 && barrels + centreBarrels >= 6,
					chests + " city chests, " + centreChests + " centre chests, "
							+ (barrels + centreBarrels) + " barrels");
			check("no crafting tables or item frames", crafting == 0 && frames == 0,
					crafting + " tables, " + frames + " frames");
			check("the buildings are furnished", furn > 400, furn);
			check("less grey (under a third of the city's blocks)", greyRatio < 0.33f,
					Math.round(greyRatio * 100) + "%");
			check("spaced out: little of it is tall (under 20% of the ground over 24 high)",
					tallRatio < 0.20f, Math.round(tallRatio * 100) + "%");
		}));

		// Aerial and street-level views.
		view(step, shot, "shibuya_top", () -> sp == null ? null : new Vec3[] {
				Vec3.atCenterOf(sp.worldPos(24, 100, 20)), Vec3.atCenterOf(sp.worldPos(24, 0, 26))});
		view(step, shot, "shibuya_aerial", () -> sp == null ? null : new Vec3[] {
				Vec3.atCenterOf(sp.worldPos(-60, 80, -70)), Vec3.atCenterOf(sp.worldPos(24, 0, 24))});
		view(step, shot, "shibuya_aerial_east", () -> east == null ? null : new Vec3[] {
				cell(east, -10, 55, -40), cell(east, 24, 0, 30)});
		view(step, shot, "avenue", () -> east == null ? null : new Vec3[] {
				cell(east, 48.5, 3.4, -44), cell(east, 48.5, 3.0, 40)});
		view(step, shot, "avenue_corner", () -> east == null ? null : new Vec3[] {
				cell(east, 44.5, 2.6, 4.5), cell(east, 24, 8, 26)});
		view(step, shot, "pavement", () -> east == null ? null : new Vec3[] {
				cell(east, 7.5, 2.2, 3.5), cell(east, 7.5, 3.0, 40)});
		view(step, shot, "crossing", () -> sp == null ? null : new Vec3[] {
				Vec3.atBottomCenterOf(sp.worldPos(17, 4, 10)).add(0, 0.5, 0),
				Vec3.atBottomCenterOf(sp.worldPos(24, 5, 40))});
		view(step, shot, "hachiko", () -> sp == null ? null : new Vec3[] {
				Vec3.atBottomCenterOf(sp.worldPos(31, 4, 34)).add(0, 0.2, 0),
				Vec3.atBottomCenterOf(sp.worldPos(20, 4, 6))});
		// An empty 300-tick step gives chunks time to load before the interior shots.
		step.accept(300, () -> { }); // the chunks load around the player
		view(step, shot, "inside_office", () -> {
			if (inner == null) {
				return null;
			}
			int[] b = inner.firstBuilding();
			int y = inner.origin().getY();
			// One storey up, from a corner across to the far wall.
			return new Vec3[] {
					new Vec3(b[0] + 2.5, y + 4 + 2.6, b[1] + 2.5),
					new Vec3((b[0] + b[2]) / 2.0 + 2, y + 4 + 1.2, b[3] - 1)};
		});
		view(step, shot, "inside_shop", () -> {
			if (inner == null) {
				return null;
			}
			int[] b = inner.firstBuilding();
			int y = inner.origin().getY(); // the ground floor
			return new Vec3[] {new Vec3(b[2] - 2.5, y + 2.6, b[1] + 2.5), new Vec3(b[0] + 2, y + 1.2, b[3] - 2)};
		});
		view(step, shot, "inside_high", () -> {
			if (inner == null) {
				return null;
			}
			int[] b = inner.firstBuilding();
			// Goes up max(2, storeys - 1) storeys. With 3 storeys that is 8 blocks; with 6 it is
			// 20.
			int y = inner.origin().getY() + Math.max(2, b[4] - 1) * 4; // the upper storeys
			return new Vec3[] {new Vec3(b[2] - 2.5, y + 2.6, b[3] - 2.5), new Vec3(b[0] + 2, y + 1.0, b[1] + 2)};
		});
		step.accept(5, () -> command.accept("time set 18000"));
		// Same pose as the avenue shot, so the two frames differ only by time of day.
		view(step, shot, "avenue_night", () -> east == null ? null : new Vec3[] {
				cell(east, 48.5, 3.4, -44), cell(east, 48.5, 3.0, 40)});
		step.accept(5, () -> command.accept("time set 6000"));

		// Clear the mobs before the next part.
		step.accept(5, () -> server(p -> R5AutoTest.run(p, "kill @e[type=!player,distance=..400]")));
	}

	// --- The Ouroboros ring on the stage ---------------------------------

	static volatile int closedAt = -1;
	static volatile float headMax;
	static volatile float hpClose;
	static volatile float hpLater;
	static volatile boolean broke;
	/**
	 * Not volatile, unlike the result fields. Later steps read it directly and discard it at the
	 * end.
	 */
	static Ouroboros worm;

	static final Set<String> MOVES = new HashSet<>();

	static void ouroboros(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
		step.accept(20, () -> server(p -> {
			ServerLevel level = p.level();
			// Over the sea if one was set, else where the player stands.
			BlockPos base = sea != null ? sea.above() : p.blockPosition();
			// Survival with flight and invulnerability keeps the player from falling or being
			// killed near the boss. onUpdateAbilities sends the changed abilities to the client.
			p.setGameMode(GameType.SURVIVAL);
			p.getAbilities().mayfly = true;
			p.getAbilities().flying = true;
			p.getAbilities().invulnerable = true;
			p.onUpdateAbilities();
			p.teleportTo(level, base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, Set.of(), 0f, 0f, true);
			worm = ModEntities.OUROBOROS.get().create(level, EntitySpawnReason.COMMAND);
			// If creation fails, the step ends before any check, so closedAt stays -1 and the
			// later checks fail. The low-view step then throws on worm and server() counts that as
			// a failed step.
			if (worm == null) {
				return;
			}
			worm.snapTo(base.getX() + 0.5, base.getY() + 20, base.getZ() + 0.5, 90f, 0f);
			level.addFreshEntity(worm);
			// Health is set after the entity is added, to 600, the same as the three 200-point
			// hits queued below.
			worm.setHealth(600f);
			check("Ouroboros forced into its ring", worm.force("ring"), "");
			look(p, Vec3.atCenterOf(base).add(-60, 45, -60), Vec3.atCenterOf(base).add(0, 22, 0));
		}));

		// Once the ring closes: record its health, read it again 62 ticks later,
		// then hit it hard with three kinds of damage and check the ring broke.
		step.accept(1, () -> server(p -> {
			closedAt = -1;
			broke = false;
			int[] tick = {0};
			// The watcher stops when the worm is gone or dead, or once the test finishes. If the
			// ring never closes within 420 calls, the checks see closedAt at -1.
			Scheduler.repeat(420, i -> {
				if (worm == null || !worm.isAlive()) {
					return false;
				}
				if (closedAt < 0 && worm.ringClosed()) {
					closedAt = i;
					hpClose = worm.getHealth();
				}
				// 62 ticks after closing, the health is read again. The renewal check needs it to
				// be higher than at closing.
				if (closedAt >= 0 && i == closedAt + 62) {
					hpLater = worm.getHealth();
				}
				// Four ticks later, three kinds of damage of 200 each are applied, 600 in all.
				if (closedAt >= 0 && i == closedAt + 66) {
					Aim.hurt(worm, ModDamage.source(p.level(), ModDamage.TECHNIQUE, p, p), 200f);
					Aim.hurt(worm, ModDamage.source(p.level(), ModDamage.WORLD_SLASH, p, p), 200f);
					Aim.hurt(worm, ModDamage.source(p.level(), ModDamage.SOUL, p, p), 200f);
				}
				// Four ticks after the hits, whether the worm is still ringing is recorded and the
				// watcher stops.
				if (closedAt >= 0 && i == closedAt + 70) {
					broke = !worm.ringing();
					return false;
				}
				return true;
			});
		}));

		// Shots of the ring, then wait for the cycle to finish.
		step.accept(150, () -> shot.accept("r13_b13w_ouroboros_ring"));
		step.accept(5, () -> server(p -> look(p, worm.position().add(-30, -6, -30),
				worm.position().add(0, -4, 0))));
		step.accept(30, () -> shot.accept("r13_b13w_ouroboros_ring_low"));
		step.accept(260, () -> { });
		step.accept(5, () -> server(p -> {
			check("the ring closes (head on its own tail)", closedAt >= 0, closedAt);
			// Needs the health 62 ticks after closing to be strictly higher than at closing.
			check("unhurt, the cycle renews it", hpLater > hpClose, hpClose + " -> " + hpLater);
		}));
		step.accept(10, () -> server(p -> {
			check("hurt hard enough, the ring breaks", broke,
					worm == null ? "-" : worm.getHealth());
			// Invulnerability is removed, but flight is left as it is. The worm is discarded and
			// other entities within 200 blocks are killed, so none carry over.
			p.getAbilities().invulnerable = false;
			p.onUpdateAbilities();
			if (worm != null) {
				worm.discard();
			}
			R5AutoTest.run(p, "kill @e[type=!player,distance=..200]");
		}));
	}

	/**
	 * Private so the class is only used through its static methods.
	 */
	private B13WorldAutoTest() {
	}
}
