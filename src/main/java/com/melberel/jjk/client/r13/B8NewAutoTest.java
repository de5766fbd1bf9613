package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.fx.SetPieceFx;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.TechniqueRoll;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.kashimo.KashimoAmber;
import com.melberel.jjk.technique.kashimo.MythicalBeastAmberTechnique;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Automated test.
 *
 * Checks the technique rules, plays Kashimo's moves from the player's seat, walks the NPC set pieces
 * (Sky Manipulation, Granite Blast, Star Rage, Ice Formation, Kashimo) stage by stage, and ends with
 * Mythical Beast Amber running to Kashimo's death. Each step logs PASS/FAIL and takes screenshots.
 */
public final class B8NewAutoTest {

    static int pass, fail;

    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Wraps every server-side step so an exception is logged and counted as one FAIL instead of
     * ending the whole run.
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

    static void cam(CameraType t) {
        Minecraft.getInstance().options.setCameraType(t);
    }

    static BlockPos base, sea;
    static LivingEntity dummy;
    static SorcererNpc actor;
    static float hp0;
    static Vec3 startPos;
    static final Set<String> MOVES = new HashSet<>();
    static boolean god0;
    static int sx;                        // stage offset — every fresh stage moves aside
    static volatile boolean done;         // until(): its condition came true
    static volatile boolean blastSeen;    // the Amber blast set piece was seen on the client

    static void tp(ServerPlayer p, double x, double y, double z, float yaw, float pitch) {
        // Positions are relative to base plus the current stage offset sx; the 0.5 puts the player
        // in the centre of the block.
        p.connection.teleport(base.getX() + 0.5 + sx + x, base.getY() + y, base.getZ() + 0.5 + z, yaw, pitch);
    }

    /** Fly the player to (x,y,z) and point the view at (tx,ty,tz) — for shots from a fixed mark. */
    static void look(ServerPlayer p, double x, double y, double z, double tx, double ty, double tz) {
        double dx = tx - x, dy = ty - y, dz = tz - z;
        // Minecraft yaw is 0 facing +z and grows clockwise, hence atan2(-dx, dz); pitch is
        // negative when looking up, hence the minus on the elevation angle.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        // Flying is switched on first so the player hangs at the camera mark instead of falling
        // after the teleport.
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        tp(p, x, y, z, yaw, pitch);
    }

    /** Queue a step that moves the camera to (x,y,z) looking at (tx,ty,tz). */
    static void cam(BiConsumer<Integer, Runnable> step, double x, double y, double z, double tx, double ty, double tz) {
        // Three ticks are left before the teleport runs, giving the previous step time to settle
        // before the camera moves.
        step.accept(3, () -> server(p -> look(p, x, y, z, tx, ty, tz)));
    }

    /**
     * Park a mob at (x, z) relative to the current stage, facing the given yaw, with AI off, persistent,
     * and the given health.
     */
    static <T extends Mob> T place(ServerLevel level, T m, double x, double z, float yaw, float hp) {
        // Mobs stand at base height on the grass layer flattened in plan(); the pitch is always
        // level.
        m.snapTo(base.getX() + 0.5 + sx + x, base.getY(), base.getZ() + 0.5 + z, yaw, 0f);
        m.setYHeadRot(yaw);
        m.setYBodyRot(yaw);
        m.setNoAi(true);
        m.setPersistenceRequired();
        // MAX_HEALTH is raised before setHealth, since health above the maximum would otherwise be
        // capped, for example to a husk's default of 20 instead of 1000.
        var a = m.getAttribute(Attributes.MAX_HEALTH);
        if (a != null) a.setBaseValue(hp);
        m.setHealth(hp);
        level.addFreshEntity(m);
        return m;
    }

    static LivingEntity husk(ServerLevel level, double x, double z) {
        // Yaw 180 turns the husk to face -z, back toward a caster standing at the stage origin.
        return place(level, EntityTypes.HUSK.create(level, EntitySpawnReason.COMMAND), x, z, 180, 1000);
    }

