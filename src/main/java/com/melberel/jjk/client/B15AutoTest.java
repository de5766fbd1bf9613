/*
 * Scripts an acceptance run for charge animations, NPC speech faces and NPC walking. `plan` hands
 * an ordered list of (count, action) pairs to the caller's `step` consumer. Each action either
 * runs on the client directly or goes through `server`, which blocks until the integrated server
 * has run it or 90 seconds pass. NPC ids are saved in static fields during setup and read by later
 * steps, so the steps only work in the order given. Results are only logged as PASS/FAIL lines;
 * screenshots come from the `shot` consumer.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.gui.SpeechBubbles;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

/**
 * B15 验收 —— 自动走完剧本并截图：
 *
 * <ul>
 * <li>无限的紫蓄力播放 charge 动画，并拉伸到整个蓄力时长；蓄满后自动释放。</li>
 * <li>其余蓄力也走各自的 charge 动画，拉伸到整个蓄力时长。</li>
 * <li>咒血的蓄力/释放走各自的动画。</li>
 * <li>NPC 说话时的表情与口型，以及 NPC 的行走步态。</li>
 * </ul>
 */
public final class B15AutoTest {

    /**
     * Arena centre: the floor is built at height `Y` over `X`±16 and `Z`±16, and players and NPCs
     * stand at `Y` + 1.
     */
    static final int X = 900;
    static final int Y = 120;
    static final int Z = 900;

    /**
     * Entity ids of the spawned NPCs, -1 until the NPC setup step fills them; `mai` holds the id
     * of the nobara NPC.
     */
    static int choso = -1;
    static int naoya = -1;
    static int yuji = -1;
    static int mai = -1;

