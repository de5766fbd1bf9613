/*
 * Scripts an end-to-end client test of the Paralyzing Gaze technique and its Glare and Unblinking
 * Stare moves. `plan` queues steps through the `step` callback, and every section method only
 * appends more steps, so the sections run in the order `plan` calls them. Steps that touch the
 * world go through `server`, which reports a thrown exception as a failed check. Steps that read
 * client effect counters run on the client directly. Results go to the log through `check`, which
 * updates the shared `pass` and `fail` tallies. Entities and counter snapshots are handed from one
 * step to a later one through the static map `V`, so a section can depend on keys stored by an
 * earlier one.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.LookLock;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.npconly.ParalyzingGazeTechnique;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Auto test for Ranta's Paralyzing Gaze (14.61): the caster's side, the
 * ways the gaze ends, Glare and Unblinking Stare, the player held by an
 * NPC Ranta, and NPC Ranta against Maki - with shots along the way.
 */
public final class B14RantaAutoTest {
    /**
     * Running tallies of passed and failed checks, printed together in the final step of `plan`.
     */
    static int pass, fail;

    /**
     * Each call records exactly one result and logs it under the "[R13]" prefix, with `detail`
     * printed in parentheses so a failure shows the values it was judged on.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Wraps a world-side step so any `Exception` it throws is logged and counted as a failed "step
     * ran" check instead of escaping `R5AutoTest.server`; an `Error` is not caught.
     */
    static void server(java.util.function.Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Offsets are resolved by `D10TechAutoTest.at`, so they share whatever origin that class holds
     * in `base`, which `plan` sets.
     */
    static Vec3 at(double dx, double dy, double dz) {
        return D10TechAutoTest.at(dx, dy, dz);
    }

    /**
     * Reads the sorcerer attachment straight off the entity, so it works for NPCs as well as the
     * player.
     */
    static SorcererData data(LivingEntity e) {
        return e.getData(ModAttachments.SORCERER);
    }

    // ======================================================================
    static final java.util.Map<String, Object> V = new java.util.HashMap<>();

    /**
     * The cast is unchecked, so a wrong type only shows up where the caller uses the value. For
     * example, `(int) get("opened0")` unboxes an `Integer`, and an absent key gives null there and
     * throws.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(String k) {
        // Returns null for any key no earlier step stored.
        return (T) V.get(k);
    }

    /**
     * An absent key or any non-Boolean value counts as false, so flags need no initialising.
     */
    static boolean flag(String k) {
        return Boolean.TRUE.equals(V.get(k));
    }

    /**
     * This move key is used both to cast and to look up the gaze's cooldown in
     * `data(p).cooldown(GAZE)`.
     */
    static final String GAZE = "paralyzing_gaze/paralyzing_gaze";

    /** Spawn an NPC. {@code ai=false} = an acting prop that stays put. */
    static SorcererNpc npc(ServerPlayer p, com.melberel.jjk.entity.npc.NpcKind k,
                           double dx, double dz, boolean ai) {
        // Placement is delegated to `D10TechAutoTest.npc` at the given offsets. Turning AI off
        // here is what lets later steps drive the NPC purely through `press`.
        SorcererNpc n = D10TechAutoTest.npc(p, k, dx, dz);
        n.setNoAi(!ai);
        return n;
    }

    /** Set up the player as the caster facing {@code look}, at {@code lvl}, with full CE. */
    static void stand(ServerPlayer p, double dx, double dz, Vec3 look, int lvl) {
        // The level is set before the CE, so `maxCe()` is read after the level change. `sync` then
        // pushes the edited data to the client, which the client-side checks and effects read.
        D10TechAutoTest.stand(p, "paralyzing_gaze", dx, 0, dz, look);
        SorcererData d = SorcererManager.data(p);
        d.setLevel(lvl);
        d.setCe(d.maxCe());
        SorcererManager.sync(p);
    }

    static void press(LivingEntity who, String key, LivingEntity aim) {
        // Casting goes through the same `Casting.press` path for the player and for NPCs, with the
        // caster's own data and an optional explicit aim (null lets the cast pick its own target).
        Casting.press(who, data(who), MoveRef.parse(key), aim);
    }

    static void floor(ServerPlayer p) {
        B14CharsAutoTest.floor(p);
    }

    /**
     * The arguments are yaw, distance and eye height, following the helper's signature;
     * `D10TechAutoTest.unwatch()` undoes it.
     */
    static void watch(LivingEntity who, double yaw, double dist, double eye) {
        D10TechAutoTest.watch(who, yaw, dist, eye);
    }

    /**
     * All three rotations are set so the head and body point the same way as the entity's yaw.
     */
    static void face(Mob m, float yaw) {
        m.setYRot(yaw);
        m.setYHeadRot(yaw);
        m.setYBodyRot(yaw);
    }

    /** Puts Glare and Unblinking Stare on a long cooldown so a prop NPC only does what we script. */
    static void quiet(SorcererNpc n) {
        // Both side moves get a 4000 cooldown, leaving the main gaze as the only move free to
        // fire.
        data(n).setCooldown("paralyzing_gaze/glare", 4000);
        data(n).setCooldown("paralyzing_gaze/unblinking_stare", 4000);
    }

    static void letGo(LivingEntity who) {
        // The toggle is cleared only while a hold is active, so calling this after the gaze has
        // already ended does nothing.
        MoveRef ref = MoveRef.parse(GAZE);
        if (ParalyzingGazeTechnique.gazing(who) != null) {
            Casting.setToggle(who, data(who), ref.technique(), ref.resolve(), false, null);
        }
    }

    /** The client mirror: which animation a mob's "action" controller is
     *  actually showing. */
    static String playing(int id) {
        // Returns "?" when the id does not resolve to a `SorcererNpc` on the client, and "-" when
        // there is no "action" controller or no animation with stages.
        if (!(Minecraft.getInstance().level.getEntity(id) instanceof SorcererNpc n)) return "?";
        var c = n.getAnimatableInstanceCache().getManagerForId(n.getId())
                .getAnimationControllers().get("action");
        if (c == null || c.getCurrentRawAnimation() == null
                || c.getCurrentRawAnimation().getStageCount() == 0) {
            return "-";
        }
        // Only the first stage's name is reported, with " (done)" appended when it has finished.
        // Callers match with `startsWith("ranta_collapse")`, so the suffix does not affect their
        // checks.
        String first = c.getCurrentRawAnimation().getAnimationStages().get(0).animationName();
        return first + (c.hasAnimationFinished() ? " (done)" : "");
    }

    // ======================================================================

    static void keys(boolean up, boolean left, boolean right) {
        // Sets the held state of only the forward, left and right keys. Jump is separate, so
        // callers release `keyJump` themselves.
        var o = Minecraft.getInstance().options;
        o.keyUp.setDown(up);
        o.keyLeft.setDown(left);
        o.keyRight.setDown(right);
    }

    public static void plan(BiConsumer<Integer, Runnable> step,
                            Consumer<String> command, Consumer<String> shot) {
        // The listener flag lives on `InventoryCurseAutoTest`, so its `tick` handler is registered
        // on the event bus at most once, however many plans run in the session.
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }
        step.accept(100, () -> {});
        // Sets one origin four blocks above the reset point (or above the player when there is
        // none) and copies it into `R5AutoTest.base`, so both helper classes place things from the
        // same spot.
        step.accept(30, () -> server(p -> {
            D10TechAutoTest.base = (DevAutoTest.resetPos != null
                    ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            floor(p);
            // These commands hold the world still for screenshots and timed checks: noon with time
            // stopped, no natural spawns, clear weather, normal difficulty, no command chatter and
            // no mob griefing.
            for (String c : List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false",
                    "gamerule mob_griefing false")) {
                D10TechAutoTest.run(p, c);
            }
            // Turns NPC chatter off for the whole run.
            Speech.chatterOn = false;
            // The player starts awakened, not Heavenly, with finite CE, at level 45 and with no
            // fingers. `stand` later overrides the level per scenario.
            SorcererData d = SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setInfiniteCe(false);
            d.setLevel(45);
            d.setFingers(0);
            SorcererManager.sync(p);
        }));

        // The order matters: `counters` reads the husk `gazer` stored under "z", and each later
        // section overwrites shared keys such as "ranta" and "maki".
        gazer(step, shot);
        counters(step, shot);
        victim(step, shot);
        npcHold(step, shot);
        maki(step, shot);

        // Releases any keys left held and restores the camera before printing the totals.
        step.accept(5, () -> {
            keys(false, false, false);
            D10TechAutoTest.unwatch();
            JJK.LOGGER.info("[R13] b14_ranta DONE pass={} fail={}", pass, fail);
        });
    }

