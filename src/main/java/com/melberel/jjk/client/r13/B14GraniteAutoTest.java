/*
 * Runs a scripted client test of Granite Blast as a sequence of timed steps handed to plan. The
 * steps check technique colours, NPC Ryu casting at a husk, and then the player casting in third
 * and first person. Each step pairs a count with a runnable: world changes go through server(...),
 * while camera, clip reads and screenshots run directly. The static ryu and husk fields carry
 * spawned entities from one step to later ones, so each section depends on its own earlier spawn
 * steps having run. check tallies results into pass and fail, which the last step of plan logs.
 */
package com.melberel.jjk.client.r13;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.AnimHandler;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.SetPieceFx;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.fx.SetPiece;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.ryu.GraniteBlastTechnique;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Scripted client test of Granite Blast: the colour palette, NPC Ryu casting it,
 * and a player casting it in third and first person.
 */
public final class B14GraniteAutoTest {

    /**
     * Incremented only by check and logged by the final step of plan; nothing here resets them, so
     * the totals cover one run of plan.
     */
    static int pass, fail;
    /**
     * Spawned at the start of npc and discarded at its end; pressNpc, npcClip and muzzle(ryu) all
     * need it set.
     */
    static SorcererNpc ryu;
    /**
     * Reassigned in npc and again in player; muzzle aims at this husk's mid-height, so a husk must
     * exist before any muzzle call.
     */
    static Mob husk;
    static volatile String fpSeen;
    static volatile boolean charged;

    /**
     * Never throws on failure, so the script always runs to the end and reports every result.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(Consumer<ServerPlayer> body) { D10TechAutoTest.server(body); }
    static Vec3 at(double dx, double dy, double dz) { return D10TechAutoTest.at(dx, dy, dz); }

    /** Where the beam start sits, in the caster's head frame: up / forward / side. */
    static double[] muzzle(LivingEntity caster) {
        // Returns the offset of SetPieceFx.graniteStart from the eye, projected onto up, forward
        // and side. Forward points at the husk's centre, up comes from headUp, and side is their
        // cross product. Side is taken as an absolute value, so left and right offsets count
        // alike. With no start recorded the result is all zeros, which fails both callers' up
        // ranges. Example: a start 0.4 along up and 0.8 forward gives {0.40, 0.80, 0.00}, inside
        // the NPC range.
        Vec3 eye = caster.getEyePosition();
        Vec3 look = husk.position().add(0, husk.getBbHeight() / 2, 0).subtract(eye).normalize();
        Vec3 up = GraniteBlastTechnique.headUp(caster, look);
        Vec3 side = look.cross(up);
        Vec3 r = SetPieceFx.graniteStart == null ? Vec3.ZERO : SetPieceFx.graniteStart.subtract(eye);
        return new double[] { r.dot(up), r.dot(look), Math.abs(r.dot(side)) };
    }

    static String fmt(double[] m) {
        return "up %.2f fwd %.2f side %.2f".formatted(m[0], m[1], m[2]);
    }

    /** Ryu's current action clip, as seen on the client. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static String npcClip() {
        // ryu is the server-side instance, so the client copy is looked up by id; until it exists
        // on the client this returns "-".
        Entity e = Minecraft.getInstance().level.getEntity(ryu.getId());
        if (!(e instanceof SorcererNpc n)) return "-";
        AnimationController<GeoAnimatable> c = (AnimationController) n.getAnimatableInstanceCache()
                .getManagerForId(n.getId()).getAnimationControllers().get("action");
        RawAnimation a = c == null ? null : c.getCurrentRawAnimation();
        // Reports the first stage's animation name, or "-" when the controller, its clip or its
        // stages are missing.
        return a == null || a.getStageCount() == 0 ? "-" : a.getAnimationStages().get(0).animationName();
    }

    static void pressNpc(String key) {
        SorcererData nd = ryu.getData(ModAttachments.SORCERER);
        // Infinite CE and cleared cooldowns before every press keep the repeated casts in this
        // script from being held back by cost or cooldown.
        nd.setInfiniteCe(true);
        nd.clearCooldowns();
        Casting.press(ryu, nd, MoveRef.parse(key), husk);
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // The shared listening flag makes sure InventoryCurseAutoTest::tick is added to the event
        // bus once, even when several tests call plan.
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }
        step.accept(100, () -> {});

        step.accept(30, () -> server(player -> {
            // The base sits four blocks above the reset position, or above the player's current
            // block when no reset position is set; R5AutoTest shares the same base.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos
                : player.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            B14FxbAutoTest.ground(player);
            for (String c : List.of("time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal", "gamerule send_command_feedback false",
                    "gamerule mob_griefing true", "effect clear @s"))
                D10TechAutoTest.run(player, c);
            Speech.chatterOn = false;
            SorcererData d = SorcererManager.data(player);
            d.setAwakened(true); d.setHeavenly(false); d.setLevel(45); d.setFingers(0);
            SorcererManager.sync(player);
            Minecraft mc = Minecraft.getInstance();
            // Screenshots need the HUD hidden. Because toggle flips its state, it is only called
            // when the HUD is showing, and the call is queued on the client with execute.
            mc.execute(() -> { if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle(); });
        }));

        palette(step, shot);
        npc(step, shot);
        player(step, shot);

        // Ends any camera watch left from the last section before logging the totals.
        step.accept(5, () -> {
            D10TechAutoTest.unwatch();
            JJK.LOGGER.info("[R13] b14_granite DONE pass={} fail={}", pass, fail);
        });
    }

    /** Colours drawn as beam set pieces, one bar per swatch. */
    static final int[] SWATCHES = {
        0x1E5CFF, 0x2F7BFF, 0x3D9BFF, 0x4FB8FF, 0x5DB4F0, 0x2FE2FF
    };

