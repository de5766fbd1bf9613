/*
 * Runs a scripted in-game check sequence. Each step is handed to the caller's `step` consumer with
 * a tick delay, server-side setup goes through `D10TechAutoTest.server`, and screenshots go
 * through `shot`. Results are tallied in static pass/fail counters and logged under "[R13]". A
 * client tick listener, registered once, reapplies the shared yaw, pitch and Shift state every
 * tick so the view holds still between steps. Steps depend on their order: `tech()` rebuilds the
 * player's sorcerer data at the start of most sections, and the static fields `gojo`, `jogo` and
 * `cut0` carry values from one step to a later check.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.FxParticle;
import com.melberel.jjk.client.fx.Moments;
import com.melberel.jjk.client.gui.SorcererScreen;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.limitless.LimitlessTechnique;
import com.melberel.jjk.technique.shrine.client.AirStep;
import com.melberel.jjk.vow.TechniqueOrbItem;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Scripted client-side check run: each step is queued with a tick delay, logs PASS
 * or FAIL lines under "[R13]", and saves screenshots between steps.
 */
public final class B13FinalAutoTest {

    /**
     * Incremented by `check` and printed in the final DONE line; `plan` never resets them, so they
     * keep counting across runs.
     */
    static int pass, fail;
    /**
     * `hooked` keeps the tick listener from being registered twice. `lock` turns the rotation
     * override on. `shift` is copied onto the sneak key on every tick, whether or not `lock` is
     * set.
     */
    static boolean hooked, lock, shift;
    /**
     * Target view angles written by `hold` and applied by the tick listener while `lock` is true.
     */
    static float yaw, pitch;
    /**
     * Fighters spawned in the fight section; they are static so later steps can re-target them and
     * inspect their health.
     */
    static Mob gojo, jogo;
    /**
     * Snapshot of `FxParticle.vanillaLensCut` taken just before the dust is spawned, so the later
     * check tests the increase rather than the absolute count.
     */
    static int cut0;

    /**
     * Any `detail` object is logged in parentheses after the verdict, for example the fade value
     * that was actually measured.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(Consumer<ServerPlayer> r) {
        D10TechAutoTest.server(r);
    }

    static Vec3 at(double dx, double dy, double dz) {
        return D10TechAutoTest.at(dx, dy, dz);
    }

    /**
     * Only records the target angles; the tick listener applies them from the next client tick
     * onward, until `lock` is cleared before the menu screenshot.
     */
    static void hold(CameraType type, float y, float p) {
        Minecraft.getInstance().options.setCameraType(type);
        yaw = y;
        pitch = p;
        lock = true;
    }

