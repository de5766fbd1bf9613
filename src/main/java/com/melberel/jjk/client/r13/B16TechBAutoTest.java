/*
 * Scripted in-game checks and screen captures, queued through a step scheduler: each section hands
 * `step` a number and an action, and hands `shot` a capture name at the moments an image is
 * wanted. Both plans run setup first, then their sections in a fixed order, then done, which logs
 * the running pass and fail totals. Sections share state only through the static map V and the
 * static counters, so a later step reads entities, baselines and flags that an earlier step
 * stored. World work runs inside server(...), which delegates to D10TechAutoTest; client work such
 * as the HUD toggle goes through Minecraft.execute.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.util.Aim;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Automated checks and captures for curse Target, Rika and Pure Love, the
 * scripted beam clash, Takaba's gags, Garuda, and the shrine slashes with
 * Granite Blast.
 */
public final class B16TechBAutoTest {
    private B16TechBAutoTest() {}

    /**
     * Running totals shared by every section of both plans; nothing here resets them, so a plan2
     * run after plan in the same session logs cumulative counts.
     */
    static int pass, fail;

    /**
     * Counts the outcome and logs one PASS or FAIL line; the detail is only written to the log and
     * never affects the result.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void server(Consumer<ServerPlayer> r) { D10TechAutoTest.server(r); }
    static Vec3 at(double dx, double dy, double dz) { return D10TechAutoTest.at(dx, dy, dz); }

    /**
     * Unchecked cast of a V entry: a missing key gives null, and a wrong type fails only where the
     * value is used, as a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(String k) { return (T) V.get(k); }

    /**
     * Shared scratch store. Keys such as "husk" are reused by several sections, so each section
     * overwrites the entry left by the previous one.
     */
    static final Map<String, Object> V = new HashMap<>();