    static void palette(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(2, () -> {
            // All three techniques must map to the same 0x5DB4F0 sorcerer colour; the hex string
            // is logged as the detail on failure.
            check("16.28 Granite Blast's CE is the sorcerer blue; its beam keeps the Granite azure",
                CePalette.technique("granite_blast") == 0x5DB4F0,
                Integer.toHexString(CePalette.technique("granite_blast")));
            check("16.28 Uraume / Hana's CE is the sorcerer blue too (no more white CE)",
                CePalette.technique("ice_formation") == 0x5DB4F0 && CePalette.technique("jacobs_ladder") == 0x5DB4F0, "");
        });

        step.accept(5, () -> server(player -> {
            D10TechAutoTest.stand(player, "granite_blast", 0, 0, 0, at(0, 4.4, 12));
            B14FxbAutoTest.holdAim(player, 120);
            for (int i = 0; i < SWATCHES.length; i++) {
                // The bars are stacked downward 1.55 apart: i = 0 gives y 8.2 and i = 5 gives y
                // 0.45. Each one runs from x -8 to 8 at z 12, in front of the aimed camera.
                double y = 8.2 - 1.55 * i;
                // Each bar gets its own id, 990001 to 990006, so none replaces another. Its second
                // colour is the swatch mixed with white at 0.55.
                SetPiece.send(player.level(), SetPiece.GRANITE_BEAM, at(-8, y, 12), at(8, y, 12), 0.6f,
                    990001 + i, 0, 200, SWATCHES[i], CePalette.mix(SWATCHES[i], 0xFFFFFF, 0.55f));
            }
        }));
        step.accept(1, () -> D10TechAutoTest.camera(CameraType.FIRST_PERSON));
        step.accept(40, () -> shot.accept("r14granite_swatches"));
        step.accept(130, () -> {});
    }

