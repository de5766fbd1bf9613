/*
 * Drives a scripted in-game check of domain expansions and the Zero Two move through a step
 * callback: plan queues every action with a count, and each action either runs on the server
 * player through server(), runs on the client through Minecraft.execute, or takes a screenshot.
 * Shared statics carry state from step to step: base anchors every placement, caster and dom()
 * name the domain being watched, MOBS keeps spawned entities in spawn order so checks can index
 * them, and pass and fail tally the results. Most scenarios call stage() to clear the arena, spawn
 * a caster, open a domain, wait on it with until(), check and shoot, then close all domains and
 * wait until none is active before the next one begins. The run ends by logging the pass and fail
 * totals.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.LookLock;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.client.WickerHint;
import com.melberel.jjk.domain.client.opening.OpeningCinema;
import com.melberel.jjk.domain.client.opening.OpeningSplice;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.limitless.VoidFluster;
import com.melberel.jjk.technique.limitless.ZeroTwo;
import com.melberel.jjk.technique.limitless.client.VoidControls;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Auto-test: opens every domain over a mob and on the player, Yuta's over a
 * creative onlooker, and runs Zero Two against a group of mobs.
 */
public final class D10DomainsAutoTest {

	/**
	 * Set once in plan's second step; box, put and stage all offset from it, so none of them may
	 * run before that step.
	 */
	static BlockPos base;
	/**
	 * Running totals of check results, logged together at the very end.
	 */
	static int pass = 0, fail = 0;
	/**
	 * Entities spawned by put since the last stage(), in spawn order, so an index refers to the
	 * order of spawning within the current scenario.
	 */
	static final List<LivingEntity> MOBS = new ArrayList<>();

	/**
	 * Any exception from the action is logged and counted as a failed check, so it does not escape
	 * the consumer handed to R5AutoTest.server.
	 */
	static void server(Consumer<ServerPlayer> r) {
		R5AutoTest.server(p -> {
			try {
				r.accept(p);
			} catch (Exception ex) {
				JJK.LOGGER.error("[R13] step failed", ex);
				check("step ran", false, ex.toString());
			}
		});
	}

	/**
	 * Every check both updates a counter and logs one PASS or FAIL line with its detail, so the
	 * log alone shows what each run found.
	 */
	static void check(String what, boolean ok, Object detail) {
		if (ok) pass++; else fail++;
		JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
	}

	/**
	 * Fills the inclusive box between the two offsets from base; flag 2 sends each change to
	 * clients without updating neighbouring blocks. For example, -40..40 on x and z covers 81
	 * blocks per side.
	 */
	static void box(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
		for (BlockPos b : BlockPos.betweenClosed(base.offset(x0, y0, z0), base.offset(x1, y1, z1))) {
			level.setBlock(b, s, 2);
		}
	}

	/**
	 * Resets the arena before a scenario: it kills every non-player entity within 120 blocks,
	 * clears MOBS and caster, empties an 81 by 31 by 81 block space above base, lays a stone floor
	 * one block below it, heals the player and clears the player's domain cooldown.
	 */
	static void stage(ServerPlayer p) {
		ServerLevel level = p.level();
		R5AutoTest.run(p, "kill @e[type=!player,distance=..120]");
		MOBS.clear();
		caster = null;
		box(level, -40, 0, -40, 40, 30, 40, Blocks.AIR.defaultBlockState());
		box(level, -40, -1, -40, 40, -1, 40, Blocks.STONE.defaultBlockState());
		p.removeAllEffects();
		p.setHealth(p.getMaxHealth());
		SorcererManager.data(p).setDomainCooldown(0);
		// Stand south of the casters, facing them.
		p.connection.teleport(base.getX() + 0.5, base.getY(), base.getZ() + 6.5, 180f, 4f);
	}

	/** Places a test mob with no AI and at least 400 health. */
	static <T extends LivingEntity> T put(ServerLevel level, T m, double x, double z, float yaw) {
		// Coordinates are offsets from base, at floor height; x 0.5 and z -1.5 puts a caster on a
		// block centre eight blocks north of the player's z of 6.5.
		m.snapTo(base.getX() + x, base.getY(), base.getZ() + z, yaw, 0);
		if (m instanceof Mob mob) {
			mob.setNoAi(true);
			mob.setPersistenceRequired();
		}
		AttributeInstance hp = m.getAttribute(Attributes.MAX_HEALTH);
		// The base value is raised only when it is below 400, so a mob with more health keeps its
		// own value; health is then filled to the new maximum.
		if (hp != null && hp.getBaseValue() < 400) hp.setBaseValue(400);
		m.setHealth(m.getMaxHealth());
		level.addFreshEntity(m);
		// Appended after the entity joins the level, which is why checks can rely on spawn order
		// when indexing MOBS.
		MOBS.add(m);
		return m;
	}

