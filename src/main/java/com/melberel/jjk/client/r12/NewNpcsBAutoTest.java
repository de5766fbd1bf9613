/*
 * Drives a scripted client-side check of four NPC kinds and records each result as a PASS or FAIL
 * log line. plan queues steps through the supplied step consumer: build an empty grass arena,
 * switch to first person, run one per kind, then clear the arena and log the totals. Server-side
 * steps run through R5AutoTest.server, and any exception they throw is counted as a failure. The
 * static base, npcId and pass/fail counters are shared across steps, so steps must run in the
 * order queued: base is set by the first step, and npcId is set by the spawn step before the
 * animation and screenshot steps read it.
 */
package com.melberel.jjk.client.r12;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.npc.NpcCombat;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

/**
 * Review plan B (r12): the four new npcs — Noritoshi / Naobito / Miguel / Kashimo.
 * Each must ship its model + texture + talking faces + animation set, spawn
 * with its held item (bow / none / black_rope / none) and its combat style, and play its
 * special (plus a swing for Kashimo and Miguel). The HUD is hidden and the camera is
 * first person while an npc is shot. Plans and executes.
 */
public final class NewNpcsBAutoTest {

    /**
     * Order matters: plan walks this array, so the screenshots and log lines come out in this
     * order.
     */
    static final NpcKind[] KINDS = {NpcKind.NORITOSHI, NpcKind.NAOBITO, NpcKind.MIGUEL, NpcKind.KASHIMO};

    static BlockPos base;
    /**
     * npcId stays -1 until a spawn is found; with -1, client() finds nothing and anim reports "?".
     */
    static int pass, fail, npcId = -1;

