/*
 * Builds a scripted client run of attack effects, counter domains, a domain clash and a lone
 * domain. The test takes screenshots and logs pass or fail for each check. plan only queues
 * actions: each is handed to the step sink together with a number, and anything that changes the
 * world goes through server(). Before each trigger, counts() snapshots the effect counters, and
 * later steps judge the effect by how far those counters moved. One client-tick listener holds the
 * local player's view fixed while lock is set, so each shot frames the same scene. The mob, the
 * NPC and the snapshots live in static fields that carry over between steps, so the queued order
 * matters.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.FlashJitter;
import com.melberel.jjk.client.fx.HandFlames;
import com.melberel.jjk.client.fx.PenStrokes;
import com.melberel.jjk.client.fx.PunchFx;
import com.melberel.jjk.client.gui.SpeechBubbles;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.client.CounterDomainFx;
import com.melberel.jjk.domain.client.opening.OpeningSplice;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcMove;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.gear.NewShadow;
import com.melberel.jjk.network.JitterPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.HollowWicker;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Scheduler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Automated client run for the attack effects (14.14 / 14.15), the counter domains,
 * the domain clash and the ten shadows garden.
 *
 * <p>PenStrokes.debugT freezes a stroke's animation at a phase for the frame shots;
 * -1 releases it.
 */
public final class B14FxaAutoTest {

    /**
     * Running tallies of every check in this run, logged together in the final step.
     */
    static int pass, fail;
    /**
     * lock tells the tick listener to force the rotation stored in yaw and pitch; hooked makes
     * sure that listener is registered only once, even if plan is called more than once.
     */
    static boolean lock, hooked;
    static float yaw, pitch;
    /**
     * Counter values copied by counts() just before a trigger; a check compares the live counter
     * against them, so an effect counts only if it happened after the copy.
     */
    static int swings0, hits0, after0, strokes0;
    static Vec3 pos0 = Vec3.ZERO;
    /**
     * The caster-to-bubble-shape summary built during the clash, kept so the check can search it.
     */
    static String shapes = "";
    /**
     * Shared across steps: the husk is reused as the target of several blows and effects until it
     * is discarded before the flash-step part.
     */
    static Mob husk;
    static SorcererNpc npc;

    /**
     * Counts the result and logs it with a detail value (usually a counter difference) so a
     * failure shows by how much it missed.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(Consumer<ServerPlayer> body) { D10TechAutoTest.server(body); }

    static Vec3 at(double dx, double dy, double dz) { return D10TechAutoTest.at(dx, dy, dz); }

    /** Spectate at an offset, set the camera and keep the yaw/pitch held. */
    static void view(CameraType type, double dx, double dy, double dz, float y, float p) {
        // Spectator mode lets the player sit at any offset without colliding with blocks or mobs
        // before the client side fixes the camera.
        server(sp -> {
            sp.setGameMode(GameType.SPECTATOR);
            Vec3 v = at(dx, dy, dz);
            sp.teleportTo(sp.level(), v.x, v.y, v.z, Set.of(), y, p, true);
        });
        // Runs on the client right after the server request is queued, so the camera type and held
        // angles are set even while the teleport is still pending.
        hold(type, y, p);
    }

    static void hold(CameraType type, float y, float p) {
        // Sets the camera on the client and arms the tick listener; nothing changes on screen
        // until the next client tick reapplies yaw and pitch.
        Minecraft.getInstance().options.setCameraType(type);
        yaw = y;
        pitch = p;
        lock = true;
    }

    static void hud(boolean hide) {
        Minecraft mc = Minecraft.getInstance();
        // toggle flips the hidden state, so it is called only when the state differs; calling
        // hud(true) twice therefore leaves the HUD hidden instead of flipping it back.
        if (mc.gui.hud.isHidden() != hide) mc.gui.hud.toggle();
    }

