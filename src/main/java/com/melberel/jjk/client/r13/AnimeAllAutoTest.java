/*
 * Queues a scripted capture run over four anime surfaces, each shown with the option off and then
 * on: a gallery of shared effect helpers, a set piece anchored on a husk, a row of set pieces
 * around a moving husk, and a sweep of catalog moves. The setup levels the player, then stages a
 * floor at height 150 above the reset position and shares that anchor with the two other helper
 * classes called later. The husks are kept in the static fields kashimo and runner so that later
 * steps and pieces can reach them. The run ends by turning the option off and logging the pass and
 * fail totals.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.FlashJitter;
import com.melberel.jjk.client.fx.SetPieceFx;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.network.JitterPayload;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Review captures for the anime surfaces, each with the option off and on: an effect gallery, a set
 * piece anchored on a husk, a row of set pieces, and a sweep of catalog moves.
 */
public final class AnimeAllAutoTest {
    /**
     * Only queues steps; nothing runs until the caller plays them. Each number is the delay before
     * its action, and every lambda captures its own loop's on and label, so each boolean loop
     * queues a default pass followed by an anime pass.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // Sets level 30, then the empty 100-tick step only waits before staging.
        step.accept(40, () -> AnimeTechAutoTest.server(p -> R5AutoTest.run(p, "jjk level @s 30")));
        step.accept(100, () -> { });
        step.accept(20, () -> AnimeTechAutoTest.server(p -> {
            // Falls back to the player's block when no reset position is set; only X and Z are
            // used, so the stage always sits at Y 150.
            BlockPos floor = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
            AnimeTechAutoTest.base = new BlockPos(floor.getX(), 150, floor.getZ());
            // The same anchor object is copied to both helper classes, so their stage and husk
            // calls share one origin.
            B13DomAutoTest.base = AnimeTechAutoTest.base;
            R5AutoTest.base = AnimeTechAutoTest.base;
            p.setGameMode(GameType.CREATIVE);
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "weather clear");
            B13DomAutoTest.stage(p);
            var abilities = p.getAbilities();
            abilities.flying = true;
            // Setting flying alone changes only the server copy; onUpdateAbilities sends the new
            // flags to the client.
            p.onUpdateAbilities();
            // Facing north (yaw 180 = -Z) over the staged floor.
            p.connection.teleport(AnimeTechAutoTest.base.getX() + 0.5, AnimeTechAutoTest.base.getY() + 0.5,
                    AnimeTechAutoTest.base.getZ() + 9.5, 180f, 4f);
        }));
        step.accept(10, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
        // 1. The effect gallery, both modes.
        for (boolean on : new boolean[] { false, true }) {
            String label = on ? "anime" : "default";
            // Switching the mode in the same step as spawning makes the gallery's effects start
            // under that pass's mode.
            step.accept(4, () -> {
                AnimeTechAutoTest.anime(on);
                AnimeTechAutoTest.server(AnimeAllAutoTest::gallery);
            });
            step.accept(9, () -> {
                // Only the anime pass is checked; the active count is given both as the condition
                // and as the logged detail.
                if (on) {
                    AnimeTechAutoTest.check("18.23 the VOLT bolt is up", SetPieceFx.active(154) > 0,
                            SetPieceFx.active(154));
                }
                shot.accept("r13_b18anime_gallery_" + label);
            });
            // Most lifetimes passed in gallery are 50 to 70 ticks, so this 80-tick wait lets them
            // end before the next pass.
            step.accept(80, () -> { });
        }
        // 2. A set piece anchored on a husk, captured in both modes.
        step.accept(5, () -> AnimeTechAutoTest.server(p -> {
            // The husk's entity id is passed as the anchor, whereas unanchored calls elsewhere
            // pass 0. The piece is sent once, so both captures show the same live piece in each
            // mode.
            AnimeAllAutoTest.kashimo = B13DomAutoTest.husk(p.level(), 0.5, 2);
            SetPiece.send(p.level(), SetPiece.AMBER, AnimeAllAutoTest.kashimo.position(), Vec3.ZERO,
                    1.0f, AnimeAllAutoTest.kashimo.getId(), 0f, 400, 0xC9A6FF, 0xFFFFFF);
        }));
        step.accept(40, () -> { });
        for (boolean on : new boolean[] { false, true }) {
            String label = on ? "anime" : "default";
            step.accept(3, () -> AnimeTechAutoTest.anime(on));
            step.accept(3, () -> shot.accept("r13_b18anime_amber_" + label));
        }
        // 3. A row of set pieces, with a jitter on the runner.
        step.accept(2, () -> AnimeTechAutoTest.server(p -> R5AutoTest.run(p, "kill @e[type=!player,distance=..60]")));
        // Must run before pieces, which reads runner.getId() and would fail while runner is still
        // null.
        step.accept(5, () -> AnimeTechAutoTest.server(p -> AnimeAllAutoTest.runner = B13DomAutoTest.husk(p.level(), 3, 3)));
        for (boolean on : new boolean[] { false, true }) {
            String label = on ? "anime" : "default";
            step.accept(4, () -> {
                AnimeTechAutoTest.anime(on);
                AnimeTechAutoTest.server(AnimeAllAutoTest::pieces);
                // Calls the client jitter handler directly with a payload built here, targeting
                // the runner.
                FlashJitter.handle(new JitterPayload(AnimeAllAutoTest.runner.getId(), 20));
            });
            step.accept(8, () -> shot.accept("r13_b18anime_pieces_" + label));
            step.accept(60, () -> { });
        }
        step.accept(2, () -> AnimeTechAutoTest.server(p -> R5AutoTest.run(p, "kill @e[type=!player,distance=..60]")));
        // 4. Catalog moves in third person, each cast in both modes; technique, CE and cooldowns are reset
        // before every cast. Each row is technique, move, and ticks to wait before the capture.
        String[][] moves = {
            { "mythical_beast_amber", "discharge", "8" },
            { "blood_manipulation", "supernova", "14" },
            { "ten_shadows", "divine_dogs", "20" },
            { "steam_sorcery", "steam_jet", "8" },
            { "cursed_cockroaches", "swarm", "14" },
            { "raw_cursed_energy", "cursed_blast", "6" },
            { "sky_manipulation", "sky_ripple", "6" },
            { "comedian", "gag", "10" },
            { "construction", "liquid_metal", "6" },
            { "cursed_speech", "blast_away", "6" },
        };
        // A new runner at (0.5, 4.5) serves as the target, and the player returns to the same X
        // and Z, nearer the floor and with a level pitch.
        step.accept(5, () -> {
            Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            AnimeTechAutoTest.server(p -> {
                AnimeAllAutoTest.runner = B13DomAutoTest.husk(p.level(), 0.5, 4.5);
                p.connection.teleport(AnimeTechAutoTest.base.getX() + 0.5, AnimeTechAutoTest.base.getY() + 0.1,
                        AnimeTechAutoTest.base.getZ() + 9.5, 180f, 0f);
            });
        });
        for (String[] move : moves) {
            for (boolean on : new boolean[] { false, true }) {
                // Joining the move name and the mode gives each of the 20 captures a distinct file
                // name.
                String label = move[1] + "_" + (on ? "anime" : "default");
                step.accept(4, () -> {
                    AnimeTechAutoTest.anime(on);
                    AnimeTechAutoTest.server(p -> {
                        // The technique is set first, then CE and cooldowns are reset, so
                        // leftovers from the previous cast cannot block this one. The data is read
                        // only after the commands have run.
                        R5AutoTest.run(p, "jjk technique @s " + move[0]);
                        R5AutoTest.run(p, "jjk refill @s");
                        R5AutoTest.run(p, "jjk cooldowns @s");
                        SorcererData data = SorcererManager.data(p);
                        Casting.press(p, data, new MoveRef(move[0], move[1]), null);
                    });
                });
                // The wait before the capture comes from the row. For example, supernova waits 14
                // ticks and discharge waits 8.
                step.accept(Integer.parseInt(move[2]), () -> shot.accept("r13_b18anime_move_" + label));
                // Clear the field so the next sweep reads alone.
                step.accept(50, () -> AnimeTechAutoTest.server(p -> R5AutoTest.run(p, "kill @e[type=!player,type=!husk,distance=..60]")));
            }
        }
        // Unlike the per-move clear, this one has no husk exclusion, so the runner goes too.
        step.accept(2, () -> AnimeTechAutoTest.server(p -> R5AutoTest.run(p, "kill @e[type=!player,distance=..60]")));
        step.accept(2, () -> {
            // The option is turned off before logging, so the run does not leave anime mode set.
            AnimeTechAutoTest.anime(false);
            JJK.LOGGER.info("[R13] b18_anime DONE pass={} fail={}", AnimeTechAutoTest.pass, AnimeTechAutoTest.fail);
        });
    }

    /** A spread of the shared effect helpers around the stage, plus one set piece. */
    static void gallery(ServerPlayer player) {
        // Each call places a different helper at an offset from the stage anchor, spread left to
        // right and front to back so that none of them overlap in the first-person frame.
        ServerLevel level = player.level();
        Vec3 up = new Vec3(0, 1, 0);
        Fx.sparks(level, AnimeTechAutoTest.at(-5, 2.5, -1), up, 0x8AD0FF, 24, 0.35f, 0.9f);
        Fx.burst(level, Fx.particle(FxKind.CORE).color(0xD4182B).size(0.35f).life(70).build(),
                AnimeTechAutoTest.at(-2.5, 3.2, -2), 10, 0.06f);
        Fx.ring(level, Fx.particle(FxKind.RING).color(0x9B30FF).size(0.9f).life(70).flat(up).build(),
                AnimeTechAutoTest.at(0, 0.3, -1), up, 0.01, 1, 0f);
        Fx.flare(level, AnimeTechAutoTest.at(2.5, 3.0, -2), 0xE8C070, 1.2f, 70);
        Fx.glow(level, AnimeTechAutoTest.at(-4, 4.2, -3), 0x5DB4F0, 1.6f, 70);
        Fx.smoke(level, AnimeTechAutoTest.at(4.5, 1.2, -2), 0x707078, 10, 1.0);
        Fx.embers(level, AnimeTechAutoTest.at(4.5, 1.8, -2), 0xFF8A2A, 14, 1.0);
        Fx.spawn(level, Fx.particle(FxKind.WISP).color(0x5DB4F0).size(0.7f).life(70).randomSprite().build(),
                AnimeTechAutoTest.at(-1.5, 1.2, 0.5), 8, 0.5, 0.01);
        Fx.shockwave(level, AnimeTechAutoTest.at(2, 0.15, 0.5), up, 0xFFFFFF, 2.5, 60);
        Fx.slash(level, AnimeTechAutoTest.at(1, 4.5, -3), new Vec3(1, 0, 0), 20f, 0xFF3355, 2.2f, 50);
        // The bolt runs from a high point at (-6, 6, -4) down to just above the floor.
        Fx.lightning(level, AnimeTechAutoTest.at(-6, 6, -4), AnimeTechAutoTest.at(-4.5, 0.3, -3), 0x4D8DFF, 0.8f, false);
        // One set piece joins the helpers; its anchor argument is 0, so it stays at fixed points.
        SetPiece.send(level, SetPiece.VOLT, AnimeTechAutoTest.at(5, 5.5, -4),
                AnimeTechAutoTest.at(6.5, 0.2, -3.5), 0.16f, 0, 1.1f, 60, 0xC9A6FF, 0x6A4AD8);
    }

