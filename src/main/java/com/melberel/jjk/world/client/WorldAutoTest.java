/*
 * Queues a long scripted world check as timed steps. A step runner and a screenshot sink are kept
 * in static fields. Server work runs on the integrated server thread and blocks until it finishes.
 * Each site is found or placed, its ground is measured and logged, and it is photographed from
 * fixed viewpoints. The selected world events and the veil are then started, driven forward and
 * logged. State passes between steps through volatile fields and captured arrays, so the steps
 * depend on running in the order they were queued.
 */
package com.melberel.jjk.world.client;

import com.mojang.datafixers.util.Pair;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.events.EventKind;
import com.melberel.jjk.events.RunningEvent;
import com.melberel.jjk.events.WorldEvents;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.veil.Veil;
import com.melberel.jjk.veil.VeilManager;
import com.melberel.jjk.world.DojoPiece;
import com.melberel.jjk.world.GravePiece;
import com.melberel.jjk.world.Ground;
import com.melberel.jjk.world.GroundPiece;
import com.melberel.jjk.world.NestPiece;
import com.melberel.jjk.world.SchoolPiece;
import com.melberel.jjk.world.ShibuyaPiece;
import com.melberel.jjk.world.SiteKind;
import com.melberel.jjk.world.SitePlacer;
import com.melberel.jjk.world.Visits;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Client-side world verification. It plans a long sequence of steps: every structure teleported to
 * from a far point, its ground measured and logged, photographed from the cardinal sides and inside,
 * then the world events and the veil driven and read back from the server.
 */
public final class WorldAutoTest {
	/**
	 * Sink that receives each step's delay in ticks and its action. It is set by plan and used by
	 * every step call.
	 */
	private static BiConsumer<Integer, Runnable> step;
	private static Consumer<String> shot;
	/**
	 * Pieces of the site under test. A server step writes this field and later steps read it. It
	 * is null whenever no site was found, and view skips its shot in that case.
	 */
	private static volatile List<StructurePiece> pieces;
	/**
	 * Position found by the current search step, or null if the search failed. The follow-up steps
	 * for the same site return early on null.
	 */
	private static volatile BlockPos target;
	private static final int FAR = 40000;

	/**
	 * Nothing runs here; this only queues steps, and they run later in this order: spectator mode,
	 * hide the HUD, the selected parts, show the HUD. The sinks must be stored first because every
	 * queued step goes through step and shot. The parts run natural, hills, events, veil in that
	 * order, whatever order the list names them in.
	 */
	public static void plan(BiConsumer<Integer, Runnable> stepSink,
			Consumer<String> commandSink, Consumer<String> shotSink) {
		step = stepSink;
		shot = shotSink;
		List<String> parts = parts();
		JJK.LOGGER.info("[AutoTest] world parts={}", parts);
		step(5, () -> commandSink.accept("gamemode spectator @s"));
		step(2, () -> hideHud(true));
		if (parts.contains("natural")) {
			for (SiteKind k : SiteKind.values()) {
				planNatural(k);
			}
		}
		if (parts.contains("hills")) {
			int i = 0;
			for (SiteKind k : SiteKind.values()) {
				planHills(k, i++);
			}
		}
		if (parts.contains("events")) {
			planEvents(commandSink);
		}
		if (parts.contains("veil")) {
			planVeil(commandSink);
		}
		step(2, () -> hideHud(false));
	}

	/**
	 * The part list comes from the first source that gives one. That is the text after the first
	 * colon of the jjk.autotest.mode property, then the jjk_world_mode.txt file in the game
	 * directory, then the JJK_WORLD variable. For example, "world:veil,events" gives [veil,
	 * events]. Veil is not in the default list, so it runs only when named.
	 */
	private static List<String> parts() {
		String mode = System.getProperty("jjk.autotest.mode", "world");
		String sub = mode.contains(":") ? mode.substring(mode.indexOf(':') + 1) : null;
		if (sub == null) {
			try {
				Path f = Minecraft.getInstance().gameDirectory.toPath().resolve("jjk_world_mode.txt");
				if (Files.exists(f)) {
					sub = Files.readString(f).trim();
				}
			} catch (Exception ignored) {}
		}
		if (sub == null || sub.isEmpty()) {
			sub = System.getenv().getOrDefault("JJK_WORLD", "natural,hills,events");
		}
		// Entries are not trimmed, so they must match the part names exactly.
		return Arrays.asList(sub.split(","));
	}

