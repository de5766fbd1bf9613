/*
 * Scripts a client-side test of the Ice Formation technique by queuing timed steps through a
 * supplied step sink. The steps run setup commands, a passive check on a pond stage, then one
 * 64-block lane per move, an RCT check, and finally a spawned Uraume fight that is logged
 * repeatedly. plan only queues lambdas; work that needs world state is handed to the integrated
 * server thread through server(). SPAWNED holds the current lane's entities and is emptied by
 * clear() before each lane. yaw, pitch and lock are set by view() and reapplied every client tick
 * by tick().
 */
package com.melberel.jjk.technique.iceformation.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.iceformation.IceBuild;
import com.melberel.jjk.technique.iceformation.IceTrap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Verifies the Ice Formation build and moves, then has Uraume fight. */
public final class UraumeAutoTest {

    /**
     * Receives a delay and an action. Every scheduled piece of work goes through it, so the order
     * of calls in plan is the order in which the steps run.
     */
    private static BiConsumer<Integer, Runnable> step;
    /**
     * Takes the name of a screenshot to capture.
     */
    private static Consumer<String> shot;
    /**
     * Takes a command string, written without a leading slash.
     */
    private static Consumer<String> command;
    /** Everything the verifier spawned this run. */
    private static final List<Entity> SPAWNED = new ArrayList<>();

    /**
     * Target rotation that tick() forces onto the player while lock is true.
     */
    private static float yaw;
    private static float pitch;
    /**
     * Set by each view() call and cleared only in the last step queued by plan.
     */
    private static boolean lock;

    /** Rows this far apart in x. */
    private static final int LANE = 64;

    /** Moves that were on cooldown at the last look, so the log shows only new casts. */
    private static final Set<String> SEEN = new HashSet<>();

    /**
     * Each call registers another tick listener and queues the whole script again, so it is meant
     * to be called once.
     */
    public static void plan(BiConsumer<Integer, Runnable> stepSink,
                            Consumer<String> commandSink,
                            Consumer<String> shotSink) {
        step = stepSink;
        shot = shotSink;
        command = commandSink;
        // Set immediately rather than through a step, so it is already in place before any queued
        // step runs.
        System.setProperty("jjk.autotest", "true");
        NeoForge.EVENT_BUS.addListener(UraumeAutoTest::tick);

        cmd("gamemode survival @s");
        cmd("time set day");
        cmd("weather clear");
        cmd("gamerule mob_griefing true");
        // Keep us alive while standing still for effects.
        cmd("effect give @s resistance infinite 4 true");
        cmd("effect give @s saturation infinite 1 true");
        // Later steps log d.unlocked(m) for each move, which shows which moves this level makes
        // available.
        cmd("jjk technique @s ice_formation");
        cmd("jjk level @s 34");
        // Hide the HUD for the screenshots.
        step(5, () -> {
            // The empty branch means toggle() runs only when the HUD is showing, because toggle()
            // flips the state rather than setting it.
            if (Minecraft.getInstance().gui.hud.isHidden()) {
            } else {
                Minecraft.getInstance().gui.hud.toggle();
            }
        });

        passive();

        // Each row holds a move id and a hold delay. A nonzero hold sends the move down the
        // charged path in move(): the screenshot is taken at half the hold and the release comes
        // after the full hold.
        String[][] moves = {
                {"frost_breath", "40"},   // chargeable, 2 s
                {"frost_lance", "0"},
                {"frozen_ground", "0"},
                {"ice_wall", "0"},
                {"ice_dome", "0"},
                {"hailfall", "0"},
                {"icicle_barrage", "50"},
                {"glacial_spire", "60"},
        };
        // Moves use lanes 1 through 8, and lane 0 is the passive stage. The fight goes to lane
        // moves.length + 2 = 10 (X = 640), so lane 9 is never built.
        for (int i = 0; i < moves.length; i++) {
            move(1 + i, moves[i][0], Integer.parseInt(moves[i][1]));
        }

        rct();

        fight(moves.length + 2);

        // Queued last, so it runs after the final fight step: it releases the camera and brings
        // the HUD back.
        step(5, () -> {
            lock = false;
            if (Minecraft.getInstance().gui.hud.isHidden()) {
                Minecraft.getInstance().gui.hud.toggle();
            }
        });
    }

