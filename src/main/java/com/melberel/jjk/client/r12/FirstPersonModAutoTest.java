package com.melberel.jjk.client.r12;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.client.R5AutoTest;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;

/**
 * FirstPerson compat, checked with and without the FirstPerson
 * mod installed:
 *
 * <ul>
 *   <li>FirstPerson support must be active exactly when the mod is loaded.</li>
 *   <li>Each action cast is played in 1P and in F5. In 1P with FirstPerson
 *       installed and no {@code fp_*} variant of the cast, the PAL
 *       first-person mode must be {@code FirstPersonMode.NONE} and the
 *       fp-safe damping must run; otherwise the mode is
 *       {@code THIRD_PERSON_MODEL} and nothing is dampened. In F5 the damping
 *       never runs.</li>
 *   <li>With BetterCombat loaded, a melee swing must play the PAL
 *       {@code bettercombat:attack} layer in both views.</li>
 * </ul>
 *
 * The camera angles are PINNED (written back every client tick) so every
 * photo shows the same fixed view.
 */
public final class FirstPersonModAutoTest {
	private FirstPersonModAutoTest() {}

	/**
	 * Static tallies, never reset between runs.
	 */
	static int pass;
	static int fail;

	/** Pinned camera angles (written every client tick). */
	static boolean lock;
	static float yaw;
	static float pitch = 10;

	static final String[] CASTS = {
			"red_cast", "hand_sign", "heavy_punch", "domain_sign", "ground_slam", "purple_charge"};

