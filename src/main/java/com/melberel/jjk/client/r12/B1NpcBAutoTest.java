/*
 * Runs a scripted visual test of seven sorcerer NPCs. plan registers an ordered series of steps
 * with the caller's step consumer. The steps build a flat stage and check each model's geo bones,
 * animation clips and skin textures through the client resource manager. They then spawn the NPCs
 * in a row, move the player to fixed camera spots for screenshots, and trigger special and fist1,
 * reading the result back from the client's action controller. Last comes Yuji's swap to Sukuna
 * and back. The static fields base, IDS and sukunaId pass state between steps, so the steps rely
 * on running in the order given.
 */
package com.melberel.jjk.client.r12;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;

/**
 * Visual test for the second set of sorcerer NPCs.
 *
 * <p>Checks that each NPC's geo carries its bones and that its animations and skin ship, then
 * lines them up for screenshots from the front, the back and three-quarter, takes a close-up of
 * each face, fires every special and every fist1, and finally runs the Sukuna swap on Yuji and
 * the hand-back, photographing each stage.
 */
public final class B1NpcBAutoTest {

	/**
	 * Stage origin, set by the first server step; x and stand read it, so they cannot run before
	 * that step.
	 */
	static BlockPos base;

	/**
	 * Tallied by check and logged by the final step.
	 */
	static int pass, fail;

	/**
	 * KINDS, NAMES and IDS are parallel arrays indexed by the same i. Index 0 must stay Yuji,
	 * because the swap steps use IDS[0] and client(0).
	 */
	static final NpcKind[] KINDS = {
		NpcKind.YUJI, NpcKind.MEGUMI, NpcKind.NOBARA, NpcKind.MAKI,
		NpcKind.MAKI_AWAKENED, NpcKind.TODO, NpcKind.NANAMI };
	static final String[] NAMES = {
		"yuji", "megumi", "nobara", "maki", "maki_awakened", "todo", "nanami" };
	/**
	 * Filled by the line-up step. The client side looks up these same ids in its own level.
	 */
	static final int[] IDS = new int[KINDS.length];
	/**
	 * Stays -1 until swap returns a Sukuna.
	 */
	static int sukunaId = -1;

	/**
	 * Any exception in a server step is logged and counted as one failed check, so the remaining
	 * steps still run.
	 */
	static void server(Consumer<ServerPlayer> r) {
		R5AutoTest.server(p -> {
			try { r.accept(p); } catch (Exception e) {
				JJK.LOGGER.error("[R12] step failed", e);
				check("step ran", false, e.toString());
			}
		});
	}