    /**
     * Runs `r` on the server thread against the first player in the list and waits for it with
     * `get`. Exceptions inside `r` are logged and swallowed, so the future still completes; only a
     * wait beyond 90 seconds, or a failure of `get` itself, reaches the outer catch.
     */
    private static void server(Consumer<ServerPlayer> r) {
        var server = Minecraft.getInstance().getSingleplayerServer();
        try {
            server.submit(() -> {
                try {
                    r.accept(server.getPlayerList().getPlayers().getFirst());
                } catch (Exception e) {
                    JJK.LOGGER.error("[B15] step failed", e);
                }
            }).get(90, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            JJK.LOGGER.error("[B15] server step timed out", e);
        }
    }

    private static void check(String what, boolean ok, Object detail) {
        JJK.LOGGER.info("[B15] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    private static void run(ServerPlayer p, String cmd) {
        CommandSourceStack src = p.level().getServer().createCommandSourceStack()
                .withSuppressedOutput()
                .withPosition(p.position())
                .withEntity(p);
        p.level().getServer().getCommands().performPrefixedCommand(src, cmd);
    }

    /**
     * Refills CE to max and clears every cooldown before pressing, so each press starts from the
     * same full state whatever ran before it.
     */
    private static void press(ServerPlayer p, String tech, String move) {
        SorcererData d = SorcererManager.data(p);
        d.setCe(d.maxCe());
        d.clearCooldowns();
        Casting.press(p, d, new MoveRef(tech, move), null);
    }

    /**
     * Looks up the entity type registered as "npc_" + `id` and casts it to `SorcererNpc`. It
     * places the NPC on the block centre one above the floor, e.g. `dx` 3.5 and `dz` 1.0 give
     * 904.0, 121, 901.5. Body and head are turned to `yaw` too, and AI is off so it holds still
     * until the walking step.
     */
    private static SorcererNpc npc(ServerPlayer p, String id, double dx, double dz, float yaw) {
        ServerLevel level = p.level();
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(JJK.id("npc_" + id));
        SorcererNpc n = (SorcererNpc) type.create(level, EntitySpawnReason.COMMAND);
        n.snapTo(X + 0.5 + dx, Y + 1, Z + 0.5 + dz, yaw, 0);
        n.setYBodyRot(yaw);
        n.setYHeadRot(yaw);
        n.setNoAi(true);
        n.setPersistenceRequired();
        level.addFreshEntity(n);
        return n;
    }

    /**
     * Same refill as `press`, but for an NPC looked up by id on the server; nothing happens if the
     * id no longer resolves to a `SorcererNpc`. The player is passed as the final argument.
     */
    private static void npcPress(int id, String tech, String move) {
        server(p -> {
            var e = p.level().getEntity(id);
            if (e instanceof SorcererNpc n) {
                SorcererData d = n.getData(ModAttachments.SORCERER);
                d.setCe(d.maxCe());
                d.clearCooldowns();
                Casting.press(n, d, new MoveRef(tech, move), p);
            }
        });
    }

    private static void npcRelease(int id, String tech, String move) {
        server(p -> {
            var e = p.level().getEntity(id);
            if (e instanceof SorcererNpc n) {
                Casting.release(n, n.getData(ModAttachments.SORCERER), new MoveRef(tech, move), p);
            }
        });
    }

    /**
     * Reads the client-side "action" animation controller. It returns the first stage of the
     * triggered animation that is playing, "" when none is playing, and "?" when the client has no
     * `SorcererNpc` with that id.
     */
    private static String action(int id) {
        var e = Minecraft.getInstance().level.getEntity(id);
        if (e instanceof SorcererNpc n) {
            var c = n.getAnimatableInstanceCache().getManagerForId(n.getId()).getAnimationControllers().get("action");
            return c != null && c.isPlayingTriggeredAnimation() && c.getCurrentRawAnimation() != null
                    ? c.getCurrentRawAnimation().getAnimationStages().getFirst().toString() : "";
        }
        return "?";
    }

    private static void camera(net.minecraft.client.CameraType t) {
        net.minecraft.client.Minecraft.getInstance().options.setCameraType(t);
    }

    /**
     * Lays a 33×33 bedrock slab at `Y` (884..916 on both axes) and clears 14 layers of air above
     * it. It then removes dropped items within 40 blocks, so each scene starts on an empty floor.
     */
    private static void floor(ServerPlayer p) {
        run(p, String.format("fill %d %d %d %d %d %d minecraft:bedrock", X - 16, Y, Z - 16, X + 16, Y, Z + 16));
        run(p, String.format("fill %d %d %d %d %d %d minecraft:air", X - 16, Y + 1, Z - 16, X + 16, Y + 14, Z + 16));
        run(p, "kill @e[type=item,distance=..40]");
    }

    /**
     * `step` receives each action with its count, `command` runs a command string, and `shot`
     * takes a screenshot under the given name; all scheduling is left to the caller.
     */
    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                     java.util.function.Consumer<String> command,
                     java.util.function.Consumer<String> shot) {
        step.accept(5, () -> command.accept("time set noon"));
        step.accept(5, () -> command.accept("weather clear"));

        // ——— 无限的蓄力动画，拉伸到整个蓄力过程 ——————————————————————
        step.accept(40, () -> server(p -> {
            // Keeps the chunks from 868 to 932 (`X`/`Z` ± 32) loaded for the whole run; they are
            // released again by the last step.
            run(p, "forceload add 868 868 932 932");
            floor(p);
            p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
            p.connection.teleport(X + 0.5, Y + 1, Z + 0.5, 0, 0);
            SorcererManager.setLevel(p, 60);
            run(p, "jjk technique @s limitless");
            // Resistance at amplifier 255 with hidden particles keeps the player's own moves from
            // harming them during the run.
            run(p, "effect give @s resistance infinite 255 true");
        }));
        // Front third-person view, so the screenshots show the player's own charge animation.
        step.accept(10, () -> camera(net.minecraft.client.CameraType.THIRD_PERSON_FRONT));
        step.accept(6, () -> server(p -> {
            SorcererManager.data(p).setTechniques(java.util.List.of("limitless", "six_eyes"));
            press(p, "limitless", "purple");
        }));
        step.accept(6, () -> {
            LocalPlayer me = Minecraft.getInstance().player;
            // `lastSpeed` must lie between 0.3 and 1.05: the charge clip has been slowed to span
            // the charge rather than left at full speed.
            check("purple's charge-up plays", AnimHandler.current(me).equals("lim_purple_charge"), AnimHandler.current(me));
            check("it is fitted to the whole charge", AnimHandler.lastSpeed > 0.3f && AnimHandler.lastSpeed < 1.05f,
                    "x" + AnimHandler.lastSpeed);
        });
        // Three screenshots spread across the charge, the last after a long wait so that the
        // release shows.
        step.accept(10, () -> shot.accept("b15_purple_blue"));
        step.accept(22, () -> shot.accept("b15_purple_red"));
        step.accept(90, () -> shot.accept("b15_purple_smash"));
        step.accept(10, () -> server(p -> {
            // a finished charge fires by itself, which puts the move on cooldown
            SorcererData d = SorcererManager.data(p);
            // A cooldown above 0 is taken as proof the move fired; the detail logs whether a
            // charge is still running.
            check("purple fires by itself at the end of it", d.cooldown(new MoveRef("limitless", "purple").key()) > 0,
                    d.charging());
        }));

        // ——— shrine：其余蓄力也拉伸到整个蓄力过程 ——————————————————
        step.accept(40, () -> server(p -> {
            floor(p);
            p.connection.teleport(X + 0.5, Y + 1, Z + 0.5, 0, 0);
            run(p, "jjk technique @s shrine");
        }));
        step.accept(9, () -> server(p -> press(p, "shrine", "fire_arrow")));
        step.accept(30, () -> shot.accept("b15_fuga_swing"));
        step.accept(80, () -> shot.accept("b15_fuga_bow"));
        // Rebuilds the floor before the next charge, because the previous move may have broken it.
        step.accept(6, () -> server(p -> {
            floor(p);
            p.connection.teleport(X + 0.5, Y + 1, Z + 0.5, 0, 0);
            press(p, "shrine", "slash_field");
        }));
        // Checked after a long wait, so the player is still mid-charge on a `_charge` clip at a
        // slowed speed.
        step.accept(90, () -> check("other charges act out their whole charge too",
                AnimHandler.current(Minecraft.getInstance().player).endsWith("_charge")
                        && AnimHandler.lastSpeed > 0.3f, AnimHandler.current(Minecraft.getInstance().player)
                        + " x" + AnimHandler.lastSpeed));

        // ——— NPC：咒血的蓄力/释放 + 表情 ————————————————————————
        step.accept(40, () -> server(p -> {
            floor(p);
            // The player stands 5.5 blocks north of the centre looking south (yaw 0); NPCs at yaw
            // near 180 face back toward the camera.
            p.connection.teleport(X + 0.5, Y + 1, Z - 5.5, 0, 10);
            choso = npc(p, "choso", 0.0, 0.0, 180).getId();
            mai = npc(p, "nobara", 3.5, 1.0, 200).getId();
            naoya = npc(p, "naoya", -3.5, 1.0, 180).getId();
            yuji = npc(p, "yuji", -6.5, 3.0, 150).getId();
        }));
        step.accept(10, () -> camera(net.minecraft.client.CameraType.FIRST_PERSON));
        // Moves 2.3 blocks closer for the first-person shots of choso.
        step.accept(10, () -> server(p -> p.connection.teleport(X + 0.5, Y + 1, Z - 3.2, 0, 8)));

        step.accept(10, () -> npcPress(choso, "blood_manipulation", "piercing_blood"));
        // Sampled soon after the press, while the charge animation is still the triggered one on
        // the client.
        step.accept(2, () -> check("choso charges piercing blood with the palms pressed together",
                action(choso).contains("c_bm_convergence"), action(choso)));
        step.accept(20, () -> shot.accept("b15_choso_charge"));
        // Releases piercing blood well after its charge has started, then starts the next charge.
        step.accept(40, () -> npcRelease(choso, "blood_manipulation", "piercing_blood"));
        step.accept(10, () -> npcPress(choso, "blood_manipulation", "blood_meteor"));
        step.accept(12, () -> check("blood meteor: wound up to throw",
                action(choso).contains("c_bm_meteor_charge"), action(choso)));
        step.accept(50, () -> shot.accept("b15_choso_meteor"));

        // Steps back to the wider spot so that naoya and yuji are both in view while they talk.
        step.accept(5, () -> server(p -> p.connection.teleport(X + 0.5, Y + 1, Z - 5.5, 0, 10)));
        step.accept(2, () -> server(p -> {
            if (p.level().getEntity(naoya) instanceof SorcererNpc n) Speech.say(n, "Have you no heart?");
            if (p.level().getEntity(yuji) instanceof SorcererNpc n) Speech.say(n, "I'll save as many people as I can.");
        }));
        // sample yuji's face every tick while he talks
        java.util.Set<String> seen = new java.util.HashSet<>();
        // 14 single steps give one sample per step during yuji's line, so both mouth frames should
        // be caught.
        for (int i = 0; i < 14; i++) {
            step.accept(1, () -> seen.add("'" + SpeechBubbles.face(yuji, "YUJI") + "'"));
        }
        step.accept(1, () -> {
            check("naoya pulls his signature face", SpeechBubbles.face(naoya, "NAOYA").equals("_sig"),
                    SpeechBubbles.face(naoya, "NAOYA"));
            check("yuji's mouth moves while he talks",
                    seen.contains("'_talk1'") && seen.contains("'_talk2'"), seen);
            // Checks the client's resources for the two face textures the checks above expect.
            var rm = Minecraft.getInstance().getResourceManager();
            check("the face textures exist",
                    rm.getResource(JJK.id("textures/entity/npc_naoya_sig.png")).isPresent()
                            && rm.getResource(JJK.id("textures/entity/npc_yuji_talk2.png")).isPresent(), "");
        });
        step.accept(20, () -> shot.accept("b15_faces"));

        // stand right in front of naoya for a close-up of his face
        step.accept(20, () -> server(p -> {
            var n = p.level().getEntity(naoya);
            // Stands 1.7 blocks north of naoya, looking south with a slight downward pitch, only
            // if the entity still exists.
            if (n != null) p.connection.teleport(n.getX(), n.getY() + 0.1, n.getZ() - 1.7, 0, 3);
        }));
        // Speaks again so that the signature face is showing when the close-up is taken.
        step.accept(10, () -> server(p -> { if (p.level().getEntity(naoya) instanceof SorcererNpc n) Speech.say(n, "Have you no heart?"); }));
        step.accept(10, () -> shot.accept("b15_naoya_face"));

        // ——— NPC 会走路 ——————————————————————————————
        step.accept(30, () -> server(p -> {
            // Raises the player 3 blocks and moves them to the north edge to watch all four NPCs
            // walk south.
            p.connection.teleport(X + 0.5, Y + 4, Z - 12.5, 0, 22);
            for (int id : new int[]{choso, mai, naoya, yuji}) {
                if (p.level().getEntity(id) instanceof SorcererNpc n) {
                    n.setNoAi(false);
                    n.setTarget(null);
                    // AI is turned back on and each NPC is sent to `Z` + 13.5, with an x offset of
                    // (`id` % 5) − 2, so that ids spread over −2..2; e.g. id 37 gives 37 % 5 = 2,
                    // offset 0.
                    n.getNavigation().moveTo(X + 0.5 + ((id % 5) - 2), Y + 1, Z + 13.5, 0.6);
                }
            }
        }));
        // Counts on the client the NPCs whose walk animation speed exceeds 0.1; at least 2 of the
        // 4 must be walking. The detail lists each NPC's kind, position and horizontal speed.
        step.accept(1, () -> {
            int moving = 0;
            StringBuilder why = new StringBuilder();
            for (int id : new int[]{choso, mai, naoya, yuji}) {
                var e = Minecraft.getInstance().level.getEntity(id);
                if (e instanceof SorcererNpc n && n.walkAnimation.speed() > 0.1f) moving++;
                if (e instanceof SorcererNpc nn) why.append(String.format(" [%s %.2f,%.2f v%.3f]", nn.kind(), nn.getX(), nn.getZ(), nn.getDeltaMovement().horizontalDistance()));
            }
            check("npcs walk with the new gait", moving >= 2, moving + " walking" + why);
        });
        step.accept(20, () -> shot.accept("b15_walk"));

        step.accept(5, () -> camera(net.minecraft.client.CameraType.FIRST_PERSON));
        // Cleanup: removes the four NPCs, clears the player's effects and restores creative mode.
        step.accept(5, () -> server(p -> {
            for (int id : new int[]{choso, mai, naoya, yuji}) {
                if (p.level().getEntity(id) != null) p.level().getEntity(id).discard();
            }
            run(p, "effect clear @s");
            p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        }));
        step.accept(5, () -> command.accept("forceload remove all"));
    }

    private B15AutoTest() {}
}