    /** Swings the local player's main hand. */
    static void swing() { Minecraft.getInstance().player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false); }

    /**
     * Snapshots all four effect counters at once, so checks after any trigger can test both
     * "something happened" and "nothing happened".
     */
    static void counts() {
        strokes0 = PenStrokes.started;
        swings0 = PunchFx.swings;
        hits0 = PunchFx.hits;
        after0 = FlashJitter.afterimages;
    }

    /** An NPC at (dx, dz), turned to face -Z. */
    static SorcererNpc facing(ServerPlayer p, NpcKind k, double dx, double dz) {
        // Spawns through R5AutoTest and then turns the NPC: yaw 180 is set on the entity, head and
        // body, because the rendered head and body follow their own rotations rather than the
        // entity yaw alone.
        SorcererNpc n = R5AutoTest.npc(p, k, dx, dz, false);
        n.snapTo(n.getX(), n.getY(), n.getZ(), 180, 0);
        n.setYHeadRot(180);
        n.setYBodyRot(180);
        return n;
    }

    /**
     * Queues a step with number 0 whose action hands the condition and the limit to
     * DevAutoTest.gate; what the limit counts is up to gate.
     */
    static void waitFor(BiConsumer<Integer, Runnable> step, BooleanSupplier cond, int max) {
        step.accept(0, () -> DevAutoTest.gate(cond, max));
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // The listener stays on the event bus for the rest of the session, so this flag is what
        // stops a second call to plan from adding a second copy.
        if (!hooked) {
            hooked = true;
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
                LocalPlayer p = Minecraft.getInstance().player;
                if (!lock || p == null) return;
                p.setYRot(yaw);
                // The previous-tick rotations are set too, so frame interpolation between old and
                // new values cannot drift or blur the held view.
                p.yRotO = yaw;
                p.setXRot(pitch);
                p.xRotO = pitch;
                p.setYHeadRot(yaw);
            });
        }
        // A step that does nothing, giving the world a pause before any setup.
        step.accept(100, () -> {});

        step.accept(30, () -> server(p -> {
            // Uses the reset position from DevAutoTest if one is set, otherwise the player's
            // block; only X and Z are kept and Y is fixed at 150.
            BlockPos at = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
            D10TechAutoTest.base = new BlockPos(at.getX(), 150, at.getZ());
            R5AutoTest.base = D10TechAutoTest.base;
            // All the helper tests share one base point, with the domain tests one block higher,
            // so their offsets line up with the positions used here.
            B13DomAutoTest.base = D10TechAutoTest.base.above();
            B13FxAutoTest.clear(p);
            for (String c : List.of("time set noon", "gamerule advance_time false", "gamerule spawn_mobs false",
                    "weather clear", "difficulty normal", "gamerule send_command_feedback false")) D10TechAutoTest.run(p, c);
            Speech.chatterOn = false;
            p.removeAllEffects();
            SorcererData d = SorcererManager.data(p);
            // Gives a known sorcerer state: awakened, level 45, no fingers, only limitless, and a
            // full cursed energy pool. The final sync sends this state to the client.
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setInfiniteCe(false);
            d.setLevel(45);
            d.setFingers(0);
            d.setTechniques(List.of("limitless"));
            d.setCe(d.maxCe());
            SorcererManager.sync(p);
        }));
        step.accept(1, () -> hud(true));

        // --- the bare-fisted player: a swing draws no swoosh ---
        step.accept(10, () -> {
            server(p -> {
                // Survival with an empty main hand, so the next swing is a real bare-fisted swing.
                p.setGameMode(GameType.SURVIVAL);
                Vec3 v = at(0, 0, -8);
                p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), 180, -15, true);
                p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            });
            hold(CameraType.THIRD_PERSON_FRONT, 180, -15);
        });
        step.accept(10, () -> {
            counts();
            swing();
        });
        // Both the swing counter and the stroke counter must be unchanged: an empty hand should
        // start neither.
        step.accept(4, () -> check("14.14 a bare-fisted swing draws no swoosh", PunchFx.swings == swings0 && PenStrokes.started == strokes0,
                (PunchFx.swings - swings0) + " swings, " + (PenStrokes.started - strokes0) + " strokes"));

        // --- a sword swing whooshes (14.14) ---
        step.accept(25, () -> server(p -> p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD))));
        step.accept(5, () -> {
            counts();
            swing();
        });
        // Waits until the swing is registered, so the check below does not run before the effect
        // code has counted it.
        waitFor(step, () -> PunchFx.swings > swings0, 10);
        step.accept(1, () -> {
            // Since 15.3 the swing is still counted but no pen stroke is drawn for it.
            check("14.14 a sword swing whooshes (b15, 15.3)", PunchFx.swings > swings0, PunchFx.swings - swings0);
            // Freezes stroke animation at phase 0.30 for the first shot; the next step moves it to
            // 0.55 and then -1 lets it run again.
            PenStrokes.debugT = 0.30f;
        });
        step.accept(2, () -> {
            // The stroke count must stay at its snapshot even though the swing count rose; a sword
            // swing no longer starts a pen stroke.
            check("15.3 ...but no swoosh is drawn any more", PenStrokes.started == strokes0,
                    PenStrokes.started - strokes0);
            shot.accept("r13_b14_sword_swing_f5_a");
            PenStrokes.debugT = 0.55f;
        });
        step.accept(2, () -> {
            shot.accept("r13_b14_sword_swing_f5_b");
            PenStrokes.debugT = -1;
        });
        step.accept(25, () -> {
            // Same angles as before, in first person and with the HUD shown, to capture the swing
            // from the player's own view.
            hold(CameraType.FIRST_PERSON, 180, -15);
            hud(false);
        });
        step.accept(5, () -> {
            counts();
            swing();
        });
        waitFor(step, () -> PunchFx.swings > swings0, 10);
        step.accept(1, () -> PenStrokes.debugT = 0.35f);
        step.accept(2, () -> {
            shot.accept("r13_b14_sword_swing_1p");
            PenStrokes.debugT = -1;
        });
        step.accept(20, () -> hud(true));

        // --- an NPC's sword hit: the impact burst and the swing ---
        step.accept(10, () -> server(p -> {
            // The husk is placed two blocks past the NPC (Z -10 against -8.6), so the NPC has it
            // within reach without moving.
            husk = D10TechAutoTest.mob(p, EntityTypes.HUSK, 0, -10, 400, false);
            npc = facing(p, NpcKind.MIWA, 0, -8.6);
        }));
        step.accept(20, () -> view(CameraType.FIRST_PERSON, 3.4, 0.5, -9.3, 90, 4));
        step.accept(1, () -> {
            counts();
            // Calls the NPC's attack directly on the husk, so the blow happens at a known moment
            // rather than when the NPC's own AI decides to hit.
            server(p -> npc.doHurtTarget(p.level(), husk));
        });
        waitFor(step, () -> PunchFx.hits > hits0, 20);
        step.accept(1, () -> {
            check("14.14 an NPC's sword blow lands with the impact burst", PunchFx.hits > hits0, PunchFx.hits - hits0);
            check("14.14 ...and its swing whooshes (b15: not drawn)", PunchFx.swings > swings0, PunchFx.swings - swings0);
            PenStrokes.debugT = 0.30f;
        });
        step.accept(2, () -> shot.accept("r13_b14_npc_sword_hit"));
        step.accept(1, () -> PenStrokes.debugT = -1);

        // --- a bare-fisted NPC: the fist flames, but no burst and no swoosh ---
        step.accept(20, () -> server(p -> {
            npc.discard();
            npc = facing(p, NpcKind.YUJI, 0, -8.6);
        }));
        step.accept(20, () -> {});
        step.accept(1, () -> {
            counts();
            server(p -> npc.doHurtTarget(p.level(), husk));
        });
        // Either hand may be the one that flares, so the larger strength of the two is tested
        // against 0.2.
        waitFor(step, () -> Math.max(HandFlames.strength(npc.getId(), true, 1), HandFlames.strength(npc.getId(), false, 1)) > 0.2f, 15);
        step.accept(1, () -> check("13.32 a bare-fisted NPC blow: the fist still burns with cursed energy",
                Math.max(HandFlames.strength(npc.getId(), true, 1), HandFlames.strength(npc.getId(), false, 1)) > 0.2f,
                HandFlames.debugInfo(npc.getId())));
        step.accept(8, () -> {
            // Runs well after the blow, so a late burst or swoosh would still be counted and fail
            // these checks.
            check("14.14 ...but no burst", PunchFx.hits == hits0, PunchFx.hits - hits0);
            check("14.14 ...and no swoosh", PunchFx.swings == swings0, PunchFx.swings - swings0);
        });

        // --- the impact burst, shot frame by frame ---
        step.accept(20, () -> {
            npc.discard();
            view(CameraType.FIRST_PERSON, 2.1, 0.6, -7.9, 135, 6);
        });
        step.accept(15, () -> {});
        step.accept(1, () -> {
            counts();
            PenStrokes.debugT = 0.17f;
            // Calls the impact effect directly at the husk's chest height, pointing toward -Z; the
            // stroke phase is frozen at 0.17 beforehand so the first frame is caught.
            server(p -> Fx.punchHit(p.level(), husk.position().add(0, 1.2, 0), new Vec3(0, 0, -1),
                    0x2FE2FF, 1.4f, true));
        });
        waitFor(step, () -> PunchFx.hits > hits0, 20);
        float[] frames = {0.17f, 0.34f, 0.50f, 0.67f, 0.84f};
        for (int i = 0; i < frames.length; i++) {
            // Copied into a final local because the lambdas below need an effectively final index.
            final int f = i;
            // Each frame sets the frozen phase, then shoots one step later so the stroke has been
            // redrawn at that phase.
            step.accept(2, () -> PenStrokes.debugT = frames[f]);
            step.accept(1, () -> shot.accept("r13_b14_impact_f" + (f + 1)));
        }
        step.accept(1, () -> PenStrokes.debugT = -1);

        // --- the black flash on the husk ---
        step.accept(20, () -> {});
        step.accept(3, () -> {
            PenStrokes.debugT = 0.30f;
            server(p -> Fx.blackFlash(p.level(), husk.position().add(0, 1.2, 0), new Vec3(0, 0, -1), 1f, husk));
        });
        step.accept(2, () -> shot.accept("r13_b14_black_flash"));
        step.accept(1, () -> PenStrokes.debugT = -1);

        // --- a Jujutsu move from the player (taijutsu combination): swing and burst ---
        step.accept(30, () -> server(p -> {
            // Stands the player with limitless at Z -8, aimed at a point one block above the
            // husk's feet.
            D10TechAutoTest.stand(p, "limitless", 0, 0, -8, husk.position().add(0, 1, 0));
            p.getFoodData().setFoodLevel(20);
        }));
        step.accept(5, () -> {
            // Releases the held rotation so the aim set by stand is not overwritten every tick.
            lock = false;
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
        });
        step.accept(1, () -> {
            counts();
            // Presses the taijutsu combination through the normal casting path with the husk as
            // target, so the swing and burst come from the move itself.
            server(p -> Casting.press(p, SorcererManager.data(p), MoveRef.parse("taijutsu/combination"), husk));
        });
        waitFor(step, () -> PunchFx.hits > hits0, 30);
        step.accept(1, () -> {
            check("14.14 a Jujutsu move (bare fists) gets the whoosh (b15: not drawn)", PunchFx.swings > swings0, PunchFx.swings - swings0);
            check("14.14 ...and the burst", PunchFx.hits > hits0, PunchFx.hits - hits0);
            PenStrokes.debugT = 0.30f;
        });
        step.accept(2, () -> shot.accept("r13_b14_jujutsu_combo"));
        step.accept(1, () -> PenStrokes.debugT = -1);

        // --- the flash step / fast run (14.15): an NPC first, then the player ---
        step.accept(30, () -> server(p -> {
            // Discards the husk, which is no longer needed, and spawns a fresh Yuji NPC.
            husk.discard();
            npc = facing(p, NpcKind.YUJI, -2.5, -9);
        }));
        step.accept(20, () -> view(CameraType.FIRST_PERSON, 0, 0.4, -3.5, 180, 6));
        step.accept(10, () -> {
            counts();
            server(p -> {
                // Records the start position so the first scheduled check can measure how far the
                // NPC has moved.
                pos0 = npc.position();
                NpcMove.flashStep(npc, at(3, 0, -9), null, true);
                // One tick after the step starts, the NPC must still be within 0.3 of its start
                // and in the fast-run state; thirteen ticks later it must be within 1.5 of the
                // target.
                Scheduler.later(1, () -> check("14.15 it zig-zags in place before it goes (not moved yet, running)",
                        npc.position().distanceTo(pos0) < 0.3 && FastRun.running(npc),
                        String.format("%.2f", npc.position().distanceTo(pos0))));
                Scheduler.later(13, () -> check("14.15 ...then it runs there", npc.position().distanceTo(at(3, 0, -9)) < 1.5,
                        String.format("%.2f off", npc.position().distanceTo(at(3, 0, -9)))));
            });
        });
        waitFor(step, () -> FlashJitter.active() > 0, 20);
        // Passes if the blur is still active or has already produced afterimages, so a short blur
        // that ended during the wait is not counted as a failure.
        step.accept(1, () -> check("14.15 the blur reaches the client (an NPC)", FlashJitter.active() > 0 || FlashJitter.afterimages > after0,
                FlashJitter.active()));
        step.accept(25, () -> {
            counts();
            // Handles a jitter payload directly on the client, so the afterimage counter can be
            // checked without waiting for one from the server.
            FlashJitter.handle(new JitterPayload(npc.getId(), 60));
        });
        step.accept(2, () -> shot.accept("r13_b14_flash_npc_a"));
        step.accept(1, () -> {
            shot.accept("r13_b14_flash_npc_b");
            check("14.15 the NPC's afterimages are drawn (GeckoLib)", FlashJitter.afterimages > after0, FlashJitter.afterimages - after0);
        });
        // the player's own fast run and afterimages
        step.accept(60, () -> {
            server(p -> {
                npc.discard();
                p.setGameMode(GameType.SURVIVAL);
                Vec3 v = at(0, 0, -6);
                p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), 180, 10, true);
                p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            });
            hold(CameraType.THIRD_PERSON_FRONT, 180, 10);
        });
        step.accept(15, () -> server(p -> {
            pos0 = p.position();
            // Same timing as the NPC run: after one tick the player must have moved less than 0.3,
            // after thirteen ticks must be within 1.5 of the target.
            FastRun.run(p, at(4, 0, -6));
            Scheduler.later(1, () -> check("14.15 the player winds up too (not moved yet)", p.position().distanceTo(pos0) < 0.3,
                    String.format("%.2f", p.position().distanceTo(pos0))));
            Scheduler.later(13, () -> check("14.15 ...and runs there", p.position().distanceTo(at(4, 0, -6)) < 1.5,
                    String.format("%.2f off", p.position().distanceTo(at(4, 0, -6)))));
        }));
        step.accept(25, () -> {
            counts();
            FlashJitter.handle(new JitterPayload(Minecraft.getInstance().player.getId(), 60));
        });
        step.accept(2, () -> shot.accept("r13_b14_flash_player_a"));
        step.accept(1, () -> {
            shot.accept("r13_b14_flash_player_b");
            check("14.15 the player's afterimages are drawn (vanilla model)", FlashJitter.afterimages > after0, FlashJitter.afterimages - after0);
        });

        step.accept(10, () -> {
            // Unlocks the camera before the domain tests, which place the view themselves through
            // face.
            lock = false;
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            server(p -> {
                B13DomAutoTest.stage(p);
                p.setGameMode(GameType.CREATIVE);
                ServerLevel level = p.level();
                B13DomAutoTest.husk(level, 0.5, -7.5);
                NpcKind[] k = {NpcKind.GOJO, NpcKind.MIWA};
                for (int idx = 0; idx < k.length; idx++) {
                    // Places the two casters either side of the centre line: index 0 goes to X
                    // -1.75 and index 1 to X 2.75, both at Z 0.5.
                    LivingEntity e = B13DomAutoTest.npc(level, k[idx], (idx - 0.5) * 4.5 + 0.5, 0.5);
                    // Only Miwa holds a weapon, her katana; Gojo's hand is cleared.
                    e.setItemSlot(EquipmentSlot.MAINHAND, k[idx] == NpcKind.MIWA
                            ? new ItemStack(Gear.MIWA_KATANA.get()) : ItemStack.EMPTY);
                    e.setYRot(0);
                    e.setYBodyRot(0);
                    e.setYHeadRot(0);
                }
            });
        });

        // --- counter domains (14.8): a domain is expanded, Gojo and Miwa hold their counters while it stands ---
        step.accept(5, () -> server(p -> DomainManager.forceExpand(B13DomAutoTest.CASTERS.get(0),
                B13DomAutoTest.A, null)));
        // Waits until the first caster's domain is sealed, with a limit of 400.
        B13DomAutoTest.until(step, "sealed", p -> B13DomAutoTest.sealed(B13DomAutoTest.CASTERS.get(0)), 400);
        step.accept(5, () -> server(p -> {
            // A one-element array, so the repeating lambda can keep a running count, which is
            // passed to NewShadow.tick as its last argument.
            int[] held = {0};
            Scheduler.repeat(400, t -> {
                held[0]++;
                List<LivingEntity> c = B13DomAutoTest.CASTERS;
                // The size check keeps indexes 1 and 2 in range, and the instanceof and alive
                // tests skip a caster that is missing or dead instead of ticking it.
                if (c.size() > 2 && c.get(1) instanceof Mob gojo && gojo.isAlive())
                    HollowWicker.npcTick(gojo, p.level());
                if (c.size() > 2 && c.get(2) instanceof Mob miwa && miwa.isAlive())
                    NewShadow.tick(p.level(), miwa, 2.21, false, held[0]);
                // The result is whether the first caster still has a domain, so it turns false
                // once that domain ends.
                return DomainManager.domainOf(c.get(0)) != null;
            });
        }));
        step.accept(30, () -> server(p -> {
            BlockPos b = B13DomAutoTest.base;
            // Moves the view to 6 blocks on +Z and 2.6 up from the base, looking back at a point
            // near the base floor.
            B13DomAutoTest.face(p, b.getX() + 0.5, b.getY() + 2.6, b.getZ() + 6.5,
                    b.getX() + 0.5, b.getY() + 0.4, b.getZ() + 0.5);
        }));
        step.accept(15, () -> {
            // Needs at least two counter effects on screen, one for each of the two NPCs.
            check("14.8 the Basket and Simple Domain are drawn", CounterDomainFx.shown() >= 2, CounterDomainFx.shown());
            shot.accept("r13_b14_counters");
        });
        step.accept(2, () -> server(p -> {
            BlockPos b = B13DomAutoTest.base;
            B13DomAutoTest.face(p, b.getX() - 2.5, b.getY() + 4.5, b.getZ() + 3.5,
                    b.getX() + 0.5, b.getY() + 0.3, b.getZ() + 0.5);
        }));
        step.accept(12, () -> shot.accept("r13_b14_counters_high"));
        B13DomAutoTest.restore(step);

        // --- the domain clash: three casters expand against each other ---
        step.accept(10, () -> server(p -> {
            B13DomAutoTest.stage(p);
            p.setGameMode(GameType.SURVIVAL);
            B13DomAutoTest.npc(p.level(), NpcKind.YUTA, 0.5, 0.5);
            B13DomAutoTest.npc(p.level(), NpcKind.RYU, -4.5, -2.5);
            B13DomAutoTest.npc(p.level(), NpcKind.URO, 4.5, -2.5);
        }));
        step.accept(20, () -> hud(false));
        step.accept(2, () -> server(p -> {
            List<LivingEntity> c = B13DomAutoTest.CASTERS;
            // Caster 0 expands its own domain with caster 1 as the target, which starts the clash.
            DomainManager.forceExpand(c.get(0), c.get(0).getData(ModAttachments.SORCERER)
                    .domainTechnique().domain(), c.get(1));
        }));
        step.accept(12, () -> server(p -> {
            List<LivingEntity> c = B13DomAutoTest.CASTERS;
            // The other two casters then expand against caster 0, but only if they have no domain
            // yet; a second expansion for the same caster is never forced.
            for (int i = 1; i <= 2; i++)
                if (DomainManager.domainOf(c.get(i)) == null) {
                    DomainManager.forceExpand(c.get(i), c.get(i).getData(ModAttachments.SORCERER)
                            .domainTechnique().domain(), c.get(0));
                }
        }));
        step.accept(26, () -> {
            // Reads the client-side counters of the opening splice: the countdown must be at least
            // 1, more than one slice must be shown, and more than 20 strokes must have rained.
            check("14.13 / 14.63 the clash window counts down (shown again since 14.63)", OpeningSplice.countdown >= 1, OpeningSplice.countdown);
            check("14.33 the slices are up, pencil lines raining down them",
                    OpeningSplice.shownSlices >= 2 && OpeningSplice.rained > 20,
                    OpeningSplice.shownSlices + " slices, " + OpeningSplice.rained + " strokes");
            // each caster's call bubble shape, looked up by its domain's id
            Map<String, Integer> ids = new LinkedHashMap<>();
            server(p -> {
                for (LivingEntity e : B13DomAutoTest.CASTERS) {
                    DomainManager.Domain d = DomainManager.domainOf(e);
                    // A caster with no domain is stored as Integer.MIN_VALUE, which prints as "-"
                    // below.
                    ids.put(e.getName().getString(), d == null ? Integer.MIN_VALUE : d.id);
                }
            });
            StringBuilder sb = new StringBuilder();
            // Looks up each bubble shape under the key -1000 minus the domain id; for example, id
            // 5 gives key -1005. The LinkedHashMap keeps the casters in order.
            ids.forEach((who, id) -> sb.append(who).append('=')
                    .append(id == Integer.MIN_VALUE ? "-" : SpeechBubbles.shape(-1000 - id)).append(' '));
            shapes = sb.toString();
            // The check only needs some caster to show shape 4 and some caster to show shape 3 in
            // the joined string.
            check("14.34 the call's bubbles: Yuta a calm egg, Ryu a jagged shout",
                    shapes.contains("=4") && shapes.contains("=3"), shapes);
            shot.accept("r13_b14_dom_clash_a");
        });
        step.accept(12, () -> shot.accept("r13_b14_dom_clash_b"));
        step.accept(10, () -> shot.accept("r13_b14_dom_clash_c"));

        B13DomAutoTest.restore(step);

        // --- a lone domain (Megumi's ten shadows garden), checked once it is sealed ---
        step.accept(10, () -> server(p -> {
            B13DomAutoTest.stage(p);
            p.setGameMode(GameType.SURVIVAL);
            npc = (SorcererNpc) B13DomAutoTest.npc(p.level(), NpcKind.MEGUMI, 0.5, 0.5);
        }));
        // Forces Megumi's ten shadows domain, with the player as its target.
        step.accept(30, () -> server(p -> DomainManager.forceExpand(npc,
                TechniqueRegistry.get("ten_shadows").domain(), p)));
        // shot right after the expansion starts
        step.accept(2, () -> shot.accept("r13_b14_dom_splice"));
        B13DomAutoTest.until(step, "sealed", p -> B13DomAutoTest.sealed(npc), 400);
        step.accept(90, () -> hud(true));
        step.accept(2, () -> server(p -> {
            DomainManager.Domain d = DomainManager.domainOf(npc);
            // Fails if there is no domain at all; otherwise the garden must contain no props of
            // the shadow-hand kind.
            check("14.20 no shadow hands / arms in the garden",
                    d != null && d.props(PropKind.SHADOW_HAND).isEmpty(),
                    d == null ? "none" : d.props(PropKind.SHADOW_HAND).size());
            p.setGameMode(GameType.SPECTATOR);
            // Places the camera half a radius from the centre along both X and Z, 2.5 above
            // ground, looking at the centre 1.5 up; for example, radius 10 puts it 5 blocks off on
            // each axis.
            if (d != null) B13DomAutoTest.face(p, d.center.x + d.radius * 0.5, d.groundY() + 2.5,
                    d.center.z + d.radius * 0.5, d.center.x, d.groundY() + 1.5, d.center.z);
        }));
        step.accept(10, () -> shot.accept("r13_b14_garden_inside"));

        B13DomAutoTest.restore(step);
        // Runs last, so the totals include every check queued above, and every check the scheduler
        // queued, that has run by then.
        step.accept(5, () -> JJK.LOGGER.info("[R13] b14_fxa DONE pass={} fail={}", pass, fail));
    }

    /**
     * Private and empty because every member is static.
     */
    private B14FxaAutoTest() {
    }
}