	static void check(String what, boolean ok, Object detail) {
		if (ok) pass++; else fail++;
		JJK.LOGGER.info("[R12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
	}

	/**
	 * Returns the resource as text, or an empty string when it is absent or cannot be read, so
	 * callers test isEmpty. PNGs are read the same way only to prove they exist.
	 */
	static String res(String path) {
		try {
			var r = net.minecraft.client.Minecraft.getInstance()
				.getResourceManager().getResource(JJK.id(path));
			return r.isPresent() ? new String(r.get().open().readAllBytes(),
				java.nio.charset.StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Centres the row on the block centre at 2.5-block spacing. With seven kinds the middle index
	 * is 3, so i=0 gives base.x+0.5-7.5 and i=6 gives base.x+0.5+7.5.
	 */
	static double x(int i) { return base.getX() + 0.5 + (i - (KINDS.length - 1) / 2.0) * 2.5; }

	/**
	 * Yields null when there is no client level, or when the id is not yet known there or is not a
	 * SorcererNpc.
	 */
	static com.melberel.jjk.entity.npc.SorcererNpc client(int i) {
		var lvl = net.minecraft.client.Minecraft.getInstance().level;
		return lvl != null && lvl.getEntity(IDS[i]) instanceof com.melberel.jjk.entity.npc.SorcererNpc n
			? n : null;
	}

	/** The live triggered clip on the client's copy of one NPC. */
	static String action(com.melberel.jjk.entity.npc.SorcererNpc n) {
		// The "?" only shows up in logged detail. Callers test contains, so both "?" and "" count
		// as not playing.
		if (n == null) return "?";
		// Raw cast, because the controller map is not typed to GeoAnimatable.
		AnimationController<GeoAnimatable> c = (AnimationController) n
			.getAnimatableInstanceCache().getManagerForId(n.getId()).getAnimationControllers()
			.get("action");
		return c != null && c.isPlayingTriggeredAnimation() && c.getCurrentRawAnimation() != null
			? c.getCurrentRawAnimation().toString() : "";
	}

	static void stand(ServerPlayer p, double x, double dy, double z, float yaw, float pitch) {
		// The feet land one block above the floor layer, raised by dy.
		p.connection.teleport(x, base.getY() + 1 + dy, z, yaw, pitch);
	}

	public static void plan(BiConsumer<Integer, Runnable> step,
			Consumer<String> command, Consumer<String> shot) {

		step.accept(20, () -> server(p -> {
			// The stage sits four blocks above the reset position, or above the player when none
			// is set.
			base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
			int bx = base.getX(), by = base.getY(), bz = base.getZ();
			// Lays a 29 by 21 grass floor and clears 12 layers of air above it.
			R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
				bx - 14, by, bz - 10, bx + 14, by, bz + 10));
			R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
				bx - 14, by + 1, bz - 10, bx + 14, by + 12, bz + 10));
			// Removes every non-player entity within 60 blocks, so only the NPCs spawned here
			// appear in shots.
			R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
			p.setGameMode(GameType.CREATIVE);
			R5AutoTest.run(p, "time set noon");
			R5AutoTest.run(p, "weather clear");
		}));

		// ---- rigs & works: every bone named, every clip shipped --------------------------
		step.accept(5, () -> {
			// Each BONES row holds the model name followed by its bone names. A bone passes if its
			// quoted name appears anywhere in the geo text.
			for (String[] b : BONES) {
				String geo = res("geckolib/models/entity/" + b[0] + ".geo.json");
				StringBuilder miss = new StringBuilder();
				for (int i = 1; i < b.length; i++)
					if (!geo.contains("\"" + b[i] + "\"")) miss.append(b[i]).append(' ');
				// An absent geo reads as empty, which fails the check even for a row with no
				// bones.
				check(b[0] + " geo has its bones", !geo.isEmpty() && miss.isEmpty(),
					"len=" + geo.length() + " missing=" + miss);

				String an = res("geckolib/animations/entity/" + b[0] + ".animation.json");
				// All seven clip names must be present for the single check to pass.
				boolean clips = an.contains("\"idle\"") && an.contains("\"pose\"")
					&& an.contains("\"special\"") && an.contains("\"fist1\"")
					&& an.contains("\"domain\"") && an.contains("\"walk\"")
					&& an.contains("\"attack\"");
				check(b[0] + " animations ship", clips, "len=" + an.length());

				check(b[0] + " skin ships",
					!res("textures/entity/" + b[0] + ".png").isEmpty(), b[0]);
			}
			check("sukuna-in-yuji skin ships",
				!res("textures/entity/npc_yuji_sukuna.png").isEmpty()
				&& !res("textures/entity/npc_yuji_sukuna_glowmask.png").isEmpty(),
				"npc_yuji_sukuna");
		});

		// ---- the line-up -------------------------------------------------------------
		step.accept(10, () -> server(p -> {
			var level = p.level();
			for (int i = 0; i < KINDS.length; i++) {
				com.melberel.jjk.entity.npc.SorcererNpc n =
					NpcSetup.type(KINDS[i])
						.create(level, EntitySpawnReason.COMMAND);
				// Yaw 0 faces +z, toward the camera placed 9 blocks in front at yaw 180.
				n.snapTo(x(i), base.getY() + 1, base.getZ() + 0.5, 0, 0);
				n.setYHeadRot(0); n.setYBodyRot(0);
				// With AI off the NPCs hold position and facing for the shots.
				n.setNoAi(true);
				n.setPersistenceRequired();
				level.addFreshEntity(n);
				// The server id is recorded so later steps, on both sides, can find this NPC.
				IDS[i] = n.getId();
			}
			stand(p, base.getX() + 0.5, 0.6, base.getZ() + 9.5, 180, 4);
		}));
		// The screenshots are taken in first person.
		step.accept(5, () -> net.minecraft.client.Minecraft.getInstance().options
			.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON));
		// Waits before counting, so the spawned entities can reach the client level.
		step.accept(40, () -> {
			int seen = 0;
			for (int i = 0; i < KINDS.length; i++) if (client(i) != null) seen++;
			check("line-up on the client", seen == KINDS.length, seen + "/" + KINDS.length);
		});
		// Front first.
		step.accept(5, () -> shot.accept("r12_b1_npcB_front"));
		// From behind the line-up.
		step.accept(20, () -> server(p -> stand(p, base.getX() + 0.5, 0.6, base.getZ() - 8.5, 0, 4)));
		step.accept(5, () -> shot.accept("r12_b1_npcB_back"));
		// Three-quarter: front and silhouette at once.
		step.accept(20, () -> server(p -> stand(p, base.getX() + 7.5, 0.8, base.getZ() + 7.5, 135, 4)));
		step.accept(5, () -> shot.accept("r12_b1_npcB_34"));