    /** NPC Ryu casting: charge clip, beam start, hits on the target, Output Shot origin. */
    static void npc(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(5, () -> server(player -> {
            B14FxbAutoTest.ground(player);
            D10TechAutoTest.stand(player, "granite_blast", -9, 0, -4, at(0, 1.6, 6));
            // Ryu spawns at the base with yaw and head and body rotation 0. With no AI he stays
            // put and only acts through pressNpc; persistence keeps him from despawning during the
            // test.
            ryu = NpcSetup.type(NpcKind.RYU)
                .create(player.level(), EntitySpawnReason.COMMAND);
            Vec3 v = at(0, 0, 0);                      // Ryu faces +Z
            ryu.snapTo(v.x, v.y, v.z, 0f, 0f); ryu.setYHeadRot(0f); ryu.setYBodyRot(0f);
            ryu.setPersistenceRequired();
            ryu.setNoAi(true);
            player.level().addFreshEntity(ryu);
            // The health checks below compare against 900, and the husk is reset to 900 after each
            // measured cast.
            husk = D10TechAutoTest.mob(player, EntityTypes.HUSK, 0, 14, 900, false);
            check("16.28 Ryu's own cursed energy is the sorcerer blue (b16; was the Granite blue)",
                CePalette.of(null, ryu) == 0x5DB4F0, Integer.toHexString(CePalette.of(null, ryu)));
        }));
        step.accept(20, () -> server(player -> {
            pressNpc("granite_blast/granite_blast");
            D10TechAutoTest.watch(ryu, 90, 5.5, 1.9);
        }));
        step.accept(18, () -> {
            // Read on the client via npcClip a short while after the press, while the charge clip
            // should still be playing.
            check("14.69 NPC Ryu charges with his own clip (hands on the pompadour, head down)",
                npcClip().equals("c_ry_blast_charge"), npcClip());
            shot.accept("r14granite_npc_charge_side");
        });
        step.accept(1, () -> D10TechAutoTest.watch(ryu, 35, 2.4, 2.3));
        step.accept(10, () -> shot.accept("r14granite_npc_charge_close"));
        step.accept(1, () -> D10TechAutoTest.watch(ryu, 90, 6.5, 1.9));

        B14FxbAutoTest.whenSeen(step, 50, 146, Map.of(0, () -> {
            double[] m = muzzle(ryu);
            // Accepted window: 0.28 to 0.60 above the eye, 0.60 to 1.05 ahead of it, and under
            // 0.20 to either side.
            check("14.69 NPC Ryu's beam starts at the tip of his pompadour (above the eyes, ahead of the face)",
                m[0] > 0.28 && m[0] < 0.60 && m[1] > 0.60 && m[1] < 1.05 && m[2] < 0.20, fmt(m));
            check("14.69 the beam is blue", SetPieceFx.graniteColor == 0x2F7BFF,
                Integer.toHexString(SetPieceFx.graniteColor));
        }, 4, () -> shot.accept("r14granite_npc_side"), 10, () -> shot.accept("r14granite_npc_side_late")));

        step.accept(30, () -> server(player -> {
            // Below 860 means the cast dealt more than 40 damage out of 900; the reset afterwards
            // keeps each later cast from starting on a damaged husk.
            check("14.69 NPC Ryu's Granite Blast still hits (b13/b14 balance)",
                husk.getHealth() < 860, husk.getHealth());
            husk.setHealth(900);
        }));
        step.accept(10, () -> server(player -> {
            pressNpc("granite_blast/granite_blast");
            D10TechAutoTest.watch(ryu, 0, 11.5, 2.0);
        }));
        step.accept(30, () -> shot.accept("r14granite_npc_charge_front"));
        B14FxbAutoTest.whenSeen(step, 40, 146, Map.of(
            1, () -> shot.accept("r14granite_npc_target_view"),
            6, () -> shot.accept("r14granite_npc_target_engulfed")));

        step.accept(10, () -> server(player -> {
            pressNpc("granite_blast/granite_blast");
            D10TechAutoTest.watch(ryu, 32, 12, 2.6);
        }));
        B14FxbAutoTest.whenSeen(step, 70, 146,
            Map.of(3, () -> shot.accept("r14granite_npc_target_side")));
        step.accept(30, () -> D10TechAutoTest.watch(ryu, 90, 5.5, 1.9));
        step.accept(2, () -> server(player -> {
            husk.setHealth(900);
            pressNpc("granite_blast/output_shot");
        }));
        // Projectiles near Ryu must lie on the line from his hair tip towards the target.
        step.accept(3, () -> server(player -> {
            // The hair tip comes from the eye and the unit direction to the husk's centre, and dir
            // runs from the tip to that centre. For each projectile, off is its distance from that
            // line: r minus its projection on dir. Example: a shot at tip + 2·dir + 0.1 sideways
            // gives off 0.1, which passes. The worst shot sets off, and with no shots it is 99,
            // though the check also requires at least one shot.
            Vec3 eye = ryu.getEyePosition();
            Vec3 aim = husk.position().add(0, husk.getBbHeight() / 2, 0);
            Vec3 tip = GraniteBlastTechnique.hairTip(ryu, eye, aim.subtract(eye).normalize());
            Vec3 dir = aim.subtract(tip).normalize();
            List<TechniqueProjectile> shots = player.level()
                .getEntitiesOfClass(TechniqueProjectile.class, ryu.getBoundingBox().inflate(8));
            double off = shots.stream().mapToDouble(s -> {
                Vec3 r = s.position().subtract(tip);
                return r.subtract(dir.scale(r.dot(dir))).length();
            }).max().orElse(99);
            check("14.69 Output Shot leaves from the hair, not a hand",
                !shots.isEmpty() && off < 0.3, shots.size() + " shots, off the hair line by "
                    + String.format("%.2f", off));
        }));
        step.accept(30, () -> shot.accept("r14granite_npc_output_shot"));
        // Both entities are removed so the player section starts with only its own husk.
        step.accept(30, () -> server(player -> { ryu.discard(); husk.discard(); }));
    }