	private static void hideHud(boolean hide) {
		Hud hud = Minecraft.getInstance().gui.hud;
		// Toggles only when the current state differs, so calling twice with the same value is
		// harmless.
		if (hud.isHidden() != hide) {
			hud.toggle();
		}
	}

	/** Queue a step that may run a server-side block of work, delivered only after {@code ticks}. */
	private static void step(int ticks, Runnable r) {
		step.accept(ticks, r);
	}

	/**
	 * Runs the action on the server thread against the first connected player and blocks the
	 * calling thread until it finishes. Failures thrown inside the action arrive from join as
	 * runtime exceptions. They are logged and not rethrown, so a failed step does not stop the
	 * steps after it.
	 */
	private static void server(Consumer<ServerPlayer> r) {
		IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
		try {
			server.submit(() -> r.accept(server.getPlayerList().getPlayers().getFirst())).join();
		} catch (RuntimeException ex) {
			JJK.LOGGER.error("[AutoTest] world: server step failed", ex);
		}
	}

	private static void planNatural(SiteKind kind) {
		String name = "nat_" + kind.id;
		step(5, () -> server(p -> {
			ServerLevel level = p.level();
			// Cleared first so a failed search can't leave the previous kind's pieces behind for
			// report and the photographs.
			pieces = null;
			// Ask the generator for the nearest site from a far, per-kind starting point.
			Holder<Structure> s = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
					.getOrThrow(Visits.key(kind));
			// Each kind searches from its own origin, 3000 blocks apart along X. Ordinal 2, for
			// example, starts from (46000, 70, 40000).
			BlockPos from = new BlockPos(40_000 + kind.ordinal() * 3000, 70, 40_000);
			var found = level.getChunkSource().getGenerator().findNearestMapStructure(level,
					HolderSet.direct(s), from, 100, false);
			target = found == null ? null : found.getFirst();
			JJK.LOGGER.info("[AutoTest] world: nearest {} from {} -> {}", kind.id, from.toShortString(),
					target == null ? "NONE" : target.toShortString());
			if (target != null) {
				// Parks the player high above the site while its chunks generate.
				p.teleportTo(level, target.getX() + 0.5, 200, target.getZ() + 0.5, Set.of(), 0f, 60f, true);
			}
		}));
		step(160, () -> {}); // let the chunks around the site load
		step(5, () -> server(p -> {
			if (target == null) {
				return;
			}
			ServerLevel level = p.level();
			Structure s = level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
					.getValue(Visits.key(kind));
			// Read the chunk's own start, falling back to the structure manager if that is missing.
			StructureStart start = level.getChunk(target.getX() >> 4, target.getZ() >> 4)
					.getStartForStructure(s);
			if (start == null || !start.isValid()) {
				start = level.structureManager().getStructureWithPieceAt(target.getX(), 100, target.getZ(), s);
			}
			// The pieces are copied into a new list, so later steps read a fixed snapshot of the
			// start.
			pieces = start != null && start.isValid() ? new ArrayList<>(start.getPieces()) : null;
			JJK.LOGGER.info("[AutoTest] world: {} start={}", kind.id,
					start == null ? null : start.getBoundingBox());
			if (pieces != null) {
				report(level, name);
				// Moves the player 60 blocks above the ground base, at the centre of the
				// footprint.
				p.teleportTo(level, groundOf().footprint().getCenter().getX(),
						groundOf().base() + 60, groundOf().footprint().getCenter().getZ(), Set.of(), 0f, 60f, true);
			}
		}));
		step(40, () -> {});
		photograph(name);
	}

	/**
	 * Places the site with SitePlacer around a hilltop picked from the generated terrain, then
	 * reports and photographs it.
	 */
	private static void planHills(SiteKind kind, int index) {
		String name = "hill_" + kind.id;
		step(5, () -> server(p -> {
			ServerLevel level = p.level();
			// A different search origin per kind.
			target = findHill(level, -40_000 - index * 2000, 40_000, kind);
			JJK.LOGGER.info("[AutoTest] world: hill for {} -> {}", kind.id,
					target == null ? "NONE" : target.toShortString());
			if (target != null) {
				p.teleportTo(level, target.getX() + 0.5, 220, target.getZ() + 0.5, Set.of(), 0f, 60f, true);
			}
		}));
		step(160, () -> {});
		step(5, () -> server(p -> {
			if (target == null) {
				return;
			}
			ServerLevel level = p.level();
			// At least 30 × 30. A kind that is 20 wide gets w = 30, so the corner sits 15 blocks
			// west of the hilltop and the site is centred on it.
			int w = Math.max(kind.width, 30);
			int l = Math.max(kind.length, 30);
			BlockPos corner = target.offset(-w / 2, 0, -l / 2);
			// The seed is fixed per kind, so repeated runs place the same layout.
			pieces = SitePlacer.place(level, kind, corner, Direction.NORTH, 777L + kind.ordinal(), 1, true);
			if (pieces != null) {
				report(level, name);
			}
		}));
		step(30, () -> {});
		photograph(name);
	}