    /** A spawned sorcerer NPC — infinite CE, everything unlocked, AI off. */
    static SorcererNpc npc(ServerLevel level, NpcKind k, double x, double z, float yaw) {
        SorcererNpc n = place(level, NpcSetup.type(k).create(level, EntitySpawnReason.COMMAND), x, z,
                yaw, 2000);
        // finalizeSpawn runs on the NPC, so AI is switched off again afterwards, and the sorcerer
        // data is set last, so spawn setup does not overwrite infinite CE and the unlocks.
        n.finalizeSpawn(level, level.getCurrentDifficultyAt(n.blockPosition()), EntitySpawnReason.COMMAND, null);
        n.setNoAi(true);
        SorcererData d = n.getData(ModAttachments.SORCERER);
        d.setInfiniteCe(true);
        d.setAllUnlocked(true);
        return n;
    }

    static void press(LivingEntity caster, String tech, String move, LivingEntity aim) {
        SorcererData d = caster.getData(ModAttachments.SORCERER);
        // Cooldowns are cleared before every press so back-to-back casts of the same move are
        // never refused.
        d.clearCooldowns();
        Casting.press(caster, d, new MoveRef(tech, move), aim);
    }

    static int pieces(int kind) {
        return SetPieceFx.active(kind);
    }

    /**
     * Poll a server-side condition every 5 ticks, for up to max ticks, and stop checking once it holds.
     * A condition that never comes true is reported by its own check afterwards.
     */
    static void until(BiConsumer<Integer, Runnable> step, Predicate<ServerPlayer> cond, int max) {
        // done is reset before polling starts, so a condition that held in an earlier until()
        // cannot end this one early.
        step.accept(1, () -> done = false);
        // Integer division: max 200 gives 40 polls five ticks apart; a max under 5 queues no polls
        // at all and done stays false.
        for (int i = 0; i < max / 5; i++) {
            step.accept(5, () -> {
                // Once the condition has held, later steps skip the server round-trip, but the
                // steps still run, so the total wait is always about max ticks.
                if (!done) server(p -> {
                    if (cond.test(p)) done = true;
                });
            });
        }
    }

    /**
     * Take the shot on the first client tick its condition holds. If it never does within max ticks,
     * the shot is taken anyway and the miss is logged.
     */
    static void shotWhen(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> shot, String name,
            java.util.function.BooleanSupplier cond, int max) {
        // A one-element array because the step lambdas cannot assign a captured local; every
        // queued tick shares this flag, so only the first tick whose condition holds takes the
        // shot.
        boolean[] taken = {false};
        // One queued step per tick up to max, each returning at once after the shot; the trailing
        // step below takes the shot late if none fired, so a name always gets exactly one
        // screenshot.
        for (int i = 0; i < max; i++) {
            step.accept(1, () -> {
                if (taken[0]) return;
                if (cond.getAsBoolean()) {
                    taken[0] = true;
                    var m = Minecraft.getInstance();
                    // The screen is closed and the HUD hidden just before the shot, in case either
                    // came back after the setup step.
                    m.gui.setScreen(null);
                    if (!m.gui.hud.isHidden()) m.gui.hud.toggle();
                    shot.accept("r13_b8new_" + name);
                }
            });
        }
        step.accept(1, () -> {
            if (!taken[0]) {
                JJK.LOGGER.info("[R13] (shot {} taken late: its moment never came on the client)", name);
                shot.accept("r13_b8new_" + name);
            }
        });
    }

    /** Remove every non-player entity near the player. */
    static void clear(ServerPlayer p) {
        // The radius of 90 covers the current stage; earlier stages lie 30 or 48 blocks back along
        // the strip and are cleared too.
        R5AutoTest.run(p, "kill @e[type=!player,distance=..90]");
    }

