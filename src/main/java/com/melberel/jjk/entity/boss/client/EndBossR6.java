/*
 * Scripts an automated end-boss run as a queue of delayed steps: plan() hands each action to
 * EndBossAutoTest.step in order, mixing chat commands, screenshots, camera hover and look
 * settings, and callbacks run against the ServerLevel. findParts measures three body parts on the
 * server and publishes them through the volatile arrays. hoverBeside, clientMelee and the server
 * probes read those arrays later, so findParts must run before any of them. The probes report
 * through log lines tagged [EndBossR6] rather than by failing. ownerHealth carries the owner's
 * health from summonOwned to checkOwned.
 */
package com.melberel.jjk.entity.boss.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.boss.Ouroboros;
import com.melberel.jjk.entity.boss.OuroborosFight;
import com.melberel.jjk.entity.boss.OuroborosSegment;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.util.Aim;

import java.util.List;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.EnderDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * End-boss automated run: the tsunami, constellation and swallow phases watched from the
 * island, per-part hit probes from the player's side, the capture, an owned summon in a killed
 * fight, and a boss discarded directly.
 */
final class EndBossR6 {

    /** The ground spot on the main island the player is put on. */
    private static final Vec3 STAND = new Vec3(22.5, 0, 18.5);

    /** The crosshair probe: three parts, their entity ids, centres, half-widths and horizontal sides. */
    private static volatile int[] ids = new int[3];
    /**
     * findParts fills local arrays and then swaps each one in whole, so readers on another thread
     * see a finished array through the volatile reference. Until that happens every centres entry
     * is null, which hoverBeside checks before it uses the arrays.
     */
    private static volatile Vec3[] centres = new Vec3[3];
    private static volatile double[] halves = new double[3];
    private static volatile Vec3[] sides = new Vec3[3];
    /**
     * Indexed by part number 0 to 2, in the same order as the parts array built in findParts; it
     * names log lines and the probe screenshots.
     */
    private static final String[] PART = {"segment#8", "head", "tail"};
    /** The owner's health when the owned summon was spawned. */
    private static float ownerHealth;