    /**
     * The empty relative-flag set makes x, y, z, yaw and pitch absolute values rather than
     * offsets.
     */
    static void place(ServerPlayer p, GameType mode, Vec3 v, float y, float pt) {
        p.setGameMode(mode);
        p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), y, pt, true);
    }

    /**
     * Resets the player to a known baseline: awakened, no heavenly or infinite cursed energy, the
     * given level, zero fingers, exactly the listed techniques, and flight and all-unlocked both
     * off. The sync then pushes the result to the client.
     */
    static void tech(ServerPlayer p, int level, String... ids) {
        SorcererData d = SorcererManager.data(p);
        d.setAwakened(true);
        d.setHeavenly(false);
        d.setInfiniteCe(false);
        d.setLevel(level);
        d.setFingers(0);
        d.setTechniques(List.of(ids));
        d.setFlightUnlocked(false);
        d.setAllUnlocked(false);
        // Filled last, so `maxCe()` is read after the level and the other fields have been set.
        d.setCe(d.maxCe());
        SorcererManager.sync(p);
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        if (!hooked) {
            hooked = true;
            // The listener sets the sneak key first and only then returns when `lock` is off, so
            // Shift stays forced to the `shift` value even when the camera is free.
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                LocalPlayer p = Minecraft.getInstance().player;
                if (p == null) return;
                Minecraft.getInstance().options.keyShift.setDown(shift);
                if (!lock) return;
                // The previous-tick rotations are set too, so frame interpolation has nothing to
                // blend between and screenshots show exactly these angles.
                p.setYRot(yaw);
                p.yRotO = yaw;
                p.setXRot(pitch);
                p.xRotO = pitch;
                p.setYHeadRot(yaw);
            });
        }
        // A 100-tick wait before the first real step.
        step.accept(100, () -> {});

        // (a) unit: the lens rule. A particle right at the eye isn't drawn, it
        // fades in over the next block and is whole from ~1.6 blocks; larger
        // or stretched quads are judged by their size.
        step.accept(30, () -> server(p -> {
            // The origin is the reset position if one is set, otherwise the player's block, raised
            // 4 blocks. It is copied into `R5AutoTest` so both helpers share the same origin.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            B13FxAutoTest.clear(p);
            // Freezes time at noon, stops mob spawning, clears the weather and silences command
            // feedback, so every scene is lit the same way and has no stray mobs.
            for (String c : List.of("time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal", "gamerule send_command_feedback false")) {
                D10TechAutoTest.run(p, c);
            }
            Speech.chatterOn = false;
            p.removeAllEffects();
            tech(p, 45, "limitless");
        }));
        step.accept(2, () -> {
            // The `lensFade` checks expect 0 at 0.5 blocks, a value strictly between 0 and 1 at
            // 1.0, and exactly 1 at 1.6, all for the small 0.045 size.
            check("(a) a mote half a block from the eye isn't drawn",
                    FxParticle.lensFade(0.5, 0.045F) == 0f, FxParticle.lensFade(0.5, 0.045F));
            float mid = FxParticle.lensFade(1.0, 0.045F);
            check("(a) ...it fades in over the next block (no pop)", mid > 0f && mid < 1f, mid);
            check("(a) ...and is whole from ~1.6 blocks", FxParticle.lensFade(1.6, 0.045F) == 1f,
                    FxParticle.lensFade(1.6, 0.045F));
            check("(a) a fast spark is judged on its stretched quad",
                    FxParticle.lensFade(0.8, 0.47000003F) == 0f, "");
            // With size 2.0 the same rule expects 0 at 2.4 and 1 at 3.6; the value at 3.0 is
            // logged as detail.
            check("(a) a big glow never fills the view (gone inside 2.5, whole beyond 3.5)",
                    FxParticle.lensFade(2.4, 2.0F) == 0f && FxParticle.lensFade(3.6, 2.0F) == 1f,
                    FxParticle.lensFade(3.0, 2.0F));
        });

        // A technique orb eaten in first person, with screenshots over the
        // following ticks.
        step.accept(10, () -> {
            server(p -> {
                place(p, GameType.SURVIVAL, at(0, 0, -6), 0, 10);
                tech(p, 45, "limitless");
                // Replaces the main-hand item with an orb holding only "idle_death_gamble", which
                // the next step checks for.
                p.setItemInHand(InteractionHand.MAIN_HAND, TechniqueOrbItem.filled(List.of("idle_death_gamble")));
            });
            hold(CameraType.FIRST_PERSON, 0, 10);
        });
        step.accept(20, () -> server(p -> {
            ItemStack stack = p.getMainHandItem();
            // Calling `finishUsingItem` directly skips the eating duration but still runs the
            // item's own consume logic.
            stack.getItem().finishUsingItem(stack, p.level(), p); // the regular finish-use path of an eaten item
            check("(a) the orb was eaten (Idle Death Gamble gained)",
                    SorcererManager.data(p).hasTechnique("idle_death_gamble"),
                    SorcererManager.data(p).techniqueIds());
        }));
        step.accept(3, () -> shot.accept("r13_b13_final_orb_fp_1"));
        step.accept(6, () -> shot.accept("r13_b13_final_orb_fp_2"));
        step.accept(10, () -> shot.accept("r13_b13_final_orb_fp_3"));
        step.accept(15, () -> shot.accept("r13_b13_final_orb_fp_4"));
        // Embers at the eye and sparks just in front of it.
        step.accept(20, () -> {
            Minecraft mc = Minecraft.getInstance();
            Vec3 eye = mc.gameRenderer.mainCamera().position();
            // Green embers 0.3 blocks below the eye and sparks 0.7 blocks along the look vector,
            // to show how particles right at the lens are handled.
            Moments.embers(eye.add(0, -0.3, 0), 0x3CE07A, 0.8f, 60);
            Moments.sparks(eye.add(mc.player.getLookAngle().scale(0.7)), Vec3.ZERO, 0x3CE07A, 30, 0.35f, 1.0f);
        });
        step.accept(2, () -> shot.accept("r13_b13_final_embers_on_eye"));
        step.accept(6, () -> shot.accept("r13_b13_final_embers_on_eye_2"));

        // (d) vanilla dust spawned right on the lens is cut too; the cut quads
        // are counted in FxParticle.vanillaLensCut.
        step.accept(2, () -> {
            Minecraft mc = Minecraft.getInstance();
            // The spawn point is 0.6 blocks ahead of the camera along the look direction.
            Vec3 at = mc.gameRenderer.mainCamera().position().add(mc.player.getLookAngle().scale(0.6));
            cut0 = FxParticle.vanillaLensCut;
            for (int i = 0; i < 6; i++) {
                // Six orange dust particles of scale 3 are placed at that same point.
                mc.level.addParticle(new DustParticleOptions(0xFF9A2A, 3f), true, true, at.x, at.y, at.z,
                        0, 0, 0);
            }
        });
        step.accept(3, () -> {
            shot.accept("r13_b13_final_vanilla_dust_on_eye");
            // Passes only if the lens-cut counter rose since `cut0`; the detail reports how many
            // quads were dropped.
            check("(a/d) a vanilla particle on the lens isn't drawn either (no orange ring over the view)",
                    FxParticle.vanillaLensCut > cut0,
                    FxParticle.vanillaLensCut - cut0 + " quads dropped");
        });

        // (b/c) Gojo and Jogo fight next to the camera in first person,
        // re-targeting each other before every screenshot.
        step.accept(20, () -> {
            server(p -> {
                tech(p, 45, "limitless");
                // Spectator mode keeps the player out of the fight while the camera stands 3
                // blocks back.
                place(p, GameType.SPECTATOR, at(0, 0.2, -3), 0, 8);
                gojo = R5AutoTest.npc(p, NpcKind.GOJO, -2, 1.5, true);
                jogo = R5AutoTest.curse(p, SpiritKind.JOGO, 2, 3);
                gojo.setTarget(jogo);
                jogo.setTarget(gojo);
            });
            hold(CameraType.FIRST_PERSON, 0, 8);
        });
        for (int i = 1; i <= 8; i++) {
            // `i` is copied into `k` because the lambda needs an effectively final value for the
            // screenshot name.
            int k = i;
            step.accept(25, () -> {
                server(p -> {
                    // The guard keeps a dead or missing fighter from being re-targeted during the
                    // eight rounds.
                    if (gojo != null && gojo.isAlive() && jogo != null && jogo.isAlive()) {
                        gojo.setTarget(jogo);
                        jogo.setTarget(gojo);
                    }
                });
                shot.accept("r13_b13_final_gojo_jogo_" + k);
            });
        }
        step.accept(5, () -> {
            server(p -> {
                // Counts as a fight if either mob has a last attacker or either mob is below full
                // health.
                check("(a) Gojo and Jogo fought next to the camera",
                        gojo != null && jogo != null && (gojo.getLastHurtByMob() != null
                                || jogo.getLastHurtByMob() != null || jogo.getHealth() < jogo.getMaxHealth()
                                || gojo.getHealth() < gojo.getMaxHealth()), "");
                // Removes every non-player entity nearby.
                D10TechAutoTest.run(p, "kill @e[type=!player,distance=..90]");
                // Clears the remaining effects as well, so none of them shows up in the next
                // scene.
                B13FxAutoTest.clear(p);
            });
        });

        // The Fuga bow charging right in front of the lens, then released.
        step.accept(10, () -> {
            server(p -> {
                place(p, GameType.SURVIVAL, at(0, 0, -6), 180, -30);
                tech(p, 45, "shrine");
                SorcererData d = SorcererManager.data(p);
                // Cooldowns are cleared so the press below cannot be refused because an earlier
                // cast is still cooling down.
                d.clearCooldowns();
                // Starts the charge; the matching release comes four screenshots and 30 more ticks
                // later, so the bow is captured while it builds.
                Casting.press(p, d, MoveRef.parse("shrine/fire_arrow"), null);
            });
            hold(CameraType.FIRST_PERSON, 180, -30);
        });
        step.accept(4, () -> shot.accept("r13_b13_final_fuga_fp_1"));
        step.accept(12, () -> shot.accept("r13_b13_final_fuga_fp_2"));
        step.accept(20, () -> shot.accept("r13_b13_final_fuga_fp_3"));
        step.accept(25, () -> shot.accept("r13_b13_final_fuga_fp_full"));
        step.accept(30, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            Casting.release(p, d, MoveRef.parse("shrine/fire_arrow"), null);
        }));
        step.accept(3, () -> shot.accept("r13_b13_final_fuga_fp_fired"));

        // (c) Tidal Wall over a pool of water, coming right at the camera.
        step.accept(20, () -> server(p -> {
            BlockPos b = D10TechAutoTest.base;
            // Fills a pool 29 wide (x from −14 to +14), 4 deep (y from −3 to 0) and 21 long (z
            // from +2 to +22).
            D10TechAutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:water",
                    b.getX() - 14, b.getY() - 3, b.getZ() + 2, b.getX() + 14, b.getY(), b.getZ() + 22));
            place(p, GameType.SPECTATOR, at(0, 2.2, -5), 0, 12);
        }));
        step.accept(10, () -> {
            hold(CameraType.FIRST_PERSON, 0, 12);
            // The wall starts at z 16 and moves along −z, toward the camera placed at z −5.
            server(p -> SetPiece.send(p.level(), SetPiece.TIDAL_WALL, at(0, 0.95, 16), new Vec3(0, 0, -1), 14,
                    -1, 9f, 70));
        });
        step.accept(30, () -> shot.accept("r13_b13_final_tidal_wall_water"));
        step.accept(15, () -> shot.accept("r13_b13_final_tidal_wall_water_2"));

        // A sword with the cursed edge enchantment, seen from the front.
        step.accept(40, () -> server(p -> {
            place(p, GameType.SURVIVAL, at(0, 1, 0.5), 180, 0);
            tech(p, 45, "limitless");
            // A 3x3 stone pad under the feet, so the player stands on something above the origin.
            D10TechAutoTest.run(p, "fill ~-1 ~-1 ~-1 ~1 ~-1 ~1 minecraft:stone");
            // Uses the item-component syntax to give a diamond sword with cursed_edge at level 1.
            D10TechAutoTest.run(p, "item replace entity @s weapon.mainhand with "
                    + "minecraft:diamond_sword[enchantments={\"jjk:cursed_edge\":1}]");
        }));
        step.accept(5, () -> hold(CameraType.THIRD_PERSON_FRONT, 180, 8));
        step.accept(20, () -> shot.accept("r13_b13_final_imbue_water"));
        step.accept(2, () -> server(p -> D10TechAutoTest.run(p,
                "item replace entity @s weapon.mainhand with minecraft:air")));

        // (e) Sky Manipulation: no vanilla flight is granted, the double tap
        // flies, Shift sinks and the landing is soft; Limitless keeps its own
        // flight.
        step.accept(10, () -> {
            server(p -> {
                B13FxAutoTest.clear(p);
                place(p, GameType.SURVIVAL, at(0, 0, -10), 0, 0);
                p.clearFire();
                p.setHealth(p.getMaxHealth());
                tech(p, 45, "sky_manipulation");
            });
        });
        step.accept(10, () -> {
            hold(CameraType.THIRD_PERSON_BACK, 0, 10);
            // Every part must hold: no cursed flight, no permission to fly, and not flying.
            server(p -> check("(e) Sky Manipulation gets no vanilla creative flight (not Limitless-style)",
                    !CursedFlight.hasCursedFlight(p) && !p.mayFly() && !p.getAbilities().flying,
                    p.mayFly() + " / " + p.getAbilities().flying));
        });
        step.accept(2, () -> check("(e) the double tap asks to stand on the sky",
                AirStep.tryFly(Minecraft.getInstance().player), ""));
        step.accept(12, () -> server(p -> check("(e) ...and it flies", p.getAbilities().flying
                && CursedFlight.hasCursedFlight(p), p.getAbilities().flying + " / " + CursedFlight.hasCursedFlight(p))));
        // Lifts the player 6 blocks so the next check can tell that flight holds them in the air.
        step.accept(2, () -> server(p -> p.teleportTo(p.getX(), p.getY() + 6, p.getZ())));
        step.accept(10, () -> {
            shot.accept("r13_b13_final_sky_fly");
            // The threshold is the origin's Y plus 4; the detail reports the height measured from
            // the origin's Y plus 1.
            server(p -> check("(e) ...and stays up there, flying, until Shift",
                    p.getAbilities().flying && p.getY() > D10TechAutoTest.base.getY() + 4,
                    String.format("flying %s, %.1f above the floor", p.getAbilities().flying,
                            p.getY() - D10TechAutoTest.base.getY() - 1)));
        });
        // Shift is held for this one step only, because the next step clears it again; the tick
        // listener presses the key meanwhile.
        step.accept(1, () -> shift = true);
        step.accept(5, () -> {
            shift = false;
            server(p -> check("(e) Shift sinks, still flying (b16)",
                    p.getAbilities().flying && CursedFlight.hasCursedFlight(p),
                    p.getAbilities().flying + " / " + CursedFlight.hasCursedFlight(p)));
        });
        step.accept(40, () -> server(p -> {
            // Health within 0.01 of the maximum after 40 ticks means the descent did no fall
            // damage.
            check("(e) ...landing softly", p.isAlive() && p.getHealth() >= p.getMaxHealth() - 0.01f,
                    p.getHealth());
            // Switches to Limitless for the next check, which expects its own flight to be
            // available.
            tech(p, 45, "limitless");
        }));
        step.accept(10, () -> server(p -> check("(e) Limitless keeps its own flight (vanilla's double tap, untouched)",
                CursedFlight.hasCursedFlight(p) && p.mayFly(), p.mayFly())));

        // (f) the screen's Limitless counter leaves Hollow Purple out without
        // the Six Eyes and counts it with them.
        step.accept(5, () -> server(p -> {
            tech(p, 60, "limitless");
            SorcererData d = SorcererManager.data(p);
            CursedTechnique t = TechniqueRegistry.get("limitless");
            // The number of Limitless moves this data unlocks by itself; the screen's count must
            // be one less without six_eyes and equal to it with six_eyes.
            long byGrade = t.moves().stream().filter(d::unlocked).count();
            int shown = SorcererScreen.unlockedCount(d, t);
            check("(f) without the Six Eyes, Hollow Purple isn't counted in \"Limitless N/M\"",
                    shown == byGrade - 1L && LimitlessTechnique.eyesLocked(d, MoveRef.parse("limitless/purple")),
                    shown + " of " + byGrade);
            // Adds six_eyes only for the second count; the list is restored and synced afterward,
            // so the menu screenshot shows the no-Six-Eyes state.
            d.setTechniques(List.of("limitless", "six_eyes"));
            check("(f) ...with them it is", SorcererScreen.unlockedCount(d, t) == byGrade,
                    SorcererScreen.unlockedCount(d, t));
            d.setTechniques(List.of("limitless"));
            SorcererManager.sync(p);
        }));
        // a screenshot of the moves menu
        step.accept(10, () -> {
            // Unlocks the view so the listener stops overwriting the rotation while the menu is
            // open.
            lock = false;
            B13TechBAutoTest.openMenu("MOVES");
        });
        step.accept(30, () -> shot.accept("r13_b13_final_jmenu_limitless"));
        // Closes the menu before the summary is logged.
        step.accept(5, () -> Minecraft.getInstance().gui.setScreen(null));
        step.accept(5, () -> JJK.LOGGER.info("[R13] b13_final DONE pass={} fail={}", pass, fail));
    }

    /**
     * Never instantiated; all members are static.
     */
    private B13FinalAutoTest() {
    }
}