    // ----------------------------------------------------------------------
    // 14.61 Paralyzing Gaze from the caster's side: the target is held,
    // the eyes, coat and ink focus lines show, the caster strains, and a
    // hold kept too long ends in bleeding, blinded eyes.
    // ----------------------------------------------------------------------
    static void gazer(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // The husk is kept under "z" for this section and for `counters`. Effect counters are
        // snapshotted first because they are cumulative statics, so the checks look for growth
        // rather than absolute values.
        step.accept(10, () -> server(p -> {
            Mob z = D10TechAutoTest.mob(p, EntityTypes.HUSK, 0, -8, 20f, true);
            V.put("z", z);
            stand(p, 0, 0, z.position().add(0, 1.0, 0), 45);
            V.put("opened0", com.melberel.jjk.client.fx.GazeFx.opened);
            V.put("focus0", com.melberel.jjk.client.fx.GazeFx.focusLines);
            V.put("pens0", com.melberel.jjk.client.fx.PenStrokes.started);
        }));
        // No aim is given, so the following check expects the gaze to land on the husk the player
        // was turned toward.
        step.accept(12, () -> server(p -> press(p, GAZE, null)));
        step.accept(2, () -> server(p -> {
            Mob z = get("z");
            // Both conditions must hold: `gazing` reports the held target's UUID, and the husk
            // must also carry a stun.
            check("14.61 gaze: the target is held (frozen)",
                    z.getUUID().equals(ParalyzingGazeTechnique.gazing(p))
                            && Stun.isStunned(z),
                    ParalyzingGazeTechnique.gazing(p) + " "
                            + Stun.isStunned(z));
        }));
        // This step runs on the client thread without `server`, reading the effect counters: more
        // eyes opened, at least one drawn, more than 30 coat cubes and more focus lines than in
        // the snapshot.
        step.accept(6, () -> check("14.61 gaze: the eyes open behind it (client), "
                        + "the coat clings to it, ink focus lines close in",
                com.melberel.jjk.client.fx.GazeFx.opened > (int) get("opened0")
                        && com.melberel.jjk.client.fx.GazeFx.drawn > 0
                        && com.melberel.jjk.client.fx.GazeFx.coatCubes > 30
                        && com.melberel.jjk.client.fx.GazeFx.focusLines > (int) get("focus0"),
                com.melberel.jjk.client.fx.GazeFx.opened + " drawn "
                        + com.melberel.jjk.client.fx.GazeFx.drawn + " coat "
                        + com.melberel.jjk.client.fx.GazeFx.coatCubes + " focus "
                        + com.melberel.jjk.client.fx.GazeFx.focusLines));
        step.accept(3, () -> shot.accept("r13_ranta_gaze_fp"));
        // Each camera move is followed by a separate shot step, so the view has settled before the
        // capture.
        step.accept(6, () -> server(p -> watch(p, 105.0, 7.5, 3.0)));
        step.accept(3, () -> shot.accept("r13_ranta_gaze_wide"));
        step.accept(6, () -> server(p -> watch(p, 200.0, 3.2, 2.4)));
        step.accept(3, () -> shot.accept("r13_ranta_gaze_back"));
        // strain: his face, then his own view
        step.accept(12, () -> server(p -> watch(p, 0.0, 1.7, 1.8)));
        // Eye state 1 is the straining face. The bled check further down expects state 2 on the
        // same player.
        step.accept(3, () -> {
            Minecraft mc = Minecraft.getInstance();
            check("14.61 strain: his eyes show it (face marks: straining)",
                    com.melberel.jjk.client.fx.GazeFx.eyeState(mc.player.getId()) == 1,
                    com.melberel.jjk.client.fx.GazeFx.eyeState(mc.player.getId()));
            shot.accept("r13_ranta_strain_face");
        });
        step.accept(3, () -> {});
        step.accept(4, () -> D10TechAutoTest.unwatch());
        // After `unwatch` the camera is back in first person, where the strain is drawn as HUD
        // veins.
        step.accept(3, () -> {
            check("14.61 strain: seen from inside - veins creeping in on his screen",
                    com.melberel.jjk.client.fx.GazeFx.hudVeins > 0f,
                    com.melberel.jjk.client.fx.GazeFx.hudVeins);
            shot.accept("r13_ranta_strain_fp");
            // The blood drop count is snapshotted here, before the strain ends the hold.
            V.put("drops0", com.melberel.jjk.client.fx.BloodParticle.drops);
        });
        // read the outcome a little before the hold's limit runs out,
        // relative to now
        step.accept(2, () -> server(p -> Scheduler.later(
                Math.max(1, ParalyzingGazeTechnique.maxHold(p, get("z")) - 55),
                () -> {
                    // The strain has paid only if the hold is gone, the recorded end reason is
                    // "STRAIN", and the caster is blinded.
                    boolean paid = ParalyzingGazeTechnique.gazing(p) == null
                            && "STRAIN".equals(ParalyzingGazeTechnique.lastEnd())
                            && p.hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS);
                    // On failure a diagnostic string is stored instead of "ok", so the check's
                    // detail shows the actual end reason and blindness.
                    V.put("strain", paid ? "ok"
                            : ParalyzingGazeTechnique.lastEnd() + " blind "
                            + p.hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS));
                })));
        step.accept(60, () -> {});
        step.accept(2, () -> {
            Minecraft mc = Minecraft.getInstance();
            check("14.61 held too long: the strain ends it - his eyes bleed (blinded)",
                    "ok".equals(get("strain")), get("strain"));
            // Needs new blood drops since the snapshot and eye state 2, showing the face kept the
            // bled marks after the hold ended.
            check("...blood sprays out of both eyes, and his face keeps it",
                    com.melberel.jjk.client.fx.BloodParticle.drops > (int) get("drops0")
                            && com.melberel.jjk.client.fx.GazeFx.eyeState(mc.player.getId()) == 2,
                    com.melberel.jjk.client.fx.BloodParticle.drops - (int) get("drops0")
                            + " drops, eyes "
                            + com.melberel.jjk.client.fx.GazeFx.eyeState(mc.player.getId()));
        });
        step.accept(2, () -> server(p -> {
            // Clears the blindness left by the strain before framing the face shot.
            p.removeEffect(net.minecraft.world.effect.MobEffects.BLINDNESS);
            watch(p, 0.0, 1.7, 1.8);
        }));
        step.accept(5, () -> {
            shot.accept("r13_ranta_bled_face");
        });
        step.accept(3, () -> {});
        step.accept(3, () -> D10TechAutoTest.unwatch());
    }

    // ----------------------------------------------------------------------
    // Ways the gaze ends early (a wall in the way, a hard hit, a Heavenly
    // body tearing free), the coat on an NPC, then Glare and Unblinking
    // Stare.
    // ----------------------------------------------------------------------
    static void counters(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // Puts the husk back at its start offset with no momentum and faces the player at it
        // again, releasing any hold still open.
        step.accept(4, () -> server(p -> {
            letGo(p);
            Mob z = get("z");
            Vec3 h = at(0, 0, -8);
            z.teleportTo(h.x, h.y, h.z);
            z.setDeltaMovement(Vec3.ZERO);
            stand(p, 0, 0, h.add(0, 1.0, 0), 45);
        }));
        // This time the husk is given as the explicit aim.
        step.accept(3, () -> server(p -> press(p, GAZE, get("z"))));
        // a wall between the caster and the husk
        step.accept(4, () -> server(p -> {
            // The fill makes a stone wall five blocks wide, four tall and one thick, halfway to
            // the husk. For example, a centre x of 10.5 floors to 10, giving x from 8 to 12.
            Vec3 w = at(0, 0, -4);
            D10TechAutoTest.run(p, String.format(
                    "fill %d %d %d %d %d %d minecraft:stone",
                    (int) Math.floor(w.x) - 2, (int) w.y, (int) Math.floor(w.z),
                    (int) Math.floor(w.x) + 2, (int) w.y + 3, (int) Math.floor(w.z)));
        }));
        step.accept(4, () -> server(p -> {
            // A wall break must end the hold with "LOST" and leave the gaze on a positive
            // cooldown.
            check("14.61 counterplay: a wall in the way breaks the gaze "
                            + "(and rests the eyes)",
                    ParalyzingGazeTechnique.gazing(p) == null
                            && "LOST".equals(ParalyzingGazeTechnique.lastEnd())
                            && data(p).cooldown(GAZE) > 0,
                    ParalyzingGazeTechnique.lastEnd() + " cd "
                            + data(p).cooldown(GAZE));
            // Clears the same box with air so later lines of sight are open.
            Vec3 w = at(0, 0, -4);
            D10TechAutoTest.run(p, String.format(
                    "fill %d %d %d %d %d %d minecraft:air",
                    (int) Math.floor(w.x) - 2, (int) w.y, (int) Math.floor(w.z),
                    (int) Math.floor(w.x) + 2, (int) w.y + 3, (int) Math.floor(w.z)));
        }));
        // This setup uses a 4-health husk and a level 5 caster, and casts right away within the
        // same step.
        step.accept(6, () -> server(p -> {
            letGo(p);
            Mob z = get("z");
            z.getAttribute(Attributes.MAX_HEALTH).setBaseValue(4.0);
            Vec3 h = at(0, 0, -8);
            z.teleportTo(h.x, h.y, h.z);
            stand(p, 0, 0, h.add(0, 1.0, 0), 5);
            press(p, GAZE, z);
        }));
        // a hard hit on the caster
        step.accept(3, () -> server(p -> {
            // `Hits.noFrames` is called before the hit. Then 12 damage is dealt to the player from
            // a mob-attack source credited to the husk.
            Hits.noFrames(p);
            p.hurtServer(p.level(), p.damageSources().mobAttack(get("z")), 12f);
        }));
        // Expects the recorded end reason to be "STRUCK".
        step.accept(4, () -> server(p -> check("14.61 counterplay: a hard hit on him breaks it",
                ParalyzingGazeTechnique.gazing(p) == null
                        && "STRUCK".equals(ParalyzingGazeTechnique.lastEnd()),
                ParalyzingGazeTechnique.lastEnd())));
        // Maki, a Heavenly body, as the target
        step.accept(4, () -> server(p -> {
            // Maki is spawned as an AI-less prop. The shatter counter is snapshotted and the shot
            // flag is reset before the gaze is aimed at her.
            letGo(p);
            ((Mob) get("z")).discard();
            SorcererNpc maki = npc(p, com.melberel.jjk.entity.npc.NpcKind.MAKI_AWAKENED,
                    0, -7, false);
            V.put("maki", maki);
            stand(p, 0, 0, maki.position().add(0, 1.0, 0), 20);
            V.put("shattered0", ParalyzingGazeTechnique.shattered);
            V.put("shardShot", false);
            watch(maki, 75.0, 6.0, 2.4);
        }));
        step.accept(3, () -> server(p -> press(p, GAZE, get("maki"))));
        // poll every tick so the shot catches the shards while they show
        for (int i = 0; i < 20; i++) {
            step.accept(1, () -> {
                if (com.melberel.jjk.client.fx.GazeFx.shards > 0 && !flag("shardShot")) {
                    V.put("shardShot", true);
                    V.put("shardsSeen", com.melberel.jjk.client.fx.GazeFx.shards);
                    shot.accept("r13_ranta_shatter_side");
                }
            });
        }
        // A shatter must raise the static counter, record "SHATTERED", blind the caster and leave
        // a gaze cooldown of at least 200.
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.unwatch();
            check("14.61 a Heavenly body (Maki) tears free: the eyes shatter - "
                            + "backlash (blinded, a long rest)",
                    ParalyzingGazeTechnique.shattered > (int) get("shattered0")
                            && "SHATTERED".equals(ParalyzingGazeTechnique.lastEnd())
                            && p.hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS)
                            && data(p).cooldown(GAZE) >= 200,
                    ParalyzingGazeTechnique.lastEnd() + " blind "
                            + p.hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS)
                            + " cd " + data(p).cooldown(GAZE));
            // This passes only if one of the polls actually caught shards on screen.
            check("...and the conjured eyes burst into shards (client)",
                    flag("shardShot"), V.get("shardsSeen"));
        }));
        // the coat on an NPC (GeckoLib) body
        step.accept(4, () -> server(p -> {
            ((SorcererNpc) get("maki")).discard();
            // Nobara is the NPC body for the coat check, and `GazeCoat.drawn` is snapshotted so
            // the check measures growth.
            SorcererNpc nob = npc(p, com.melberel.jjk.entity.npc.NpcKind.NOBARA, 0, -7, false);
            V.put("nob", nob);
            stand(p, 0, 0, nob.position().add(0, 1.0, 0), 45);
            V.put("coat0", com.melberel.jjk.client.fx.GazeCoat.drawn);
        }));
        step.accept(3, () -> server(p -> press(p, GAZE, get("nob"))));
        step.accept(6, () -> server(p -> watch(p, 160.0, 3.0, 2.3)));
        // Passes if the coat renderer drew more since the snapshot; the detail reports how many
        // more.
        step.accept(4, () -> {
            check("14.61 the coat on an NPC's (GeckoLib) body",
                    com.melberel.jjk.client.fx.GazeCoat.drawn > (int) get("coat0"),
                    com.melberel.jjk.client.fx.GazeCoat.drawn
                            - (int) get("coat0"));
            shot.accept("r13_ranta_gaze_npc_coat");
        });
        // Ends the hold and removes Nobara before the Glare setup.
        step.accept(2, () -> server(p -> {
            D10TechAutoTest.unwatch();
            letGo(p);
            ((SorcererNpc) get("nob")).discard();
        }));

        // ===== GLARE =====
        step.accept(40, () -> server(p -> {
            ((SorcererNpc) get("maki")).discard();
            // A fresh husk replaces the old "z" for Glare and Unblinking Stare.
            Mob z = D10TechAutoTest.mob(p, EntityTypes.HUSK, 0, -8, 200f, true);
            V.put("z", z);
            stand(p, 0, 0, z.position().add(0, 1.0, 0), 45);
        }));
        // Glare passes only if the husk is stunned at the 6 sample and free at the 24 sample,
        // which shows the freeze is brief.
        step.accept(4, () -> server(p -> {
            Mob z = get("z");
            // sample the stun shortly after the press and again later
            press(p, "paralyzing_gaze/glare", z);
            // Both samples are scheduled from this moment. The 26 and 2 waits that follow exceed
            // 24, so both are stored before the check, provided step waits and `Scheduler` delays
            // count the same ticks.
            Scheduler.later(6, () -> V.put("glare6", Stun.isStunned(z)));
            Scheduler.later(24, () -> V.put("glare24", Stun.isStunned(z)));
        }));
        step.accept(26, () -> shot.accept("r13_ranta_glare_fp"));
        step.accept(2, () -> check("14.61 Glare: frozen for a moment, then free",
                Boolean.TRUE.equals(get("glare6"))
                        && Boolean.FALSE.equals(get("glare24")),
                get("glare6") + " " + get("glare24")));

        // ===== UNBLINKING STARE: three husks in a row in front =====
        step.accept(4, () -> server(p -> {
            ((Mob) get("z")).discard();
            // Three husks are spaced 3.5 apart across the player's front and stored as "s-1", "s0"
            // and "s1".
            for (int i = -1; i <= 1; i++) V.put("s" + i,
                    D10TechAutoTest.mob(p, EntityTypes.HUSK, i * 3.5, -8, 200f, true));
            // The player faces the middle husk.
            stand(p, 0, 0, at(0, 1.0, -8), 45);
            V.put("caught0", ParalyzingGazeTechnique.stareCaught);
        }));
        step.accept(40, () -> server(p -> press(p, "paralyzing_gaze/unblinking_stare", null)));
        // Counts the stunned husks; both the technique's own catch counter and this count must
        // reach 3.
        step.accept(3, () -> server(p -> {
            int n = 0;
            for (int i = -1; i <= 1; i++) if (Stun.isStunned(get("s" + i))) n++;
            check("14.61 Unblinking Stare: everyone in front frozen at once",
                    ParalyzingGazeTechnique.stareCaught >= 3 && n >= 3,
                    ParalyzingGazeTechnique.stareCaught + " " + n);
        }));
        // At least three eye pairs must be drawn, one per caught husk.
        step.accept(4, () -> {
            check("...each with its own pair of eyes (client)",
                    com.melberel.jjk.client.fx.GazeFx.drawn >= 3,
                    com.melberel.jjk.client.fx.GazeFx.drawn);
            shot.accept("r13_ranta_stare_fp");
        });
        step.accept(32, () -> {});
        // The stare leaves its cost as blindness on the caster some time later.
        step.accept(2, () -> server(p -> check("...and his eyes pay for it (blinded)",
                p.hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS), "")));
        step.accept(5, () -> server(p -> {
            // Clears every effect and resets the floor before the victim section.
            p.removeAllEffects();
            floor(p);
        }));
    }

    // ----------------------------------------------------------------------
    // The victim side: the player held by an NPC Ranta's gaze - frozen,
    // the camera held - mashing keys until the gaze breaks.
    // ----------------------------------------------------------------------
    static void victim(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            // Ranta is an AI-less NPC at level 40, faced to yaw 0, with his side moves parked by
            // `quiet`. He is then kept under "ranta".
            SorcererNpc ranta = npc(p, com.melberel.jjk.entity.npc.NpcKind.RANTA, 0, -5, false);
            face(ranta, 0);
            data(ranta).setLevel(40);
            quiet(ranta);
            V.put("ranta", ranta);
            // After `stand`, the player's techniques are set to an empty list. Ranta's health is
            // snapshotted so the break check can see he was hurt.
            stand(p, 0, 0, ranta.getEyePosition(), 40);
            SorcererManager.data(p).setTechniques(java.util.List.of());
            SorcererManager.sync(p);
            V.put("rantaHp", ranta.getHealth());
        }));
        // Ranta's cooldowns are cleared just before he casts the gaze on the player. The player's
        // position is stored to measure any drift while held.
        step.accept(20, () -> server(p -> {
            SorcererNpc ranta = get("ranta");
            data(ranta).clearCooldowns();
            press(ranta, GAZE, p);
            V.put("pos0", p.position());
        }));
        // All three must hold: Ranta gazes at the player, the player's legs are frozen, and the
        // player is stunned.
        step.accept(3, () -> server(p -> check(
                "14.61 NPC Ranta's gaze holds the player: frozen solid (legs and hands held)",
                p.getUUID().equals(ParalyzingGazeTechnique.gazing(get("ranta")))
                        && ParalyzingGazeTechnique.frozen(p) && Stun.isStunned(p),
                ParalyzingGazeTechnique.gazing(get("ranta")) + " legs "
                        + ParalyzingGazeTechnique.frozen(p) + " stun "
                        + Stun.isStunned(p))));
        // On the client the hold shows as HUD grip plus an active `LookLock`.
        step.accept(3, () -> {
            check("...seen from inside: his CE grips in from the edges "
                            + "of the screen, the camera held",
                    com.melberel.jjk.client.fx.GazeFx.hudGrip > 0f
                            && LookLock.active(),
                    com.melberel.jjk.client.fx.GazeFx.hudGrip + " lock "
                            + LookLock.active());
            shot.accept("r13_ranta_victim_fp");
            // try to turn the view and walk forward while held
            V.put("yaw0", Minecraft.getInstance().player.getYRot());
            // Turns the player 40 degrees and holds forward, so the next step can test that
            // neither the turn nor the walk took effect.
            Minecraft.getInstance().player.setYRot(
                    Minecraft.getInstance().player.getYRot() + 40);
            keys(true, false, false);
        });
        // A drift under 1 degree means the turn was undone. A move under 0.15 blocks from the
        // stored position means the legs stayed held.
        step.accept(8, () -> {
            float yaw = Minecraft.getInstance().player.getYRot();
            check("...the view can't be turned", Math.abs(yaw - (float) get("yaw0")) < 1f,
                    yaw + " vs " + get("yaw0"));
            keys(false, false, false);
            server(p -> check("...the legs can't walk",
                    p.position().distanceTo(get("pos0")) < 0.15,
                    String.format("%.2f", p.position().distanceTo(get("pos0")))));
        });
        step.accept(1, () -> {
            // The struggle counter is snapshotted before the key mashing starts.
            V.put("struggles0", com.melberel.jjk.client.fx.GazeFx.struggles);
            V.put("mash", 0);
        });
        // Seventy one-tick steps mash keys. `k` is an effectively final copy of `i`, which the
        // lambda needs in order to read the step index.
        for (int i = 0; i < 70; i++) {
            int k = i;
            step.accept(1, () -> {
                // Once the break is seen, every remaining step only releases keys and takes the
                // break shot once, then returns.
                if (flag("broke")) {
                    keys(false, false, false);
                    Minecraft.getInstance().options.keyJump.setDown(false);
                    if (!flag("breakShot")) {
                        V.put("breakShot", true);
                        shot.accept("r13_ranta_victim_break_fp");
                    }
                    return;
                }
                // alternate the movement and jump keys every tick
                keys(k % 2 == 1, k % 2 == 0, k % 2 == 1);
                Minecraft.getInstance().options.keyJump.setDown(k % 2 == 0);
                server(p -> {
                    SorcererNpc ranta = get("ranta");
                    // Tracks the highest crack value seen and the latest positive press count.
                    // "broke" is set when Ranta's hold has ended, and the following step reads it.
                    float c = ParalyzingGazeTechnique.crack(ranta);
                    if (c > 0f) V.put("crackMax", Math.max(c,
                            V.get("crackMax") instanceof Float f ? f : 0f));
                    if (ParalyzingGazeTechnique.presses(ranta) > 0)
                        V.put("presses", ParalyzingGazeTechnique.presses(ranta));
                    if (ParalyzingGazeTechnique.gazing(ranta) == null)
                        V.put("broke", true);
                });
                // The struggle shot is taken once, when the tracked crack first reaches 0.5.
                if (!flag("struggleShot") && V.get("crackMax") instanceof Float f
                        && f >= 0.5f) {
                    V.put("struggleShot", true);
                    shot.accept("r13_ranta_victim_struggle_fp");
                }
            });
        }
        // Mashing passes if Ranta counted at least five presses and the client felt more struggles
        // than the snapshot.
        step.accept(2, () -> {
            keys(false, false, false);
            Minecraft.getInstance().options.keyJump.setDown(false);
            check("14.61 the held player's mashing pushes against it "
                            + "(each key felt at once)",
                    (V.get("presses") instanceof Integer np && np >= 5)
                            && com.melberel.jjk.client.fx.GazeFx.struggles
                            > (int) get("struggles0"),
                    V.get("presses") + " presses, felt "
                            + (com.melberel.jjk.client.fx.GazeFx.struggles
                            - (int) get("struggles0")));
            // Breaking free must end with "SHATTERED", Ranta below his stored health, and the
            // player's legs free. His AI is then turned off and the camera framed on him.
            server(p -> {
                SorcererNpc ranta = get("ranta");
                check("...and breaks free: the eyes shatter, his eyes pay "
                                + "(he's hurt), the legs are free again",
                        "SHATTERED".equals(ParalyzingGazeTechnique.lastEnd())
                                && ranta.getHealth() < (float) get("rantaHp")
                                && !ParalyzingGazeTechnique.frozen(p),
                        ParalyzingGazeTechnique.lastEnd() + " hp "
                                + ranta.getHealth() + "/" + get("rantaHp")
                                + " legs " + ParalyzingGazeTechnique.frozen(p));
                ranta.setNoAi(true);
                watch(ranta, 25.0, 2.4, 1.3);
            });
        });
        // `LookLock` must have released. Ranta's face must show the bled state (2), and his action
        // controller must be playing the collapse animation.
        step.accept(10, () -> {
            check("...and the camera is the player's again", !LookLock.active(),
                    LookLock.active());
            int id = ((SorcererNpc) get("ranta")).getId();
            check("Ranta's face: blood from his eyes (bled); he goes down "
                            + "(ranta_collapse)",
                    com.melberel.jjk.client.fx.GazeFx.eyeState(id) == 2
                            && playing(id).startsWith("ranta_collapse"),
                    com.melberel.jjk.client.fx.GazeFx.eyeState(id)
                            + " " + playing(id));
            shot.accept("r13_ranta_npc_collapse");
        });
        // Logs which animation Ranta shows later in the collapse.
        step.accept(16, () -> JJK.LOGGER.info("[R13] (Ranta plays {})",
                playing(((SorcererNpc) get("ranta")).getId())));
        step.accept(3, () -> shot.accept("r13_ranta_npc_collapse2"));
        step.accept(3, () -> server(p -> watch(get("ranta"), 10.0, 1.8, 1.8)));
        step.accept(4, () -> shot.accept("r13_ranta_npc_bled_face"));
        // Restores the camera, removes Ranta and resets the floor.
        step.accept(30, () -> server(p -> {
            D10TechAutoTest.unwatch();
            ((SorcererNpc) get("ranta")).discard();
            floor(p);
        }));
    }

    // ----------------------------------------------------------------------
    // An NPC Ranta with AI on, fighting alongside an ally against one
    // husk: he should open his gaze on it.
    // ----------------------------------------------------------------------
    static void npcHold(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // This fight has AI on: Ranta and a Nobara ally both target one 1000-health husk, and an
        // onlooker is placed for the camera. "holdShot" tracks the shot sequence, and the
        // opened-eyes count is snapshotted.
        step.accept(10, () -> server(p -> {
            B14CharsAutoTest.onlooker(p, 14, 6);
            SorcererNpc ranta = npc(p, com.melberel.jjk.entity.npc.NpcKind.RANTA, -7, 0, true);
            SorcererNpc ally = npc(p, com.melberel.jjk.entity.npc.NpcKind.NOBARA, 2, -5, true);
            Mob husk = D10TechAutoTest.mob(p, EntityTypes.HUSK, 3, -8, 1000f, true);
            ranta.setTarget(husk);
            ally.setTarget(husk);
            V.put("ranta", ranta);
            V.put("rz", husk);
            V.put("open0", com.melberel.jjk.client.fx.GazeFx.opened);
            V.put("holdShot", 0);
        }));
        // poll the fight; take the shots in order once the eyes are drawn
        for (int i = 0; i < 30; i++) {
            int k = i;
            step.accept(8, () -> {
                int s = get("holdShot");
                if (com.melberel.jjk.client.fx.GazeFx.drawn > 0 && s == 0) {
                    V.put("holdShot", 1);
                    shot.accept("r13_ranta_npc_hold_side");
                    server(p -> watch(get("ranta"), 160.0, 2.4, 2.1));
                } else if (s == 1 && com.melberel.jjk.client.fx.GazeFx.drawn > 0) {
                    V.put("holdShot", 2);
                    shot.accept("r13_ranta_npc_view");
                    server(p -> watch(get("ranta"), 15.0, 1.8, 1.85));
                } else if (s == 2) {
                    V.put("holdShot", 3);
                    shot.accept("r13_ranta_npc_face");
                    server(p -> watch((LivingEntity) get("rz"), 70.0, 7.0, 2.6));
                } else if (s == 0 && k == 0) {
                    server(p -> watch((LivingEntity) get("rz"), 70.0, 7.0, 2.6));
                }
                // log what Ranta's cast decision sees
                server(p -> {
                    SorcererNpc r = get("ranta");
                    // Logs every sixth poll (0, 6, 12, 18, 24) with what Ranta's cast sees: his
                    // target, its distance, the lock state, the cooldown, the husk's health and
                    // the move being charged.
                    if (k % 6 == 0) JJK.LOGGER.info("[R13] (Ranta: target {} at {}, gaze locked {}, cd {}, husk hp {}, casting '{}')",
                            r.getTarget() == null ? "-" : r.getTarget().getName().getString(),
                            r.getTarget() == null ? "-" : String.format("%.1f", r.distanceTo(r.getTarget())),
                            Casting.locked(r, MoveRef.parse(GAZE).resolve(), r.getTarget()),
                            data(r).cooldown(GAZE),
                            ((Mob) get("rz")).getHealth(),
                            data(r).charging());
                    // A gaze seen at any poll sets a flag that is never cleared here. The final
                    // poll passes on that flag or on growth in opened eyes.
                    if (ParalyzingGazeTechnique.gazing(r) != null)
                        V.put("rantaGazed", true);
                    if (k == 29) check("14.61 NPC Ranta opens his gaze on the enemy his ally fights",
                            flag("rantaGazed")
                                    || com.melberel.jjk.client.fx.GazeFx.opened > (int) get("open0"),
                            com.melberel.jjk.client.fx.GazeFx.opened);
                });
            });
        }
        // Restores the camera and resets the floor.
        step.accept(5, () -> server(p -> {
            D10TechAutoTest.unwatch();
            floor(p);
        }));
    }

    // ----------------------------------------------------------------------
    // NPC Ranta gazes at Maki (Heavenly): she tears free, the eyes
    // shatter, and Ranta collapses with bleeding eyes.
    // ----------------------------------------------------------------------
    static void maki(BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // Both NPCs are AI-less props four blocks apart, with Ranta's side moves parked and the
        // camera on Maki. "makiShot" tracks the two shots.
        step.accept(10, () -> server(p -> {
            B14CharsAutoTest.onlooker(p, 14, 6);
            SorcererNpc ranta = npc(p, com.melberel.jjk.entity.npc.NpcKind.RANTA, 0, 1, false);
            SorcererNpc maki = npc(p, com.melberel.jjk.entity.npc.NpcKind.MAKI_AWAKENED, 0, -4, false);
            quiet(ranta);
            V.put("ranta", ranta);
            V.put("maki", maki);
            V.put("makiShot", 0);
            watch(maki, 60.0, 6.5, 2.5);
        }));
        // Ranta's cooldowns are cleared right before he casts the gaze at Maki.
        step.accept(15, () -> server(p -> {
            SorcererNpc ranta = get("ranta");
            data(ranta).clearCooldowns();
            press(ranta, GAZE, get("maki"));
        }));
        // poll every tick: one shot while held, one when the shards show
        for (int i = 0; i < 24; i++) {
            step.accept(1, () -> {
                int s = get("makiShot");
                if (s == 0 && com.melberel.jjk.client.fx.GazeFx.drawn > 0) {
                    V.put("makiShot", 1);
                    shot.accept("r13_ranta_maki_hold");
                } else if (s <= 1 && com.melberel.jjk.client.fx.GazeFx.shards > 0) {
                    V.put("makiShot", 2);
                    shot.accept("r13_ranta_maki_shatter");
                }
            });
        }
        // Passes only if the shatter shot was taken and the recorded end reason is "SHATTERED".
        step.accept(2, () -> check("14.61 canon: Maki (Heavenly) tears through his gaze "
                        + "in a moment - held, then shattered",
                (int) get("makiShot") == 2
                        && "SHATTERED".equals(ParalyzingGazeTechnique.lastEnd()),
                get("makiShot") + " " + ParalyzingGazeTechnique.lastEnd()));
        // Turns the camera onto Ranta for the collapse.
        step.accept(2, () -> server(p -> watch(get("ranta"), 200.0, 2.8, 1.5)));
        // Needs the collapse animation and the bled eye state (2) on Ranta together.
        step.accept(8, () -> {
            int id = ((SorcererNpc) get("ranta")).getId();
            check("...and Ranta goes down on one knee, his eyes bleeding "
                            + "(ranta_collapse)",
                    playing(id).startsWith("ranta_collapse")
                            && com.melberel.jjk.client.fx.GazeFx.eyeState(id) == 2,
                    playing(id) + " eyes "
                            + com.melberel.jjk.client.fx.GazeFx.eyeState(id));
            shot.accept("r13_ranta_maki_collapse");
        });
        step.accept(14, () -> shot.accept("r13_ranta_maki_collapse2"));
        // Restores the camera and resets the floor at the end of the run's last section.
        step.accept(5, () -> server(p -> {
            D10TechAutoTest.unwatch();
            floor(p);
        }));
    }
}