	static LivingEntity npc(ServerLevel level, NpcKind k, double x, double z) {
		return put(level, NpcSetup.type(k).create(level, EntitySpawnReason.COMMAND), x, z, 0);
	}

	static LivingEntity curse(ServerLevel level, SpiritKind k, double x, double z) {
		return put(level, ModEntities.spirit(k).create(level, EntitySpawnReason.COMMAND), x, z, 0);
	}

	/**
	 * Linear search over registered techniques for the first domain with this id; the result is
	 * null when no technique has it, and openOn reports that case as a failure.
	 */
	static DomainSpec spec(String id) {
		for (CursedTechnique t : TechniqueRegistry.all()) {
			if (t.domain() != null && t.domain().id.equals(id)) return t.domain();
		}
		return null;
	}

	/**
	 * Queues a gate that holds the plan for at most max counts until the flag is set, and on the
	 * server a repeat of three times max ticks that keeps returning true while cond fails, then
	 * sets the flag and returns false once cond holds.
	 */
	static void until(BiConsumer<Integer, Runnable> step, String what, Predicate<ServerPlayer> cond, int max) {
		step.accept(0, () -> {
			AtomicBoolean ok = new AtomicBoolean();
			DevAutoTest.gate(ok::get, max);
			server(p -> Scheduler.repeat(max * 3, t -> {
				if (!cond.test(p)) {
					return true;
				}
				ok.set(true);
				return false;
			}));
		});
	}

	/**
	 * The entity whose domain the current scenario watches; it is a spawned mob or the player, and
	 * stage() resets it to null.
	 */
	static LivingEntity caster;

	/**
	 * Null both when no caster is set and when the caster has no open domain, so every until()
	 * condition also accepts null, letting a domain that never opened or has already closed stop
	 * the wait early.
	 */
	static DomainManager.Domain dom() {
		return caster == null ? null : DomainManager.domainOf(caster);
	}

	/** Shows or hides the HUD, toggling it only when it is not already so. */
	static void hud(boolean shown) {
		// Queued onto the client thread, since the HUD belongs to the client.
		Minecraft mc = Minecraft.getInstance();
		mc.execute(() -> {
			if (mc.gui.hud.isHidden() == shown) mc.gui.hud.toggle();
		});
	}

	static void camera(CameraType t) {
		Minecraft mc = Minecraft.getInstance();
		mc.execute(() -> mc.options.setCameraType(t));
	}

	static void closeAll() {
		// Iterates a copy, so the loop does not depend on whether close changes the live
		// collection.
		for (DomainManager.Domain d : new ArrayList<>(DomainManager.all())) DomainManager.close(d);
	}

	/** Takes one screenshot with the HUD and one of the world alone. */
	static void pair(BiConsumer<Integer, Runnable> step, Consumer<String> shot, String name) {
		// Closes any open screen first so it does not cover the shot; the whole pair spans counts
		// of 1, 2, 3, 2 and 1 and ends with the HUD shown again.
		step.accept(1, () -> Minecraft.getInstance().execute(() -> Minecraft.getInstance().gui.setScreen(null)));
		step.accept(2, () -> shot.accept("r13_d10_" + name));
		step.accept(3, () -> hud(false));
		step.accept(2, () -> shot.accept("r13_d10_" + name + "_world"));
		step.accept(1, () -> hud(true));
	}