		// A face tour: put the camera close in front of each kind, its height adjusted per kind.
		for (int face = 0; face < KINDS.length; face++) {
			final int k = face;
			final double liftK = KINDS[k] == NpcKind.TODO ? 0.45
				: KINDS[k] == NpcKind.NANAMI ? 0.20
				: KINDS[k] == NpcKind.NOBARA ? -0.15 : 0.0;
			// The camera stands 1.9 blocks in front of the NPC's centre, level and facing it.
			step.accept(20, () -> server(p -> stand(p, x(k),
				0.15 + liftK, base.getZ() + 2.4, 180, 0)));
			step.accept(5, () -> shot.accept("r12_b1_npcB_face_" + NAMES[k]));
		}
		// Returns the camera to the front spot before firing special on every NPC on the server
		// side.
		step.accept(10, () -> server(p -> {
			stand(p, base.getX() + 0.5, 0.6, base.getZ() + 9.5, 180, 4);
			for (int i = 0; i < KINDS.length; i++) {
				var e = p.level().getEntity(IDS[i]);
				if (e instanceof com.melberel.jjk.entity.npc.SorcererNpc n) n.triggerAnim("action", "special");
			}
		}));
		// Confirms on the client copies that the triggered clip reached the action controller.
		step.accept(8, () -> {
			int playing = 0;
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < KINDS.length; i++) {
				String a = action(client(i));
				if (a.contains("special")) playing++;
				s.append(NAMES[i]).append('=').append(a).append(' ');
			}
			check("every special plays", playing == KINDS.length, s);
		});
		step.accept(5, () -> shot.accept("r12_b1_npcB_special"));
		// An empty step that pauses before fist1 is fired.
		step.accept(40, () -> {});
		// Every NPC throws fist1 at once.
		step.accept(4, () -> server(p -> {
			for (int i = 0; i < KINDS.length; i++) {
				var e = p.level().getEntity(IDS[i]);
				if (e instanceof com.melberel.jjk.entity.npc.SorcererNpc n) n.triggerAnim("action", "fist1");
			}
		}));
		// Checked only three units after the trigger, while fist1 should still be the live clip.
		step.accept(3, () -> {
			int playing = 0;
			for (int i = 0; i < KINDS.length; i++) if (action(client(i)).contains("fist1")) playing++;
			check("every fist1 plays", playing == KINDS.length, playing + "/" + KINDS.length);
		});
		step.accept(5, () -> shot.accept("r12_b1_npcB_attack"));

		// ---- the Sukuna swap ---------------------------------------------------------
		step.accept(10, () -> server(p -> {
			// Everyone but Yuji leaves the frame.
			for (int i = 1; i < KINDS.length; i++)
				if (p.level().getEntity(IDS[i]) != null) p.level().getEntity(IDS[i]).discard();
			// IDS[0] is Yuji; this is why KINDS must keep YUJI first.
			var e = p.level().getEntity(IDS[0]);
			if (e instanceof com.melberel.jjk.entity.npc.SorcererNpc yuji) {
				// Yuji is recentred on the stage, since the face tour left the camera elsewhere.
				yuji.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 0);
				// A null result fails the check, and no Sukuna step then finds an entity.
				CursedSpirit s = com.melberel.jjk.entity.npc.NpcScripts.swap(yuji, p.level());
				check("swap spawns the borrowed Sukuna", s != null, s);
				// With AI off, Sukuna keeps the pose for the following shots.
				if (s != null) { s.setNoAi(true); sukunaId = s.getId(); }
			}
			stand(p, base.getX() + 0.5, 0.15, base.getZ() + 2.4, 180, 0);
		}));
		step.accept(40, () -> {
			var lvl = net.minecraft.client.Minecraft.getInstance().level;
			CursedSpirit s = lvl != null && lvl.getEntity(sukunaId) instanceof CursedSpirit cs
				? cs : null;
			check("client Sukuna is the vessel variant", s != null && s.variant() == 5,
				s == null ? "missing" : s.variant());
			var y = client(0);
			// Checked on the client copy, where Yuji should be invisible while Sukuna holds the
			// body.
			check("Yuji hidden while Sukuna has the body", y != null && y.isInvisible(), y);
		});
		step.accept(5, () -> shot.accept("r12_b1_npcB_sukuna_face"));
		step.accept(20, () -> server(p -> stand(p, base.getX() + 0.5, 0.6, base.getZ() + 5.5, 180, 4)));
		step.accept(5, () -> shot.accept("r12_b1_npcB_sukuna_body"));
		// Sukuna's attack clip, fired by hand.
		step.accept(5, () -> server(p -> {
			var e = p.level().getEntity(sukunaId);
			// Fired by hand on the server, since AI is off.
			if (e instanceof CursedSpirit s) s.triggerAnim("action", "attack");
		}));
		step.accept(5, () -> shot.accept("r12_b1_npcB_sukuna_attack"));
		// Hand the body back to Yuji.
		step.accept(30, () -> server(p -> {
			var e = p.level().getEntity(sukunaId);
			// Hand-back runs only if the Sukuna entity still exists.
			if (e instanceof CursedSpirit s) com.melberel.jjk.entity.npc.NpcScripts.handBack(s, p.level());
			stand(p, base.getX() + 0.5, 0.15, base.getZ() + 2.4, 180, 0);
		}));
		step.accept(30, () -> {
			var y = client(0);
			// Passes only when the client copy of Yuji exists and is visible again.
			check("Yuji back and visible after the hand-back", y != null && !y.isInvisible(), y);
		});
		step.accept(5, () -> shot.accept("r12_b1_npcB_yuji_back"));

		step.accept(5, () -> server(p -> {
			// Only Yuji is still present by now; the already discarded ids return null and are
			// skipped. Sukuna is not in IDS.
			for (int id : IDS) if (p.level().getEntity(id) != null) p.level().getEntity(id).discard();
		}));
		step.accept(5, () -> JJK.LOGGER.info("[R12] b1_npcB DONE pass={} fail={}", pass, fail));
	}

	// (model name, then the bones its geo must contain)
	static final String[][] BONES = {
		{ "npc_yuji", "bang0", "side3", "tuft14", "fist_fx" },
		{ "npc_megumi", "bang3", "tuft16", "shadow" },
		{ "npc_nobara", "flick5", "nail_fx" },
		{ "npc_maki", "ponytail", "pony_end1" },
		{ "npc_maki_awakened", "crown4", "flick5" },
		{ "npc_todo", "knot8", "clap_fx" },
		{ "npc_nanami", "ratio_fx", "item_r" },
	};
}