	/**
	 * The first point of a grid whose generated ground, sampled over the site's span, varies by
	 * 8..22 blocks on dry land above sea level.
	 */
	private static BlockPos findHill(ServerLevel level, int x0, int z0, SiteKind kind) {
		var gen = level.getChunkSource().getGenerator();
		var rs = level.getChunkSource().randomState();
		// Samples are taken every 6 blocks across the span. A span of 24 gives offsets -12..12,
		// which is 5 per axis and 25 columns in all.
		int span = Math.max(24, Math.max(kind.width, kind.length));
		// A 20 × 20 grid at 96-block spacing: i % 20 steps along X and i / 20 steps along Z. If
		// none of the 400 points qualifies, the method returns null.
		for (int i = 0; i < 400; i++) {
			int x = x0 + (i % 20) * 96;
			int z = z0 + (i / 20) * 96;
			int lo = Integer.MAX_VALUE;
			int hi = Integer.MIN_VALUE;
			boolean wet = false;
			for (int dx = -span / 2; dx <= span / 2; dx += 6) {
				for (int dz = -span / 2; dz <= span / 2; dz += 6) {
					int g = gen.getFirstOccupiedHeight(x + dx, z + dz, Heightmap.Types.OCEAN_FLOOR_WG, level, rs);
					int t = gen.getFirstOccupiedHeight(x + dx, z + dz, Heightmap.Types.WORLD_SURFACE_WG, level, rs);
					// The world surface lies above the ocean floor only where water covers the
					// ground.
					if (t > g) {
						wet = true; // lake / river / sea band
					}
					lo = Math.min(lo, g);
					hi = Math.max(hi, g);
				}
			}
			if (!wet && hi - lo >= 8 && hi - lo <= 22 && lo > gen.getSeaLevel()) {
				JJK.LOGGER.info("[AutoTest] world: hill candidate {} {} range {}..{}", x, z, lo, hi);
				// Y is the highest sampled ground, so the later teleport and placement start from
				// the hilltop.
				return new BlockPos(x, hi, z);
			}
		}
		return null;
	}

	/**
	 * Linear scans that need pieces to be non-null. Each returns null when no piece matches.
	 */
	private static GroundPiece groundOf() {
		for (StructurePiece p : pieces) {
			if (p instanceof GroundPiece g) {
				return g;
			}
		}
		return null;
	}

	/** First piece that is not the ground piece. */
	private static net.minecraft.world.level.levelgen.structure.StructurePiece building() {
		for (StructurePiece p : pieces) {
			if (!(p instanceof GroundPiece)) {
				return p;
			}
		}
		return null;
	}