	/**
	 * Opens {@code specId} from a fresh caster on the player and checks the sign,
	 * the name, the burst, the sealed inside and the restore. {@code before} runs
	 * on the player before the caster exists; {@code atBurst} and
	 * {@code sealedCheck} hold the checks for this one domain.
	 */
	static void openOn(BiConsumer<Integer, Runnable> step, Consumer<String> shot,
			String tag, String specId, java.util.function.Supplier<LivingEntity> make,
			Consumer<ServerPlayer> before, Consumer<ServerPlayer> atBurst,
			Consumer<ServerPlayer> sealedCheck,
			int sealedWait) {
		// The make supplier runs only after stage() and before(), so mobs spawned in before() come
		// first in MOBS and the caster follows them.
		step.accept(10, () -> server(p -> {
			stage(p);
			before.accept(p);
			caster = make.get();
		}));
		step.accept(6, () -> server(p -> {
			DomainSpec s = spec(specId);
			if (s == null || caster == null) {
				check(tag + ": spec and caster", false, specId);
				return;
			}
			// The caster turns to the player's eyes before expanding.
			caster.lookAt(EntityAnchorArgument.Anchor.EYES, p.getEyePosition());
			DomainManager.Domain d = DomainManager.forceExpand(caster, s, p);
			check(tag + ": " + specId + " opens on the player", d != null, caster.getName().getString());
		}));
		// The sign shot waits until age reaches the smaller of 30 and burstTick minus 14; with
		// burstTick 60 that is 30, with burstTick 40 it is 26.
		until(step, tag + " sign", p -> dom() == null || dom().age >= Math.min(30, dom().burstTick() - 14), 200);
		step.accept(1,
				() -> check(tag + ": one opener = one slice of them", OpeningSplice.shownSlices == 1 && OpeningSplice.shownOpeners == 1,
						OpeningSplice.shownSlices + " slices / " + OpeningSplice.shownOpeners + " openers"));
		pair(step, shot, tag + "_sign");
		// The name shot comes 14 ticks before the burst.
		until(step, tag + " name", p -> dom() == null || dom().age >= dom().burstTick() - 14, 400);
		step.accept(2, () -> {
		});
		pair(step, shot, tag + "_name");
		until(step, tag + " burst", p -> dom() == null || dom().age >= dom().burstTick(), 200);
		step.accept(6, () -> server(atBurst));
		// After the burst, waits for ready() to report the domain sealed before the inside checks
		// run.
		until(step, tag + " sealed", p -> dom() == null || dom().ready(), 300);
		step.accept(30, () -> {
		});
		step.accept(1, () -> {
			if (tag.equals("gojo")) {
				check("9C.14: the counter-domain reminder shows", WickerHint.shown.startsWith("Hold "), WickerHint.shown);
			}
		});
		// Together with the 30 above, the inside shot comes about sealedWait ticks after sealing;
		// with the default of 20 this step waits 1, and with gojo's 185 it waits 155.
		step.accept(Math.max(1, sealedWait - 30), () -> {
		});
		step.accept(2, () -> shot.accept("r13_d10_" + tag + "_inside"));
		step.accept(2, () -> server(sealedCheck));
		step.accept(2, () -> server(p -> closeAll()));
		// The next scenario must not start until every domain has closed, since stage() and the
		// splice counters would otherwise overlap with the old one.
		until(step, tag + " restore", p -> !DomainManager.anyActive(), 600);
	}

	/**
	 * Opens the player's own domain by command and shoots the sign and the name
	 * in third person.
	 */
	static void openSelf(BiConsumer<Integer, Runnable> step, Consumer<String> command,
			Consumer<String> shot, String specId) {
		// The player is the caster here; the Grade 3 NPC at the centre gives the domain someone to
		// open over.
		step.accept(8, () -> server(p -> {
			stage(p);
			caster = p;
			npc(p.level(), NpcKind.GRADE_3, 0.5, 0.5);
		}));
		// Third person, so the player is in the shot.
		step.accept(4, () -> camera(CameraType.THIRD_PERSON_FRONT));
		// Opens through the command path instead of forceExpand.
		step.accept(4, () -> command.accept("jjk domain " + specId));
		step.accept(30, () -> {
		});
		pair(step, shot, "self_" + specId + "_sign");
		// Self-cast shots use 12 ticks before the burst instead of openOn's 14.
		until(step, specId + " name", p -> dom() == null || dom().age >= dom().burstTick() - 12, 400);
		pair(step, shot, "self_" + specId + "_name");
		step.accept(1, () -> camera(CameraType.FIRST_PERSON));
		step.accept(2, () -> server(p -> closeAll()));
		until(step, specId + " restore", p -> !DomainManager.anyActive(), 600);
	}