    /** The player casting the same technique: charge clip, beam start, hits, first person. */
    static void player(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(10, () -> server(player -> {
            B14FxbAutoTest.ground(player);
            D10TechAutoTest.stand(player, "granite_blast", 0, 0, 0, at(0, 1.2, 12));
            SorcererManager.data(player).setInfiniteCe(true);
            // A fresh 600-health husk replaces the field, so the player's muzzle and damage checks
            // measure against it.
            husk = D10TechAutoTest.mob(player, EntityTypes.HUSK, 0, 14, 600, false);
            B14FxbAutoTest.press(player, "granite_blast/granite_blast", husk);
            B14FxbAutoTest.holdAim(player, 400);
            D10TechAutoTest.watch(player, 90, 4.6, 1.8);
        }));
        step.accept(20, () -> {
            check("14.69 a player charges with Ryu's clip (hands at the forehead)",
                "ry_blast_charge".equals(AnimHandler.current(Minecraft.getInstance().player)),
                AnimHandler.current(Minecraft.getInstance().player));
            shot.accept("r14granite_player_charge_3p");
        });
        // The watch target is the first player on the integrated server, which the player checks
        // assume is the local player.
        step.accept(1, () -> D10TechAutoTest.watch(Minecraft.getInstance().getSingleplayerServer().getPlayerList()
            .getPlayers().getFirst(), 40, 2.6, 2.1));
        step.accept(8, () -> shot.accept("r14granite_player_charge_close"));
        step.accept(1, () -> D10TechAutoTest.watch(Minecraft.getInstance().getSingleplayerServer().getPlayerList()
            .getPlayers().getFirst(), 90, 6.0, 1.9));
        B14FxbAutoTest.whenSeen(step, 50, 146, Map.of(0, () -> {
            double[] m = muzzle(Minecraft.getInstance().getSingleplayerServer().getPlayerList()
                .getPlayers().getFirst());
            // The player window is lower and closer than Ryu's: 0.15 to 0.45 up, 0.25 to 0.60
            // ahead, and under 0.15 to the side.
            check("14.69 a player's beam starts at the top of the forehead",
                m[0] > 0.15 && m[0] < 0.45 && m[1] > 0.25 && m[1] < 0.60 && m[2] < 0.15, fmt(m));
        }, 4, () -> shot.accept("r14granite_player_3p")));
        step.accept(30, () -> server(player -> {
            check("14.69 a player's Granite Blast still hits", husk.getHealth() < 600,
                husk.getHealth());
            husk.setHealth(600);
        }));

        // Switches to first person before the charge is pressed again, so the first-person arms
        // are checked.
        step.accept(1, B14FxbAutoTest::fp);
        // Both flags are cleared here so the ten polling steps start with no frame captured and no
        // charge seen.
        step.accept(1, () -> { fpSeen = null; charged = false; });
        // Keep pressing until the server reports the charge, and shoot the first frame
        // that shows the first-person arms in the charge clip.
        for (int i = 0; i < 10; i++) {
            // Ten steps give up to ten tries. Once the server's charging key equals the move's
            // key, charged stays true and pressing stops, so a charge already under way is not
            // restarted.
            step.accept(2, () -> {
                server(player -> {
                    String key = MoveRef.parse("granite_blast/granite_blast").key();
                    if (key.equals(SorcererManager.data(player).charging())) charged = true;
                    else if (!charged) B14FxbAutoTest.press(player, "granite_blast/granite_blast", husk);
                });
                // The screenshot is taken only once, on the first step where the arms show the
                // charge clip; after fpSeen is set, later steps skip it.
                if (fpSeen == null && AnimHandler.fpArmsShowing()
                    && "ry_blast_charge".equals(AnimHandler.current(Minecraft.getInstance().player))) {
                    fpSeen = AnimHandler.current(Minecraft.getInstance().player);
                    shot.accept("r14granite_player_charge_fp");
                }
            });
        }
        // When no frame matched, the detail shows the clip that is playing now.
        step.accept(1, () -> check("14.69 first person: your own clip (ry_blast_charge's fp variant)",
            fpSeen != null, fpSeen == null ? AnimHandler.current(Minecraft.getInstance().player) : fpSeen));
        B14FxbAutoTest.whenSeen(step, 60, 146, Map.of(
            4, () -> shot.accept("r14granite_player_fp"), 12, () -> shot.accept("r14granite_player_fp_late")));

        step.accept(30, () -> server(player -> {
            // Removes the last husk and turns infinite CE back off; ryu was already discarded at
            // the end of npc.
            husk.discard();
            SorcererManager.data(player).setInfiniteCe(false);
        }));
    }

    /**
     * Holds only static steps and state, so it is never instantiated.
     */
    private B14GraniteAutoTest() {}
}