	/** Logs measurements of the ground the piece paved, and what the site holds. */
	private static void report(ServerLevel level, String name) {
		GroundPiece g = groundOf();
		if (g == null) {
			JJK.LOGGER.info("[AutoTest] world: {} has no ground piece (old start?)", name);
			return;
		}
		BoundingBox f = g.footprint();
		int base = g.base();
		int a = g.apron();
		int floating = 0;
		int edge = 0;
		int maxStep = 0;
		int buriedEdge = 0;
		// Ground heights over the footprint, its apron and one column beyond.
		int[][] h = new int[f.getXSpan() + 2 * a + 2][f.getZSpan() + 2 * a + 2];
		for (int x = f.minX() - a - 1; x <= f.maxX() + a + 1; x++) {
			for (int z = f.minZ() - a - 1; z <= f.maxZ() + a + 1; z++) {
				// Ground is searched down from the surface, capped at 40 above the base so tall
				// terrain or buildings are not scanned from their tops.
				int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
				h[x - f.minX() + a + 1][z - f.minZ() + a + 1] =
						Ground.groundBelow(level, x, z,
								Math.min(top, base + 40), level.getMinY());
				boolean inF = x >= f.minX() && x <= f.maxX() && z >= f.minZ() && z <= f.maxZ();
				boolean onEdge = inF && (x == f.minX() || x == f.maxX() || z == f.minZ() || z == f.maxZ());
				if (onEdge) {
					edge++;
					// An edge column counts as floating when the block just under the base is air
					// or holds fluid.
					if (level.getBlockState(new BlockPos(x, base - 1, z)).isAir()
							|| !level.getFluidState(new BlockPos(x, base - 1, z)).isEmpty()) {
						floating++;
					}
					// Ground just outside this edge column.
					int ox = x == f.minX() ? x - 1 : x == f.maxX() ? x + 1 : x;
					int oz = z == f.minZ() ? z - 1 : z == f.maxZ() ? z + 1 : z;
					int outside = Ground.groundBelow(level, ox, oz,
							Math.min(level.getHeight(Heightmap.Types.WORLD_SURFACE, ox, oz) - 1, base + 40),
							level.getMinY());
					if (outside > base + 2) { // more than two blocks above the base
						buriedEdge++;
					}
				}
			}
		}
		// Largest height step between neighbouring columns outside the footprint.
		for (int i = 1; i < h.length; i++) {
			for (int j = 1; j < h[0].length; j++) {
				int x = f.minX() - a - 1 + i;
				int z = f.minZ() - a - 1 + j;
				boolean inF = x >= f.minX() && x <= f.maxX() && z >= f.minZ() && z <= f.maxZ();
				if (!inF) {
					maxStep = Math.max(maxStep, Math.max(Math.abs(h[i][j] - h[i - 1][j]),
							Math.abs(h[i][j] - h[i][j - 1])));
				}
			}
		}
		BoundingBox all = StructurePiece.createBoundingBox(pieces.stream());
		AABB box = AABB.of(all).inflate(4);
		List<CursedSpirit> curses = level.getEntitiesOfClass(CursedSpirit.class, box);
		List<SorcererNpc> npcs = level.getEntitiesOfClass(SorcererNpc.class, box);
		int chests = 0;
		// Every block in the combined bounding box is visited to count loot containers, so the
		// cost grows with the site's volume.
		for (BlockPos b : BlockPos.betweenClosed(all.minX(), all.minY(), all.minZ(),
				all.maxX(), all.maxY(), all.maxZ())) {
			if (level.getBlockEntity(b) instanceof RandomizableContainerBlockEntity) {
				chests++;
			}
		}
		JJK.LOGGER.info("[AutoTest] world: {} GROUND base={} footprint={} edgeCols={} floating={} buriedEdge={} apronMaxStep={}",
				name, base, f, edge, floating, buriedEdge, maxStep);
		JJK.LOGGER.info("[AutoTest] world: {} curses={} npcs={} containers={}",
				name, curses.stream().map(c -> c.kind().id + "(" + c.kind().grade.name() + ")").toList(),
				npcs.stream().map(n -> n.kind().id).toList(), chests);
	}