	/** Lays out every step of the test. */
	public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
		// Initial pause before anything in the level changes.
		step.accept(100, () -> {
		});
		step.accept(20, () -> server(p -> {
			// Falls back to the player's own position when no reset position is set; y is fixed at
			// 150 and R5AutoTest shares the same base.
			BlockPos at = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
			base = new BlockPos(at.getX(), 150, at.getZ());
			R5AutoTest.base = base;
			p.setGameMode(GameType.SURVIVAL);
			// Freezes time, weather and mob spawning so shots and checks repeat, and gives the
			// player the shrine technique at level 30 with a refill.
			for (String c : List.of("time set noon", "gamerule advance_time false",
					"gamerule spawn_mobs false", "weather clear", "jjk technique @s shrine",
					"jjk level @s 30", "jjk refill")) {
				R5AutoTest.run(p, c);
			}
		}));
		step.accept(5, () -> hud(true));

		// --- over a mob: one caster per domain ---
		record On(String tag, String spec, NpcKind npc, SpiritKind curse) {
		}
		List<On> list = List.of(
				new On("gojo", "unlimited_void", NpcKind.GOJO, null),
				new On("sukuna", "malevolent_shrine", null, SpiritKind.SUKUNA),
				new On("megumi", "chimera_shadow_garden", NpcKind.MEGUMI, null),
				new On("hakari", "idle_death_gamble", NpcKind.HAKARI, null),
				new On("naoya", "time_cell_moon_palace", NpcKind.NAOYA, null),
				new On("mahito", "self_embodiment_of_perfection", null, SpiritKind.MAHITO),
				new On("jogo", "iron_mountain", null, SpiritKind.JOGO),
				new On("hanami", "flower_garden", null, SpiritKind.HANAMI),
				new On("dagon", "endless_shore", null, SpiritKind.DAGON),
				new On("pox", "graveyard", null, SpiritKind.SMALLPOX_DEITY));
		// Each entry gets empty hooks and a wait of 20 unless one of the branches below replaces
		// them.
		for (On dc : list) {
			// The claims that are about one domain and nothing like another.
			Consumer<ServerPlayer> before = p -> {
			};
			Consumer<ServerPlayer> atBurst = p -> {
			};
			Consumer<ServerPlayer> sealed = p -> {
			};
			int wait = 20;
			if (dc.tag.equals("gojo")) {
				// Mobs the burst should kill or spare.
				before = p -> {
					ServerLevel l = p.level();
					curse(l, SpiritKind.HORNED_CURSE, 4.5, 3.5);
					put(l, EntityTypes.COW.create(l, EntitySpawnReason.COMMAND), -4.5, 3.5, 0);
					put(l, EntityTypes.ZOMBIE.create(l, EntitySpawnReason.COMMAND), -3.5, -3.5, 0);
					curse(l, SpiritKind.GRASSHOPPER, 3.5, -3.5);
					var wolf = put(l, EntityTypes.WOLF.create(l, EntitySpawnReason.COMMAND), -2.5, 5.5, 0);
					wolf.tame(p);
				};
				atBurst = p -> {
					// Indices 1 to 3 must be dead and 4 and 0 alive; the wolf is tamed to the
					// player just above.
					check("9B.2: a cow, a zombie and a Grade 3 curse caught die at the burst",
							!MOBS.get(1).isAlive() && !MOBS.get(2).isAlive() && !MOBS.get(3).isAlive(),
							MOBS.get(1).isAlive() + "/" + MOBS.get(2).isAlive() + "/" + MOBS.get(3).isAlive());
					check("9B.2: a tamed wolf and a Grade 2 curse are spared",
							MOBS.get(4).isAlive() && MOBS.get(0).isAlive(),
							MOBS.get(4).isAlive() + "/" + MOBS.get(0).isAlive());
				};
				wait = 185;
				sealed = p -> {
					check("9C.15: the player's controls are inverted once the freeze is over",
							VoidControls.inverted(), "stun " + SorcererManager.data(p).stun());
					check("9C.15: the Grade 2 curse in there is flustered",
							MOBS.get(0).isAlive() && VoidFluster.flustered(MOBS.get(0)),
							MOBS.get(0).isAlive());
				};
			} else if (dc.tag.equals("mahito")) {
				// A bystander in the domain to share the player's blow.
				before = p -> npc(p.level(), NpcKind.NANAMI, 5.5, -2.5);
				sealed = p -> {
					var bystander = MOBS.get(0);
					float hp = bystander.getHealth(), php = p.getHealth();
					// Deals 6 to the player as an attack from the caster; only the bystander's
					// health drop decides the check, while the rest of the detail records the
					// player's hit and which positions the domain contains and affects.
					boolean hit = p.hurtServer(p.level(), p.damageSources().mobAttack(caster), 6f);
					DomainManager.Domain d = dom();
					check("9C.16: Mahito's blow on the player lands on everyone in his domain",
							bystander.getHealth() < hp,
							hp + " -> " + bystander.getHealth()
									+ " | player hit " + hit + " " + php + " -> " + p.getHealth()
									+ (d == null ? " no domain" : " ready " + d.ready()
											+ " in "
											+ d.contains(caster.position()) + "/" + d.contains(p.position()) + "/"
											+ d.contains(bystander.position()) + " affects "
											+ d.affects(bystander) + " " + bystander.getName().getString())
									+ " awakened " + caster.getData(ModAttachments.SORCERER).awakened());
				};
			} else if (dc.tag.equals("hakari")) {
				sealed = p -> check("9C.9: every bubble fitted whole inside its slice",
						OpeningSplice.bubblesFit, "");
			}
			// The supplier runs later, inside openOn's first step, and reads the level through the
			// integrated server's first player.
			final On kase = dc;
			openOn(step, shot, dc.tag, dc.spec,
					() -> {
						ServerLevel l = Minecraft.getInstance().getSingleplayerServer()
								.getPlayerList().getPlayers().getFirst().level();
						return kase.npc != null ? npc(l, kase.npc, 0.5, -1.5)
								: curse(l, kase.curse, 0.5, -1.5);
					},
					before, atBurst, sealed, wait);
		}

