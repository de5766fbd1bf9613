package com.melberel.jjk.client.r12;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.npc.NpcCastAnims;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.TechAnims;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.zigythebird.playeranim.animation.PlayerAnimResources;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

/**
 * R12 block 3 — automated check of the technique animations.
 *
 * First the clip tables are checked structurally: every move and domain of the ten
 * techniques has a dedicated clip, and every clip ships, has a first-person stand-in
 * and an NPC {@code c_} clip. Then every non-domain clip is triggered on a Gojo NPC,
 * the domain sign is triggered on three NPCs, and a list of clips is played on the
 * player, each with screenshots.
 */
public final class TechAnimsAutoTest {
	private TechAnimsAutoTest() {}

	/** The ten techniques the check covers. */
	static final Set<String> TECHS = Set.of("limitless", "shrine", "ten_shadows", "curse_manipulation",
			"copy", "six_eyes", "idle_transfiguration", "disaster_flames", "disaster_plants", "disaster_tides");

	/** The local-player clips: clip name and the ticks to wait before its shot. */
	static final List<Object[]> PLAYER = List.of(new Object[][] {{"lim_blue_charge", 14},
			{"lim_red_charge", 14}, {"lim_purple_charge", 38}, {"lim_purple_charge", 76}, {"domain_gojo", 30},
			{"shr_dismantle", 3}, {"shr_fuga_draw", 18}, {"shr_fuga_draw", 56}, {"shr_world_slash_charge", 56},
			{"domain_sukuna", 30}, {"ts_dogs", 6}, {"ts_nue", 8}, {"ts_mahoraga", 14}, {"domain_megumi", 30},
			{"cm_uzumaki_charge", 24}, {"cp_pure_love_charge", 20}, {"domain_yuta", 30}, {"domain_mahito", 30},
			{"df_maxmeteor_charge", 36}, {"domain_jogo", 30}, {"dp_sol_charge", 24}, {"dt_deluge_charge", 36}});

	/**
	 * Set by the first step; stand() and every later step read it, so nothing may run before that
	 * step.
	 */
	static BlockPos base;
	/**
	 * Counters are static and never reset, so a second run in the same session adds to the old
	 * totals.
	 */
	static int pass;
	static int fail;