	/** Cardinal views plus aerial, low and inside shots of the current site. */
	private static void photograph(String name) {
		// The eye is placed on the footprint's centre line, half the span plus 16 blocks out and 9
		// above the base. It aims 3 above the base. For example, a 40-wide X span viewed from EAST
		// puts the eye 36 blocks east of centre.
		for (Direction d : new Direction[]{Direction.SOUTH, Direction.EAST, Direction.NORTH, Direction.WEST}) {
			view(name + "_" + d.getSerializedName(), () -> {
				GroundPiece g = groundOf();
				BoundingBox f = g.footprint();
				Vec3 c = new Vec3(f.getCenter().getX() + 0.5, g.base(), f.getCenter().getZ() + 0.5);
				double half = (d.getAxis() == Direction.Axis.X ? f.getXSpan() : f.getZSpan()) / 2.0;
				// Pull back past the footprint and up above the base.
				Vec3 eye = c.add(d.getStepX() * (half + 16), 9, d.getStepZ() * (half + 16));
				return new Vec3[]{eye, c.add(0, 3, 0)};
			});
		}
		view(name + "_aerial", () -> {
			GroundPiece g = groundOf();
			BoundingBox f = g.footprint();
			Vec3 c = new Vec3(f.getCenter().getX() + 0.5, g.base(), f.getCenter().getZ() + 0.5);
			// The aerial eye sits back toward the north-west by 0.55 × size on each axis and 0.9 ×
			// size + 12 above the base. For example, size 40 gives an offset of −22, +48, −22.
			double size = Math.max(f.getXSpan(), f.getZSpan());
			return new Vec3[]{c.add(-size * 0.55, size * 0.9 + 12, -size * 0.55), c};
		});
		// Near eye level, off a corner of the footprint.
		view(name + "_low", () -> {
			GroundPiece g = groundOf();
			BoundingBox f = g.footprint();
			Vec3 c = new Vec3(f.getCenter().getX() + 0.5, g.base(), f.getCenter().getZ() + 0.5);
			// The corner at maxX, minZ is the north-east corner. The eye sits 9 blocks beyond it
			// on both axes.
			return new Vec3[]{new Vec3(f.maxX() + 9, g.base() + 3.5, f.minZ() - 9), c.add(0, 2, 0)};
		});
		view(name + "_inside", () -> {
			StructurePiece b = building();
			// Only these building types have an interior point. Any other building returns null,
			// and its inside shot is skipped.
			BlockPos in = b instanceof ShibuyaPiece s ? s.stationCenter()
					: b instanceof GravePiece gp ? gp.cryptCenter()
					: b instanceof SchoolPiece sp ? sp.nestCenter()
					: b instanceof NestPiece np ? np.hollowCenter()
					: b instanceof DojoPiece dp ? dp.hallCenter() : null;
			if (in == null) {
				return null;
			}
			Vec3 c = Vec3.atBottomCenterOf(in);
			return new Vec3[]{c.add(2.5, 1.6, 2.5), c.add(-3, 0.6, -3)};
		});
	}

	private static void view(String name, Supplier<Vec3[]> where) {
		// The flag passes a result from the server step to the client step that follows it. It is
		// reset on every run so an earlier success can't trigger a shot. The camera supplier is
		// evaluated only after pieces is known to be non-null.
		boolean[] ok = {false};
		step(12, () -> server(p -> {
			ok[0] = false;
			if (pieces == null) {
				return;
			}
			Vec3[] v = where.get();
			if (v == null) {
				return;
			}
			ok[0] = true;
			look(p, v[0], v[1]);
		}));
		step(3, () -> {
			if (ok[0]) {
				shot.accept("world_" + name);
			}
		});
	}

	private static void look(ServerPlayer p, Vec3 eye, Vec3 at) {
		Vec3 d = at.subtract(eye);
		// Minecraft yaw is 0 facing +Z and −90 facing +X. A target due east gives atan2(−1, 0) =
		// −90. The pitch is negative when the target is above the eye.
		float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
		// The feet are placed one eye height below the eye point, so the camera ends up exactly at
		// eye.
		p.teleportTo(p.level(), eye.x, eye.y - p.getEyeHeight(), eye.z, Set.of(), yaw, pitch, true);
	}