	static void check(String what, boolean ok, Object detail) {
		if (ok) pass++;
		else fail++;
		JJK.LOGGER.info("[R12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
	}

	static void camera(CameraType type, float y, float p) {
		Minecraft.getInstance().options.setCameraType(type);
		yaw = y;
		pitch = p;
		lock = true;
	}

	static FirstPersonMode palMode() {
		LocalPlayer p = Minecraft.getInstance().player;
		return p == null ? null
				: ((com.zigythebird.playeranim.accessors.IAnimatedAvatar) p)
						.playerAnimLib$getAnimManager().getFirstPersonMode();
	}

	/**
	 * Delay before the snapshot: 45% of the clip length, at least 5, or 8 when the clip is not
	 * found. Length 20 gives 9.
	 */
	static int mid(String anim) {
		Animation a =
				com.zigythebird.playeranim.animation.PlayerAnimResources
						.getAnimationOptional(JJK.id(anim)).orElse(null);
		return a == null ? 8 : Math.max(5, Math.round(a.length() * 0.45f));
	}

	static void play(String anim) {
		LocalPlayer p = Minecraft.getInstance().player;
		if (p != null) AnimHandler.play(p.getId(), anim);
	}

	public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
			java.util.function.Consumer<String> command, java.util.function.Consumer<String> shot) {
		// Camera pin — runs on the client tick while the lock is on; yRotO and
		// xRotO are written too so the view starts motionless.
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
				(net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> {
					LocalPlayer p = Minecraft.getInstance().player;
					// Unlocked or no player means the camera is left alone.
					if (!lock || p == null) return;
					p.setYRot(yaw);
					// The previous-tick rotations are written too so the frame does not
					// interpolate from an old angle.
					p.yRotO = yaw;
					p.setXRot(pitch);
					p.xRotO = pitch;
					p.setYHeadRot(yaw);
				});

		boolean fpMod = com.melberel.jjk.compat.FirstPersonCompat.loaded();
		JJK.LOGGER.info("[R12] firstperson loaded={} bettercombat loaded={}",
				fpMod, com.melberel.jjk.compat.BetterCombat.loaded());

		// Room: survival, day, limitless on, a platform to stand on.
		step.accept(5, () -> command.accept("gamemode survival @s"));
		step.accept(5, () -> command.accept("time set day"));
		step.accept(5, () -> command.accept("weather clear"));
		step.accept(5, () -> command.accept("kill @e[type=!player]"));
		step.accept(5, () -> command.accept("item replace entity @s weapon.mainhand with air"));
		step.accept(5, () -> command.accept("jjk technique @s limitless"));
		// Platform at y 199 with air cleared above it, matching the teleport to y 200.
		step.accept(5, () -> command.accept("fill -4 199 -4 4 199 4 minecraft:smooth_stone"));
		step.accept(5, () -> command.accept("fill -4 200 -4 4 204 4 minecraft:air"));
		step.accept(20, () -> R5AutoTest.server(p -> p.teleportTo(p.level(),
				0.5, 200, 0.5, java.util.Set.of(), 0, 10, true)));
		step.accept(10, () -> check("FirstPerson active iff installed",
				com.melberel.jjk.compat.FirstPersonCompat.active() == fpMod,
				"active=" + com.melberel.jjk.compat.FirstPersonCompat.active()));

		for (String anim : CASTS) {
			int m = mid(anim);
			// 1P: the cast, checked for PAL mode and damping.
			step.accept(10, () -> camera(CameraType.FIRST_PERSON, 0, 10));
			// Reset before the cast so the count covers only this cast's frames.
			step.accept(1, () -> AnimHandler.FpSafe.applied = 0);
			// The play waits m steps, then the next step shoots and checks; this places the check
			// partway into the clip.
			step.accept(m, () -> play(anim));
			step.accept(1, () -> {
				shot.accept("r12_b3fp_" + (fpMod ? "fpmod_" : "plain_") + anim + "_1p");
				var mode = palMode();
				// Damping is expected only with the mod loaded and no fp_ variant of the cast's
				// first-person animation.
				boolean damp = fpMod && !com.zigythebird.playeranim.animation.PlayerAnimResources
						.hasAnimation(JJK.id("fp_" + com.melberel.jjk.fx.TechAnims.firstPerson(anim)));
				var want = damp ? FirstPersonMode.NONE
						: FirstPersonMode.THIRD_PERSON_MODEL;
				check(anim + " 1P PAL mode", mode == want, mode + " want " + want);
				check(anim + " 1P fp-safe damping " + (damp ? "on" : "off"),
						AnimHandler.FpSafe.applied > 0 == damp, "frames=" + AnimHandler.FpSafe.applied);
			});
			// An empty name stops the cast; the 30-step wait lets it settle before the view
			// changes.
			step.accept(30, () -> play(""));
			// F5: the same cast must never be dampened.
			step.accept(10, () -> camera(CameraType.THIRD_PERSON_FRONT, 0, 10));
			step.accept(1, () -> AnimHandler.FpSafe.applied = 0);
			step.accept(m, () -> play(anim));
			step.accept(1, () -> {
				shot.accept("r12_b3fp_" + (fpMod ? "fpmod_" : "plain_") + anim + "_f5");
				check(anim + " F5 undamped", AnimHandler.FpSafe.applied == 0,
						"frames=" + AnimHandler.FpSafe.applied);
			});
			step.accept(30, () -> play(""));
		}

		// ---- BetterCombat: a melee swing must play the PAL
		//      {@code bettercombat:attack} layer, in 1P and in F5.
		if (com.melberel.jjk.compat.BetterCombat.loaded()) {
			Identifier attack =
					Identifier.fromNamespaceAndPath("bettercombat", "attack");
			step.accept(10, () -> command.accept("item replace entity @s weapon.mainhand with diamond_sword"));
			for (CameraType cam : new CameraType[]{CameraType.FIRST_PERSON, CameraType.THIRD_PERSON_FRONT}) {
				String tag = cam == CameraType.FIRST_PERSON ? "1p" : "f5";
				// Two swings per view, numbered in the shot names.
				for (int i = 0; i < 2; i++) {
					final int n = i;
					step.accept(15, () -> camera(cam, 0, 10));
					// One simulated press of the attack key.
					step.accept(4, () -> net.minecraft.client.KeyMapping
							.click(Minecraft.getInstance().options.keyAttack.getKey()));
					step.accept(1, () -> {
						shot.accept("r12_b3fp_" + (fpMod ? "fpmod_" : "plain_") + "bc_swing_" + tag + "_" + n);
						LocalPlayer p = Minecraft.getInstance().player;
						IAnimation layer =
								PlayerAnimationAccess
										.getPlayerAnimationLayer(p, attack);
						check("BC swing " + tag + " " + n + " playing",
								layer != null && layer.isActive(),
								"mode=" + palMode());
					});
					step.accept(20, () -> { });
				}
			}
			step.accept(5, () -> command.accept("item replace entity @s weapon.mainhand with air"));
		}

		// Dropping the lock stops the tick listener from overwriting the player's rotation.
		step.accept(5, () -> {
			lock = false;
			Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
			JJK.LOGGER.info("[R12] b3_fp DONE pass={} fail={}", pass, fail);
		});
	}
}
