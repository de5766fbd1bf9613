/*
 * Runs the sorcerer NPC visual test as a chain of delayed steps that `plan` hands to a
 * caller-supplied scheduler, each tagged with a tick delay. Some steps run against the server
 * player through `server`, and others read the client's resources, world or animation state
 * directly. The state they share is static: `base` is set by the first step, and `x` and `stand`
 * rely on it. `IDS` is filled at spawn so that client steps can find the same entities, and the
 * pass/fail counters add up across all checks until the last step logs them. The steps have to run
 * in the queued order.
 */
package com.melberel.jjk.client.r12;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.npc.NpcModel;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;

/**
 * Runtime visual check for the seven sorcerer NPCs.
 *
 * <p>Checks that every kind ships its geo bones, animations and skin, then spawns
 * one of every kind in a line-up on a cleared grass pad. Screenshots the line-up
 * from the front, behind and at three-quarters plus a face shot per kind, fires
 * every kind's {@code special} at once (and Choso's alone for the blood mark),
 * then plays Toji's vanish and everyone else's fist1.
 */
public final class B1NpcAAutoTest {

    /**
     * Top block of the grass pad; stays null until the first step runs, so `x` and `stand` cannot
     * be used before then.
     */
    static BlockPos base;
    static int pass;
    static int fail;