    static void setup(BiConsumer<Integer, Runnable> step) {
        // The static flag keeps the tick listener from being registered twice when both plans run,
        // which would double every tick callback.
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }
        // Empty action: only a pause before the world is prepared.
        step.accept(100, () -> { });
        step.accept(30, () -> server(p -> {
            // Anchors all later offsets four blocks above the reset position, or above the
            // player's block when no reset position is set; R5AutoTest gets the same base so its
            // helpers agree on the origin.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null
                    ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = D10TechAutoTest.base;
            B14FxbAutoTest.ground(p);
            // Fixed noon, clear weather, no time advance and no natural spawns keep captures
            // comparable and stop stray mobs from becoming targets.
            for (String c : List.of("time set noon", "gamerule advance_time false",
                    "gamerule spawn_mobs false", "weather clear", "difficulty normal",
                    "gamerule send_command_feedback false",
                    "gamerule mob_griefing true", "effect clear @s"))
                D10TechAutoTest.run(p, c);
            com.melberel.jjk.speech.Speech.chatterOn = false;
            // The sorcerer profile is set field by field and synced only once, after all setters,
            // so the client receives the finished state.
            SorcererData d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setLevel(45);
            d.setFingers(0);
            com.melberel.jjk.sorcerer.SorcererManager.sync(p);
            // The HUD off for the captures.
            var mc = net.minecraft.client.Minecraft.getInstance();
            // Runs on the client thread; toggling only when the HUD is visible makes repeated
            // setups leave it hidden instead of flipping it back on.
            mc.execute(() -> {
                if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            });
        }));
    }

    /**
     * Releases the camera watch and logs the totals under the plan's key.
     */
    static void done(BiConsumer<Integer, Runnable> step, String key) {
        step.accept(5, () -> { D10TechAutoTest.unwatch();
            JJK.LOGGER.info("[R13] {} DONE pass={} fail={}", key, pass, fail); });
    }

    /**
     * First run: static math checks, curse targeting, Rika with Pure Love, then the scripted beam
     * clash.
     */
    public static void plan(BiConsumer<Integer, Runnable> step,
            Consumer<String> command, Consumer<String> shot) {
        setup(step);
        statics(step);
        curseTarget(step);
        rika(step, shot);
        beamClash(step, shot);
        done(step, "b16_techB");
    }

    /**
     * Second run: Takaba's gags, Rika again, Garuda, then the shrine slashes and Granite Blast;
     * rika is reused unchanged from the first plan.
     */
    public static void plan2(BiConsumer<Integer, Runnable> step,
            Consumer<String> command, Consumer<String> shot) {
        setup(step);
        takaba(step, shot);
        rika(step, shot);
        garuda(step, shot);
        slashes(step, shot);
        done(step, "b16_techB2");
    }

    /**
     * Pure checks of defaults and geometry that need no entities, all in one action.
     */
    static void statics(BiConsumer<Integer, Runnable> step) {
        step.accept(2, () -> {
            check("17.13 Granite Blast rolls from fingers by default",
                    com.melberel.jjk.sorcerer.TechniqueRoll.allowed("granite_blast"),
                    "");
            check("17.13 Contract Re-creation rolls from fingers by default",
                    com.melberel.jjk.sorcerer.TechniqueRoll.allowed(
                            "contract_repossession"), "");
            // Compared with a 1e-6 tolerance rather than by equality, since the roam factor is a
            // double.
            check("16.7 curses roam 3x further by default",
                    Math.abs(com.melberel.jjk.entity.Minions.roam() - 3.0) < 1e-6,
                    com.melberel.jjk.entity.Minions.roam());
            // The closest points between two beam segments.
            net.minecraft.world.phys.Vec3[] q = com.melberel.jjk.technique
                    .BeamClash.closest(new net.minecraft.world.phys.Vec3(0, 0, 0),
                            new net.minecraft.world.phys.Vec3(0, 0, 10),
                            new net.minecraft.world.phys.Vec3(1, 0, 10),
                            new net.minecraft.world.phys.Vec3(1, 0, 0));
            // Segment A runs along z from 0 to 10 at x=0, and segment B runs the same span at x=1
            // in the opposite direction. Parallel segments have many closest pairs, so only their
            // distance, 1, is checked.
            check("16.27 BeamClash.closest: parallel segments 1 apart",
                    Math.abs(q[0].distanceTo(q[1]) - 1.0) < 1e-6,
                    q[0] + " " + q[1]);
            net.minecraft.world.phys.Vec3[] x = com.melberel.jjk.technique
                    .BeamClash.closest(new net.minecraft.world.phys.Vec3(-5, 0, 0),
                            new net.minecraft.world.phys.Vec3(5, 0, 0),
                            new net.minecraft.world.phys.Vec3(0, -5, 3),
                            new net.minecraft.world.phys.Vec3(0, 5, 3));
            // One segment runs along x from -5 to 5 through the origin, and the other runs along y
            // at z=3. The closest points are (0,0,0) and (0,0,3), so the check wants distance 3
            // and the first result at the origin.
            check("16.27 BeamClash.closest: crossing segments 3 apart",
                    Math.abs(x[0].distanceTo(x[1]) - 3.0) < 1e-6
                            && x[0].length() < 1e-6, x[0] + " " + x[1]);
        });
    }

    // ---- Target ----------------------------------------------------------

    static com.melberel.jjk.entity.curse.CursedSpirit curse(
            ServerPlayer p, double dx, double dz) {
        // Builds a grub spirit at an offset from base. It is made persistent so it cannot despawn
        // mid-test, and it is owned by the player before it joins the level.
        com.melberel.jjk.entity.curse.CursedSpirit cs =

                ModEntities.spirit(com.melberel.jjk.entity.curse.SpiritKind.GRUB)
                        .create(p.level(), EntitySpawnReason.COMMAND);
        Vec3 v = at(dx, 0, dz);
        cs.snapTo(v.x, v.y, v.z, 0, 0);
        cs.setPersistenceRequired();
        com.melberel.jjk.entity.Minions.setOwner(cs, p);
        p.level().addFreshEntity(cs);
        return cs;
    }

    /**
     * Four stages, run in order: mark with one curse out, spawn a second, remove the target, then
     * check that the mark has cleared.
     */
    static void curseTarget(BiConsumer<Integer, Runnable> step) {
        // Two curses go for the mark: one summoned before it, one after.
        step.accept(5, () -> server(p -> {
            D10TechAutoTest.stand(p, "curse_manipulation", 0, 0, 0,
                    at(0, 1, 12));
            Mob husk = D10TechAutoTest.mob(p, EntityTypes.HUSK,
                    0, 12, 400, false);
            V.put("husk", husk);
            V.put("c1", curse(p, 2, 1));
            // The mark is placed while c1 already exists, so the next check tests retargeting of
            // an existing curse.
            B14FxbAutoTest.press(p, "curse_manipulation/target", husk);
        }));
        step.accept(10, () -> { });
        step.accept(20, () -> server(p -> {
            Mob husk = get("husk");
            com.melberel.jjk.entity.curse.CursedSpirit c1 = get("c1");
            check("16.7 Target: a curse already out goes for the marked one",
                    c1.getTarget() == husk, c1.getTarget());
            // c2 is created only after marking; its target is read one step later.
            V.put("c2", curse(p, -2, 1));
        }));
        step.accept(20, () -> server(p -> {
            Mob husk = get("husk");
            com.melberel.jjk.entity.curse.CursedSpirit c2 = get("c2");
            check("16.7 Target: a curse summoned after marking goes for it too",
                    c2.getTarget() == husk, c2.getTarget());
            // Removing the husk here is what the next stage's "mark fades" check depends on.
            husk.discard();
        }));
        step.accept(10, () -> server(p -> {
            com.melberel.jjk.entity.curse.CursedSpirit c1 = get("c1");
            // Both the player's mark and c1's target must be cleared, not just one of them.
            check("16.7 the mark fades once the target is gone",
                    com.melberel.jjk.entity.Minions.marked(p) == null
                            && c1.getTarget() == null, c1.getTarget());
            c1.discard();
            ((com.melberel.jjk.entity.curse.CursedSpirit) get("c2")).discard();
        }));
    }

    // ---- Rika and Pure Love, with the real ring ----------------------------

    static void rika(BiConsumer<Integer, Runnable> step,
            Consumer<String> shot) {
        step.accept(5, () -> server(p -> {
            B14FxbAutoTest.ground(p);
            D10TechAutoTest.stand(p, "copy", 0, 0, 0, at(0, 1, 16));
            com.melberel.jjk.sorcerer.SorcererManager.data(p).setInfiniteCe(true);
            // The real ring into a curios slot (or, without Curios, the
            // off-hand).
            com.melberel.jjk.compat.CuriosCompat.takeAll(p,
                    com.melberel.jjk.technique.copy.RikaRing.RING.get());
            ItemStack ring = new ItemStack(
                    com.melberel.jjk.technique.copy.RikaRing.RING.get());
            boolean eq = com.melberel.jjk.compat.CuriosCompat.equipEmpty(p,
                    "rika_ring", ring.copy());
            if (!eq) p.setItemSlot(EquipmentSlot.OFFHAND, ring);
            JJK.LOGGER.info("[R13] ring: curios {} equipped {}",
                    com.melberel.jjk.compat.CuriosCompat.loaded(), eq);
            V.put("husk", D10TechAutoTest.mob(p, EntityTypes.HUSK,
                    0, 16, 2000, false));
        }));
        step.accept(12, () -> { });
        // Summon her, and give Pure Love a charge before the cameras roll.
        step.accept(30, () -> server(p -> {
            B14FxbAutoTest.press(p, "rika/rika", null);
            B14FxbAutoTest.holdAim(p, 300);
        }));
        step.accept(40, () -> server(p -> {
            // Takes the first shikigami within 12 blocks of the player. If none is found, rika is
            // null and the check reports -1.
            var rika = p.level().getEntitiesOfClass(
                    com.melberel.jjk.entity.shikigami.Shikigami.class,
                    p.getBoundingBox().inflate(12)).stream().findFirst()
                    .orElse(null);
            check("16.8 Rika has 750 health",
                    rika != null && Math.abs(rika.getMaxHealth() - 750f) < .5f,
                    rika == null ? -1f : rika.getMaxHealth());
            V.put("rika", rika);
            // Cleared so the polling loop below reacts only to the origin recorded by this cast.
            com.melberel.jjk.technique.copy.RikaTechnique.lastPureLoveFrom = null;
            B14FxbAutoTest.press(p, "rika/pure_love", get("husk"));
            D10TechAutoTest.watch(p, 100, 7.0, 2.0);
        }));
        step.accept(60, () -> shot.accept("r16b_purelove_charge"));
        // The charge has to leave from the user's hand.
        for (int i = 0; i < 40; i++) step.accept(1, () -> {
            if (!V.containsKey("plShot")
                    && com.melberel.jjk.technique.copy
                    .RikaTechnique.lastPureLoveFrom != null) {
                V.put("plShot", true);
                server(p -> {
                    Vec3 hand = Aim.hand(p, true);
                    Vec3 from = com.melberel.jjk.technique.copy
                            .RikaTechnique.lastPureLoveFrom;
                    var rika = get("rika");
                    // Passes when the beam origin lies within 1.3 blocks of the hand and, if Rika
                    // exists, more than 1.5 blocks from her eyes.
                    check("16.8 Pure Love pours from the user's hand, not Rika",
                            from.distanceTo(hand) < 1.3 && (rika == null
                                    || from.distanceTo(
                                    ((Mob) rika).getEyePosition()) > 1.5),
                            "hand %.2f, rika %.2f".formatted(
                                    from.distanceTo(hand),
                                    rika == null ? -1.0
                                            : from.distanceTo(
                                            ((Mob) rika)
                                                    .getEyePosition())));
                });
            }
        });
        step.accept(4, () -> shot.accept("r16b_purelove_fire"));
        step.accept(40, () -> check("16.8 Pure Love fired",
                V.containsKey("plShot"), ""));
        // Rika frozen in place for the close-ups.
        step.accept(5, () -> server(p -> {
            Mob rika = get("rika");
            // Every later Rika step tolerates a missing Rika instead of throwing.
            if (rika == null) return;
            // With AI off she keeps the pose and rotations set below for all three close-ups.
            rika.setNoAi(true);
            Vec3 v = at(0, 0, 6);
            rika.snapTo(v.x, v.y, v.z, 180f, 0f);
            rika.setYHeadRot(180f);
            rika.setYBodyRot(180f);
            D10TechAutoTest.watch(rika, 0, 7.5, 4.0);
        }));
        // At full health.
        step.accept(20, () -> shot.accept("r16b_rika_full"));
        // ...and hurt.
        step.accept(2, () -> server(p -> {
            Mob rika = get("rika");
            // 300 of her 750 maximum, leaving her at 40% health for the "hurt" capture.
            if (rika != null) rika.setHealth(300f);
        }));
        step.accept(20, () -> shot.accept("r16b_rika_eye"));
        // From the side.
        step.accept(1, () -> D10TechAutoTest.watch(
                (LivingEntity) get("rika"), 35, 6.0, 4.6));
        step.accept(10, () -> shot.accept("r16b_rika_eye_side"));
        // Dismiss her and clean up.
        step.accept(5, () -> server(p -> {
            // A second press of the summon ability follows; infinite cursed energy is turned off
            // so later sections start without it.
            B14FxbAutoTest.press(p, "rika/rika", null);
            com.melberel.jjk.sorcerer.SorcererManager.data(p).setInfiniteCe(false);
            ((Mob) get("husk")).discard();
        }));
    }

    // ---- the scripted beam clash ------------------------------------------

    static void beamClash(BiConsumer<Integer, Runnable> step,
            Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            B14FxbAutoTest.ground(p);
            // Spectator mode keeps the player out of the fight and out of the beams.
            p.setGameMode(GameType.SPECTATOR);
            com.melberel.jjk.entity.npc.SorcererNpc yuta =
                    D10TechAutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.YUTA,
                            -1, -13);
            com.melberel.jjk.entity.npc.SorcererNpc ryu =
                    D10TechAutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.RYU,
                            1, 13);
            // Each fighter is turned toward the other, with body, head and yaw matching, and its
            // cooldowns are cleared so the scripted fight can cast at once.
            for (com.melberel.jjk.entity.npc.SorcererNpc n : new com.melberel.jjk.entity.npc.SorcererNpc[]{yuta, ryu}) {
                LivingEntity o = n == yuta ? ryu : yuta;
                float yaw = D10TechAutoTest.yawTo(n.position(), o.position());
                n.snapTo(n.getX(), n.getY(), n.getZ(), yaw, 0);
                n.setYHeadRot(yaw);
                n.setYBodyRot(yaw);
                n.getData(com.melberel.jjk.registry.ModAttachments.SORCERER)
                        .clearCooldowns();
            }
            V.put("yuta", yuta);
            V.put("ryu", ryu);
            // Baseline of the global clash counter; only clashes above it count as this fight's.
            V.put("clash0", com.melberel.jjk.technique.BeamClash.clashes);
            // A fixed point on the line between them for the camera.
            net.minecraft.world.entity.decoration.ArmorStand mark =
                    EntityTypes.ARMOR_STAND.create(p.level(),
                            EntitySpawnReason.COMMAND);
            Vec3 mid = at(0, 0, 0);
            mark.snapTo(mid.x, mid.y, mid.z, 0, 0);
            mark.setInvisible(true);
            mark.setNoGravity(true);
            p.level().addFreshEntity(mark);
            V.put("mark", mark);
            // The camera watches the anchor rather than either fighter.
            D10TechAutoTest.watch(mark, 90, 24.0, 2.5);
        }));
        // The fight starts.
        step.accept(30, () -> server(p ->
                com.melberel.jjk.entity.npc.SendaiColony.beamClash(
                        get("yuta"), get("ryu"))));
        // Wait for the beams to lock, then count ticks for the shots.
        for (int i = 0; i < 320; i++) {
            step.accept(1, () -> {
                // Fires once, on the first tick the counter passes the baseline. It logs a pass
                // with the last clash point and starts the shotAt counter at 0.
                if (!V.containsKey("clashed") && com.melberel.jjk.technique.BeamClash.clashes
                        > (int) V.get("clash0")) {
                    V.put("clashed", true);
                    check("16.27 the scripted Yuta vs Ryu beam clash: "
                                    + "Pure Love and Granite Blast lock together",
                            true, com.melberel.jjk.technique.BeamClash.lastPoint);
                    V.put("shotAt", 0);
                }
            });
            // The locked beams, early and later on.
            step.accept(0, () -> {
                // The frame counter advances once per loop pass after the lock. If the lock is
                // seen in pass n, the zero-delay step in that same pass moves it from 0 to 1, so
                // the early shot falls six passes later and the late shot sixteen.
                Object a = V.get("shotAt");
                if (a instanceof Integer k && k >= 0) {
                    V.put("shotAt", k + 1);
                    if (k == 6) shot.accept("r16b_clash");
                    if (k == 16) shot.accept("r16b_clash_late");
                }
            });
        }
        // The logged detail is how many clashes happened since the baseline.
        step.accept(1, () -> check("16.27 the beams clashed",
                V.containsKey("clashed"),
                com.melberel.jjk.technique.BeamClash.clashes - (int) V.get("clash0")));
        step.accept(1, () -> shot.accept("r16b_clash_after"));
        step.accept(5, () -> server(p -> {
            ((com.melberel.jjk.entity.npc.SorcererNpc) get("yuta")).discard();
            ((com.melberel.jjk.entity.npc.SorcererNpc) get("ryu")).discard();
            ((net.minecraft.world.entity.Entity) get("mark")).discard();
            // Cleanup removes both fighters and the camera anchor before survival mode returns.
            p.setGameMode(GameType.SURVIVAL);
        }));
    }

    // ---- Takaba: doors and anvils -------------------------------------------

    static boolean door(net.minecraft.server.level.ServerLevel l,
            net.minecraft.core.BlockPos p) {
        // True only when the block at that position is an iron door; any other block, including
        // air, is false.
        return l.getBlockState(p).is(net.minecraft.world.level.block.Blocks.IRON_DOOR);
    }

    static void takaba(BiConsumer<Integer, Runnable> step,
            Consumer<String> shot) {
        // Gag 1: the door trap closes round the target.
        step.accept(5, () -> server(p -> {
            D10TechAutoTest.stand(p, "comedian", 0, 0, 0, at(0, 1, 5));
            Mob husk = D10TechAutoTest.mob(p, EntityTypes.HUSK,
                    .3, 5.2, 200, false);
            V.put("husk", husk);
            com.melberel.jjk.technique.npconly.ComedianTechnique.nextGag = 1;
            B14FxbAutoTest.press(p, "comedian/gag", husk);
            D10TechAutoTest.watch(husk, 150, 5.0, 2.4);
        }));
        step.accept(10, () -> server(p -> {
            Mob husk = get("husk");
            net.minecraft.core.BlockPos b = husk.blockPosition();
            int doors = 0;
            // Counts the horizontal sides where both the lower and upper halves of a door stand,
            // so a full trap gives 4.
            for (net.minecraft.core.Direction d
                    : net.minecraft.core.Direction.Plane.HORIZONTAL)
                if (door(p.level(), b.relative(d))
                        && door(p.level(), b.relative(d).above())) doors++;
            check("16.11 the door trap: four iron doors snap shut round the target",
                    com.melberel.jjk.technique.npconly.ComedianTechnique.lastGag == 1
                            && doors == 4, doors);
        }));
        step.accept(100, () -> shot.accept("r16b_takaba_doortrap"));
        step.accept(5, () -> server(p -> {
            Mob husk = get("husk");
            net.minecraft.core.BlockPos b = husk.blockPosition();
            int doors = 0;
            for (net.minecraft.core.Direction d
                    : net.minecraft.core.Direction.Plane.HORIZONTAL)
                if (door(p.level(), b.relative(d))) doors++;
            check("16.11 ...and they're gone once the joke's over",
                    doors == 0, doors);
            // Health goes back to 200 so anvil damage shows up as a drop below it. nextGag 0
            // forces the anvil, and clearing cooldowns lets the second press go through.
            husk.setHealth(200);
            com.melberel.jjk.technique.npconly.ComedianTechnique.nextGag = 0;
            com.melberel.jjk.sorcerer.SorcererManager.data(p).clearCooldowns();
            B14FxbAutoTest.press(p, "comedian/gag", husk);
        }));
        // Gag 0: the anvil has to hurt and leave no block behind.
        step.accept(12, () -> shot.accept("r16b_takaba_anvil"));
        step.accept(30, () -> server(p -> {
            Mob husk = get("husk");
            int anvils = 0;
            // Scans the inclusive box from (-3,-2,-3) to (+3,+6,+3) around the husk, 7 by 9 by 7,
            // or 441 positions, for any leftover anvil.
            for (net.minecraft.core.BlockPos q : net.minecraft.core.BlockPos
                    .betweenClosed(husk.blockPosition().offset(-3, -2, -3),
                            husk.blockPosition().offset(3, 6, 3)))
                if (p.level().getBlockState(q).is(
                        net.minecraft.world.level.block.Blocks.ANVIL)) anvils++;
            // The check needs all three: the anvil gag actually ran, the husk lost health, and no
            // anvil block remains.
            check("16.11 the anvil lands on the head (hurts) and never stays as a block",
                    com.melberel.jjk.technique.npconly.ComedianTechnique.lastGag == 0
                            && husk.getHealth() < 200 && anvils == 0,
                    husk.getHealth() + " hp, " + anvils + " anvils");
            husk.discard();
        }));
    }

    // ---- Garuda ------------------------------------------------------------

    static void garuda(BiConsumer<Integer, Runnable> step,
            Consumer<String> shot) {
        step.accept(5, () -> server(p -> {
            D10TechAutoTest.stand(p, "star_rage", 0, 0, 0, at(0, 1.4, 10));
            // Garuda is summoned before the view switches to first person.
            B14FxbAutoTest.press(p, "star_rage/garuda", null);
        }));
        // In first person Garuda must be culled for its own user.
        step.accept(1, B14FxbAutoTest::fp);
        // Baseline of the culled counter, taken after the switch to first person has had time to
        // settle.
        step.accept(25, () -> V.put("cull0",
                com.melberel.jjk.client.fx.SetPieceFx.garudaCulled));
        step.accept(10, () -> {
            // Passes when the counter grew by at least 110 between the baseline and this step; the
            // growth itself is logged as detail.
            check("16.20 Garuda isn't drawn for its own user in first person",
                    com.melberel.jjk.client.fx.SetPieceFx.garudaCulled
                            - (int) V.get("cull0") >= 110,
                    com.melberel.jjk.client.fx.SetPieceFx.garudaCulled
                            - (int) V.get("cull0"));
            shot.accept("r16b_garuda_fp");
        });
        // ...then from outside, wide.
        step.accept(1, () -> server(p -> D10TechAutoTest.watch(p, 150, 4.0, 1.7)));
        step.accept(12, () -> shot.accept("r16b_garuda_tp"));
        // ...and close.
        step.accept(1, () -> server(p -> D10TechAutoTest.watch(p, 60, 2.6, 2.0)));
        step.accept(10, () -> shot.accept("r16b_garuda_tp_close"));
        // The same ability is pressed again, matching the summon, before the next section.
        step.accept(1, () -> server(p ->
                B14FxbAutoTest.press(p, "star_rage/garuda", null)));
    }

    // ---- Cleave, Dismantle and Granite Blast ------------------------------

    static void slashes(BiConsumer<Integer, Runnable> step,
            Consumer<String> shot) {
        step.accept(5, () -> server(p -> {
            D10TechAutoTest.stand(p, "shrine", 0, 0, 0, at(0, 1, 4));
            // Infinite cursed energy lets Cleave and then Dismantle cast without running dry.
            com.melberel.jjk.sorcerer.SorcererManager.data(p).setInfiniteCe(true);
            Mob husk = D10TechAutoTest.mob(p, EntityTypes.HUSK,
                    0, 4, 2000, false);
            V.put("husk", husk);
            D10TechAutoTest.watch(husk, 120, 5.0, 1.6);
            B14FxbAutoTest.press(p, "shrine/cleave", husk);
        }));
        step.accept(9, () -> shot.accept("r16b_cleave"));
        // Cleave, then one Dismantle.
        step.accept(30, () -> server(p ->
                B14FxbAutoTest.press(p, "shrine/dismantle", get("husk"))));
        step.accept(5, () -> shot.accept("r16b_dismantle"));
        // Granite Blast on fresh ground against a fresh husk.
        step.accept(20, () -> server(p -> {
            ((Mob) get("husk")).discard();
            B14FxbAutoTest.ground(p);
            D10TechAutoTest.stand(p, "granite_blast", 0, 0, 0, at(0, 1.2, 14));
            com.melberel.jjk.sorcerer.SorcererManager.data(p).setInfiniteCe(true);
            V.put("husk", D10TechAutoTest.mob(p, EntityTypes.HUSK,
                    0, 14, 2000, false));
            B14FxbAutoTest.press(p, "granite_blast/granite_blast",
                    get("husk"));
            B14FxbAutoTest.holdAim(p, 200);
            D10TechAutoTest.watch(p, 100, 7.0, 2.2);
        }));
        B14FxbAutoTest.whenSeen(step, 70, 146, Map.of(
                5, () -> shot.accept("r16b_granite_side")));
        step.accept(30, () -> server(p -> {
            Mob husk = get("husk");
            // 1940 is 60 below the 2000 given when spawning this husk, so the check wants more
            // than 60 damage from the blast.
            check("16.10 Granite Blast hits harder (well over the old 26 + 6s)",
                    husk.getHealth() < 1940f, husk.getHealth());
            husk.discard();
            // Infinite cursed energy is switched off again, so it does not carry into later runs.
            com.melberel.jjk.sorcerer.SorcererManager.data(p).setInfiniteCe(false);
        }));
    }
}