    /**
     * Queues the whole run through EndBossAutoTest.step in the order listed. The labelled
     * fight-state checks further down put a step count of 300 at 15 s and 200 at 10 s, which is
     * game ticks at 20 a second, spent before the following step.
     */
    static void plan() {
        // Ten Shadows, survival effects and a sword.
        EndBossAutoTest.step(5, () -> EndBossAutoTest.cmd.accept("jjk technique @s ten_shadows"));
        EndBossAutoTest.step(5, () -> EndBossAutoTest.cmd.accept("effect give @s resistance 900 3 true"));
        EndBossAutoTest.step(5, () -> EndBossAutoTest.cmd.accept("effect give @s regeneration 900 3 true"));
        // The sharpness-5 sword is the main-hand weapon behind the vanilla attacks that
        // clientMelee makes later.
        EndBossAutoTest.step(5, () -> EndBossAutoTest.cmd.accept("item replace entity @s weapon.mainhand with minecraft:netherite_sword[minecraft:enchantments={\"minecraft:sharpness\":5}]"));

        // a fresh fight, watched from the island.
        EndBossAutoTest.step(40, () -> EndBossAutoTest.track = true);
        EndBossAutoTest.step(5, () -> EndBossAutoTest.cmd.accept("jjk endboss countdown"));
        EndBossAutoTest.step(5, () -> EndBossAutoTest.cmd.accept("jjk endboss skip 2"));
        // The player is placed on the island only after the fight has been started and advanced,
        // so that the first screenshot is taken from the ground spot.
        EndBossAutoTest.step(10, EndBossR6::standOnIsland);
        EndBossAutoTest.step(130, () -> EndBossAutoTest.shot.accept("r6_swim"));
        // the tsunami phase.
        EndBossAutoTest.step(5, () -> EndBossAutoTest.cmd.accept("jjk endboss phase tsunami"));
        EndBossAutoTest.step(32, () -> EndBossAutoTest.shot.accept("r6_tsunami_wind"));
        EndBossAutoTest.step(22, () -> EndBossAutoTest.shot.accept("r6_tsunami_slam"));
        EndBossAutoTest.step(14, () -> EndBossAutoTest.shot.accept("r6_tsunami_wave1"));
        EndBossAutoTest.step(18, () -> EndBossAutoTest.shot.accept("r6_tsunami_wave2"));
        EndBossAutoTest.step(18, () -> EndBossAutoTest.shot.accept("r6_tsunami_wave3"));
        EndBossAutoTest.step(60, () -> EndBossAutoTest.shot.accept("r6_tsunami_after"));
        // hover 20 blocks above the stand spot, looking down.
        EndBossAutoTest.step(5, EndBossR6::standOnIsland);
        // The heightmap lookup needs the level, so the hover point is computed inside a server
        // callback. For example, if the column's free surface is at y 61, the hover point is at y
        // 81.
        EndBossAutoTest.step(2, () -> EndBossAutoTest.server(level -> {
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.containing(STAND.x, 0, STAND.z));
            EndBossAutoTest.hover = new Vec3(STAND.x, top.getY() + 20, STAND.z);
        }));
        // hoverLook is {yaw, pitch}, and in Minecraft a positive pitch looks down, so 72 aims
        // steeply at the ground below the hover point.
        EndBossAutoTest.step(3, () -> EndBossAutoTest.hoverLook = new float[]{135f, 72f});
        // the constellation phase: the rift overhead, then the marks and the rain below.
        EndBossAutoTest.step(30, () -> EndBossAutoTest.cmd.accept("jjk endboss phase constellation"));
        EndBossAutoTest.step(24, () -> {
            // A pitch of -75 turns the view up toward the rift overhead, and the next step turns
            // it back down for the marks and the rain.
            EndBossAutoTest.hoverLook = new float[]{135f, -75f};
            EndBossAutoTest.shot.accept("r6_star_rift");
        });
        EndBossAutoTest.step(3, () -> EndBossAutoTest.hoverLook = new float[]{135f, 72f});
        EndBossAutoTest.step(12, () -> EndBossAutoTest.shot.accept("r6_star_marks"));
        EndBossAutoTest.step(10, () -> EndBossAutoTest.shot.accept("r6_star_rain1"));
        EndBossAutoTest.step(10, () -> EndBossAutoTest.shot.accept("r6_star_rain2"));
        EndBossAutoTest.step(10, () -> EndBossAutoTest.shot.accept("r6_star_rain3"));
        // Setting hoverLook to null clears the forced view before the player is put back on the
        // ground.
        EndBossAutoTest.step(5, () -> EndBossAutoTest.hoverLook = null);

        // The swallow phase: the rise, a third-person shot of the cracks, then a run of shots.
        EndBossAutoTest.step(60, EndBossR6::standOnIsland);
        EndBossAutoTest.step(5, () -> EndBossAutoTest.cmd.accept("jjk endboss phase swallow"));
        EndBossAutoTest.step(30, () -> EndBossAutoTest.shot.accept("r6_swallow_rise"));
        EndBossAutoTest.step(2, () -> {
            EndBossAutoTest.hoverLook = new float[]{135f, 40f};
            // The third-person view is used only for the cracks shot and is switched back to first
            // person two steps later, before the remaining shots and the crosshair probes.
            Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
        });
        EndBossAutoTest.step(10, () -> EndBossAutoTest.shot.accept("r6_swallow_cracks"));
        EndBossAutoTest.step(2, () -> {
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            EndBossAutoTest.hoverLook = null;
        });
        for (int i = 0; i < 6; i++) {
            // Each iteration makes a fresh effectively-final name for its lambda, giving shots
            // r6_swallow_a through r6_swallow_f, one every 8 ticks.
            String n = "r6_swallow_" + (char) ('a' + i);
            EndBossAutoTest.step(8, () -> EndBossAutoTest.shot.accept(n));
        }
        EndBossAutoTest.step(80, () -> EndBossAutoTest.shot.accept("r6_swallow_after"));

