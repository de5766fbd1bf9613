/*
 * Drives a scripted visual check of the mod's effects from the client. plan stores three
 * caller-supplied sinks and queues every action through the step sink. Each step pairs an integer
 * with an action, and nothing runs while plan itself executes. Some helpers act on the client
 * directly: camera, swing, HUD and screenshot names. Others hand work to the integrated server
 * through server(), which targets the first listed player. Every helper reads the static sinks, so
 * plan must be called before any queued action runs.
 */
package com.melberel.jjk.client.fx;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted visual test: builds an arena, then queues timed steps that set the
 * camera, trigger effects and take named screenshots.
 *
 * <p>Phases: flames (3rd/1st person), first-person casts, flaunts, impacts,
 * explosions, fake blocks/chunks, night versions, tuff, animations and a
 * blue cast.
 */
public final class FxAutoTest {
    /**
     * Height of the arena floor's top air layer: arena fills 196–199 with ground and clears
     * 200–220. Effect positions below are written as offsets from it, so Y + 0.2 sits just above
     * the grass.
     */
    private static final double Y = 200;
    /**
     * Names fed to Anim.play by the loop near the end of plan. Each of the 58 entries queues four
     * steps, with integers summing to 6+8+12+6 = 32.
     */
    private static final String[] ALL_ANIMS = {
        "arms_spread", "awaken", "black_flash", "blink", "blue_cast", "blue_charge", "channel_forward",
        "charge_hold", "clap", "cleave", "combo", "dismantle_barrage", "domain_shrine", "domain_sign",
        "domain_void", "fuga_draw", "fuga_fire", "ground_slam", "hammer", "hand_sign", "heavy_punch",
        "infinity", "kick", "palm_push", "point", "purple_charge", "purple_fire", "r4a_blunt",
        "r4a_feint", "r4a_stagger", "r4b_dismantle", "r4b_eyes", "r4b_katana", "r4b_lunge", "r4b_shove",
        "r4b_stomp", "r5d_domain_dagon", "r5d_domain_gojo", "r5d_domain_hanami", "r5d_domain_jogo",
        "r5d_domain_mahito", "r5d_domain_megumi", "r5d_domain_naoya", "r5d_domain_sukuna",
        "r5d_domain_yuta", "raise_hand", "rct", "red_cast", "red_charge", "reroll", "shadow_sign",
        "speech", "spiderweb", "summon_big", "sweep", "throw", "world_slash", "world_slash_charge"};

    /**
     * Set only by plan; until then step(), shot() and the command lambdas would throw on a null
     * field.
     */
    private static java.util.function.BiConsumer<Integer, Runnable> step;
    private static java.util.function.Consumer<String> shot;
    private static java.util.function.Consumer<String> command;

    /**
     * Stores the sinks first, because the private step and shot helpers and the queued lambdas
     * read the static fields. Order matters later too: a technique command and a refill precede
     * each cast, and intensity is set before flame shots.
     */
    public static void plan(java.util.function.BiConsumer<Integer, Runnable> stepSink,
                                 java.util.function.Consumer<String> commandSink,
                         java.util.function.Consumer<String> shotSink) {
        step = stepSink;
        command = commandSink;
        shot = shotSink;

        // Scene setup.
        step(5, () -> command.accept("gamemode creative @s"));
        step(5, () -> command.accept("time set noon"));
        step(5, () -> command.accept("weather clear"));
        // Removes any non-player entities already present, so only entities the script spawns
        // appear in shots.
        step(5, () -> command.accept("kill @e[type=!player]"));
        // arena is queued rather than called, and it then defers its block work to the server
        // thread.
        step(5, FxAutoTest::arena);
        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("jjk unlock @s all"));
        step(20, () -> command.accept("jjk refill @s"));
        // intensity(1f) also sets a hold of 2000, keeping the flames at full strength across the
        // following shots.
        step(5, () -> intensity(1f));

        // ---- Flames, third person ----
        view(CameraType.THIRD_PERSON_FRONT, 0, 12);
        // Empty action: it only adds its integer before the first shot.
        step(30, () -> {});
        step(2, () -> shot("fx_flames_blue_3p_front"));
        view(CameraType.THIRD_PERSON_BACK, 20, 10);
        step(12, () -> shot("fx_flames_blue_3p_back"));

        // ---- Flames, first person ----
        view(CameraType.FIRST_PERSON, 0, 20);
        // Logs particles near the camera in the same step as the shot, so the log matches that
        // screenshot.
        step(12, () -> { shot("fx_flames_blue_1p"); nearCamera("blue_1p"); });