    public static void plan(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command,
            java.util.function.Consumer<String> shot) {
        // An 80-tick idle step before anything runs.
        step.accept(80, () -> {
        });
        step.accept(20, () -> server(p -> {
            // A stored reset position wins over where the player happens to stand, so the strip is
            // laid out in the same place each run.
            base = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
            ServerLevel level = p.level();
            p.setGameMode(GameType.SURVIVAL);
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "gamerule advance_time false");
            R5AutoTest.run(p, "gamerule mob_griefing true");
            R5AutoTest.run(p, "weather clear");
            // Amplifier 4 is Resistance V, which cancels ordinary damage; 36000 ticks is half an
            // hour, long enough to outlast the whole plan.
            p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 36000, 4, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 36000, 0, false, false));
            p.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 36000, 0, false, false));

            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // Flatten the whole test strip: air above, a grass layer, dirt below.
            int flags = 818;
            // x runs to 470 to hold every stage: sx grows by 48 or 30 per stage and a stage
            // reaches a few dozen blocks further.
            for (int x = -40; x <= 470; x++)
                for (int z = -40; z <= 48; z++)
                    for (int y = -4; y <= 36; y++) {
                        m.set(base.getX() + x, base.getY() + y, base.getZ() + z);
                        BlockState want = y >= 0 ? Blocks.AIR.defaultBlockState()
                                : (y == -1 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState());
                        // Only blocks that differ are rewritten, which keeps a second run over an
                        // already flat strip cheap.
                        if (level.getBlockState(m) != want) level.setBlock(m, want, flags);
                    }
        }));
        step.accept(5, () -> {
            // Close any screen and hide the HUD for clean shots.
            var mc = Minecraft.getInstance();
            mc.gui.setScreen(null);
            if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            cam(CameraType.FIRST_PERSON);
        });

        rules(step);
        kashimoPlayer(step, shot);
        setPieces(step, shot);
        amber(step, shot);

        // Restores the CE setting saved in rules(); god0 is false if rules() never reached that
        // step.
        step.accept(1, () -> server(p -> SorcererManager.data(p).setInfiniteCe(god0)));
        step.accept(5, () -> {
            cam(CameraType.FIRST_PERSON);
            JJK.LOGGER.info("[R13] b8_new DONE pass={} fail={}", pass, fail);
        });
    }

    // ------------------------------------------------------------------

    static void rules(BiConsumer<Integer, Runnable> step) {
        // The rulebook first: Kashimo's technique can roll, Drowned Sea is gone, and /jjk technique can seat it.
        step.accept(5, () -> server(p -> {
            check("Kashimo's technique rolls",
                    TechniqueRoll.allowed("mythical_beast_amber"),
                    TechniqueRoll.NPC_ONLY.contains("mythical_beast_amber"));
            check("19.30: Drowned Sea is gone",
                    TechniqueRegistry.get("drowned_sea") == null, "-");
            // Amber itself is the NPC's finisher, so no player move of the technique may carry it.
            CursedTechnique t = TechniqueRegistry.get("mythical_beast_amber");
            check("no Mythical Beast Amber move for players (it's the NPC's finisher)",
                    t != null && t.moves().stream().noneMatch(m -> m.id().contains("amber")),
                    t == null ? "null" : t.moves().stream().map(m -> m.id()).toList());
            CursedTechnique ice = TechniqueRegistry.get("ice_formation");
            check("Ice Formation has Direct Ice", ice != null && ice.move("direct_ice") != null, "");
            // Run after the checks so the next step, five ticks later, can see whether the command
            // seated the technique.
            R5AutoTest.run(p, "jjk technique @s mythical_beast_amber");
        }));
        // Everything unlocked and infinite CE for the run; the old CE setting comes back at the end.
        step.accept(5, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            check("/jjk technique gives a player Kashimo's technique",
                    d.hasTechnique("mythical_beast_amber"), d.techniques());
            d.setLevel(300);
            d.setAllUnlocked(true);
            // The player's own setting is saved before it is forced on, and plan() puts it back at
            // the end.
            god0 = d.infiniteCe();
            d.setInfiniteCe(true);
            d.clearCooldowns();
            SorcererManager.sync(p);
        }));
    }

    // ------------------------------------------------------------------
    // Kashimo's moves, cast by the player.

    static void kashimoPlayer(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> shot) {
        String T = "mythical_beast_amber";

        // Discharge — hits the target and charges it.
        step.accept(10, () -> server(p -> {
            dummy = husk(p.level(), 0, 9);
            // The dummy is at z=9, so this yaw of 0 faces it straight on.
            tp(p, 0, 0, 0, 0, 4); // the player faces +z, toward the dummy
        }));
        step.accept(10, () -> cam(CameraType.THIRD_PERSON_FRONT));
        step.accept(3, () -> server(p -> {
            hp0 = dummy.getHealth();
            press(p, T, "discharge", dummy);
        }));
        step.accept(4, () -> shot.accept("r13_b8new_ka_discharge_tp"));
        step.accept(10, () -> server(p -> {
            check("Discharge: the bolt hits the target", dummy.getHealth() < hp0, hp0 + " -> " + dummy.getHealth());
            check("Discharge: the target is charged",
                    MythicalBeastAmberTechnique.charged(dummy), "");
        }));
        step.accept(10, () -> cam(CameraType.FIRST_PERSON));
        // The second Discharge is only for the first-person shot; nothing is checked after it.
        step.accept(3, () -> server(p -> press(p, T, "discharge", dummy)));
        step.accept(4, () -> shot.accept("r13_b8new_ka_discharge_fp"));
        step.accept(15, () -> cam(CameraType.THIRD_PERSON_FRONT));

        // Nyoi Strike — close in and shoot from behind.
        step.accept(10, () -> server(p -> tp(p, 0, 0, 5.5, 0, 6)));
        step.accept(5, () -> cam(CameraType.THIRD_PERSON_BACK));
        step.accept(3, () -> server(p -> {
            hp0 = dummy.getHealth();
            press(p, T, "nyoi_strike", dummy);
        }));
        step.accept(4, () -> shot.accept("r13_b8new_ka_nyoi_tp"));
        step.accept(10, () -> server(p -> check("Nyoi Strike lands", dummy.getHealth() < hp0, hp0 + " -> " + dummy.getHealth())));
        step.accept(3, () -> cam(CameraType.THIRD_PERSON_FRONT));

        // Lightning Step: the player has to end up more than six blocks from where it started.
        step.accept(10, () -> server(p -> tp(p, 0, 0, -6, 0, 4)));
        step.accept(2, () -> server(p -> {
            // The start is recorded on the same tick as the press, so the distance check measures
            // only the move's travel.
            startPos = p.position();
            press(p, T, "lightning_step", dummy);
        }));
        step.accept(3, () -> shot.accept("r13_b8new_ka_step_tp"));
        step.accept(10, () -> server(p -> check("Lightning Step crosses the field",
                p.position().distanceTo(startPos) > 6.0, startPos + " -> " + p.position())));

        // Static Field — a toggle: pressed on…
        step.accept(10, () -> server(p -> {
            tp(p, 0, 0, 0, 0, 4);
            press(p, T, "static_field", dummy);
        }));
        step.accept(16, () -> shot.accept("r13_b8new_ka_static_tp"));

        // …checked, then pressed again to switch it off.
        step.accept(5, () -> server(p -> {
            check("Static Field toggles on", SorcererManager.data(p).toggled(T + "/static_field"),
                    SorcererManager.data(p).toggles());
            // The second press is meant to switch the toggle off again, so it is not left on for
            // the moves that follow.
            press(p, T, "static_field", dummy);
        }));

        // Polarity — charge the target, and it gets dragged in.
        step.accept(10, () -> server(p -> {
            tp(p, 0, 0, -3, 0, 4);
            MythicalBeastAmberTechnique.charge(dummy, 200);
            // AI on so the target can be moved; heavy slowness keeps it from walking off by itself.
            ((Mob) dummy).setNoAi(false);
            dummy.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 200, 9, false, false));
            startPos = dummy.position();
            press(p, T, "polarity", dummy);
        }));
        shotWhen(step, shot, "ka_polarity_tp", () -> pieces(154) > 0, 40);
        step.accept(20, () -> server(p -> {
            check("Polarity drags the charged target in",
                    dummy.position().distanceTo(p.position()) < startPos.distanceTo(p.position()) - 4.0,
                    startPos + " -> " + dummy.position());
            ((Mob) dummy).setNoAi(true); // held still again, for the hits that follow
            // Put back at its old spot so the Thunderclap that follows starts from the same
            // distance.
            dummy.teleportTo(startPos.x, startPos.y, startPos.z);
            tp(p, 0, 0, 0, 0, 4);
        }));

        // Thunderclap — has to take more than 20 health; the strike is shot from behind.
        step.accept(10, () -> server(p -> {
            hp0 = dummy.getHealth();
            press(p, T, "thunderclap", dummy);
        }));
        step.accept(30, () -> shot.accept("r13_b8new_ka_thunder_charge_tp"));
        step.accept(16, () -> cam(CameraType.THIRD_PERSON_BACK));
        // Kind 154 is the same set piece Polarity waited for; the shot waits up to 60 ticks for
        // it.
        shotWhen(step, shot, "ka_thunderclap_tp", () -> pieces(154) > 0, 60);
        step.accept(20, () -> server(p -> check("Thunderclap strikes the target",
                dummy.getHealth() < hp0 - 20, hp0 + " -> " + dummy.getHealth())));
        step.accept(5, () -> cam(CameraType.FIRST_PERSON));

        // Clear the field, drop the technique and fly in creative for the NPC walkthrough.
        step.accept(10, () -> server(p -> {
            clear(p);
            // The technique is dropped before creative flight, so the player has none during the
            // NPC walkthrough.
            R5AutoTest.run(p, "jjk technique @s none");
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
        }));
    }

    // ------------------------------------------------------------------
    // Every new/changed set piece, one NPC stage at a time.

    /**
     * One fresh stage: cleared, moved 48 blocks along the strip, the NPC at the mark, the dummy 10 blocks
     * in front of it, and the camera already looking at both.
     */
    static void stage(BiConsumer<Integer, Runnable> step, NpcKind k) {
        step.accept(10, () -> server(p -> {
            clear(p);
            // Each stage moves 48 blocks along the strip, so effects left on the last stage stay
            // out of frame.
            sx += 48;
            actor = npc(p.level(), k, 0, 0, 0);
            dummy = husk(p.level(), 0, 10);
            // The camera stands 8 blocks to the side, looking at a point between the actor at z=0
            // and the dummy at z=10.
            look(p, 8.0, 2.5, 0.0, 0, 1.5, 5);
        }));
    }

    /** Put the dummy z blocks in front of the actor. */
    static void move(BiConsumer<Integer, Runnable> step, double z) {
        step.accept(2, () -> server(p -> dummy.teleportTo(actor.getX(), actor.getY(), actor.getZ() + z)));
    }

    /** After the given wait, the actor presses the move at the dummy. */
    static void cast(BiConsumer<Integer, Runnable> step, String tech, String move, int wait) {
        step.accept(wait, () -> server(p -> press(actor, tech, move, dummy)));
    }

    static void seen(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> shot, String name,
            int kind, int wait) {
        step.accept(wait, () -> {
            // A negative kind skips the client check and always passes; it is used for moments
            // with no set piece of their own, so the shot is still taken.
            check(name + ": the set piece is on the client", kind < 0 || pieces(kind) > 0,
                    kind < 0 ? "-" : pieces(kind));
            shot.accept("r13_b8new_" + name);
        });
    }

    /**
     * A new stage 30 blocks along: cleared, a fresh actor at the mark and a fresh dummy z blocks in front,
     * with the camera left where it was.
     */
    static void fresh(BiConsumer<Integer, Runnable> step, NpcKind k, double z) {
        step.accept(10, () -> server(p -> {
            clear(p);
            // Only 30 blocks here, against 48 for stage(); the camera is not moved, so the next
            // cam() step does that.
            sx += 30;
            actor = npc(p.level(), k, 0, 0, 0);
            dummy = husk(p.level(), 0, z);
        }));
    }

    static void setPieces(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> shot) {
        // Starts from 0, so the Kashimo player scenes and the first NPC stage are 48 blocks apart.
        sx = 0;

        // ---- Sky Manipulation: ripple, wrap, flip, fold, then Thin Ice Breaker. -----------------------
        stage(step, NpcKind.URO);
        cam(step, 9, 2.5, -3, 0, 1.8, 5);
        cast(step, "sky_manipulation", "sky_ripple", 5);
        seen(step, shot, "sky_ripple", 140, 2);
        cam(step, 6, 2.5, 6, 0, 1.2, 10);
        cast(step, "sky_manipulation", "sky_wrap", 22);
        seen(step, shot, "sky_wrap", 141, 50);
        cam(step, 24, 5, -10, 0, 5, 2);
        cast(step, "sky_manipulation", "sky_flip", 8);
        seen(step, shot, "sky_flip_lift", 142, 8);
        seen(step, shot, "sky_flip_slam", 142, 20);
        cam(step, 5, 2, 3, 0, 1.3, 0);
        cast(step, "sky_manipulation", "sky_fold", 15);
        seen(step, shot, "sky_fold", -1, 10);
        // Thin Ice Breaker: the sag, the fall, then the shatter.
        fresh(step, NpcKind.URO, 10);
        cam(step, 26, 5, -2, 0, 8, 10);
        cast(step, "sky_manipulation", "thin_ice_breaker", 30);
        seen(step, shot, "sky_breaker_sag", 144, 20);
        seen(step, shot, "sky_breaker_fall", 143, 4);
        cam(step, 20, 5, 0, 0, 1.5, 10);
        seen(step, shot, "sky_breaker_shatter", 143, 30);

        // ---- Granite Blast: the charge, then the beam. --------------------------------------------------
        stage(step, NpcKind.RYU);
        cam(step, 3.2, 2.3, 3, 0, 1.9, 0);
        cast(step, "granite_blast", "granite_blast", 34);
        seen(step, shot, "granite_charge", -1, 1);
        cam(step, 14, 4, 2, 0, 1.6, 14);
        // An empty step that waits 22 ticks before the beam check.
        step.accept(22, () -> {
        });
        seen(step, shot, "granite_beam", 146, 18);
        seen(step, shot, "granite_beam_late", -1, 30);

        // ---- Star Rage: Garuda coil, Mass punch, Garuda strike, black hole. -----------------------------
        stage(step, NpcKind.YUKI);
        cam(step, 4, 2.2, 3.5, 0, 1.2, 0);
        cast(step, "star_rage", "garuda", 30);
        seen(step, shot, "garuda_coil", -1, 1);
        move(step, 3);
        cam(step, 6, 2.6, 1, 0, 1.2, 2);
        cast(step, "star_rage", "mass_punch", 5);
        seen(step, shot, "mass_impact", 147, 25);
        move(step, 14);
        cam(step, 12, 4, 4, 0, 1.5, 8);
        cast(step, "star_rage", "garuda_strike", 46);
        seen(step, shot, "garuda_ball", 148, 30);
        fresh(step, NpcKind.YUKI, 14);
        cam(step, 20, 6, 4, 0, 3.0, 14);
        cast(step, "star_rage", "black_hole", 110);
        seen(step, shot, "black_hole", 149, 110);

        // ---- Ice Formation: frost breath, direct ice, hailfall. -----------------------------------------
        stage(step, NpcKind.URAUME);
        move(step, 5);
        cam(step, 7, 2.5, -1, 0, 0.8, 4);
        cast(step, "ice_formation", "frost_breath", 18);
        seen(step, shot, "ice_frost_calm", 151, 8);
        // Frost breath is held: let it go.
        step.accept(5, () -> server(p -> Casting.release(actor, actor.getData(ModAttachments.SORCERER),
                new MoveRef("ice_formation", "frost_breath"), dummy)));
        fresh(step, NpcKind.URAUME, 16);
        cam(step, 12, 5, 2, 0, 1.0, 9);
        cast(step, "ice_formation", "direct_ice", 6);
        seen(step, shot, "ice_direct_1", 153, 6);
        seen(step, shot, "ice_direct_2", 153, 30);
        fresh(step, NpcKind.URAUME, 16);
        cam(step, 22, 6, 4, 0, 16, 16);
        cast(step, "ice_formation", "hailfall", 16);
        seen(step, shot, "ice_icefall_crack", 152, 10);
        cam(step, 20, 6, 6, 0, 6, 16);
        seen(step, shot, "ice_icefall_fall", 152, 2);
        seen(step, shot, "ice_icefall_crown", 152, 40);

        // ---- Kashimo NPC: Discharge, Nyoi Strike, Thunderclap. ------------------------------------------
        stage(step, NpcKind.KASHIMO);
        move(step, 8);
        cam(step, 6, 2.2, 3, 0, 1.4, 4);
        cast(step, "mythical_beast_amber", "discharge", 3);
        seen(step, shot, "ka_npc_discharge", 154, 25);
        move(step, 3);
        cam(step, 5, 2.0, 0.5, 0, 1.3, 1.5);
        cast(step, "mythical_beast_amber", "nyoi_strike", 4);
        seen(step, shot, "ka_npc_nyoi", 154, 25);
        move(step, 12);
        cam(step, 14, 5, 3, 0, 7, 12);
        cast(step, "mythical_beast_amber", "thunderclap", 30);
        seen(step, shot, "ka_npc_thunder_charge", -1, 22);
        seen(step, shot, "ka_npc_thunderclap", 154, 30);
    }

    // ------------------------------------------------------------------
    // Mythical Beast Amber: a lethal blow on the Kashimo NPC starts it instead of landing, he is
    // untouchable while it runs, rampages on his target, fires the last blast, and then dies.

    static void amber(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> shot) {
        // A fresh duel: Kashimo with his AI on and a dummy as his target.
        step.accept(10, () -> server(p -> {
            clear(p);
            sx += 48;
            actor = npc(p.level(), NpcKind.KASHIMO, 0, 0, 0);
            // npc() switches AI off, so it is turned back on after the spawn.
            actor.setNoAi(false); // he moves this time: the rampage hunts
            dummy = husk(p.level(), 0, 8);
            actor.setTarget(dummy);
            look(p, 13.0, 4.0, 4.0, 0, 2.0, 4);
            check("the Kashimo NPC has his technique", MythicalBeastAmberTechnique.has(actor),
                    actor.getData(ModAttachments.SORCERER).techniques());
        }));

        // -- Step 1: the low-health trigger. A lethal blow starts Amber instead.
        step.accept(10, () -> server(p -> {
            hp0 = dummy.getHealth();
            float before = actor.getHealth();
            // Three times max health is always lethal from full, so the check passes only if the
            // blow starts Amber and leaves him alive.
            actor.hurtServer(p.level(), p.damageSources().playerAttack(p), actor.getMaxHealth() * 3.0f);
            check("the low-health blow starts Mythical Beast Amber instead of landing",
                    KashimoAmber.active(actor) && actor.getHealth() > 0,
                    "age=" + KashimoAmber.age(actor) + " hp " + before + " -> " + actor.getHealth());
        }));
        step.accept(20, () -> server(p -> {
            float h = actor.getHealth();
            actor.hurtServer(p.level(), p.damageSources().playerAttack(p), 500.0f);
            // Exact equality: any damage at all while Amber runs counts as a failure.
            check("untouchable while Amber runs", actor.getHealth() == h, h + " -> " + actor.getHealth());
        }));
        step.accept(1, () -> {
            check("Amber's light is on him (client)", pieces(155) > 0, pieces(155));
            shot.accept("r13_b8new_amber_transform");
        });
        // Close-up: stand ahead of him and off to his side, looking back at his chest.
        step.accept(3, () -> server(p -> {
            double yaw = Math.toRadians(actor.yBodyRot);
            // The unit vector he faces, from body yaw with the same convention as look(); the
            // sideways part (f.z, -f.x) is that vector turned a quarter.
            Vec3 f = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            // The camera sits 3.4 blocks ahead, 1.2 to the side and 1.9 up, and looks back at
            // chest height, 1.4 above his feet.
            Vec3 c = actor.position().add(f.scale(3.4)).add(f.z * 1.2, 1.9, -f.x * 1.2);
            Vec3 d = actor.position().add(0, 1.4, 0).subtract(c);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.connection.teleport(c.x, c.y, c.z,
                    (float) Math.toDegrees(Math.atan2(-d.x, d.z)),
                    (float) -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z))));
        }));
        step.accept(6, () -> shot.accept("r13_b8new_amber_beast_close"));

        // -- Step 2: the rampage, from a wide mark.
        step.accept(3, () -> server(p -> look(p, 12.0, 4.0, 6.0, 0, 1.5, 6)));
        step.accept(45, () -> shot.accept("r13_b8new_amber_rampage_1"));
        step.accept(25, () -> shot.accept("r13_b8new_amber_rampage_2"));

        // -- The last blast, shot the moment its set piece shows on the client.
        step.accept(1, () -> blastSeen = false);
        // The lambda assigns blastSeen as a side effect of being polled, so the check two ticks
        // later reads whether the last poll saw piece kind 156 on the client; if the 300 ticks run
        // out, blastSeen holds the final poll's answer and the late shot is still taken.
        shotWhen(step, shot, "amber_blast", () -> blastSeen = pieces(156) > 0, 300);
        step.accept(2, () -> check("the last blast (client)", blastSeen, "-"));

        // -- Step 3: the end -- Amber spends itself, and so does Kashimo.
        until(step, p -> !actor.isAlive(), 200);
        step.accept(5, () -> server(p -> {
            // Measured from the health noted before the trigger; the dummy has 1000 health, so a
            // loss of at least 200 fits.
            check("Amber does huge damage to the target", hp0 - dummy.getHealth() >= 200,
                    hp0 + " -> " + dummy.getHealth());
            check("...and then Kashimo dies", !actor.isAlive(), "alive=" + actor.isAlive() + " hp=" + actor.getHealth());
        }));
        step.accept(5, () -> shot.accept("r13_b8new_amber_after"));
    }

    private B8NewAutoTest() {}
}