	/**
	 * Logs one PASS or FAIL line and bumps the matching counter; detail goes in the parentheses.
	 */
	static void check(String what, boolean ok, Object detail) {
		if (ok) pass++; else fail++;
		JJK.LOGGER.info("[R12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
	}

	/**
	 * Any exception in a server step is logged and counted as one failure, so the remaining steps
	 * still run.
	 */
	static void server(java.util.function.Consumer<ServerPlayer> then) {
		R5AutoTest.server(p -> {
			try {
				then.accept(p);
			} catch (Exception ex) {
				JJK.LOGGER.error("[R12] step failed", ex);
				check("step ran", false, ex.toString());
			}
		});
	}

	/**
	 * The +0.5 puts the player at the block centre and the +1 on top of the grass floor; dx=2.4,
	 * dz=2.9 lands 2.4 east and 2.9 south of the NPC.
	 */
	static void stand(ServerPlayer p, double dx, double dz, float yaw, float pitch) {
		p.connection.teleport(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, yaw, pitch);
	}

	/**
	 * toggle() flips the state, so it is only called when the current state differs; calling
	 * hud(true) twice leaves the HUD hidden.
	 */
	static void hud(boolean hidden) {
		Hud hudNode = Minecraft.getInstance().gui.hud;
		if (hudNode.isHidden() != hidden) hudNode.toggle();
	}

	/**
	 * -1 matches no entity until an NPC is pinned, so npc() and action() see nothing until then.
	 */
	static int npcId = -1;

	/**
	 * Null when the entity is gone or is not a SorcererNpc; every caller checks before use.
	 */
	static SorcererNpc npc(ServerPlayer p) {
		return p.level().getEntity(npcId) instanceof SorcererNpc s ? s : null;
	}

	/** The raw animation the action controller is currently playing, read CLIENT side. */
	static String action() {
		ClientLevel lvl = Minecraft.getInstance().level;
		if (lvl == null || !(lvl.getEntity(npcId) instanceof SorcererNpc s)) return "?";
		var mgr = s.getAnimatableInstanceCache().getManagerForId(s.getId());
		AnimationController<GeoAnimatable> c = (AnimationController) mgr.getAnimationControllers().get("action");
		return c == null || c.getCurrentRawAnimation() == null ? "" : c.getCurrentRawAnimation().toString();
	}

	public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
			Consumer<String> shot) {
		step.accept(20, () -> server(p -> {
			// Thirty blocks up from the reset point (or the player's block) so the arena stands
			// clear of the terrain.
			base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(30);
			int bx = base.getX(), by = base.getY(), bz = base.getZ();
			// A 21x21 floor centred on base, then eight layers of air above it, so both the NPC
			// and the player stand on open ground.
			R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
					bx - 10, by, bz - 10, bx + 10, by, bz + 10));
			R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
					bx - 10, by + 1, bz - 10, bx + 10, by + 8, bz + 10));
			// Clears NPCs from earlier blocks so the spawn check below finds only the new Gojo.
			R5AutoTest.run(p, "kill @e[type=!player,distance=..40]");
			p.setGameMode(GameType.CREATIVE);
			R5AutoTest.run(p, "time set noon");
			R5AutoTest.run(p, "weather clear");
		}));

		// ── 0. the clips themselves: every move names a dedicated clip and all of them ship.
		step.accept(5, () -> {
			Set<String> named = new TreeSet<>();
			int techs = 0;
			for (CursedTechnique t : TechniqueRegistry.all()) {
				if (!TECHS.contains(t.id())) continue;
				techs++;
				for (Move m : t.moves()) {
					for (String anim : new String[] {m.anim(), m.chargeAnim()}) {
						if (anim == null) continue;
						named.add(anim);
						if (!TechAnims.FIRST_PERSON.containsKey(anim))
							check(t.id() + "." + m.id() + " has a dedicated clip", false, anim);
					}
				}
				if (t.domain() != null && t.domain().anim != null) {
					named.add(t.domain().anim);
					if (!TechAnims.FIRST_PERSON.containsKey(t.domain().anim))
						check(t.id() + " domain has a dedicated sign", false, t.domain().anim);
				}
			}
			check("all ten techniques found", techs == TECHS.size(), techs);
			check("every move / domain uses a dedicated clip",
					named.stream().allMatch(TechAnims.FIRST_PERSON::containsKey), named.size() + " clips");
			// Three separate tallies, so each failing rule reports its own count.
			int missing = 0, noFp = 0, noCast = 0;
			for (var e : TechAnims.FIRST_PERSON.entrySet()) {
				if (!PlayerAnimResources.hasAnimation(JJK.id(e.getKey()))) missing++;
				if (!PlayerAnimResources.hasAnimation(JJK.id("fp_" + e.getValue()))) noFp++;
				// Domain signs are played with the shared "domain" trigger, so only move clips
				// need a c_ counterpart.
				if (!e.getKey().startsWith("domain_") && !NpcCastAnims.NAMES.contains(e.getKey())) noCast++;
			}
			check("every clip ships", missing == 0, TechAnims.FIRST_PERSON.size() + " clips, missing " + missing);
			check("every clip has a first-person stand-in", noFp == 0, "missing " + noFp);
			check("every clip has an NPC c_ clip", noCast == 0, "missing " + noCast);
			// the first-person stand-in is the same move's arms, not an arbitrary one.
			check("first person of lim_blue_charge is fp_blue_charge",
					TechAnims.firstPerson("lim_blue_charge").equals("blue_charge"), "");
		});

		// ── 1. place the Gojo NPC: every casting clip is played on him.
		step.accept(10, () -> server(p -> {
			stand(p, 2.4, 2.9, 140f, 6f);
			R5AutoTest.run(p, String.format("summon jjk:%s %d %d %d", NpcKind.GOJO.entityId(),
					base.getX(), base.getY() + 1, base.getZ()));
		}));
		step.accept(25, () -> server(p -> {
			var found = p.level().getEntitiesOfClass(SorcererNpc.class,
					new AABB(base).inflate(8), s -> s.kind() == NpcKind.GOJO);
			check("gojo npc spawns", !found.isEmpty(), found.size());
			if (found.isEmpty()) return;
			SorcererNpc s = found.getFirst();
			// With AI off and no motion, the NPC keeps one pose facing yaw 0 toward the camera for
			// every shot.
			s.setNoAi(true);
			s.setDeltaMovement(0, 0, 0);
			s.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0f, 0f);
			s.setYHeadRot(0f);
			s.yBodyRot = 0f;
			npcId = s.getId();
		}));

		// ── 2. the NPC shots, one clip at a time, two frames each; held clips get
		//      a longer wait before the first frame.
		step.accept(5, () -> {
			Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
			hud(true);
		});
		// A sorted copy gives the shots a fixed, repeatable order.
		for (String name : new TreeSet<>(TechAnims.FIRST_PERSON.keySet())) {
			if (name.startsWith("domain_")) continue;
			// Held clips wait 12 ticks before triggering and 22 before the first frame, instead of
			// 4 and 6, so the hold pose has time to show.
			int hold = TechAnims.HOLD.contains(name) ? 12 : 4;
			step.accept(hold, () -> server(p -> {
				SorcererNpc s = npc(p);
				if (s != null) s.triggerAnim("action", "c_" + name);
			}));
			step.accept(TechAnims.HOLD.contains(name) ? 22 : 6,
					() -> {
						// A mismatch is logged but the shot is still taken, so the frame shows
						// what actually played.
						if (!action().contains("c_" + name))
							check("npc plays c_" + name, false, action());
						shot.accept("r12_b3_animA_npc_" + name + "_a");
					});
			step.accept(4, () -> shot.accept("r12_b3_animA_npc_" + name + "_b"));
			step.accept(12, () -> server(p -> {
				SorcererNpc s = npc(p);
				// Stopping the clip before the next one starts keeps each frame to a single clip.
				if (s != null) s.stopTriggeredAnim("action", null);
			}));
		}

		// the domain sign on three NPCs, one shot each; Gojo is already in place.
		for (NpcKind k : new NpcKind[] {NpcKind.GOJO, NpcKind.MEGUMI, NpcKind.YUTA}) {
			// Gojo is still pinned from step 1; the other two replace him, so npcId always points
			// at the current NPC.
			if (k != NpcKind.GOJO) {
				step.accept(5, () -> server(p -> {
					R5AutoTest.run(p, "kill @e[type=!player,distance=..40]");
					R5AutoTest.run(p, String.format("summon jjk:%s %d %d %d", k.entityId(),
							base.getX(), base.getY() + 1, base.getZ()));
				}));
				step.accept(25, () -> server(p -> {
					var list = p.level().getEntitiesOfClass(SorcererNpc.class,
							new AABB(base).inflate(8), s -> s.kind() == k);
					// A missing spawn fails silently here: npcId keeps its old value, and npc()
					// then returns null.
					if (list.isEmpty()) return;
					SorcererNpc s = list.getFirst();
					s.setNoAi(true);
					s.setDeltaMovement(0, 0, 0);
					s.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0f, 0f);
					s.setYHeadRot(0f);
					s.yBodyRot = 0f;
					npcId = s.getId();
				}));
			}
			step.accept(30, () -> server(p -> {
				SorcererNpc s = npc(p);
				if (s != null) s.triggerAnim("action", "domain");
			}));
			step.accept(4, () -> shot.accept("r12_b3_animA_npcdomain_" + k.id));
		}

		// ── 3. the player's own clips, each shot after its listed wait.
		step.accept(30, () -> server(p -> {
			R5AutoTest.run(p, "kill @e[type=!player,distance=..40]");
			stand(p, 0, 0, 200f, 8f);
		}));
		step.accept(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_FRONT));
		for (Object[] o : PLAYER) {
			String anim = (String) o[0];
			int wait = (Integer) o[1];
			// The clip starts two ticks after the previous shot and the wait runs after play, so
			// it picks the frame of the shot; the file name carries the wait so the two
			// lim_purple_charge entries stay distinct.
			step.accept(wait, () -> server(p -> Anim.play(p, anim)));
			step.accept(2, () -> {
				LocalPlayer pl = Minecraft.getInstance().player;
				if (pl != null && !AnimHandler.current(pl).equals(anim))
					check("player plays " + anim, false, AnimHandler.current(pl));
				shot.accept("r12_b3_animA_player_" + anim + "_" + wait);
			});
			// Stopped eight ticks after the shot so the next clip starts from rest.
			step.accept(8, () -> server(Anim::stop));
		}

		// ── 4. ONE first-person pair, so the arms-only read of a charge lands too.
		step.accept(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
		// Only one first-person pair is shot; its check is the one place that reads the arms-only
		// path.
		step.accept(18, () -> server(p -> Anim.play(p, "lim_red_charge")));
		step.accept(2, () -> {
			LocalPlayer pl = Minecraft.getInstance().player;
			check("first person shows the clip on the arms", pl != null && AnimHandler.onFirstPersonArms(pl),
					pl == null ? "" : AnimHandler.current(pl));
			shot.accept("r12_b3_animA_fp_red_charge");
		});
		step.accept(10, () -> server(Anim::stop));

		step.accept(5, () -> {
			hud(false);
			JJK.LOGGER.info("[R12] b3_animA DONE pass={} fail={}", pass, fail);
		});
	}
}