        // Limitless, and the boss put in the hold phase for the probes.
        EndBossAutoTest.step(5, () -> EndBossAutoTest.cmd.accept("jjk technique @s limitless"));
        EndBossAutoTest.step(5, () -> EndBossAutoTest.cmd.accept("jjk endboss phase hold"));
        // Tracking is switched off for the probe section and switched back on once the player is
        // returned to the ground.
        EndBossAutoTest.step(5, () -> EndBossAutoTest.track = false);

        // The body, probed per part (segment#8, head, tail): hover beside each one and swing at
        // whatever the player's crosshair is on.
        EndBossAutoTest.step(40, () -> EndBossAutoTest.server(EndBossR6::findParts));
        for (int k = 0; k < 3; k++) {
            // The loop index is copied into an effectively-final local so that each queued lambda
            // keeps its own part number.
            int part = k;
            EndBossAutoTest.step(2, () -> hoverBeside(part));
            // The 2-tick gap after hoverBeside lets the new view settle before clientMelee reads
            // whatever the crosshair is on.
            EndBossAutoTest.step(26, () -> clientMelee(part));
            EndBossAutoTest.step(4, () -> EndBossAutoTest.shot.accept("r6_probe_" + PART[part]));
        }

        // Back beside segment#8: an arrow, the Aim probes, a Black Flash and a Red cast at it.
        EndBossAutoTest.step(3, () -> hoverBeside(0));
        EndBossAutoTest.step(20, () -> EndBossAutoTest.server(EndBossR6::arrowAt));
        EndBossAutoTest.step(30, () -> EndBossAutoTest.server(EndBossR6::techniqueProbe));
        EndBossAutoTest.step(20, () -> EndBossAutoTest.server(EndBossR6::blackFlash));
        EndBossAutoTest.step(20, () -> EndBossAutoTest.server(EndBossR6::castRed));
        // hp reports -1 here if no boss is found.
        EndBossAutoTest.step(90, () -> EndBossAutoTest.server(level ->
                JJK.LOGGER.info("[EndBossR6] after the probe: boss hp {}", hp(level))));
        // back on the ground, tracking again.
        EndBossAutoTest.step(5, () -> {
            EndBossAutoTest.hover = null;
            EndBossAutoTest.hoverLook = null;
            EndBossAutoTest.track = true;
        });
        EndBossAutoTest.step(5, EndBossR6::standOnIsland);

        // The capture, filmed.
        EndBossAutoTest.step(20, () -> EndBossAutoTest.cmd.accept("jjk endboss phase circle"));
        EndBossAutoTest.step(5, () -> EndBossAutoTest.film = true);
        EndBossAutoTest.step(20, () -> EndBossAutoTest.cmd.accept("jjk endboss capture"));
        EndBossAutoTest.step(30, () -> EndBossAutoTest.shot.accept("r6_capture_death_1"));
        EndBossAutoTest.step(50, () -> EndBossAutoTest.shot.accept("r6_capture_death_2"));
        EndBossAutoTest.step(40, () -> EndBossAutoTest.shot.accept("r6_capture_implode"));
        EndBossAutoTest.step(50, () -> EndBossAutoTest.shot.accept("r6_capture_after"));

        // The fight state after the capture's death, then a shot of the podium.
        EndBossAutoTest.step(5, () -> EndBossAutoTest.film = false);
        // The 300-tick wait after this check is the 15 seconds that the next label refers to.
        EndBossAutoTest.step(300, () -> EndBossAutoTest.server(level ->
                fightState(level, "right after the capture's death")));
        EndBossAutoTest.step(5, () -> EndBossAutoTest.server(level ->
                fightState(level, "15 s later (must be: killed, no boss, no countdown)")));
        EndBossAutoTest.step(5, () -> EndBossAutoTest.end("tp @s 10 72 10 135 30"));
        EndBossAutoTest.step(40, () -> EndBossAutoTest.shot.accept("r6_capture_portal"));
        EndBossAutoTest.step(5, EndBossR6::standOnIsland);