	private static void planEvents(Consumer<String> command) {
		// Find a flat, dry plains or savanna spot to run the events on.
		int[] e = {-40_000, -40_000};
		step(5, () -> server(p -> {
			ServerLevel level = p.level();
			var gen = level.getChunkSource().getGenerator();
			var rs = level.getChunkSource().randomState();
			// A 20 × 20 grid at 160-block spacing. Each point samples a 7 × 7 set of columns at
			// 16-block spacing over ±48 blocks. A point is accepted when it is dry, its ground
			// varies by at most 4 blocks, and the biome at y 70 is plains or savanna.
			for (int i = 0; i < 400; i++) {
				int x = -40_000 + (i % 20) * 160;
				int z = -40_000 + (i / 20) * 160;
				int lo = 999, hi = -999;
				boolean wet = false;
				for (int dx = -48; dx <= 48; dx += 16) {
					for (int dz = -48; dz <= 48; dz += 16) {
						int g = gen.getFirstOccupiedHeight(x + dx, z + dz, Heightmap.Types.OCEAN_FLOOR_WG, level, rs);
						wet |= gen.getFirstOccupiedHeight(x + dx, z + dz, Heightmap.Types.WORLD_SURFACE_WG, level, rs) > g;
						lo = Math.min(lo, g);
						hi = Math.max(hi, g);
					}
				}
				Holder<Biome> biome =
						level.getBiome(new BlockPos(x, 70, z));
				if (!wet && hi - lo <= 4
						&& (biome.is(Biomes.PLAINS) || biome.is(Biomes.SAVANNA))) {
					e[0] = x;
					e[1] = z;
					break;
				}
			}
			p.teleportTo(level, e[0] + 0.5, 200, e[1] + 0.5, Set.of(), 0f, 0f, true);
		}));
		// Let the region generate before the surface is measured.
		step(120, () -> {});
		step(5, () -> server(p -> {
			ServerLevel level = p.level();
			int ex = e[0];
			int ez = e[1];
			// The height is read only after the wait, once the chunk exists, so the player lands
			// on the actual surface.
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ex, ez);
			p.teleportTo(level, ex + 0.5, y, ez + 0.5, Set.of(), 0f, 0f, true);
			p.setGameMode(GameType.SURVIVAL);
			// Keep the player alive through the events.
			p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, -1, 4, false, false));
			p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, -1, 3, false, false));
			JJK.LOGGER.info("[AutoTest] world: events at {} {} {}", ex, y, ez);
			level.getServer().getCommands().performPrefixedCommand(
					level.getServer().createCommandSourceStack(), "time set 6000");
		}));
		step(5, () -> command.accept("gamerule spawn_mobs true"));
		step(100, () -> {});
		for (EventKind k : EventKind.values()) {
			planEvent(k, command);
		}
		// Stops whatever event the last planEvent left running.
		step(5, () -> server(p -> WorldEvents.stopAll()));
	}

	/**
	 * The event, mob and return position shared between the steps of one planEvent.
	 */
	private static volatile RunningEvent current;
	private static volatile Mob walker;
	private static volatile Vec3 home;

	/**
	 * One event, observed where it happens rather than beside it. Each pass clears the field, lets
	 * the mechanic set itself up, and photographs from the direction of the incident and from close
	 * in; the event's own state goes to the log every few beats.
	 */
	private static void planEvent(EventKind kind, Consumer<String> command) {
		String n = "evt_" + kind.id;
		step(5, () -> server(p -> {
			WorldEvents.stopAll();
			ServerLevel level = p.level();
			// Removes mobs and dropped items within 90 blocks, so each event's log and shots show
			// only what that event creates.
			level.getEntities((Entity) null, p.getBoundingBox().inflate(90),
					e -> e instanceof Mob || e instanceof ItemEntity)
					.forEach(Entity::discard);
			p.setHealth(p.getMaxHealth());
			// Night for the night of curses, day for everything else.
			if (kind == EventKind.NIGHT_OF_CURSES) {
				level.getServer().getCommands().performPrefixedCommand(
						level.getServer().createCommandSourceStack(), "time set 14000");
			} else {
				level.getServer().getCommands().performPrefixedCommand(
						level.getServer().createCommandSourceStack(), "time set 6000");
			}
		}));
		step(10, () -> server(p -> {
			current = WorldEvents.start(kind, p);
			// current stays null when the event fails to start, and every later step for this
			// event checks for that.
			JJK.LOGGER.info("[AutoTest] world: EVENT {} -> {}", kind.id, current == null ? "FAILED" : current.describe());
		}));
		step(30, () -> server(p -> {
			RunningEvent e = current;
			if (e == null) {
				return;
			}
			Vec3 at = e.at();
			if (at != Vec3.ZERO) {
				look(p, p.getEyePosition(), at.add(0, 2, 0));
			}
			logEvent(e);
		}));
		step(8, () -> shot.accept("world_" + n + "_dir"));
		// Close in from the player's side of the incident.
		step(5, () -> server(p -> {
			RunningEvent e = current;
			// Saved even when there is no incident, so the restore step always has a position to
			// return to.
			home = p.position();
			if (e != null && e.at() != Vec3.ZERO) {
				Vec3 at = e.at();
				p.setGameMode(GameType.SPECTATOR);
				// The camera stands 9 blocks from the incident, on the horizontal line toward the
				// player, and 4 blocks up. For example, a player 20 blocks south gets an eye 9
				// south and 4 up. Spectator mode keeps blocks from pushing the camera.
				Vec3 from = at.add(p.position().subtract(at).multiply(1, 0, 1).normalize().scale(9)).add(0, 4, 0);
				look(p, from, at.add(0, 1, 0));
			}
		}));
		step(25, () -> shot.accept("world_" + n + "_close"));
		step(5, () -> server(p -> {
			p.setGameMode(GameType.SURVIVAL);
			if (home != null) {
				p.teleportTo(p.level(), home.x, home.y, home.z, Set.of(), p.getYRot(), 0f, true);
			}
		}));
		switch (kind) {
			case CURSE_OUTBREAK -> {
				// Three waves: log, kill what the event spawned, and skip ahead to the next wave.
				for (int w = 0; w < 3; w++) {
					step(40, () -> server(p -> logEvent(current)));
					step(5, () -> server(p -> {
						RunningEvent e = current;
						if (e == null) {
							return;
						}
						e.spawnedEntities().forEach(x -> {
							if (x instanceof Mob m) {
								m.kill(p.level());
							}
						});
						// Jumps the age to the next multiple of 400. For example, age 130 skips
						// 270 and lands on 400.
						e.skip(400 - e.age() % 400);
					}));
					step(20, () -> shot.accept("world_" + n + "_wave"));
				}
				step(40, () -> server(p -> JJK.LOGGER.info("[AutoTest] world: outbreak finished={}",
						current != null && current.finished())));
			}
			case CURSED_OBJECT -> {
				step(20, () -> server(p -> {
					RunningEvent e = current;
					if (e == null) {
						return;
					}
					p.teleportTo(p.level(), e.at().x, e.at().y, e.at().z, Set.of(), 0f, 30f, true);
				}));
			}
			case WANDERING_SORCERER -> {
				// Stand beside him and trade three times, then log what is left and what dropped.
				step(40, () -> server(p -> {
					RunningEvent e = current;
					if (e == null) {
						return;
					}
					for (Entity x : e.spawnedEntities()) {
						if (x instanceof SorcererNpc npc) {
							// Stands two blocks east of the NPC with yaw 90, which faces west
							// toward it.
							p.teleportTo(p.level(), npc.getX() + 2, npc.getY(), npc.getZ(), Set.of(),
									90f, 10f, true);
							p.setItemInHand(InteractionHand.MAIN_HAND,
									new ItemStack(Items.EMERALD, 9));
							var bus = NeoForge.EVENT_BUS;
							// Three interact events are posted straight to the event bus instead
							// of going through a real click. The remaining emerald count and the
							// drops within 4 blocks of the NPC show what the trades did.
							bus.post(new PlayerInteractEvent
									.EntityInteract(p, InteractionHand.MAIN_HAND, npc, npc.position()));
							bus.post(new PlayerInteractEvent
									.EntityInteract(p, InteractionHand.MAIN_HAND, npc, npc.position()));
							bus.post(new PlayerInteractEvent
									.EntityInteract(p, InteractionHand.MAIN_HAND, npc, npc.position()));
							List<ItemEntity> drops =
									p.level().getEntitiesOfClass(ItemEntity.class,
											npc.getBoundingBox().inflate(4));
							JJK.LOGGER.info("[AutoTest] world: wanderer trades -> emeralds left {} drops {}",
									p.getMainHandItem().getCount(),
									drops.stream().map(d -> d.getItem().getItem().toString()).toList());
						}
					}
				}));
			}
			case NIGHT_OF_CURSES -> {
				// Looks toward the south-east and slightly up at the sky. The long wait before the
				// shot lets the event show itself.
				step(5, () -> server(p -> look(p, p.getEyePosition(), p.getEyePosition().add(10, 1.5, 10))));
				step(120, () -> shot.accept("world_" + n + "_sky"));
				// Skip ahead in the event.
				step(5, () -> server(p -> {
					if (current != null) {
						current.skip(400);
					}
				}));
				step(80, () -> server(p -> logEvent(current)));
			}
			default -> {}
		}
		// Log the event's state a few more times.
		for (int i = 0; i < 4; i++) {
			step(60, () -> server(p -> logEvent(current)));
		}
		step(5, () -> shot.accept("world_" + n + "_late"));
		step(5, () -> server(p -> JJK.LOGGER.info("[AutoTest] world: EVENT {} finished={}",
				kind.id, current != null && current.finished())));
	}

	private static void logEvent(RunningEvent e) {
		if (e == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Entity x : e.spawnedEntities()) {
			sb.append(x.getType().toShortString());
			if (x instanceof LivingEntity le) {
				// Health and maximum health are rounded to whole numbers, for example "(12/20)".
				sb.append(String.format("(%.0f/%.0f)", le.getHealth(), le.getMaxHealth()));
			}
			sb.append(x.isAlive() ? "" : "+dead").append(' ');
		}
		JJK.LOGGER.info("[AutoTest] world: {} age={} finished={} at={} spawned=[{}]",
				e.kind.id, e.age(), e.finished(), BlockPos.containing(e.at()).toShortString(), sb.toString().trim());
	}

	/**
	 * Uses a veil talisman on a platform with a cow, a zombie and a spirit around it, photographs
	 * the veil from inside and outside, logs the zombie walking toward the centre, then lets the
	 * veil run out.
	 */
	private static void planVeil(Consumer<String> command) {
		step(5, () -> server(p -> {
			ServerLevel level = p.level();
			p.teleportTo(level, 0.5, 200, 0.5, Set.of(), 0f, 0f, true);
			p.setGameMode(GameType.SURVIVAL);
			// Clear earlier entities around the platform.
			level.getEntities((Entity) null, new AABB(-60, 190, -60, 60, 240, 60),
					e -> !(e instanceof Player)).forEach(
					Entity::discard);
			Mob cow = EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
			cow.snapTo(6.5, 200, 8.5, 0f, 0f);
			level.addFreshEntity(cow);
			Mob zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
			zombie.snapTo(0.5, 200, 32.5, 180f, 0f); // 32 blocks out from the centre
			// Fire resistance lasts 20000 ticks so daylight doesn't burn the zombie during the
			// test. Persistence keeps it from despawning.
			zombie.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 20_000, 0, false, false));
			zombie.setPersistenceRequired();
			level.addFreshEntity(zombie);
			// Stored so the walking steps can reach the zombie after this step ends.
			walker = zombie;
			CursedSpirit curse = ModEntities.spirit(SpiritKind.FLY_HEAD)
					.create(level, EntitySpawnReason.COMMAND);
			// The spirit is optional. The test continues without it when creation returns null.
			if (curse != null) {
				curse.snapTo(-8.5, 200, 10.5, 0f, 0f);
				curse.setPersistenceRequired();
				level.addFreshEntity(curse);
			}
			// An empty inventory ensures the main hand holds only the talisman.
			p.getInventory().clearContent();
			p.setItemInHand(InteractionHand.MAIN_HAND,
					new ItemStack((ItemLike) ModItems.VEIL_TALISMAN.get()));
			// A player without cursed energy is made an awakened sorcerer first.
			if (LoreRules.noCursedEnergy(p)) {
				SorcererData d = SorcererManager.data(p);
				d.setAwakened(true);
				d.setHeavenly(false);
				SorcererManager.sync(p);
			}
		}));
		step(40, () -> {});
		// The talisman is used from the client side, as a player click would be, and not through
		// server().
		step(1, () -> {
			Minecraft mc = Minecraft.getInstance();
			mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
		});
		step(4, () -> shot.accept("world_veil_burn"));
		step(3, () -> server(p -> JJK.LOGGER.info("[AutoTest] world: veils={} talisman uses spent={}",
				VeilManager.veils(p.level()).size(),
				p.getMainHandItem().getDamageValue())));
		step(9, () -> shot.accept("world_veil_fall"));
		step(20, () -> server(p -> p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 160f, 0f, true)));
		step(3, () -> shot.accept("world_veil_inside"));
		// Walk the zombie toward the centre and log its distance and whether it is outside the veil.
		for (int i = 0; i < 4; i++) {
			// Copied because the lambda needs an effectively final value.
			int n = i;
			step(20, () -> server(p -> {
				Mob z = walker;
				if (z == null) {
					return;
				}
				// The path order is re-issued every 20 ticks. The log uses a veil radius of 30
				// around the centre, and the zombie starts 32 blocks out, so it begins outside.
				z.getNavigation().moveTo(0.5, 200, 0.5, 1.2);
				JJK.LOGGER.info("[AutoTest] world: zombie t={} dist={} outside={}",
						n, String.format("%.2f", Math.sqrt(z.distanceToSqr(0.5, 200, 0.5))),
						!Veil.contains(new Vec3(0.5, 200, 0.5), 30, z.position()));
			}));
		}
		// Look at the platform from outside the veil.
		step(5, () -> command.accept("gamemode spectator @s"));
		// 52 blocks south and 6 above the platform, facing north with a slight downward tilt
		// toward the centre.
		step(5, () -> server(p -> p.teleportTo(p.level(), 0.5, 206, 52.5, Set.of(), 180f, 8f, true)));
		step(15, () -> shot.accept("world_veil_outside"));
		// Age every veil to its last ticks so it lifts.
		step(2, () -> server(p -> VeilManager.veils(p.level()).forEach(v -> v.age = v.duration - 2)));
		step(30, () -> shot.accept("world_veil_gone"));
	}

	private WorldAutoTest() {}
}