        // ---- Limitless punch, first then third person ----
        step(2, () -> swing());
        step(2, () -> shot("fx_flames_blue_1p_punch"));
        view(CameraType.THIRD_PERSON_FRONT, 0, 12);
        step(12, () -> swing());
        step(3, () -> shot("fx_flames_blue_3p_punch"));

        // ---- Red flames (shrine charge), 3rd + 1st ----
        step(5, () -> command.accept("jjk technique @s shrine"));
        step(5, () -> intensity(1f));
        step(25, () -> shot("fx_flames_red_3p_front"));
        view(CameraType.FIRST_PERSON, 0, 20);
        step(12, () -> { shot("fx_flames_red_1p"); nearCamera("red_1p"); });

        // ---- Low intensity ----
        step(5, () -> intensity(0.35f));
        step(40, () -> shot("fx_flames_red_1p_low"));

        // ---- Cast move animations, first person, first two moves of each technique ----
        for (var tech : new String[] {"shrine", "curse_manipulation"}) {
            step(5, () -> command.accept("jjk technique @s " + tech));
            step(5, () -> command.accept("jjk refill @s"));
            step(5, () -> intensity(1f));
            view(CameraType.FIRST_PERSON, 0, 8);
            for (int mi = 0; mi < 2; mi++) {
                // mi changes each pass, so a final copy is needed for lambda capture.
                final int idx = mi;
                // Press, two shots, release 20 later, a shot after release, then toggles are
                // cleared so the next move starts without the previous one still active. cast()
                // does nothing if the technique or move is missing.
                step(4, () -> cast(idx, true));
                step(3, () -> shot("fx_fpcast_" + tech + "_" + idx + "_a"));
                step(6, () -> shot("fx_fpcast_" + tech + "_" + idx + "_b"));
                step(20, () -> cast(idx, false));
                step(4, () -> shot("fx_fpcast_" + tech + "_" + idx + "_c"));
                step(30, () -> server(p -> Casting.clearToggles(p, SorcererManager.data(p))));
            }
        }

        // ---- Flaunts at low, mid and max levels ----
        flaunt("straw_doll", 1, 0, "low");
        flaunt("limitless", 25, 5, "mid");
        flaunt("copy", 40, 20, "max");

        // ---- Impacts / explosions / fakeblocks / chunks / lightning (no flames) ----
        step(5, () -> intensity(0f));
        view(CameraType.FIRST_PERSON, 0, 18);
        // The player stands at (0.5, 200, 0.5) facing yaw 0, which points along +Z, so this impact
        // lands seven blocks straight ahead.
        step(10, () -> server(p -> Fx.impact(p.level(), new Vec3(0.5, Y + 0.2, 7.5),
            Vec3.ZERO, 0x6FB8FF, 2.5f)));
        // Shot names give the running total of integers since the effect step: 2, 2+6 = 8, 8+30 =
        // 38. The explosion (3, 11, 51) and chunk (6, 20, 60) names follow the same rule.
        step(2, () -> shot("fx_impact_02"));
        step(6, () -> shot("fx_impact_08"));
        step(30, () -> shot("fx_impact_38"));

        step(10, () -> server(p -> Fx.explosion(p.level(), new Vec3(-3.5, Y + 0.5, 10.5),
            0xFF6A20, 6f)));
        step(3, () -> shot("fx_explosion_03"));
        step(8, () -> shot("fx_explosion_11"));
        step(40, () -> shot("fx_explosion_51"));

        // All three calls run in one server task, so they start together.
        step(10, () -> server(p -> {
            Fx.fakeBlocks(p.level(), new Vec3(3.5, Y + 0.2, 8.5),
                Blocks.MAGMA_BLOCK.defaultBlockState(), 14, 0.20f, 0.75f, 90, true);
            Fx.fakeBlocks(p.level(), new Vec3(-2.5, Y + 0.2, 8.5),
                Blocks.CONCRETE.red().defaultBlockState(), 10, 0.14f, 0.6f, 80, false);
            // The direction (0, 1, -0.5) points up and back along -Z toward the player.
            Fx.chunkBurst(p.level(), new Vec3(0.5, Y + 0.1, 6.5),
                new Vec3(0, 1, -0.5), 12, 0.6f);
        }));
        step(6, () -> shot("fx_chunks_06"));
        step(14, () -> shot("fx_chunks_20"));
        step(40, () -> shot("fx_chunks_60"));