    /**
     * Wrapper that forwards to the sink stored in the static field of the same name.
     */
    private static void step(int d, Runnable r) {
        step.accept(d, r);
    }

    /**
     * Each command gets a delay of 2, which spaces out consecutive commands instead of firing them
     * together.
     */
    private static void cmd(String c) {
        step(2, () -> command.accept(c));
    }

    /**
     * The {} placeholders in fmt are filled from a by the logger.
     */
    private static void log(String fmt, Object... a) {
        JJK.LOGGER.info("[AutoTest] ICE " + fmt, a);
    }

    /**
     * Writes both the current and the previous-tick rotation, so interpolation between frames has
     * no difference to smooth and the view stays still.
     */
    private static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (!lock || mc.player == null) return;
        mc.player.setYRot(yaw);
        mc.player.yRotO = yaw;
        mc.player.setXRot(pitch);
        mc.player.xRotO = pitch;
        mc.player.setYHeadRot(yaw);
    }

    /**
     * Runs r on the server thread with the first listed player. This needs an integrated server
     * with at least one player connected.
     */
    private static void server(Consumer<ServerPlayer> r) {
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    // ---- stage -------------------------------------------------------------

    /** Flat grass stage with a pond, flowers and a row of spruces. */
    private static void stage(ServerLevel level, int i) {
        // Lane i is centred on X = i * 64. The stage spans x X-26..X+26 and z -12..44: stone at y
        // 196..198, grass at y 199, and air from y 200 to 250. Flag 2 sends the change to clients
        // without neighbour updates.
        int X = i * LANE;
        int y = 200;
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(X - 26, y - 4, -12), new BlockPos(X + 26, y - 2, 44))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 2);
        }
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(X - 26, y - 1, -12), new BlockPos(X + 26, y - 1, 44))) {
            level.setBlock(p, Blocks.GRASS_BLOCK.defaultBlockState(), 2);
        }
        // Only non-air blocks are replaced, which skips a write for every block that is already
        // empty.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(X - 26, y, -12), new BlockPos(X + 26, y + 50, 44))) {
            if (!level.getBlockState(p).isAir()) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
            }
        }
        // A small pond, for the frost walker check.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(X + 7, y - 1, 4), new BlockPos(X + 11, y - 1, 8))) {
            // The pond replaces grass at y 199 with a 5x5 patch at x X+7..X+11, z 4..8.
            level.setBlock(p, Blocks.WATER.defaultBlockState(), 2);
        }
        // Nine columns, from X-20 to X+20 in steps of 5. Short grass is placed at random at z 10,
        // and a poppy always goes two blocks over at z 22.
        for (int x = X - 20; x <= X + 20; x += 5) {
            if (level.getRandom().nextBoolean()) {
                level.setBlock(new BlockPos(x, y, 10), Blocks.SHORT_GRASS.defaultBlockState(), 2);
            }
            level.setBlock(new BlockPos(x + 2, y, 22), Blocks.POPPY.defaultBlockState(), 2);
        }
        // Seven spruces, from X-24 to X+24 in steps of 8, each with a 3-high log and a 3x3x3 leaf
        // block at y 203..205 along z 40.
        for (int x = X - 24; x <= X + 24; x += 8) {
            for (int h = 0; h < 3; h++) {
                level.setBlock(new BlockPos(x, y + h, 40), Blocks.SPRUCE_LOG.defaultBlockState(), 2);
            }
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x - 1, y + 3, 39), new BlockPos(x + 1, y + 5, 41))) {
                level.setBlock(p, Blocks.SPRUCE_LEAVES.defaultBlockState(), 2);
            }
        }
    }

    /** Lock the client's camera and rotation, then teleport the player there on the server. */
    private static void view(double x, double y, double z, float yw, float pt, CameraType cam) {
        // The client lock is set first and the server teleport comes 3 later. The forced rotation
        // therefore matches the yaw and pitch the teleport applies.
        step(1, () -> {
            yaw = yw;
            pitch = pt;
            lock = true;
            Minecraft.getInstance().options.setCameraType(cam);
        });
        step(3, () -> server(p -> {
            // Flying only matters in creative, which the fight uses so the player can hover at y
            // 214.
            if (p.isCreative()) {
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
            }
            // An empty relative set makes x, y, z and the rotation absolute. Zeroing the velocity
            // stops any leftover motion from carrying the player off the mark.
            p.teleportTo(p.level(), x, y, z, Set.of(), yw, pt, true);
            p.setDeltaMovement(Vec3.ZERO);
        }));
    }

    /** Dispose the previous row's mobs. */
    private static void clear() {
        // Runs on the server thread, since the entities belong to the server level. Every later
        // step that indexes SPAWNED depends on this running first.
        step(2, () -> server(p -> {
            SPAWNED.forEach(Entity::discard);
            SPAWNED.clear();
        }));
    }

    /**
     * Husks have no AI and 400 health, so they stand still and each one's damage can be read as
     * 400 minus its remaining health.
     */
    private static Mob husk(ServerLevel level, double x, double z) {
        Mob h = (Mob) EntityTypes.HUSK.create(level, EntitySpawnReason.COMMAND);
        h.snapTo(x, 200, z, 180f, 0f);
        h.setNoAi(true);
        h.setPersistenceRequired();
        // The max health is raised before setHealth because setHealth clamps to the current
        // maximum.
        h.getAttribute(Attributes.MAX_HEALTH).setBaseValue(400.0);
        h.setHealth(400f);
        level.addFreshEntity(h);
        SPAWNED.add(h);
        return h;
    }

    /**
     * Counts five snow and ice block types in the lane's stage box from y 196 to 250, so the stone
     * layers are included in the scan.
     */
    private static int countIce(ServerLevel level, int lane) {
        int X = lane * LANE;
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(X - 26, 196, -12),
                new BlockPos(X + 26, 250, 44))) {
            BlockState s = level.getBlockState(p);
            if (s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE) || s.is(Blocks.BLUE_ICE)
                    || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW)) {
                n++;
            }
        }
        return n;
    }

    // ---- passive -----------------------------------------------------------

    private static void passive() {
        step(4, () -> server(p -> stage(p.level(), 0)));
        // A three-quarter view across the pond for the screenshot.
        view(9.5, 200.2, 6.5, 0f, 30f, CameraType.THIRD_PERSON_BACK);

        // Standing ON the pond and checking it did not freeze.
        step(40, () -> server(p -> {
            // Apply slowness and freezing; the passive should clear both.
            p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 200, 2));
            // Freezing is set alongside slowness, and the log step 3 later checks that both have
            // been cleared.
            p.setTicksFrozen(200);
        }));
        step(3, () -> server(p -> {
            ServerLevel level = p.level();
            int ice = 0;
            // Scans x 6..12, z 3..9 at y 199, which is the lane-0 pond plus a one-block ring
            // around it.
            for (BlockPos b : BlockPos.betweenClosed(new BlockPos(6, 199, 3), new BlockPos(12, 199, 9))) {
                if (level.getBlockState(b).is(Blocks.ICE)) ice++;
            }
            log("passive: ice under the player on the pond = {} (want 0: no frost walker)"
                            + ", slowed = {} (want false), ticksFrozen = {} (want 0), passive = {}",
                    ice, p.hasEffect(MobEffects.SLOWNESS), p.getTicksFrozen(),
                    TechniqueRegistry.get("ice_formation").passive().name());
        }));
        // Screenshot of the passive check.
        step(2, () -> shot.accept("ice_passive_pond"));
    }

    // ---- each move ---------------------------------------------------------

    private static void move(int lane, String id, int hold) {
        // Queues the move's lane: clear, build the stage and spawn husks, refill, position the
        // camera, cast, release any charge, take screenshots, then log damage.
        int X = lane * LANE;
        clear();
        step(4, () -> server(p -> {
            ServerLevel level = p.level();
            stage(level, lane);
            // The spire should leave the chest and the bedrock alone.
            if (id.equals("glacial_spire")) {
                // Flag 3 also notifies neighbours, unlike the stage's flag 2. The spire log later
                // checks that these two blocks are still present.
                level.setBlock(new BlockPos(X + 3, 200, 17), Blocks.CHEST.defaultBlockState(), 3);
                level.setBlock(new BlockPos(X - 3, 200, 17), Blocks.BEDROCK.defaultBlockState(), 3);
            }
            // Five husks: a front row at x offsets -2, 0 and 2 at z 14.5, and a back row at -1 and
            // 1 at z 17. Because clear() emptied SPAWNED first, index 1 is the centre front husk.
            double[][] at = {{-2, 14}, {0, 14}, {2, 14}, {-1, 16.5}, {1, 16.5}};
            for (double[] a : at) {
                husk(level, X + 0.5 + a[0], a[1] + 0.5);
            }
        }));
        cmd("jjk refill @s");
        // frost_breath puts the player at z 8.5, six blocks from the front row. Every other move
        // casts from z 0.5, fourteen blocks away.
        view(X + 0.5, 200, id.equals("frost_breath") ? 8.5 : 0.5, 0f, 12f, CameraType.THIRD_PERSON_BACK);

        // Cooldowns are cleared and CE is set before every cast, so each lane starts from the same
        // state regardless of earlier casts.
        step(6, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.clearCooldowns();
            d.setCe(5000f);
            CursedTechnique t = TechniqueRegistry.get("ice_formation");
            Move m = t.move(id);
            if (m == null) {
                log("{}: no such move", id);
                return;
            }
            LivingEntity aim = (LivingEntity) SPAWNED.get(1);   // the centre husk
            MoveRef ref = MoveRef.of(t, m);
            Casting.press(p, d, ref, aim);
            // A TAP move is pressed and released in the same step. Every other kind stays pressed
            // until the release step queued below.
            if (m.kind() == Move.Kind.TAP) {
                Casting.release(p, d, ref, aim);
            }
            log("{}: cast (kind {}, unlocked {})", id, m.kind(), d.unlocked(m));
        }));
        // For frost_breath (hold 40), the screenshot comes 20 after the cast and the release 41
        // after it. For icicle_barrage (hold 50), they come at 25 and 51.
        if (hold > 0) {
            step(hold / 2, () -> shot.accept("ice_" + id + "_0charge"));
            step(hold / 2, () -> { });
            step(1, () -> server(p -> {
                SorcererData d = SorcererManager.data(p);
                CursedTechnique t = TechniqueRegistry.get("ice_formation");
                Casting.release(p, d, MoveRef.of(t, t.move(id)), (LivingEntity) SPAWNED.get(1));
            }));
        }
        // Screenshots as the move plays out; slower moves get more time.
        boolean slow = id.equals("hailfall") || id.equals("icicle_barrage") || id.equals("glacial_spire");
        // These delays add up from the previous step: about 70 for slow moves (12+18+40) and 47
        // for the rest (5+12+30).
        step(slow ? 12 : 5, () -> shot.accept("ice_" + id + "_a"));
        step(slow ? 18 : 12, () -> shot.accept("ice_" + id + "_b"));
        step(slow ? 40 : 30, () -> shot.accept("ice_" + id + "_c"));
        // Who took what.
        step(2, () -> server(p -> {
            ServerLevel level = p.level();
            StringBuilder dmg = new StringBuilder();
            float total = 0;
            int frozen = 0;
            for (Entity e : SPAWNED) {
                if (e instanceof LivingEntity le) {
                    // A dead husk counts as having lost its full 400.
                    float lost = 400f - (le.isAlive() ? le.getHealth() : 0);
                    total += lost;
                    if (IceTrap.isFrozen(le)) frozen++;
                    dmg.append(String.format("%.0f ", lost));
                }
            }
            // IceBuild.totalPlaced is not reset between lanes, so it is a running total across all
            // moves so far.
            log("{}: damage per husk [{}] total {} | frozen now {} | ice blocks in lane {} | placed so far {}",
                    id, dmg.toString().trim(), String.format("%.0f", total), frozen,
                    countIce(level, lane), IceBuild.totalPlaced);
            if (id.equals("glacial_spire")) {
                log("spire: chest still a chest = {}, bedrock still bedrock = {}",
                        level.getBlockState(new BlockPos(X + 3, 200, 17)).is(Blocks.CHEST),
                        level.getBlockState(new BlockPos(X - 3, 200, 17)).is(Blocks.BEDROCK));
            }
        }));
        // Extra angles for the moves that build large shapes.
        if (id.equals("ice_dome")) {
            // A first-person view from the side at x+8, looking across the dome.
            view(X + 8.5, 202, 10.5, 50f, 12f, CameraType.FIRST_PERSON);
            step(8, () -> shot.accept("ice_ice_dome_side"));
        }
        if (id.equals("glacial_spire")) {
            // A high view from behind the stage, 226 at z -26, that frames the whole spire.
            view(X + 0.5, 225, -26, 0f, 22f, CameraType.FIRST_PERSON);
            step(20, () -> shot.accept("ice_glacial_spire_wide"));
            // Ten seconds later, what is still standing.
            step(200, () -> shot.accept("ice_glacial_spire_standing"));
            // Count the ice left in the lane.
            step(2, () -> server(p -> log("spire after 10 s: ice blocks in lane {}", countIce(p.level(), lane))));
            // Puts the player back at the lane's cast position with level pitch after the spire
            // shots.
            view(X + 0.5, 200, 0.5, 0f, 0f, CameraType.FIRST_PERSON);
        }
        if (id.equals("hailfall")) {
            // A raised view from beside the pond side of the lane, at y 212, for the hailfall
            // shot.
            view(X + 12.5, 212, 4.5, 50f, 35f, CameraType.FIRST_PERSON);
            step(6, () -> shot.accept("ice_hailfall_pillar"));
        }
    }

    // ---- RCT --------------------------------------------------------------

    private static void rct() {
        // No new stage is built. The camera returns to lane 0, in front of the passive pond,
        // facing back toward the player.
        clear();
        view(0.5, 200, -6, 0f, 10f, CameraType.THIRD_PERSON_FRONT);
        step(4, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Move keys have the form technique/move, for example "ice_formation/rct".
            boolean has = d.allMoves().stream().anyMatch(r -> r.key().equals("ice_formation/rct"));
            Move m = TechniqueRegistry.get("ice_formation").move("rct");
            log("rct: in RCT_TECHNIQUES={} move listed={} unlocked={}",
                    CursedTechnique.RCT_TECHNIQUES.contains("ice_formation"),
                    has, m != null && d.unlocked(m));
            // Put an injury on us, then call it in.
            p.removeEffect(MobEffects.RESISTANCE);
            // Health is set to 30% of max, for example 6 of 20, which gives the RCT something to
            // heal. Resistance is granted again by the command at the end of this method.
            p.setHealth(p.getMaxHealth() * 0.3f);
            d.setCe(5000f);
            d.clearCooldowns();
            if (m != null) {
                // The press uses a MoveRef built from the two id strings and no target.
                Casting.press(p, d, new MoveRef("ice_formation", "rct"), null);
            }
            log("rct: pressed at hp {}/{}", p.getHealth(), p.getMaxHealth());
        }));
        step(20, () -> shot.accept("ice_rct"));
        // Runs 60 after the press (20 for the screenshot step plus 40).
        step(40, () -> server(p -> log("rct: 3 s later hp {}/{} rctActive={}",
                p.getHealth(), p.getMaxHealth(), SorcererManager.data(p).rctActive())));
        cmd("effect give @s resistance infinite 4 true");
    }

    // ---- Uraume ------------------------------------------------------------

    private static void fight(int lane) {
        // Lane 10 puts the fight at X = 640.
        int X = lane * LANE;
        clear();
        // Creative so the camera can hover above the fight.
        cmd("gamemode creative @s");
        // The view is set before spawning and again after, with an empty wait of 20 between, so
        // the player is already at the fight lane when the server step runs.
        view(X + 0.5, 214, -14, 0f, 32f, CameraType.FIRST_PERSON);
        step(20, () -> { });

        step(4, () -> server(p -> {
            ServerLevel level = p.level();
            stage(level, lane);

            // Uraume is added to SPAWNED first. watch() and the wound step both read
            // SPAWNED.getFirst() and expect it to be Uraume.
            var u = NpcSetup.type(NpcKind.URAUME)
                    .create(level, EntitySpawnReason.COMMAND);
            u.snapTo(X + 0.5, 200, 6.5, 0f, 0f);
            u.finalizeSpawn(level, level.getCurrentDifficultyAt(u.blockPosition()), EntitySpawnReason.COMMAND, null);
            level.addFreshEntity(u);
            SPAWNED.add(u);

            // A Grade 1 sorcerer on the far side.
            var s = NpcSetup.type(NpcKind.GRADE_1)
                    .create(level, EntitySpawnReason.COMMAND);
            s.snapTo(X + 10.5, 200, 24.5, 180f, 0f);
            s.finalizeSpawn(level, level.getCurrentDifficultyAt(s.blockPosition()), EntitySpawnReason.COMMAND, null);
            level.addFreshEntity(s);
            SPAWNED.add(s);

            // A Horned Curse gives the row something to chew on besides the sorcerers.
            var c = ModEntities
                    .spirit(SpiritKind.HORNED_CURSE).create(level, EntitySpawnReason.COMMAND);
            c.snapTo(X - 10.5, 200, 22.5, 180f, 0f);
            c.setPersistenceRequired();
            level.addFreshEntity(c);
            SPAWNED.add(c);
            // Shambling husks around them, to show who fights what.
            for (int k = 0; k < 3; k++) {
                // Three husks at x X-3, X and X+3, z 30.5, with AI turned back on so they join the
                // fight.
                Mob h = husk(level, X - 3 + k * 3, 30.5);
                h.setNoAi(false);
            }
            // Emptied so the first watch() reports every move already on cooldown as new.
            SEEN.clear();
        }));
        view(X + 0.5, 214, -14, 0f, 32f, CameraType.FIRST_PERSON);

        // Thirty rounds, each a screenshot after 15 and a log after 1. On round 18 one extra step
        // wounds Uraume.
        for (int i = 0; i < 30; i++) {
            int n = i;
            step(15, () -> shot.accept("ice_uraume_fight_" + String.format("%02d", n)));
            step(1, () -> server(p -> watch("fight")));
            if (i == 18) {
                // Wound Uraume so the RCT has reason to start.
                step(1, () -> server(p -> {
                    var u = SPAWNED.getFirst();
                    if (u instanceof SorcererNpc npc) {
                        // Sets health to a quarter of max, for example 50 of 200.
                        npc.setHealth(npc.getMaxHealth() * 0.25f);
                        log("uraume: hurt to {}/{}", npc.getHealth(), npc.getMaxHealth());
                    }
                }));
            }
        }
    }

    private static void watch(String tag) {
        // Returns without logging if the first entity is not a SorcererNpc, for example once
        // clear() has emptied the list.
        if (SPAWNED.isEmpty() || !(SPAWNED.getFirst() instanceof SorcererNpc u)) return;
        SorcererData d = u.getData(ModAttachments.SORCERER);
        // Report the moves that went on cooldown since the last look, then
        // remember everything that is on cooldown now.
        List<String> now = d.allMoves().stream()
                .filter(r -> d.cooldown(r.key()) > 0)
                .map(MoveRef::key)
                .toList();
        // A key counts as new only if it was not on cooldown at the previous look. A move whose
        // cooldown is running at both looks is not reported, even if it was recast in between.
        List<String> fresh = now.stream().filter(k -> !SEEN.contains(k)).toList();
        SEEN.clear();
        SEEN.addAll(now);
        // getTarget may be null, and the log then shows "none".
        LivingEntity t = u.getTarget();
        log("uraume {} alive={} hp={}/{} target={} newCasts={} rctActive={} ce={}",
                tag, u.isAlive(), String.format("%.0f", u.getHealth()), u.getMaxHealth(),
                t == null ? "none" : t.getType().toShortString(),
                fresh, d.rctActive(), String.format("%.0f", d.ce()));
    }
}