        // An owned summon in a killed fight.
        EndBossAutoTest.step(200, () -> EndBossAutoTest.server(EndBossR6::summonOwned));
        EndBossAutoTest.step(5, () -> EndBossAutoTest.server(EndBossR6::checkOwned));
        EndBossAutoTest.step(5, () -> EndBossAutoTest.shot.accept("r6_owned"));

        // The owned summon is dismissed, then a new fight is started and its boss discarded directly.
        EndBossAutoTest.step(5, () -> EndBossAutoTest.server(level -> {
            // Every Ouroboros that is not yet removed is discarded, whether it is owned or not,
            // and the check that follows expects none to be left.
            for (Ouroboros o : level.getEntities(ModEntities.OUROBOROS.get(), e -> !e.isRemoved())) {
                o.discard();
            }
        }));
        EndBossAutoTest.step(20, () -> EndBossAutoTest.server(level ->
                fightState(level, "owned summon dismissed (must be: no boss, no stand-in)")));
        EndBossAutoTest.step(5, () -> EndBossAutoTest.cmd.accept("jjk endboss countdown"));
        EndBossAutoTest.step(5, () -> EndBossAutoTest.cmd.accept("jjk endboss skip 2"));
        EndBossAutoTest.step(140, () -> EndBossAutoTest.server(level -> {
            // OuroborosFight.boss may return null, and that case is logged as "none!" instead of
            // being discarded.
            Ouroboros b = OuroborosFight.boss(level);
            JJK.LOGGER.info("[EndBossR6] discarding the new boss directly: {}",
                    b == null ? "none!" : b.phaseName());
            if (b != null) {
                b.discard();
            }
        }));
        EndBossAutoTest.step(40, () -> EndBossAutoTest.shot.accept("r6_removed_death"));
        EndBossAutoTest.step(170, () -> EndBossAutoTest.server(level ->
                fightState(level, "after a discarded boss's stand-in death")));
        EndBossAutoTest.step(200, () -> EndBossAutoTest.server(level ->
                fightState(level, "10 s later (must be: killed, no boss, no countdown)")));
    }

    /** Puts the player on the ground at {@link #STAND}, at rest and with no fall distance. */
    private static void standOnIsland() {
        // hover is cleared before the teleport, so the ground spot is the only position given to
        // the player from here on.
        EndBossAutoTest.hover = null;
        EndBossAutoTest.server(level -> {
            // List.getFirst throws on an empty list, so this needs at least one connected player,
            // as does every helper below that looks the player up the same way.
            var sp = level.getServer().getPlayerList().getPlayers().getFirst();
            // The heightmap position is the first free block above the column's top
            // motion-blocking block, so teleporting to its y puts the player's feet on the
            // surface.
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    BlockPos.containing(STAND.x, 0, STAND.z));
            // An empty relative-flag set makes the coordinates and the rotation absolute: yaw 135
            // and a level pitch of 0.
            sp.teleportTo(level, STAND.x, top.getY(), STAND.z, Set.of(), 135f, 0f, false);
            // Clearing the velocity and the fall distance keeps motion or fall left over from
            // hovering from carrying over after the teleport.
            sp.setDeltaMovement(Vec3.ZERO);
            sp.resetFallDistance();
        });
    }

    /**
     * Returns -1 as a sentinel when there is no boss. Callers subtract two readings, so two -1
     * readings give a drop of 0.
     */
    private static float hp(ServerLevel level) {
        Ouroboros b = OuroborosFight.boss(level);
        return b == null ? -1 : b.getHealth();
    }

    /**
     * Logs the boss and every third segment (indices 0, 3, 6 and so on). It then measures segment
     * 8, the boss itself as the head, and the last segment as the tail. segs.get(8) throws if the
     * body has fewer than nine segments.
     */
    private static void findParts(ServerLevel level) {
        Ouroboros b = OuroborosFight.boss(level);
        if (b == null) {
            JJK.LOGGER.info("[EndBossR6] probe: no boss");
            return;
        }
        List<OuroborosSegment> segs = b.debugSegments();
        JJK.LOGGER.info("[EndBossR6] probe: boss {} hp {} box {} x {}; {} segments", b.phaseName(),
                (int) b.getHealth(), "%.1f".formatted(b.getBbWidth()),
                "%.1f".formatted(b.getBbHeight()), segs.size());
        for (int i = 0; i < segs.size(); i += 3) {
            OuroborosSegment s = segs.get(i);
            JJK.LOGGER.info("[EndBossR6]   segment {} box {} pickable={} alive={} health={}", i,
                    "%.2f".formatted(s.getBbWidth()), s.isPickable(), s.isAlive(), (int) s.getHealth());
        }
        LivingEntity[] parts = {segs.get(8), b, segs.getLast()};
        int[] id = new int[3];
        Vec3[] c = new Vec3[3];
        double[] h = new double[3];
        Vec3[] sd = new Vec3[3];
        for (int i = 0; i < 3; i++) {
            LivingEntity e = parts[i];
            id[i] = e.getId();
            c[i] = e.getBoundingBox().getCenter();
            h[i] = e.getBbWidth() / 2;
            // The side vector (cos yaw, 0, sin yaw) is perpendicular to Minecraft's facing vector
            // (-sin yaw, 0, cos yaw). For example, yaw 0 faces +z and gives the side (1, 0, 0).
            float yaw = e.getYRot() * Mth.DEG_TO_RAD;
            sd[i] = new Vec3(Mth.cos(yaw), 0, Mth.sin(yaw));
        }
        // Each array is published only after all three entries are filled.
        ids = id;
        centres = c;
        halves = h;
        sides = sd;
    }

    /** Hover the camera on the flank perpendicular to the part's facing, a pace clear of its side. */
    private static void hoverBeside(int part) {
        // Returns without moving the camera if findParts has not yet published, or returned early
        // because there was no boss.
        Vec3 c = centres[part];
        if (c == null) {
            return;
        }
        // The eye point sits 1.7 blocks beyond the part's side. With a half-width of 2, it is 3.7
        // blocks from the centre along the side vector.
        Vec3 eye = c.add(sides[part].scale(halves[part] + 1.7));
        // The eye point is lowered by a standing eye height of 1.62 to give the hover position.
        EndBossAutoTest.hover = eye.subtract(0, 1.62, 0);
        Vec3 d = c.subtract(eye);
        // Minecraft yaw is atan2(dz, dx) minus 90 degrees. With the eye on the +x side, d = (-3.7,
        // 0, 0), atan2 gives 180, and the yaw is 90, which faces -x toward the part.
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
        // The result is negated because Minecraft pitch is positive when looking down: an eye
        // above the centre gives a negative d.y and so a downward pitch.
        float pitch = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
        EndBossAutoTest.hoverLook = new float[]{yaw, pitch};
    }

    /** The player's own swing: the crosshair target, then the vanilla attack through the game mode. */
    private static void clientMelee(int part) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.gameMode == null) {
            return;
        }
        // Reads the client's own crosshair result, so the entity attacked is whatever the view
        // actually picks, which may not be the expected part. The logged expected id allows the
        // two to be compared.
        HitResult hit = mc.hitResult;
        Entity picked = hit instanceof EntityHitResult ehr ? ehr.getEntity() : null;
        JJK.LOGGER.info("[EndBossR6] crosshair on {}: {} (expected id {}), attack strength {}",
                PART[part], picked == null ? (hit == null ? null : hit.getType()) :
                        picked.getType().toShortString() + " id " + picked.getId(), ids[part],
                "%.2f".formatted(mc.player.getAttackStrengthScale(0.5f)));
        if (picked != null) {
            // Nothing is attacked when the crosshair is on a block or on nothing; only the hit
            // type is logged in that case.
            mc.gameMode.attack(mc.player, picked);
        }
    }

    @Nullable
    private static LivingEntity part(ServerLevel level, int i) {
        // Resolves the part by the id that findParts stored. It returns null if that entity is
        // gone or is not living, and also if the id is still the initial 0 and matches nothing.
        return level.getEntity(ids[i]) instanceof LivingEntity le ? le : null;
    }

    private static void arrowAt(ServerLevel level) {
        var sp = level.getServer().getPlayerList().getPlayers().getFirst();
        LivingEntity seg = part(level, 0);
        if (seg == null) {
            return;
        }
        Arrow arrow = new Arrow(level, sp, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
        Vec3 eye = sp.getEyePosition();
        arrow.setPos(eye.x, eye.y - 0.1, eye.z);
        Vec3 d = seg.getBoundingBox().getCenter().subtract(eye).normalize();
        // The arrow is aimed at the unit vector from the player's eye toward the segment's centre.
        // It is spawned 0.1 below the eye, and the comment on this line states its power and
        // accuracy.
        arrow.shoot(d.x, d.y, d.z, 3f, 0f);   // full power, no inaccuracy
        arrow.setCritArrow(true);
        level.addFreshEntity(arrow);
        // The health logged here is read in the same tick the arrow is spawned, before it can hit
        // anything; the damage shows up in later readings.
        JJK.LOGGER.info("[EndBossR6] arrow (full-power crit) fired at segment#8 (hp {})", (int) hp(level));
    }

    private static void techniqueProbe(ServerLevel level) {
        var sp = level.getServer().getPlayerList().getPlayers().getFirst();
        LivingEntity seg = part(level, 0);
        LivingEntity tail = part(level, 2);
        if (seg == null || tail == null) {
            return;
        }
        Vec3 c = seg.getBoundingBox().getCenter();
        List<LivingEntity> around = Aim.around(level, c, 4, sp);
        // Counts how many of the entities found within radius 4 of the segment's centre are
        // Ouroboros parts, against the total found.
        JJK.LOGGER.info("[EndBossR6] Aim.around(segment, 4) finds {} worm parts of {}: {}",
                around.stream().filter(e -> e instanceof OuroborosSegment || e instanceof Ouroboros).count(),
                around.size(), around.stream().map(e -> e.getType().toShortString()).toList());
        // The beam runs 30 blocks from the player's eye through the segment's centre, with a
        // radius of 0.5.
        List<LivingEntity> along = Aim.along(level, sp.getEyePosition(),
                sp.getEyePosition().add(c.subtract(sp.getEyePosition()).normalize().scale(30)), 0.5, sp);
        JJK.LOGGER.info("[EndBossR6] Aim.along(beam through the body) finds {}",
                along.stream().map(e -> e.getType().toShortString()).toList());
        LivingEntity aimed = Aim.entity(sp, 30);
        JJK.LOGGER.info("[EndBossR6] Aim.entity (technique lock-on) -> {}",
                aimed == null ? "nothing" : aimed.getType().toShortString());

        // The boss's health is read between calls in the same tick, so each logged drop is the
        // boss damage caused by one call. A call that hits a part without reducing the boss's
        // health shows -0.0.
        float h0 = hp(level);
        boolean a = Aim.technique(sp, seg, 40f);            // technique on a part
        float h1 = hp(level);
        boolean b = Aim.technique(sp, tail, 40f);           // again on the tail, same tick
        float h2 = hp(level);
        boolean c2 = Aim.melee(sp, tail, 12f);              // melee on the tail, same tick
        float h3 = hp(level);
        JJK.LOGGER.info("[EndBossR6] technique 40 on segment: {} (-{}); again on the tail same tick: {} (-{}); melee 12 on the tail same tick: {} (-{})",
                a, "%.1f".formatted(h0 - h1), b, "%.1f".formatted(h1 - h2),
                c2, "%.1f".formatted(h2 - h3));
    }

    private static void blackFlash(ServerLevel level) {
        var sp = level.getServer().getPlayerList().getPlayers().getFirst();
        LivingEntity seg = part(level, 0);
        if (seg == null) {
            return;
        }
        SorcererData d = SorcererManager.data(sp);
        float h0 = hp(level);
        // The Black Flash trigger turns a base of 16 into the boosted value, which is then dealt
        // through the same melee path that techniqueProbe uses.
        float boosted = BlackFlash.trigger(sp, d, seg, 16f);
        boolean ok = Aim.melee(sp, seg, boosted);
        JJK.LOGGER.info("[EndBossR6] Black Flash on segment#8: 16 -> {} raw, hit {} (-{} hp)",
                "%.1f".formatted(boosted), ok, "%.1f".formatted(h0 - hp(level)));
    }

    private static void castRed(ServerLevel level) {
        var sp = level.getServer().getPlayerList().getPlayers().getFirst();
        LivingEntity seg = part(level, 0);
        SorcererData d = SorcererManager.data(sp);
        CursedTechnique t = d.technique();
        // m is null when the player has no technique or the technique has no "red" move, and then
        // nothing is cast.
        Move m = t == null ? null : t.move("red");
        // The CE logged here is the value before the refill below.
        JJK.LOGGER.info("[EndBossR6] casting Red at segment#8 (hp {}, ce {})", (int) hp(level), (int) d.ce());
        if (m != null && seg != null) {
            // The CE is filled to its maximum so that the cast is attempted with a full pool.
            d.setCe(d.maxCe());
            Casting.press(sp, d, MoveRef.of(t, m), seg);
        }
    }

    private static void fightState(ServerLevel level, String when) {
        EnderDragonFight f = level.getDragonFight();
        // The block just below the MOTION_BLOCKING surface at the podium column is logged as the
        // podium's top block.
        BlockState egg = level.getBlockState(level.getHeightmapPos(
                Heightmap.Types.MOTION_BLOCKING, EnderDragonFight.getPodiumLocation(BlockPos.ZERO)).below());
        var all = level.getEntities(ModEntities.OUROBOROS.get(), e -> !e.isRemoved());
        JJK.LOGGER.info("[EndBossR6] fight {}: killed={} previouslyKilled={} countdown={} bosses={} segments={} podium top={}",
                when, OuroborosFight.debugKilled(level),
                f != null && f.hasPreviouslyKilledDragon(), OuroborosFight.debugCountdown(level),
                all.stream().map(o -> o.phaseName() + (o.owned() ? "(owned)" : "")).toList(),
                level.getEntities(ModEntities.OUROBOROS_SEGMENT.get(), x -> true).size(), egg);
    }

    /**
     * Spawns an owned Ouroboros 6 blocks east of and 4 blocks above the player, and a zombie 14
     * west and 6 north of the player. It then records the player's health at that moment.
     */
    private static void summonOwned(ServerLevel level) {
        var sp = level.getServer().getPlayerList().getPlayers().getFirst();
        var o = ModEntities.OUROBOROS.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (o == null) {
            return;
        }
        o.setPos(sp.getX() + 6, sp.getY() + 4, sp.getZ());
        // The owner is set before the entity is added to the level.
        Minions.setOwner(o, sp);
        level.addFreshEntity(o);
        var z = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        if (z != null) {
            z.setPos(sp.getX() - 14, sp.getY(), sp.getZ() - 6);
            level.addFreshEntity(z);
        }
        ownerHealth = sp.getHealth();
        JJK.LOGGER.info("[EndBossR6] summoned an owned Ouroboros (fightBoss must stay false) + a zombie for it to fight; owner hp {}",
                ownerHealth);
    }

    private static void checkOwned(ServerLevel level) {
        var sp = level.getServer().getPlayerList().getPlayers().getFirst();
        // Logs every Ouroboros still present, not just owned ones, so a stray fight boss would
        // also be listed here.
        for (Ouroboros o : level.getEntities(ModEntities.OUROBOROS.get(), e -> !e.isRemoved())) {
            JJK.LOGGER.info("[EndBossR6] owned summon: owned={} phase={} hp={} at {}",
                    o.owned(), o.phaseName(), (int) o.getHealth(), o.blockPosition().toShortString());
        }
        var zs = level.getEntities(EntityTypes.ZOMBIE, z -> true);
        JJK.LOGGER.info("[EndBossR6] owner hp {} -> {} (lowest seen); zombies left alive {}",
                ownerHealth, sp.getHealth(), zs.stream().filter(Entity::isAlive).count());
        fightState(level, "with an owned summon out (must be: still killed, countdown 0)");
    }

    /**
     * The constructor is private because the class is used only through its static methods.
     */
    private EndBossR6() {
    }
}