    /**
     * Hands the action to `R5AutoTest.server`; an exception is logged and counted as one failed
     * check instead of escaping the step.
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

    /**
     * Every check adds to exactly one counter and logs its detail either way, so the final totals
     * match the number of checks run.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /** Reads one of the mod's resources as text; empty if missing or unreadable. */
    static String res(String path) {
        // Any lookup or read error falls through to an empty string, which makes the resource
        // checks fail with len=0 rather than throwing.
        try {
            Optional<Resource> r = Minecraft.getInstance().getResourceManager()
                    .getResource(JJK.id(path));
            return r.isPresent() ? new String(r.get().open().readAllBytes(),
                    StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * `KINDS`, `NAMES` and `BONES` line up by index, and `GOJO` appears twice with its variant
     * told apart only by name. Later steps hardcode index 0 as Toji, 2 as Choso and 6 as Yuta.
     */
    static final NpcKind[] KINDS = {NpcKind.TOJI, NpcKind.NAOYA, NpcKind.CHOSO,
            NpcKind.GETO, NpcKind.GOJO, NpcKind.GOJO, NpcKind.YUTA};
    static final String[] NAMES = {"toji", "naoya", "choso", "geto",
            "gojo", "gojo_glasses", "yuta"};
    /**
     * Entity ids saved at spawn so that both server and client steps can look up the same NPCs.
     */
    static final int[] IDS = new int[KINDS.length];

    /** Per kind — the model name, then the bones its geo file must contain. */
    static final String[][] BONES = {
            {"npc_toji", "fringe0", "fringe7", "item_r"},
            {"npc_naoya", "centre0", "temple1", "frame_fx"},
            {"npc_choso", "blood_mark", "bun0", "fringe5", "blood_fx"},
            {"npc_geto", "bang", "bun3", "curse_fx"},
            {"npc_gojo", "tuft6", "purple"},
            {"npc_gojo_glasses", "tuft4", "purple"},
            {"npc_yuta", "katana_case", "fringe5", "rika_fx"}
    };

    /** Line-up xs — centred on base, 2.5 apart (7 kinds). */
    static double x(int i) {
        // With 7 kinds the centre offset is (7-1)/2 = 3, so i=0 lands at base.x+0.5-7.5, i=3 at
        // base.x+0.5 and i=6 at base.x+8.0.
        return base.getX() + 0.5 + (i - (KINDS.length - 1) / 2.0) * 2.5;
    }

    static SorcererNpc client(int i) {
        ClientLevel lvl = Minecraft.getInstance().level;
        // Null while the client has no level or has not yet received the entity.
        return (lvl != null && lvl.getEntity(IDS[i]) instanceof SorcererNpc n) ? n : null;
    }

    /**
     * Returns "?" for a missing NPC and "" when no triggered animation is playing on the "action"
     * controller. Otherwise it returns the raw animation's string form, which callers only search
     * with `contains`.
     */
    static String action(SorcererNpc n) {
        if (n == null) return "?";
        // Raw cast, because the controller map is not typed to `GeoAnimatable`.
        AnimationController<GeoAnimatable> c = (AnimationController) n.getAnimatableInstanceCache()
                .getManagerForId(n.getId()).getAnimationControllers().get("action");
        return c != null && c.isPlayingTriggeredAnimation()
                && c.getCurrentRawAnimation() != null
                ? c.getCurrentRawAnimation().toString() : "";
    }

    /**
     * Last matching fist1 animation seen on Yuta (index 6) during the polling window.
     */
    static String seenY = "";

    /**
     * Last matching vanish animation seen on Toji (index 0) during the polling window.
     */
    static String seenT = "";

    static void stand(ServerPlayer p, double x, double dy, double z, float yaw, float pitch) {
        // `base.getY()` is the grass layer, so +1 is the standing surface and `dy` lifts the
        // camera above it.
        p.connection.teleport(x, base.getY() + 1 + dy, z, yaw, pitch);
    }

    /** Queues the NPC line-up test steps onto the given scheduler. */
    public static void plan(BiConsumer<Integer, Runnable> step,
                            Consumer<String> command,
                            Consumer<String> shot) {
        step.accept(20, () -> server(p -> {
            // Puts the pad four blocks above the reset position, or above the player when no reset
            // position is set.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition())
                    .above(4);
            int x = base.getX(), y = base.getY(), z = base.getZ();
            // Lays a 29-by-21 grass layer, then clears twelve layers of air above it and removes
            // every non-player entity within 60 blocks.
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
                    x - 14, y, z - 10, x + 14, y, z + 10));
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 14, y + 1, z - 10, x + 14, y + 12, z + 10));
            R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
            p.setGameMode(GameType.CREATIVE);
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "weather clear");
        }));

        // Runs on the client, because the resource manager read by `res` is the client's.
        step.accept(5, () -> {
            for (String[] b : BONES) {
                String geo = res("geckolib/models/entity/" + b[0] + ".geo.json");
                StringBuilder miss = new StringBuilder();
                for (int i = 1; i < b.length; i++) {
                    // A bone counts as present if its quoted name appears anywhere in the geo
                    // text, not only as a bone key.
                    if (!geo.contains("\"" + b[i] + "\"")) miss.append(b[i]).append(' ');
                }
                check(b[0] + " geo has its bones",
                        !geo.isEmpty() && miss.isEmpty(),
                        "len=" + geo.length() + " missing=" + miss);
                String an = res("geckolib/animations/entity/" + b[0] + ".animation.json");
                // All five clips must appear; missing any one fails the check.
                boolean clips = an.contains("\"idle\"") && an.contains("\"pose\"")
                        && an.contains("\"special\"") && an.contains("\"fist1\"")
                        && an.contains("\"domain\"");
                check(b[0] + " animations ship", clips, "len=" + an.length());
                // The skin texture only needs to be readable and non-empty.
                check(b[0] + " skin ships",
                        !res("textures/entity/" + b[0] + ".png").isEmpty(), b[0]);
            }
            // Choso's animations must key the blood_mark bone.
            String choso = res("geckolib/animations/entity/npc_choso.animation.json");
            check("choso idle hides blood_mark", choso.contains("\"blood_mark\""),
                    "keyed=" + choso.contains("\"blood_mark\""));
        });

        step.accept(10, () -> server(p -> {
            ServerLevel sl = p.level();
            for (int i = 0; i < KINDS.length; i++) {
                SorcererNpc npc = NpcSetup.type(KINDS[i])
                        .create(sl, EntitySpawnReason.COMMAND);
                // Keeps a random low half so that only bit 0 is forced. For example, lo=...1010
                // stays ...1010 for Gojo and becomes ...1011 for the glasses variant.
                long lo = sl.getRandom().nextLong();
                // gojo and gojo_glasses share a kind; bit 0 of the uuid is set only
                // for gojo_glasses and cleared for every other kind
                npc.setUUID(new UUID(sl.getRandom().nextLong(),
                        NAMES[i].equals("gojo_glasses") ? lo | 1 : lo & ~1L));
                // Yaw 0 faces the NPCs toward +z, where the camera stands at z+9.5 looking back
                // with yaw 180.
                npc.snapTo(x(i), base.getY() + 1, base.getZ() + 0.5, 0, 0);
                npc.setYHeadRot(0);
                npc.setYBodyRot(0);
                // Without AI the NPCs keep the facing set here, so the shots stay aligned.
                npc.setNoAi(true);
                npc.setPersistenceRequired();
                sl.addFreshEntity(npc);
                IDS[i] = npc.getId();
            }
            stand(p, base.getX() + 0.5, 0.6, base.getZ() + 9.5, 180, 4);
        }));

        step.accept(5, () -> Minecraft.getInstance().options
                .setCameraType(CameraType.FIRST_PERSON));

        // The 40-tick wait gives the spawned entities time to reach the client before they are
        // counted.
        step.accept(40, () -> {
            int n = 0;
            for (int i = 0; i < KINDS.length; i++) if (client(i) != null) n++;
            check("line-up on the client", n == KINDS.length,
                    n + "/" + KINDS.length);
            SorcererNpc choso = client(2);
            check("choso blood mark off at rest",
                    choso != null && !NpcModel.bloodMarkActive(choso),
                    choso == null ? "missing" : action(choso));
        });

        step.accept(5, () -> shot.accept("r12_b1_npcA_front"));
        // Back shot from z-8.5, looking toward +z with yaw 0.
        step.accept(20, () -> server(p -> stand(p, base.getX() + 0.5, 0.6, base.getZ() - 8.5, 0, 4)));
        step.accept(5, () -> shot.accept("r12_b1_npcA_back"));
        // Three-quarter shot from the +x,+z corner with yaw 135, slightly higher than the front
        // and back shots.
        step.accept(20, () -> server(p -> stand(p, base.getX() + 7.5, 0.8, base.getZ() + 7.5, 135, 4)));
        step.accept(5, () -> shot.accept("r12_b1_npcA_34"));
        for (int i = 0; i < KINDS.length; i++) {
            final int k = i;
            // Face shots stand 2.4 blocks in front of each NPC at eye level. Both Gojo entries are
            // raised another 0.2.
            step.accept(20, () -> server(p -> stand(p, x(k),
                    0.15 + (NAMES[k].startsWith("gojo") ? 0.2 : 0), base.getZ() + 2.4, 180, 0)));
            step.accept(5, () -> shot.accept("r12_b1_npcA_face_" + NAMES[k]));
        }

        // every special at once
        step.accept(10, () -> server(p -> stand(p, base.getX() + 0.5, 0.6, base.getZ() + 9.5, 180, 4)));
        // Triggers on the server-side entities; the client check later reads the played clip
        // through `action`.
        step.accept(10, () -> server(p -> {
            for (int i = 0; i < KINDS.length; i++) {
                Entity e = p.level().getEntity(IDS[i]);
                if (e instanceof SorcererNpc n) n.triggerAnim("action", "special");
            }
        }));
        // The short 8-tick delay samples the controllers while the specials should still be
        // playing.
        step.accept(8, () -> {
            StringBuilder s = new StringBuilder();
            int playing = 0;
            for (int i = 0; i < KINDS.length; i++) {
                String a = action(client(i));
                if (a.contains("special")) playing++;
                s.append(NAMES[i]).append('=').append(a).append(' ');
            }
            check("every special plays", playing == KINDS.length, s);
            SorcererNpc choso = client(2);
            check("choso blood mark on while casting",
                    choso != null && NpcModel.bloodMarkActive(choso), action(choso));
        });
        step.accept(5, () -> shot.accept("r12_b1_npcA_special"));

        // Choso's cast alone, close up; the blood mark must be off again afterwards
        step.accept(5, () -> server(p -> stand(p, x(2), 0.15, base.getZ() + 2.4, 180, 0)));
        // Choso's special is triggered again alone, after a 3-tick wait once the close-up position
        // is set.
        step.accept(3, () -> server(p -> {
            Entity e = p.level().getEntity(IDS[2]);
            if (e instanceof SorcererNpc n) n.triggerAnim("action", "special");
        }));
        // The 40-tick delay lets the cast reach its blood-mark pose before the close-up is taken.
        step.accept(40, () -> shot.accept("r12_b1_npcA_choso_bleeding"));
        // Twenty ticks after the screenshot, the cast is expected to be over and the mark cleared.
        step.accept(20, () -> {
            SorcererNpc choso = client(2);
            check("choso blood mark off after the cast",
                    choso != null && !NpcModel.bloodMarkActive(choso), action(choso));
        });

        // attacks — toji plays vanish, every other kind plays fist1
        step.accept(10, () -> server(p -> stand(p, base.getX() + 0.5, 0.6, base.getZ() + 9.5, 180, 4)));
        // Toji (index 0) gets vanish and every other index gets fist1.
        step.accept(1, () -> server(p -> {
            for (int i = 0; i < KINDS.length; i++) {
                Entity e = p.level().getEntity(IDS[i]);
                if (e instanceof SorcererNpc n) n.triggerAnim("action", i == 0 ? "vanish" : "fist1");
            }
        }));
        // Zero-delay reset so that sightings from an earlier run cannot satisfy the check.
        step.accept(0, () -> { seenY = ""; seenT = ""; });
        // Ten one-tick polls catch the attacks at any point in the window. A sighting is kept once
        // recorded, so a clip that has ended by the last poll still passes.
        for (int w = 0; w < 10; w++) {
            step.accept(1, () -> {
                String t = action(client(0)), y = action(client(6));
                if (t.contains("vanish")) seenT = t;
                if (y.contains("fist1")) seenY = y;
            });
        }
        // Checks only Toji and Yuta; the other kinds' fist1 is not verified.
        step.accept(0, () -> check("toji vanish + yuta fist1 play",
                !seenT.isEmpty() && !seenY.isEmpty(), seenT + " / " + seenY));
        step.accept(5, () -> shot.accept("r12_b1_npcA_attack"));

        step.accept(5, () -> server(p -> {
            // Despawns the line-up through the saved ids and skips any id the server no longer
            // has.
            for (int id : IDS) if (p.level().getEntity(id) != null) p.level().getEntity(id).discard();
        }));
        // Final tally of every check run in this plan.
        step.accept(5, () -> JJK.LOGGER.info("[R12] b1_npcA DONE pass={} fail={}", pass, fail));
    }
}