		// --- Yuta opens on a creative player ---
		step.accept(10, () -> server(p -> {
			stage(p);
			// Creative mode makes the player an onlooker for the splice and look-lock checks.
			p.setGameMode(GameType.CREATIVE);
			caster = npc(p.level(), NpcKind.YUTA, 0.5, -1.5);
		}));
		step.accept(5, () -> server(p -> {
			LivingEntity m = caster;
			// Only a Mob can be handed to forceOn; anything else leaves no domain, and the check
			// then reports none.
			if (m instanceof Mob mob) forceOn(mob, p);
			check("9B.10: Yuta opens his domain on you", dom() != null
					&& dom().spec.id.equals("true_love"),
					dom() == null ? "none"
							: dom().spec.id);
		}));
		// Reads client-side splice and look-lock state directly, without going through server().
		step.accept(25, () -> {
			DomainManager.Domain d = dom();
			check("9C.11: a creative onlooker sees the splice",
					d != null && OpeningCinema.caught(d.id)
							&& OpeningSplice.shownSlices >= 1,
					OpeningSplice.shownSlices + " slices");
			check("9C.11: and is look-locked onto the opener", LookLock.active(), "");
		});
		pair(step, shot, "stick_yuta_sign");
		until(step, "yuta name", p -> dom() == null || dom().age >= dom().burstTick() - 12, 400);
		step.accept(1,
				() -> check("9C.9: the bubble ends on the domain's name",
						OpeningSplice.lastBubble.contains("Authentic Mutual Love"), OpeningSplice.lastBubble));
		pair(step, shot, "stick_yuta_name");
		step.accept(2, () -> server(p -> {
			closeAll();
			p.setGameMode(GameType.SURVIVAL);
		}));
		until(step, "yuta restore", p -> !DomainManager.anyActive(), 600);

		// --- the bubble opens with the call ---
		step.accept(8, () -> server(p -> {
			stage(p);
			caster = npc(p.level(), NpcKind.MEGUMI, 0.5, -1.5);
			// The returned domain is not kept; the check reads only the bubble text 30 counts
			// later.
			DomainManager.forceExpand(caster, spec("chimera_shadow_garden"), p);
		}));
		step.accept(30, () -> check("9C.9: the bubble starts with the call",
				OpeningSplice.lastBubble.startsWith("Domain Expansion"), OpeningSplice.lastBubble));
		step.accept(2, () -> server(p -> closeAll()));
		until(step, "megumi restore", p -> !DomainManager.anyActive(), 600);

		// --- the player opens each domain himself ---
		for (String s : List.of("unlimited_void", "malevolent_shrine",
				"self_embodiment_of_perfection", "iron_mountain",
				"flower_garden", "endless_shore",
				"chimera_shadow_garden", "true_love",
				"idle_death_gamble", "time_cell_moon_palace")) {
			openSelf(step, command, shot, s);
		}