    /** A row of set pieces, some anchored to the runner. */
    static void pieces(ServerPlayer player) {
        // SKY_BREAKER and ANGEL_LADDER pass runner.getId(), so runner must already be set. The
        // others pass 0.
        ServerLevel level = player.level();
        Vec3 up = new Vec3(0, 1, 0);
        SetPiece.send(level, SetPiece.SKY_RIPPLE, AnimeTechAutoTest.at(-4, 2.5, 0), new Vec3(0, 0, 1),
                3.6f, 0, 6f, 50);
        SetPiece.send(level, SetPiece.SKY_BREAKER, AnimeTechAutoTest.at(4.5, 0.1, -3), up, 3.0f, runner.getId(), 1f, 50);
        SetPiece.send(level, SetPiece.WATER_SPOUT, AnimeTechAutoTest.at(-6, 0, -5), up, 1.4f, 0, 6f, 50);
        // The same point is given twice, so this piece has no span between two positions.
        SetPiece.send(level, SetPiece.METAL_SPIKES, AnimeTechAutoTest.at(2, 0.1, 1),
                AnimeTechAutoTest.at(2, 0.1, 1), 2.0f, 0, 0f, 50, 0xC8CCD4, 0x3A3E48);
        // The second point is the player's eye position, so the frame is aimed back at the viewer.
        SetPiece.send(level, SetPiece.PHOTO_FRAME, AnimeTechAutoTest.at(0, 1.6, -1), player.getEyePosition(),
                2.0f, 0, 0f, 50, 0xFFFFFF, 0x9CFF3A);
        SetPiece.send(level, SetPiece.ANGEL_LADDER, AnimeTechAutoTest.at(-1, 0, -8),
                AnimeTechAutoTest.at(-1, 22, -8), 2.5f, runner.getId(), 1f, 46, 0xF4F7FF, 0xE8C070);
    }

    /**
     * Set by the amber surface and read only within it.
     */
    static LivingEntity kashimo;
    /**
     * Reassigned twice, first for the pieces row and then as the target for the move sweep.
     */
    static LivingEntity runner;

    /**
     * A static holder, so it has no instances.
     */
    private AnimeAllAutoTest() {
    }

}