        // ---- Night versions ----
        step(5, () -> command.accept("time set midnight"));
        step(20, () -> server(p -> Fx.impact(p.level(), new Vec3(0.5, Y + 1, 7.5),
            new Vec3(0, 0, -1), 0xE0402A, 2f)));
        step(2, () -> shot("fx_night_impact"));
        step(20, () -> server(p -> Fx.explosion(p.level(), new Vec3(0.5, Y + 0.5, 10.5),
            0x7A50FF, 5f)));
        step(3, () -> shot("fx_night_explosion"));
        // Runs from (-3, 206, 9) down to (2, 200, 9), across the view in front of the player.
        step(20, () -> server(p -> Fx.lightning(p.level(), new Vec3(-3, Y + 6, 9), new Vec3(2, Y, 9),
            0xE0102A, 0.8f, true)));
        step(1, () -> shot("fx_night_lightning"));
        // Back to limitless at full intensity so the night flame shots match the daytime ones.
        step(10, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> intensity(1f));
        view(CameraType.THIRD_PERSON_FRONT, 0, 12);
        step(25, () -> shot("fx_night_flames_3p"));
        view(CameraType.FIRST_PERSON, 0, 20);
        step(10, () -> shot("fx_night_flames_1p"));

        // ---- Tuff on a spawned spirit (daylight again) ----
        step(5, () -> command.accept("time set noon"));
        step(5, () -> intensity(0f));
        // Yaw 180 turns the spirit toward -Z, facing the player at z 0.5.
        step(5, () -> spawn(SpiritKind.STONE_ONI, 0.5, Y, 9.5, 180));
        view(CameraType.FIRST_PERSON, 0, 5);
        step(20, () -> server(p -> {
            // Every cursed spirit within 30 blocks of the player's box gets the effect, not only
            // the one just spawned.
            for (var cs : p.level().getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(30))) {
                Fx.tuff(cs, 1.3f);
            }
        }));
        // Names follow the running-total rule: 4, 4+12 = 16, 16+24 = 40.
        step(4, () -> shot("fx_tuff_04"));
        step(12, () -> shot("fx_tuff_16"));
        step(24, () -> shot("fx_tuff_40"));

        // The player goes tuff too (camera turns for the 3rd-person view).
        step(60, () -> command.accept("kill @e[type=!player]"));
        view(CameraType.THIRD_PERSON_FRONT, 0, 12);
        step(10, () -> server(p -> { p.setGameMode(GameType.SURVIVAL); Fx.tuff(p, 1.3f); }));
        step(6, () -> shot("fx_tuff_self_06"));
        step(20, () -> shot("fx_tuff_self_26"));
        // Puts the player back in creative after the tuff shots.
        step(40, () -> server(p -> p.setGameMode(GameType.CREATIVE)));

        // ---- Selected animations through Anim.play, first person, several frames each ----
        step(5, () -> intensity(0.6f));
            view(CameraType.FIRST_PERSON, 0, 8);
        // For heavy_punch: play after 2, then shots fx_fp_heavy_punch_0 to _4, each 3 after the
        // previous one.
        anim("heavy_punch", 2, 5, 3);
        anim("black_flash", 1, 4, 2);
        anim("palm_push", 2, 4, 3);
        anim("red_cast", 1, 3, 2);
        anim("blue_charge", 10, 2, 5);
            anim("purple_charge", 30, 3, 10);
        anim("cleave", 2, 4, 2);
        anim("hand_sign", 10, 1, 1);
        anim("domain_sign", 12, 1, 1);
        anim("r4b_katana", 1, 4, 2);
        // Stops whatever animation the last anim call left playing before the full list begins.
        step(20, () -> server(p -> Anim.stop(p)));

        // ---- Every animation, 2 frames each ----
        for (var n : ALL_ANIMS) {
            step(6, () -> server(p -> Anim.play(p, n)));
            step(8, () -> shot("fx_fpall_" + n + "_a"));
            step(12, () -> shot("fx_fpall_" + n + "_b"));
            // Stopping after each name keeps one animation from carrying into the next name's
            // frames.
            step(6, () -> server(p -> Anim.stop(p)));
        }

        // ---- Blue cast: charging, release, flight ----
        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("jjk refill @s"));
        // The press runs after its 30, the charging shot follows 1 later, and the release comes 4
        // after that, so the charge is held between those steps.
        step(30, () -> cast(0, true));
        step(1, () -> shot("fx_cast_blue_charging"));
        step(4, () -> cast(0, false));
        step(3, () -> shot("fx_cast_blue_release"));
        step(12, () -> shot("fx_cast_blue_flight"));

        // Ensures the HUD is visible when the script ends.
        step(20, () -> hud(true));
    }

    /**
     * Logs every particle within two blocks of the camera, reading the particle
     * engine's internals via reflection.
     */
    private static void nearCamera(String tag) {
        // Reads ParticleEngine.particles, ParticleGroup.particles and Particle.x/y/z by name. Any
        // lookup or cast failure is caught and logged, so the script continues.
        try {
            var mc = Minecraft.getInstance();
            var cam = mc.gameRenderer.mainCamera().position();
            var f = net.minecraft.client.particle.ParticleEngine.class.getDeclaredField("particles");
            f.setAccessible(true);
            var groups = (java.util.Map<?, net.minecraft.client.particle.ParticleGroup<?>>)
                f.get(mc.particleEngine);
            var pf = net.minecraft.client.particle.ParticleGroup.class.getDeclaredField("particles");
            pf.setAccessible(true);
            var xf = net.minecraft.client.particle.Particle.class.getDeclaredField("x");
            var yf = net.minecraft.client.particle.Particle.class.getDeclaredField("y");
            var zf = net.minecraft.client.particle.Particle.class.getDeclaredField("z");
            xf.setAccessible(true); yf.setAccessible(true); zf.setAccessible(true);
            for (var g : groups.values()) {
                // Each group holds its own collection of live particles; each one is measured
                // against the camera position.
                for (var o : (java.util.Collection<?>) pf.get(g)) {
                    double d = cam.distanceTo(new Vec3(
                        xf.getDouble(o), yf.getDouble(o), zf.getDouble(o)));
                    if (d < 2.0) {
                        // FxParticle instances add their kind and debugOrigin; other particle
                        // types log an empty string there.
                        String kind = o instanceof com.melberel.jjk.client.fx.FxParticle fp
                            ? fp.kind() + " " + fp.debugOrigin : "";
                        // dy is the particle's height minus the camera's, so a positive value
                        // means it is above the eye.
                        JJK.LOGGER.info("[FxNear] {} {} {} d={} dy={}", tag, o.getClass().getSimpleName(),
                            kind, String.format("%.2f", d), String.format("%.2f",
                                yf.getDouble(o) - cam.y));
                    }
                }
            }
        } catch (Exception e) {
            JJK.LOGGER.info("[FxNear] failed", e);
        }
    }

    /**
     * The integer goes to the sink unchanged, so its meaning and any accumulation are decided
     * there.
     */
    private static void step(int d, Runnable r) { step.accept(d, r); }

    private static void shot(String name) { shot.accept(name); }

    /**
     * Needs a singleplayer world: the integrated server is fetched each call, and the action runs
     * later on its thread through execute, against the first player in its list.
     */
    private static void server(java.util.function.Consumer<ServerPlayer> r) {
        var server = net.minecraft.client.Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    private static void hud(boolean show) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Toggles only when the current state is wrong: show=true with the HUD hidden toggles it
        // visible; show=true with it already visible does nothing.
        if (mc.gui.hud.isHidden() == show) mc.gui.hud.toggle();
    }

    private static void view(CameraType type, float yaw, float pitch) {
        // Queued as its own step, so camera changes take their place in the sequence.
        step(2, () -> {
            var mc = net.minecraft.client.Minecraft.getInstance();
            mc.options.setCameraType(type);
            if (mc.player != null) {
                mc.player.setYRot(yaw);
                // The previous-tick rotations are set too, so frame interpolation doesn't blend
                // from the old angle.
                mc.player.yRotO = yaw;
                mc.player.setXRot(pitch);
                mc.player.xRotO = pitch;
                mc.player.setYHeadRot(yaw);
                mc.player.yBodyRot = yaw;
                mc.player.yBodyRotO = yaw;
            }
        });
    }

    private static void intensity(float v) {
        server(p -> {
            var d = SorcererManager.data(p);
            d.setIntensity(v);
            // For example, 0.35 gives a hold of 2000, while 0 gives a hold of 0, letting the
            // intensity drop.
            d.intensityHold = v > 0 ? 2000 : 0;
        });
    }

    private static void swing() {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null) mc.player.swing(InteractionHand.MAIN_HAND,
            net.minecraft.world.item.component.SwingAnimation.DEFAULT, false);
    }

    /**
     * lead precedes the play call, then shots screenshots follow with every before each one,
     * numbered from 0.
     */
    private static void anim(String name, int lead, int shots, int every) {
        step(lead, () -> server(p -> Anim.play(p, name)));
        for (int i = 0; i < shots; i++) {
            final int n = i;
            step(every, () -> shot("fx_fp_" + name + "_" + n));
        }
    }

    /** Toggles the technique's flaunt move at the given level and finger count, then punches. */
    private static void flaunt(String tech, int level, int fingers, String tag) {
        // Sets level and fingers with flames zeroed, switches to third person, toggles the flaunt
        // move, takes two shots, punches through the server-side swing, and finally logs whether
        // any toggle ending in flaunt survived.
        step(5, () -> command.accept("jjk technique @s " + tech));
        step(5, () -> server(p -> {
            var d = SorcererManager.data(p);
            d.setLevel(level);
            while (d.fingers() < fingers) d.addFinger();
            d.setIntensity(0);
            d.intensityHold = 0;
        }));
        view(CameraType.THIRD_PERSON_FRONT, 0, 12);
        // Toggle the technique's flaunt move.
        step(5, () -> server(p -> {
            var d = SorcererManager.data(p);
            var t = d.technique();
            // With no technique, nothing is toggled and the later shots show no flaunt.
            if (t == null) return;
            var m = t.flauntMove();
            Casting.setToggle(p, d, t, m, true, null);
        }));
        step(12, () -> shot("fx_flaunt_" + tag + "_12"));
        step(30, () -> shot("fx_flaunt_" + tag + "_42"));
        // Punch through the server-side swing.
        step(2, () -> server(p -> p.swing(InteractionHand.MAIN_HAND,
            net.minecraft.world.item.component.SwingAnimation.DEFAULT, true)));
        step(20, () -> {
            shot("fx_flaunt_" + tag + "_ended");
            server(p -> {
                // Runs on the server after the shot in the same step is sent to the sink.
                var d = SorcererManager.data(p);
                JJK.LOGGER.info("[FxTest] flaunt {} still on after punch: {}", tag,
                    d.toggles().stream().anyMatch(k -> k.endsWith("flaunt")));
            });
        });
    }

    /**
     * index selects a move of the current technique; a null technique or move makes the call a
     * no-op. Press and release are separate steps, so the hold lasts as long as the steps between
     * them.
     */
    private static void cast(int index, boolean pressed) {
        server(p -> {
            var d = SorcererManager.data(p);
            var t = d.technique();
            var m = t == null ? null : t.move(index);
            if (m == null) return;
            var ref = com.melberel.jjk.technique.MoveRef.of(t, m);
            if (pressed) Casting.press(p, d, ref, null);
            else Casting.release(p, d, ref, null);
        });
    }

    private static void spawn(SpiritKind kind, double x, double y, double z, float yaw) {
        server(p -> {
            var level = p.level();
            var s = ModEntities.spirit(kind).create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            // create can return null, in which case nothing is added.
            if (s == null) return;
            s.snapTo(x, y, z, yaw, 0);
            // No AI and required persistence keep the spirit still and in place for the shots.
            s.setNoAi(true);
            s.setPersistenceRequired();
            level.addFreshEntity(s);
        });
    }

    private static void arena() {
        server(p -> {
            ServerLevel level = p.level();
            // Fills x and z from -24 to 24 (49 by 49) at y 196–199. The top layer is coarse dirt
            // where (x+z)%5 == 0, for example (2, 3) gives 5, and grass elsewhere, such as (1, 3)
            // giving 4. Flag 2 sends each change to clients.
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-24, 196, -24), new BlockPos(24, 199, 24))) {
                level.setBlock(b, b.getY() == 199
                    ? ((b.getX() + b.getZ()) % 5 == 0 ? Blocks.COARSE_DIRT : Blocks.GRASS_BLOCK).defaultBlockState()
                    : Blocks.STONE.defaultBlockState(), 2);
            }
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-24, 200, -24), new BlockPos(24, 220, 24))) {
                level.setBlock(b, Blocks.AIR.defaultBlockState(), 2);
            }
            // A stone-brick wall at z 16–17 stands behind the effects, which reach z 10.5.
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(-6, 200, 16), new BlockPos(6, 204, 17))) {
                level.setBlock(b, Blocks.STONE_BRICKS.defaultBlockState(), 2);
            }
            // Puts the player at (0.5, Y, 0.5) with yaw 0 and pitch 10, the reference point for
            // every effect offset.
            p.teleportTo(level, 0.5, Y, 0.5, java.util.Set.of(), 0f, 10f, true);
            p.getInventory().clearContent();
        });
    }

    /**
     * Only static members; no instances.
     */
    private FxAutoTest() {}
}