		// --- Zero Two against three mobs ---
		step.accept(10, () -> server(p -> {
			stage(p);
			R5AutoTest.run(p, "jjk technique @s limitless");
			R5AutoTest.run(p, "jjk level @s 60");
			R5AutoTest.run(p, "jjk refill");
			ServerLevel l = p.level();
			curse(l, SpiritKind.HORNED_CURSE, 0.5, -3.5);
			curse(l, SpiritKind.CYCLOPS, 8.5, -6.5);
			npc(l, NpcKind.GRADE_1, -9.5, -4.5);
			for (int i = 0; i < 3; i++) F[i] = MOBS.get(i).getHealth();
			SorcererData d = SorcererManager.data(p);
			// Clears both the move cooldowns and the domain cooldown so the press below is not
			// refused and the later cooldown reading starts from zero.
			d.clearCooldowns();
			d.setDomainCooldown(0);
			caster = p;
		}));
		step.accept(5, () -> server(p -> Casting.press(p, SorcererManager.data(p),
				new MoveRef("limitless", "zero_two"), MOBS.get(0))));
		until(step, "the blitz", p -> ZeroTwo.running, 900);
		step.accept(4, () -> server(p -> {
			boolean frozen = true;
			// A mob counts as frozen if it is dead or stunned.
			for (LivingEntity e : MOBS) frozen &= !e.isAlive() || Stun.isStunned(e);
			check("9D.8: every mob caught is a target", ZeroTwo.lastTargets >= 3, ZeroTwo.lastTargets);
			check("9D.8: everyone involved is frozen", frozen, "");
			// Track the player's longest single-tick move during the run.
			MAXSTEP[0] = 0;
			final Vec3[] last = { p.position() };
			// Samples 60 ticks, keeping the largest distance the player moves in a single tick.
			Scheduler.repeat(60, t -> {
				MAXSTEP[0] = Math.max(MAXSTEP[0], p.position().distanceTo(last[0]));
				last[0] = p.position();
				return true;
			});
		}));
		step.accept(20, () -> shot.accept("r13_d10_zero_two_run"));
		step.accept(45, () -> server(p -> {
			// A jump of 4.8 blocks or more in one tick fails this check.
			check("9D.8: he runs - no step longer than a run's (no teleport)",
					MAXSTEP[0] < 4.8, String.format("%.2f blocks / tick", MAXSTEP[0]));
			int hurt = 0;
			for (int i = 0; i < 3; i++) {
				// A mob counts as hurt if it died or its health is below the value stored in F.
				if (!MOBS.get(i).isAlive() || MOBS.get(i).getHealth() < F[i]) hurt++;
			}
			check("9D.8: all of them hurt", hurt == 3, hurt + "/3");
			int cd = SorcererManager.data(p).cooldown("limitless/zero_two");
			// Passes for a cooldown from 7001 to 7399.
			check("9D.8: cooldown = half the Domain's", Math.abs(cd - 7200) < 200,
					cd + " vs 7200");
		}));
		// Wait out this run; the tick count is only a ceiling.
		until(step, "blitz over", p -> !DomainManager.anyActive(), 600);
		step.accept(200, () -> {
		});
		step.accept(5, () -> server(p -> {
			// Removes the test mobs before the final totals are logged.
			R5AutoTest.run(p, "kill @e[type=!player,distance=..120]");
			JJK.LOGGER.info("[R13] d10_domains DONE pass={} fail={}", pass, fail);
		}));
	}

	/** Peak per-tick movement of the player during the blitz. */
	static final double[] MAXSTEP = new double[1];

	/** Opens {@code mob}'s domain on {@code sp}, keeping its domain cooldown as it was. */
	static void forceOn(net.minecraft.world.entity.Mob mob, ServerPlayer sp) {
		// Returns without expanding if the mob has no sorcerer data or domain technique, or if
		// either side is already in a domain.
		SorcererData d = mob.getExistingDataOrNull(ModAttachments.SORCERER);
		CursedTechnique t = d == null ? null : d.domainTechnique();
		if (t == null || t.domain() == null || DomainManager.domainOf(mob) != null || DomainManager.domainOf(sp) != null) {
			return;
		}
		mob.setTarget(sp);
		// The mob's domain cooldown is saved before forceExpand and written back after it, so it
		// stays as it was.
		int saved = d.domainCooldown();
		DomainManager.forceExpand(mob, t.domain(), sp);
		d.setDomainCooldown(saved);
	}

	/** Health of the blitz targets before the run. */
	static final float[] F = new float[8];

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private D10DomainsAutoTest() {
	}
}