    /**
     * Wraps each server action so that a thrown exception is logged and counted as one failed
     * check, and the remaining queued steps still run.
     */
    static void server(Consumer<ServerPlayer> fn) {
        R5AutoTest.server((ServerPlayer p) -> {
            try { fn.accept(p); } catch (Exception e) {
                JJK.LOGGER.error("[R12] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Counts the result and logs it; detail is only shown in the log line and never affects the
     * verdict.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R12] " + (ok ? "PASS" : "FAIL") + " " + what + " (" + detail + ")");
    }

    static void run(ServerPlayer sp, String cmd) { R5AutoTest.run(sp, cmd); }

    /**
     * Offsets are measured from the centre of the base block, one block up so the player stands on
     * the grass floor. For example, stand(0,0,3.6,180,8) puts the player at z+4.1 facing yaw 180
     * (north, toward the NPC) with a slight downward pitch.
     */
    static void stand(ServerPlayer sp, double dx, double dy, double dz, float yRot, float xRot) {
        sp.connection.teleport(base.getX() + 0.5 + dx, base.getY() + 1 + dy, base.getZ() + 0.5 + dz, yRot, xRot);
    }

    /**
     * Returns "" when the asset is missing or unreadable. Callers therefore treat an empty string
     * as "not shipped", and contains checks on it simply fail.
     */
    static String resource(String path) {
        try {
            Optional<Resource> res =
                    Minecraft.getInstance().getResourceManager().getResource(JJK.id(path));
            return res.isPresent() ? new String(res.get().open().readAllBytes(), StandardCharsets.UTF_8) : "";
        } catch (Exception e) { return ""; }
    }

    static SorcererNpc client() {
        ClientLevel lvl = Minecraft.getInstance().level;
        // The id captured on the server is looked up in the client level, and the result is null
        // if that entity is absent or is not a SorcererNpc.
        return lvl != null && lvl.getEntity(npcId) instanceof SorcererNpc s ? s : null;
    }

    /**
     * Returns "?" with no NPC and "" when the controller is missing or idle. Otherwise it returns
     * the raw animation's text, which callers match with contains.
     */
    static String anim(SorcererNpc s, String controller) {
        if (s == null) return "?";
        AnimationController<GeoAnimatable> c = (AnimationController<GeoAnimatable>)
                s.getAnimatableInstanceCache().getManagerForId(s.getId()).getAnimationControllers().get(controller);
        return c == null || c.getCurrentRawAnimation() == null ? "" : c.getCurrentRawAnimation().toString();
    }

    static void hud(boolean hidden) {
        Hud hud = Minecraft.getInstance().gui.hud;
        // Toggles only when the state differs, so calling it twice with the same value is
        // harmless.
        if (hud.isHidden() != hidden) hud.toggle();
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        step.accept(20, () -> server(sp -> {
            // Builds the arena 30 blocks above the reset point, or above the player if there is
            // none.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : sp.blockPosition()).above(30);
            int x = base.getX(), y = base.getY(), z = base.getZ();
            // Makes a 25×25 floor (±12 around base), with 8 layers of air above it, so nothing
            // blocks the camera.
            run(sp, String.format("fill %d %d %d %d %d %d minecraft:grass_block", x - 12, y, z - 12, x + 12, y, z + 12));
            run(sp, String.format("fill %d %d %d %d %d %d minecraft:air", x - 12, y + 1, z - 12, x + 12, y + 8, z + 12));
            // Removes leftover mobs and NPCs so that the spawn search finds only the newly
            // summoned NPC.
            run(sp, "kill @e[type=!player,distance=..40]");
            sp.setGameMode(GameType.CREATIVE);
            run(sp, "time set noon");
            run(sp, "weather clear");
        }));
        step.accept(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));

        for (NpcKind k : KINDS) one(step, shot, k);

        step.accept(5, () -> server(sp -> run(sp, "kill @e[type=!player,distance=..40]")));
        step.accept(5, () -> {
            hud(false);
            JJK.LOGGER.info("[R12] b1_newB DONE pass={} fail={}", pass, fail);
        });
    }

    static void one(BiConsumer<Integer, Runnable> step, Consumer<String> shot, NpcKind k) {
        // eid names the asset files and the summon id, and n labels the log lines and screenshots.
        String eid = k.entityId(), n = k.id;

        step.accept(2, () -> {
            String geo = resource("geckolib/models/entity/" + eid + ".geo.json");
            String an = resource("geckolib/animations/entity/" + eid + ".animation.json");
            boolean tex = !resource("textures/entity/" + eid + ".png").isEmpty()
                    && !resource("textures/entity/" + eid + "_talk1.png").isEmpty();
            // Searching for quoted names checks that the bones exist as JSON keys. Kashimo must
            // also carry a staff bone.
            boolean bones = geo.contains("\"item_r\"") && geo.contains("\"hand_l\"") && geo.contains("\"head\"")
                    && (k != NpcKind.KASHIMO || geo.contains("\"staff\""));
            check(n + " model ships (skeleton" + (k == NpcKind.KASHIMO ? " + staff" : "") + ")", bones, "geo len=" + geo.length());
            check(n + " texture + talking faces ship", tex, eid);
            // The "\"c_" test passes if any clip name starts with c_. Kashimo additionally needs
            // spear3.
            boolean clips = an.contains("\"pose\"") && an.contains("\"idle\"") && an.contains("\"special\"")
                    && an.contains("\"fist1\"") && an.contains("\"domain\"") && an.contains("\"c_")
                    && (k != NpcKind.KASHIMO || an.contains("\"spear3\""));
            check(n + " animations ship", clips, "len=" + an.length());
            if (k == NpcKind.NAOBITO) {
                check("naobito projection ghost texture", !resource("textures/entity/npc_naobito_ghost.png").isEmpty(), "");
            }
        });

        step.accept(12, () -> server(sp -> {
            run(sp, "kill @e[type=!player,distance=..40]");
            // Moves the player into position before summoning, so the player does not stand on the
            // spawn spot.
            stand(sp, 0, 0, 3.6, 180, 8);
            run(sp, String.format("summon jjk:%s %d %d %d", eid, base.getX(), base.getY() + 1, base.getZ()));
        }));

        step.accept(20, () -> server(sp -> {
            // Searches a 12-block box around base for the expected kind only; if several match,
            // the first one is used.
            List<SorcererNpc> found = sp.level().getEntitiesOfClass(SorcererNpc.class,
                    new AABB(base).inflate(12), e -> e.kind() == k);
            check(n + " spawns", !found.isEmpty(), "found=" + found.size());
            if (found.isEmpty()) return;
            SorcererNpc s = found.getFirst();
            // Turning off AI, zeroing motion and snapping to yaw 0 (facing south, toward the
            // camera) keeps the NPC still and facing the same way for every shot.
            s.setNoAi(true);
            s.setDeltaMovement(0, 0, 0);
            s.snapTo(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 0);
            s.setYHeadRot(0);
            s.yBodyRot = 0;
            npcId = s.getId();
            // An empty main hand reports the path "air", which is what Naobito and Kashimo are
            // expected to hold.
            String held = BuiltInRegistries.ITEM.getKey(s.getMainHandItem().getItem()).getPath();
            String want = k == NpcKind.NORITOSHI ? "bow" : k == NpcKind.MIGUEL ? "black_rope" : "air";
            check(n + " holds " + want, held.equals(want), held);
            NpcCombat.Style st = NpcCombat.styleOf(s);
            NpcCombat.Style wantSt = k == NpcKind.KASHIMO ? NpcCombat.Style.SPEAR : NpcCombat.Style.FIST;
            check(n + " combo style " + wantSt, st == wantSt, st);
            // Only the height is compared; the width appears in the log detail.
            check(n + " size", Math.abs(s.getBbHeight() - k.height) < 0.001,
                    s.getBbWidth() + " x " + s.getBbHeight());
            stand(sp, 0, 0, 3.6, 180, 8);
        }));

        // Hides the HUD before the pose check and the four camera shots.
        step.accept(30, () -> hud(true));
        step.accept(5, () -> {
            String a = anim(client(), "main");
            check(n + " plays its pose", a.contains("pose") || a.contains("idle"), a);
        });
        step.accept(5, () -> shot.accept("r12_b1_newB_" + n + "_front"));
        // A three-quarter view from the south-east, with yaw 135 aiming back at the NPC.
        step.accept(15, () -> server(sp -> stand(sp, 2.6, 0, 2.6, 135, 8)));
        step.accept(5, () -> shot.accept("r12_b1_newB_" + n + "_34"));
        step.accept(15, () -> server(sp -> stand(sp, 0, 0, -3.6, 0, 8)));
        step.accept(5, () -> shot.accept("r12_b1_newB_" + n + "_back"));
        // A close, slightly raised position for a face shot of the talking textures.
        step.accept(15, () -> server(sp -> stand(sp, 0, 0.15, 1.35, 180, 6)));
        step.accept(5, () -> shot.accept("r12_b1_newB_" + n + "_face"));

        step.accept(10, () -> server(sp -> {
            stand(sp, 3.0, 0, 3.0, 135, 8);
            // The animation is triggered on the server and checked on the client in the next step,
            // so the clip has to reach the client.
            if (sp.level().getEntity(npcId) instanceof SorcererNpc s) s.triggerAnim("action", "special");
        }));
        step.accept(10, () -> {
            String a = anim(client(), "action");
            check(n + " special plays", a.contains("special"), a);
            shot.accept("r12_b1_newB_" + n + "_special");
        });

        if (k == NpcKind.KASHIMO || k == NpcKind.MIGUEL) {
            // One extra swing: Kashimo's spear clip, or Miguel's fist clip.
            String swing = k == NpcKind.KASHIMO ? "spear1" : "fist2";
            // An empty step that only separates the special from the swing in the queue.
            step.accept(30, () -> { });
            step.accept(4, () -> server(sp -> {
                if (sp.level().getEntity(npcId) instanceof SorcererNpc s) s.triggerAnim("action", swing);
            }));
            step.accept(2, () -> {
                String a = anim(client(), "action");
                check(n + " " + swing + " plays", a.contains(swing), a);
                shot.accept("r12_b1_newB_" + n + "_" + swing);
            });
        }

        // Restores the HUD after each NPC; plan restores it again at the end.
        step.accept(10, () -> hud(false));
    }
}
