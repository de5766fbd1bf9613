package com.melberel.jjk.client.r12;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.mojang.datafixers.util.Pair;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientFx;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.boss.umibozu.Umibozu;
import com.melberel.jjk.entity.boss.umibozu.UmibozuPart;
import com.melberel.jjk.registry.ModEntities;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.phys.AABB;

/**
 * Umibozu - server checks and screenshot steps for the auto test.
 */
public final class UmibozuAutoTest {
	static BlockPos sea;
	static int pass = 0;
	static int fail = 0;

	/**
	 * Wraps a step so that an exception counts as one failed check instead of stopping the rest of
	 * the plan.
	 */
	static void server(Consumer<ServerPlayer> r) {
		R5AutoTest.server(p -> {
			try {
				r.accept(p);
			} catch (Exception e) {
				JJK.LOGGER.error("[R12] step failed", e);
				check("step ran", false, e.toString());
			}
		});
	}

	static void check(String what, boolean ok, Object detail) {
		if (ok) {
			pass++;
		} else {
			fail++;
		}
		JJK.LOGGER.info("[R12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
	}

	static int id = -1;
	static float hpHead, hpArm;

	/**
	 * Null when the stored id is not an Umibozu, including before spawning while id is still -1
	 * and after the boss is removed.
	 */
	static Umibozu boss(ServerPlayer p) {
		return p.level().getEntity(id) instanceof Umibozu u ? u : null;
	}

	// Animation names are dispatched CLIENT-side - assert on that half too.
	@SuppressWarnings({"rawtypes", "unchecked"})
	static String anim(Umibozu u, String controller) {
		if (u == null) {
			return "?";
		}
		// Reads whatever animation is current on the client copy, so the check sees what is
		// actually dispatched, not the server's action state.
		AnimationController<GeoAnimatable> c = (AnimationController) u.getAnimatableInstanceCache()
				.getManagerForId(u.getId()).getAnimationControllers().get(controller);
		// An empty string, as opposed to "?" for a missing entity, means the controller exists but
		// plays nothing or is absent; neither contains any action name, so the checks fail.
		return c != null && c.getCurrentRawAnimation() != null ? c.getCurrentRawAnimation().toString() : "";
	}

	static Umibozu client() {
		ClientLevel lvl = Minecraft.getInstance().level;
		return lvl != null && lvl.getEntity(id) instanceof Umibozu u ? u : null;
	}

	static void view(ServerPlayer p, double dx, double dy, double dz, float yaw, float pitch) {
		p.connection.teleport(sea.getX() + 0.5 + dx, sea.getY() + dy, sea.getZ() + 0.5 + dz, yaw, pitch);
	}

	/** An open patch of deep ocean near {@code from} - the seabed over a grid of
	 * samples around it lies at least 6 blocks below sea level. */
	public static BlockPos openSea(ServerLevel level, BlockPos from) {
		ChunkGenerator gen = level.getChunkSource().getGenerator();
		RandomState rs = level.getChunkSource().randomState();
		// Up to 8 search origins; attempt 0 is the start itself, later ones spiral outward by 1500
		// blocks per attempt at 2.4-radian steps, e.g. attempt 2 lands about (+131, -2974) blocks
		// away.
		for (int attempt = 0; attempt < 8; attempt++) {
			BlockPos origin = from.offset((int) (Math.cos(attempt * 2.4) * 1500 * attempt), 0,
					(int) (Math.sin(attempt * 2.4) * 1500 * attempt));
			Pair<BlockPos, Holder<Biome>> found = level.findClosestBiome3d(
					h -> h.is(Biomes.DEEP_LUKEWARM_OCEAN) || h.is(Biomes.WARM_OCEAN) || h.is(Biomes.DEEP_OCEAN),
					origin, 6400, 32, 64);
			if (found == null) {
				continue;
			}
			BlockPos c = found.getFirst();
			double ox = c.getX() - origin.getX();
			double oz = c.getZ() - origin.getZ();
			// Floor of 1 keeps the division finite when the biome is found right at the origin;
			// the step direction then collapses to zero and all five probes test the same spot.
			double len = Math.max(1, Math.hypot(ox, oz));
			for (int k = 0; k <= 4; k++) {
				// Walks from the found biome point further away from the origin in 150-block
				// steps, up to 600 blocks, looking for a patch that is open all round.
				BlockPos q = c.offset((int) (ox / len * 150 * k), 0, (int) (oz / len * 150 * k));
				boolean open = true;
				// A 19x19 grid at 10-block spacing covers 180x180 blocks; the first sample that is
				// too shallow ends both loops.
				for (int dx = -90; dx <= 90 && open; dx += 10) {
					for (int dz = -90; dz <= 90 && open; dz += 10) {
						open = gen.getBaseHeight(q.getX() + dx, q.getZ() + dz, Heightmap.Types.OCEAN_FLOOR_WG,
								level, rs) < level.getSeaLevel() - 6;
					}
				}
				if (open) {
					return q;
				}
			}
		}
		// Null when no origin yields a deep enough patch; the caller then falls back to the
		// player's own position.
		return null;
	}

	static void act(BiConsumer<Integer, Runnable> step, Umibozu.Action a) {
		act(step, a, 2);
	}

	/**
	 * The wait is the delay before the action is triggered; a boss that is already gone is skipped
	 * silently, and the following checks report it.
	 */
	static void act(BiConsumer<Integer, Runnable> step, Umibozu.Action a, int wait) {
		step.accept(wait, () -> server(p -> {
			Umibozu u = boss(p);
			if (u != null) {
				u.act(a);
			}
		}));
	}

	public static void plan(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command,
			java.util.function.Consumer<String> shot) {
		// World: creative at noon over an open deep-ocean spot.
		step.accept(40, () -> server(p -> {
			ServerLevel level = p.level();
			BlockPos at = openSea(level, p.blockPosition());
			check("found an open deep ocean", at != null, at);
			if (at == null) {
				at = p.blockPosition();
			}
			// Load the chunks around the spot before anything reads them.
			for (int cx = (at.getX() >> 4) - 6; cx <= (at.getX() >> 4) + 6; cx++) {
				for (int cz = (at.getZ() >> 4) - 6; cz <= (at.getZ() >> 4) + 6; cz++) {
					level.getChunk(cx, cz);
				}
			}
			// The x/z come from the search, but the height is forced to sea level, so every view
			// and the spawn are placed relative to the water surface.
			sea = new BlockPos(at.getX(), level.getSeaLevel(), at.getZ());
			p.setGameMode(GameType.CREATIVE);
			p.getAbilities().flying = true;
			p.onUpdateAbilities();
			R5AutoTest.run(p, "time set noon");
			R5AutoTest.run(p, "weather clear");
			view(p, 45, 12, 45, 135, 0);
		}));
		// The screenshots are taken from the first-person camera.
		step.accept(60, () -> net.minecraft.client.Minecraft.getInstance().options
				.setCameraType(CameraType.FIRST_PERSON));

		// Spawn the boss just below the sea surface.
		step.accept(2, () -> server(p -> {
			Umibozu u = ModEntities.UMIBOZU.get().spawn(p.level(), sea.below(3),
					EntitySpawnReason.SPAWN_ITEM_USE);
			if (u == null) {
				check("spawned", false, "null");
				return;
			}
			// Pinned in place for the shots.
			u.setNoAi(true);
			// Zero yaw and body/head rotation make the boss face +z, which the camera offsets
			// below rely on: positive dz is in front of it.
			u.snapTo(u.getX(), u.getY(), u.getZ(), 0, 0);
			u.yHeadRot = 0;
			u.yBodyRot = 0;
			id = u.getId();
			boolean water = p.level().getFluidState(u.blockPosition().below()).is(FluidTags.WATER);
			// Spawned 3 below the surface, the boss must end up within about one block of sea
			// level.
			check("spawned on the sea surface", water && Math.abs(u.getY() - sea.getY()) < 1.01,
					"y=" + u.getY() + " sea=" + sea.getY() + " water below=" + water);
			check("21 hitbox parts", u.getParts().length == 21 && u.isMultipartEntity(), u.getParts().length);
			check("emerges on spawn", u.action() == Umibozu.Action.EMERGE, u.action());
		}));
		step.accept(38, () -> {
			Umibozu c = client();
			check("client plays emerge", c != null && anim(c, "action").contains("emerge"), anim(c, "action"));
			// The parts' ids on the client must directly follow the boss's id.
			check("client has the parts (ids follow the boss's)",
					c != null && c.getParts().length == 21
					&& c.getParts()[0].getId() == id + 1 && c.getParts()[20].getId() == id + 21,
					c == null ? "no client entity" : c.getParts()[0].getId() + " for boss " + id);
		});
		step.accept(40, () -> shot.accept("r12_umibozu_emerge_1"));
		step.accept(35, () -> shot.accept("r12_umibozu_emerge_2"));
		step.accept(30, () -> shot.accept("r12_umibozu_emerge_3"));
		// Give the emerge time to finish before the idle check and the shots.
		step.accept(40, () -> { /* let the rise finish */ });
		step.accept(10, () -> server(p -> {
			Umibozu u = boss(p);
			check("emerge finished -> idle", u != null && u.action() == Umibozu.Action.NONE,
					u == null ? "gone" : u.action());
			if (u == null) {
				return;
			}
			UmibozuPart head = (UmibozuPart) u.getParts()[0];
			double cy = head.getY() + head.getBbHeight() / 2;
			// Expects the head part's centre about 20 above the boss origin (within 3) and about 2
			// in front (within 4).
			check("head part at the head",
					Math.abs(cy - (u.getY() + 20)) < 3 && Math.abs(head.getZ() - (u.getZ() + 2)) < 4,
					String.format("head centre %.1f above the water, %.1f in front", cy - u.getY(),
							head.getZ() - u.getZ()));
			// The parts must be found by an ordinary entity lookup.
			List<Entity> found = p.level().getEntities((Entity) null,
					new AABB(head.position(), head.position()).inflate(1),
					e -> e instanceof UmibozuPart);
			check("parts are found by level.getEntities", !found.isEmpty(), found.size());
			// The whole giant from the front.
			view(p, 0, 14, 62, 180, 0);
		}));
		step.accept(30, () -> {
			Umibozu c = client();
			check("client plays idle", c != null && anim(c, "base").contains("idle") && c.action() == Umibozu.Action.NONE,
					anim(c, "base") + " / " + (c == null ? "?" : c.action()));
			shot.accept("r12_umibozu_front");
		});
		// Three more angles of the whole giant: 3/4 front, the flank, then behind.
		step.accept(10, () -> server(p -> view(p, 48, 16, 48, 135, 4)));
		step.accept(25, () -> shot.accept("r12_umibozu_34"));
		step.accept(10, () -> server(p -> view(p, 64, 14, 0, 90, 0)));
		step.accept(25, () -> shot.accept("r12_umibozu_side"));
		step.accept(10, () -> server(p -> view(p, 0, 14, -62, 0, 0)));
		step.accept(25, () -> shot.accept("r12_umibozu_back"));
		// Straight onto the face.
		step.accept(10, () -> server(p -> view(p, 0, 18.5, 30, 180, 0)));
		step.accept(25, () -> shot.accept("r12_umibozu_face"));
		step.accept(10, () -> server(p -> view(p, 26, 16, 40, 147, 0)));

		// The actions, one at a time with a shot each.
		act(step, Umibozu.Action.ROAR, 26);
		step.accept(60, () -> {
			check("client plays roar", anim(client(), "action").contains("roar"), anim(client(), "action"));
			// The roar shakes the camera client-side; read ClientFx's shake counter.
			int ticks = -1;
			try {
				// The counter is read by reflection; if the field is missing, ticks stays -1 and
				// the check fails instead of throwing.
				Field f = ClientFx.class.getDeclaredField("shakeTicks");
				f.setAccessible(true);
				ticks = f.getInt(null);
			} catch (Exception e) {
				JJK.LOGGER.warn("[R12] no shakeTicks", e);
			}
			check("roar shakes the screen", ticks > 0, "shakeTicks=" + ticks);
			shot.accept("r12_umibozu_roar");
		});
		// The same 20-point hit on the head and on an arm: the head must lose
		// more health than the arm, and the arm some. Measured server side.
		step.accept(25, () -> server(p -> {
			Umibozu u = boss(p);
			if (u == null) {
				return;
			}
			float hp = u.getHealth();
			// Both hits go through the part, not the boss, so the per-part damage scaling is what
			// gets measured.
			u.getParts()[0].hurtServer(p.level(), p.damageSources().playerAttack(p), 20f);
			hpHead = hp - u.getHealth();
		}));
		step.accept(20, () -> server(p -> {
			Umibozu u = boss(p);
			if (u == null) {
				return;
			}
			float hp = u.getHealth();
			u.getParts()[5].hurtServer(p.level(), p.damageSources().playerAttack(p), 20f);
			hpArm = hp - u.getHealth();
			// The head value from the earlier step is compared here, so the two damage steps must
			// stay in this order.
			check("head hit > arm hit > 0", hpHead > hpArm && hpArm > 0,
					"head " + hpHead + " arm " + hpArm);
		}));
		step.accept(10, () -> server(p -> view(p, 64, 14, 22, 100, 4)));
		act(step, Umibozu.Action.SLAM, 22);
		step.accept(40, () -> shot.accept("r12_umibozu_slam"));
		// High above the body, looking down, for the sweep.
		step.accept(10, () -> server(p -> view(p, 0, 34, 58, 180, 22)));
		act(step, Umibozu.Action.SWEEP, 24);
		step.accept(40, () -> shot.accept("r12_umibozu_sweep"));
		step.accept(10, () -> server(p -> view(p, 48, 16, 48, 135, 4)));
		act(step, Umibozu.Action.GRAB, 38);
		step.accept(40, () -> {
			check("client plays grab", anim(client(), "action").contains("grab"), anim(client(), "action"));
			shot.accept("r12_umibozu_grab");
		});
		step.accept(10, () -> server(p -> view(p, 64, 16, 22, 100, 4)));
		act(step, Umibozu.Action.WAVE, 31);
		step.accept(60, () -> shot.accept("r12_umibozu_wave"));
		step.accept(10, () -> server(p -> view(p, 48, 12, 48, 135, 0)));
		act(step, Umibozu.Action.SUBMERGE, 36);
		step.accept(40, () -> shot.accept("r12_umibozu_submerge"));
		// While submerged the boss can't be hurt, not even by a big hit on a part.
		step.accept(10, () -> server(p -> {
			Umibozu u = boss(p);
			if (u == null) {
				return;
			}
			float hp = u.getHealth();
			// Uses 50 damage, well above the normal hits, so even a large hit on a part must be
			// refused while submerged.
			boolean hurt = u.getParts()[0].hurtServer(p.level(),
					p.damageSources().playerAttack(p), 50f);
			check("can't be hit while sunk", !hurt && u.getHealth() == hp && u.submerged(),
					"hurt=" + hurt);
		}));
		// ...and back up from the deep.
		act(step, Umibozu.Action.EMERGE, 150);

		// Death: a finishing blow, then the death animation.
		step.accept(50, () -> server(p -> { Umibozu u = boss(p); if (u != null) u.hurtServer(p.level(), p.damageSources().genericKill(), Float.MAX_VALUE); }));
		step.accept(110, () -> {
			check("client plays death", anim(client(), "action").contains("death"), anim(client(), "action"));
			shot.accept("r12_umibozu_death");
		});
		// The boss must be removed after its death.
		step.accept(5, () -> server(p -> check("gone after its death", boss(p) == null, "removed")));
		step.accept(5, () -> JJK.LOGGER.info("[R12] b1_umibozu DONE pass={} fail={}", pass, fail));
	}

	private UmibozuAutoTest() {
	}
}
