/*
 * Runs a scripted visual check from the client as a chain of delayed steps: plan keeps the three
 * caller-supplied sinks in static fields, and each section queues its steps through step(). Work
 * that touches the world goes through server(), which hands the first player to the action on the
 * integrated server's thread. Client-side steps move the camera and fire item uses directly.
 * Results go to the log with an "[R6F]" prefix and to named screenshots. Steps share static state:
 * serverSnap carries the server's block snapshot to the client step that compares it, the Toji
 * fields carry across his per-tick steps, and skippedBefore holds the armour baseline. plan must
 * run before any queued step, because every helper reads the static sinks, and each section begins
 * with reset().
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.anim.FirstPersonArmor;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.registry.ModBlocks;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.tenshadows.TenShadowsTechnique;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Automated visual check run from the client: schedules steps that cast domains, place blocks and spawn
 * eggs during and after them, fire Max Elephant, spawn Mahoraga and Toji, and wear armour, logging the
 * results and taking named screenshots.
 */
public final class R6FixesAutoTest {
    /**
     * Sink that takes a delay and an action for each planned step; plan sets it, so every
     * scheduling helper depends on plan having run first.
     */
    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> command;
    private static Consumer<String> shot;
    /**
     * Written on the server thread by one domain step and read by the client comparison step
     * queued after it; while it is still null, that comparison loop does not run and reports 0
     * differences.
     */
    private static int[] serverSnap;
    /**
     * The spawned Toji and his position on the previous tick; the per-tick step measures each
     * tick's movement against lastToji.
     */
    private static SorcererNpc toji;
    private static Vec3 lastToji;
    /**
     * Blink, behind-the-player and player-hit tallies are zeroed when Toji spawns; skippedBefore
     * is the FirstPersonArmor.skipped baseline taken before the purple charge.
     */
    private static int blinks, behind, counters, skippedBefore;

    /**
     * Sections are queued in a fixed order (armour, dom- entries, the domain list, elephant,
     * Mahoraga, Toji), whatever order the filter lists them in.
     */
    public static void plan(String filter, BiConsumer<Integer, Runnable> stepSink, Consumer<String> commandSink,
                            Consumer<String> shotSink) {
        step = stepSink;
        command = commandSink;
        shot = shotSink;
        // An empty filter selects all five sections; otherwise entries are matched exactly, so
        // "toji,dom-shrine" plans planDomain("shrine") and then planToji, and " armor" with a
        // leading space matches nothing.
        List<String> only = filter.isEmpty()
                ? List.of("domain", "elephant", "mahoraga", "toji", "armor")
                : List.of(filter.split(","));
        // Queued ahead of every section, so the game mode that diagnose later reports starts as
        // survival.
        step(5, () -> command.accept("gamemode survival @s"));
        if (only.contains("armor")) {
            planArmor();
        }
        // dom-<technique> entries run only those domains, for a quick re-check of one.
        for (String option : only) {
            if (option.startsWith("dom-")) {
                // Strips the four-character "dom-" prefix, so "dom-shrine" runs only the shrine
                // domain; the plain "domain" entry has no hyphen and never reaches here.
                planDomain(option.substring(4));
            }
        }
        if (only.contains("domain")) {
            for (String t : List.of("idle_transfiguration", "limitless", "ten_shadows", "shrine")) {
                planDomain(t);
            }
        }
        if (only.contains("elephant")) {
            planElephant();
        }
        if (only.contains("mahoraga")) {
            planMahoraga();
        }
        if (only.contains("toji")) {
            planToji();
        }
    }

    /**
     * Forwards to the sink stored by plan; it throws NullPointerException if plan has not run.
     */
    private static void step(int delay, Runnable action) {
        step.accept(delay, action);
    }

    /**
     * Needs an integrated server, because getSingleplayerServer gives null otherwise. The action
     * is queued with execute and runs later on the server thread, not inside the calling step. It
     * acts on the first player listed, and throws on the server thread if that list is empty.
     */
    private static void server(Consumer<ServerPlayer> action) {
        net.minecraft.server.MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> action.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    private static void log(String fmt, Object... args) {
        // The prefix is joined onto the format string, so the {} placeholders in fmt still line up
        // with args.
        JJK.LOGGER.info("[R6F] " + fmt, args);
    }

    private static void look(CameraType type, float yaw, float pitch) {
        var mc = Minecraft.getInstance();
        // Put the camera back on the player before setting the view.
        mc.setCameraEntity(mc.player);
        // yRotO and xRotO are set to the same values as the rotation, so the next frame does not
        // interpolate from the old angle. The head yaw keeps the third-person model looking where
        // the camera points.
        mc.options.setCameraType(type);
        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
        mc.player.yRotO = yaw;
        mc.player.xRotO = pitch;
        mc.player.setYHeadRot(yaw);
    }

    /**
     * Clears every non-player entity, then in a later step returns the player to (0.5, 200, 0.5)
     * facing yaw 0, pitch 10. That step also empties the inventory and clears charging, cooldowns
     * and burnout, and fills cursed energy to maximum, so each section starts from the same state.
     */
    private static void reset() {
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> server(player -> {
            player.teleportTo(player.level(), 0.5, 200, 0.5, java.util.Set.of(), 0, 10, true);
            player.getInventory().clearContent();
            var data = SorcererManager.data(player);
            data.stopCharging();
            data.clearCooldowns();
            data.setBurnout(0);
            data.setCe(data.maxCe());
        }));
    }

    // ---- domains ---------------------------------------------------------

    private static void planDomain(String tech) {
        // Sequence: set and unlock the technique, level the floor and cast, sample holes while the
        // domain is up, screenshot inside, close, sample state after the pop, diagnose, count
        // holes, compare client and server blocks, then test placement and take a screenshot
        // outside.
        reset();
        step(5, () -> command.accept("jjk technique @s " + tech));
        step(5, () -> command.accept("jjk unlock @s all"));
        step(5, () -> command.accept("jjk refill @s"));
        step(5, () -> command.accept("jjk cooldowns @s"));

        // idle_transfiguration heads the "domain" list, so with that filter this baseline
        // placement runs once, before any of the four domains has been cast.
        if (tech.equals("idle_transfiguration")) {
            // Once, before any domain: placement on the plain ground.
            placeTests("before", new int[][]{{6, 4}});
        }

        step(5, () -> server(player -> {
            // A level floor for the dome; several techniques share this pocket, so re-level it each pass.
            for (BlockPos bp : BlockPos.betweenClosed(-30, 196, -30, 30, 199, 30)) {
                player.level().setBlock(bp,
                        bp.getY() == 199 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState(), 2);
            }
            // Puts the player back at the floor's centre before the cast, after the re-levelling.
            player.teleportTo(player.level(), 0.5, 200, 0.5, java.util.Set.of(), 0, 10, true);
            // Cast the domain.
            SorcererManager.onAction(player, 1, 0, true);
            log("{} domain cast", tech);
        }));
        // Count holes in the ground right after the cast and every 28 ticks while the domain is up.
        step(2, () -> holes(tech + " right after the cast"));
        // Six samples 28 apart after the first one, labelled +28t through +168t.
        for (int i = 0; i < 6; i++) {
            int n = i;
            // n is an effectively final copy of i so the lambda can use it: n = 0 labels "+28t"
            // and n = 5 labels "+168t".
            step(28, () -> holes(tech + " +" + ((n + 1) * 28) + "t"));
        }
        step(2, () -> server(player -> log("{} domain up: {}", tech, DomainManager.debugStats())));
        step(5, () -> look(CameraType.FIRST_PERSON, 30, 20));
        step(5, () -> shot.accept("r6f_domain_inside_" + tech));
        step(5, () -> server(player -> {
            SorcererManager.onAction(player, 1, 0, true);
            log("{} domain close requested", tech);
        }));
        // Log the domain state just after it closes.
        step(12, () -> server(player -> log("{} just after the pop: active={} {}",
                tech, DomainManager.anyActive(), DomainManager.debugStats())));
        // Placement right after the pop, while the ground is being restored.
        placeTests("pop_" + tech, new int[][]{{2, 2}});
        // Four state logs 30 apart, about 120 in all after the pop sample, before diagnose runs.
        for (int i = 0; i < 4; i++) {
            step(30, () -> server(player -> log("{} after close: active={} {}", tech, DomainManager.anyActive(), DomainManager.debugStats())));
        }
        step(10, R6FixesAutoTest::diagnose);

        // Once the domain is gone, count the holes left in the old ground.
        step(2, () -> server(player -> {
            int holes = 0;
            // Scans x and z from -28 to 28 on the top layer only, 57 × 57 = 3,249 blocks. This is
            // inside the 61 × 61 floor, so its outer two rings are not counted.
            for (BlockPos bp : BlockPos.betweenClosed(-28, 199, -28, 28, 199, 28)) {
                if (player.level().getBlockState(bp).isAir()) {
                    holes++;
                }
            }
            log("{} ground holes at y=199 in the old dome after the restore: {}", tech, holes);
        }));

        // Client blocks against the server's over the whole old dome: a difference is a desync.
        step(2, () -> server(player -> serverSnap = snap(player.level())));
        step(4, () -> {
            int[] clientBlocks = snap(Minecraft.getInstance().level);
            int[] serverBlocks = serverSnap;
            int diff = 0;
            List<String> samples = new ArrayList<>();
            // Compares only up to the shorter array. The serverBlocks null check stops the loop
            // when no snapshot has been stored yet.
            for (int idx = 0; serverBlocks != null && idx < Math.min(clientBlocks.length, serverBlocks.length); idx++) {
                if (clientBlocks[idx] != serverBlocks[idx]) {
                    diff++;
                    if (samples.size() < 6) {
                        // The index maps back to a position through snap's order: idx = (y − 185)
                        // × 3721 + (x + 30) × 61 + (z + 30), so idx 0 is (-30, 185, -30). At most
                        // six mismatches are sampled, but diff counts all of them.
                        samples.add((idx) + ": client " + Block.stateById(clientBlocks[idx])
                                + " server " + Block.stateById(serverBlocks[idx]));
                    }
                }
            }
            log("{} client vs server blocks in the old dome: {} differ {}", tech, diff, samples);
        });

        // Placement at several spots of the old dome once the domain is gone.
        placeTests("after_" + tech, new int[][]{{0, 0}, {6, 4}, {-10, 8}, {14, -12}, {3, 20}});
        // The "after" placement covers five spots, from the centre (0, 0) out to (3, 20) near the
        // floor edge, before this outside screenshot.
        step(5, () -> look(CameraType.THIRD_PERSON_BACK, 30, 25));
        step(10, () -> shot.accept("r6f_domain_after_" + tech));
    }

    /**
     * Same top-layer scan as the post-restore count, but it also records up to six air positions
     * and the domain stats at that moment.
     */
    private static void holes(String tag) {
        server(player -> {
            int holes = 0;
            List<String> where = new ArrayList<>();
            for (BlockPos bp : BlockPos.betweenClosed(-28, 199, -28, 28, 199, 28)) {
                if (!player.level().getBlockState(bp).isAir()) {
                    continue;
                }
                holes++;
                if (where.size() < 6) {
                    where.add(bp.toShortString());
                }
            }
            log("holes at y=199 ({}): {} {} | domains {}", tag, holes, where, DomainManager.debugStats());
        });
    }

    /** The block state ids over the dome volume, in a fixed order so two snapshots line up index by index. */
    private static int[] snap(Level level) {
        // 46 must equal the number of y layers in the loop (185 through 230); a larger range would
        // overflow the array and a smaller one would leave trailing zeros. That gives 61 × 61 × 46
        // = 171,166 ids.
        int r = 30;
        int[] out = new int[(2 * r + 1) * (2 * r + 1) * 46];
        int i = 0;
        for (int y = 185; y < 231; y++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    out[i++] = Block.getId(level.getBlockState(new BlockPos(x, y, z)));
                }
            }
        }
        return out;
    }

    /**
     * The crosshair and rendered-entity part runs at once on the calling client step. The server
     * part is queued and logs its entities, block counts and interaction checks afterwards.
     */
    private static void diagnose() {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.world.phys.HitResult hr = mc.hitResult;
        // For an entity hit it prints the entity; otherwise it prints the hit result itself, or
        // "null".
        log("client crosshair: {} {}", hr == null ? "null" : hr.getType(),
                hr instanceof net.minecraft.world.phys.EntityHitResult e ? e.getEntity() : hr);
        // Entities the client renders near the player.
        List<String> clientEnts = new ArrayList<>();
        for (Entity e : mc.level.entitiesForRendering()) {
            // Leaves out the local player and anything more than 48 blocks away.
            if (e == mc.player || e.distanceTo(mc.player) > 48) {
                continue;
            }
            clientEnts.add(e.getType().toShortString() + "@" + e.blockPosition().toShortString()
                    + (e.isPickable() ? "[pickable]" : "") + (e.blocksBuilding ? "[blocksBuilding]" : "")
                    + " " + e.getBoundingBox());
        }
        log("client entities near: {} {}", clientEnts.size(), clientEnts);
        server(player -> {
            ServerLevel level = player.level();
            List<String> ents = new ArrayList<>();
            // A null exclusion entity excludes nothing, so the predicate alone removes the player.
            // The box is 96 × 110 × 96 around the origin.
            for (Entity e : level.getEntities((Entity) null, new AABB(-48, 150, -48, 48, 260, 48), e -> e != player)) {
                ents.add(e.getType().toShortString() + "@" + e.blockPosition().toShortString()
                        + (e.isPickable() ? "[pickable]" : "")
                        + (e.blocksBuilding ? "[blocksBuilding]" : "")
                        + (e.isRemoved() ? "[removed]" : ""));
            }
            log("server entities near: {} {}", ents.size(), ents);
            int barrier = 0, seal = 0, invisible = 0, water = 0;
            // The box spans x, y and z each over 73 values (-36 to 36, and 160 to 232): 389,017
            // block states read on the server thread.
            for (BlockPos bp : BlockPos.betweenClosed(-36, 160, -36, 36, 232, 36)) {
                net.minecraft.world.level.block.state.BlockState st = level.getBlockState(bp);
                if (st.is(ModBlocks.DOMAIN_BARRIER.get())) {
                    barrier++;
                }
                if (st.is(ModBlocks.DOMAIN_SEAL.get())) {
                    seal++;
                }
                // The three vanilla invisible blocks share one tally.
                if (st.is(Blocks.BARRIER) || st.is(Blocks.LIGHT) || st.is(Blocks.STRUCTURE_VOID)) {
                    invisible++;
                }
                // Counts any non-empty fluid, not only water.
                if (!st.getFluidState().isEmpty()) {
                    water++;
                }
            }
            // Also logs whether the domain manager still claims the block at the dome centre's
            // ground (0, 199, 0).
            log("server blocks in the old dome: domainBarrier={} seal={} barrier/light/void={} fluid={} ownsBlock(0,199,0)={} anyActive={}",
                    barrier, seal, invisible, water, DomainManager.ownsBlock(level, new BlockPos(0, 199, 0)), DomainManager.anyActive());
            // The server's interaction checks for the player.
            log("server: mayInteract={} mayBuild={} gamemode={} canInteractWithBlock={} blockInteractionRange={}",
                    level.mayInteract(player, new BlockPos(6, 199, 6)), player.mayBuild(), player.gameMode(),
                    player.isWithinBlockInteractionRange(new BlockPos(0, 199, 2), 1.0), player.blockInteractionRange());
        });
    }

    /**
     * Per spot: teleport there, look down at the ground two blocks ahead and right-click a gold block, then a
     * cow spawn egg, logging what the client sees and what the server ended up with; then a setblock command
     * one block further on.
     */
    private static void placeTests(String tag, int[][] spots) {
        // The step after the teleport lets the client catch up before it looks and clicks.
        for (int[] spot : spots) {
        // Yaw 0 faces +z, so ground is the block two south of the spot's column at y = 199. Spot
        // (6, 4) teleports to (6.5, 200, 4.5) and targets ground (6, 199, 6).
        int x = spot[0], z = spot[1];
        BlockPos ground = new BlockPos(x, 199, z + 2);
        step(5, () -> server(player -> {
            player.teleportTo(player.level(), x + 0.5, 200, z + 0.5, java.util.Set.of(), 0, 39, true);
            player.getInventory().clearContent();
            // Slot 0 holds gold blocks and slot 1 holds cow eggs; the block click uses slot 0 and
            // the egg click uses slot 1.
            player.getInventory().setItem(0, new net.minecraft.world.item.ItemStack(Items.GOLD_BLOCK, 16));
            player.getInventory().setItem(1, new net.minecraft.world.item.ItemStack(Items.COW_SPAWN_EGG, 4));
            player.getInventory().setSelectedSlot(0);
            // Clears the block above the ground, so whatever is left there from an earlier pass
            // does not stand in for the new placement.
            player.level().setBlockAndUpdate(ground.above(), Blocks.AIR.defaultBlockState());
            log("{} spot ({},{}): ground {} = {}, above = {}", tag, x, z, ground.toShortString(),
                    player.level().getBlockState(ground), player.level().getBlockState(ground.above()));
        }));
        // The client view is set to the same yaw 0 and pitch 39 the server teleport used, so the
        // crosshair lands on the ground block.
        step(6, () -> look(CameraType.FIRST_PERSON, 0, 39));
        step(1, () -> {
            var mc = Minecraft.getInstance();
            // The held item is chosen on the client, because rightClick uses the client's
            // main-hand item.
            mc.player.getInventory().setSelectedSlot(0);
            log("{} spot ({},{}) client: crosshair {} | client ground={} above={} holding {}", tag, x, z,
                    describe(mc.hitResult), mc.level.getBlockState(ground), mc.level.getBlockState(ground.above()),
                    mc.player.getMainHandItem());
            rightClick(mc);
        });
        step(6, () -> server(player -> {
            // Where the block actually landed, if it did at all.
            BlockPos placed = null;
            // Searches a 7 × 10 × 7 box reaching six blocks below and three above the ground, so a
            // block that lands beside or below the target is still found. If several are found,
            // the last in iteration order is kept.
            for (BlockPos bp : BlockPos.betweenClosed(ground.offset(-3, -6, -3), ground.offset(3, 3, 3))) {
                if (player.level().getBlockState(bp).is(Blocks.GOLD_BLOCK)) {
                    placed = bp.immutable();
                }
            }
            log("{} spot ({},{}) BLOCK: placed={} at {} (block above ground = {})", tag, x, z, placed != null, placed,
                    player.level().getBlockState(ground.above()));
            // Check that it is still there 1.5 s later, then remove it.
            if (placed != null) {
                BlockPos f = placed;
                // The later check and the removal two ticks after it go through the mod scheduler,
                // not the step sink, so they overlap with the egg steps queued next.
                com.melberel.jjk.util.Scheduler.later(30, () -> log("{} spot ({},{}) BLOCK 1.5 s later: {}", tag, x, z,
                        player.level().getBlockState(f)));
                com.melberel.jjk.util.Scheduler.later(32, () -> player.level().setBlockAndUpdate(f, Blocks.AIR.defaultBlockState()));
            }
        }));
        // An empty step that only adds delay before the switch to the egg.
        step(2, () -> {});
        // Then the egg.
        step(4, () -> {
            var mc = Minecraft.getInstance();
            // Only the client's selected slot changes here; the server inventory still has slot 0
            // selected from the teleport step.
            mc.player.getInventory().setSelectedSlot(1);
        });
        step(2, () -> {
            var mc = Minecraft.getInstance();
            log("{} spot ({},{}) client egg: crosshair {} holding {}", tag, x, z,
                    describe(mc.hitResult), mc.player.getMainHandItem());
            rightClick(mc);
        });
        step(6, () -> server(player -> {
            // Looks for cows in the ground block's box grown by 3 on each side (7 × 7 × 7). They
            // are discarded afterwards so the next spot starts its count at zero.
            List<Cow> cows = player.level().getEntities(EntityTypes.COW, new AABB(ground).inflate(3), e -> true);
            log("{} spot ({},{}) EGG: cows spawned={}", tag, x, z, cows.size());
            cows.forEach(net.minecraft.world.entity.Entity::discard);
        }));
        // The command path: a setblock one block south of the spot above the ground.
        BlockPos sb = ground.above().south();
        // Goes through the command sink instead of a direct world call, one block south of the
        // spot above the ground, e.g. (6, 200, 7) for spot (6, 4).
        step(2, () -> command.accept("setblock " + sb.getX() + " " + sb.getY() + " " + sb.getZ()
                + " minecraft:oak_planks"));
        step(4, () -> server(player -> {
            log("{} spot ({},{}) SETBLOCK: {}", tag, x, z, player.level().getBlockState(sb));
            // Cleared after logging, so the next spot and the restore counts do not see the
            // planks.
            player.level().setBlockAndUpdate(sb, Blocks.AIR.defaultBlockState());
        }));
        }
    }

    /**
     * Turns a hit result into a short log text: block position and face, the entity, or just the
     * hit type for a miss.
     */
    private static String describe(net.minecraft.world.phys.HitResult hr) {
        if (hr == null) {
            return "null";
        }
        if (hr instanceof net.minecraft.world.phys.BlockHitResult b) {
            return "BLOCK " + b.getBlockPos().toShortString() + " " + b.getDirection();
        }
        if (hr instanceof net.minecraft.world.phys.EntityHitResult e) {
            return "ENTITY " + e.getEntity();
        }
        return hr.getType().toString();
    }

    /** Fires the client's item use once, through its private method. */
    private static void rightClick(Minecraft mc) {
        // The lookup is by name. If no method of that name is found or the call fails, the
        // exception is logged and the click does nothing, rather than stopping the run.
        try {
            java.lang.reflect.Method method = Minecraft.class.getDeclaredMethod("startUseItem");
            method.setAccessible(true);
            method.invoke(mc);
        } catch (ReflectiveOperationException e) {
            log("right click failed: {}", e.toString());
        }
    }

    // ---- Ten Shadows -----------------------------------------------------

    private static void planElephant() {
        // Runs without the domain floor re-levelling, so the floor left from earlier sections is
        // what the wave crosses.
        reset();
        step(5, () -> command.accept("jjk technique @s ten_shadows"));
        step(5, () -> command.accept("jjk unlock @s all"));
        step(5, () -> command.accept("jjk refill @s"));
        // A still target in front of the caster.
        step(5, () -> server(player -> {
            ServerLevel level = player.level();
            // If create returns null the step stops quietly, and the cast still runs with no
            // target.
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            if (zombie == null) {
                return;
            }
            // Placed 12 blocks along +z from the player and facing back at him; with no AI and
            // persistence set, the zombie stays where it was put.
            zombie.snapTo(0.5, 200, 12.5, 180, 0);
            zombie.setNoAi(true);
            zombie.setPersistenceRequired();
            level.addFreshEntity(zombie);
        }));
        step(5, () -> look(CameraType.THIRD_PERSON_BACK, 0, 15));

        step(2, () -> server(player -> {
            // Face the target (+z) and cast through press and release.
            player.setYRot(0);
            player.setXRot(10);
            var data = SorcererManager.data(player);
            // Press and release are sent back to back in one server task with the same move.
            com.melberel.jjk.technique.Casting.press(player, data,
                    new com.melberel.jjk.technique.MoveRef("ten_shadows", "max_elephant"), null);
            com.melberel.jjk.technique.Casting.release(player, data,
                    new com.melberel.jjk.technique.MoveRef("ten_shadows", "max_elephant"), null);
            log("elephant cast, cooldown now {}", data.cooldown("ten_shadows/max_elephant"));
        }));
        // Count water sources and flowing water over the wave's path through its run.
        for (int i = 0; i < 12; i++) {
            // Twelve samples: the third gets a 2 delay instead of 18 and is followed by the wave
            // screenshot. The box is 61 × 31 × 61 = 115,351 blocks, with source and flowing water
            // counted separately.
            int tick = i;
            step(i == 2 ? 2 : 18, () -> server(player -> {
                int water = 0;
                int flowing = 0;
                for (BlockPos bp : BlockPos.betweenClosed(-30, 185, -18, 30, 215, 42)) {
                    net.minecraft.world.level.material.FluidState fs = player.level().getFluidState(bp);
                    if (fs.is(net.minecraft.world.level.material.Fluids.WATER)) {
                        water++;
                    }
                    if (fs.is(net.minecraft.world.level.material.Fluids.FLOWING_WATER)) {
                        flowing++;
                    }
                }
                log("elephant t={}: water sources={} flowing={}", tick * 18, water, flowing);
            }));
            if (i == 2) {
                step(1, () -> shot.accept("r6f_elephant_wave"));
            }
        }
    }

    // ---- Mahoraga --------------------------------------------------------

    private static void planMahoraga() {
        // Spawns the wild Mahoraga at (3.5, 200, 6.5), about six blocks in front of the reset
        // player, and logs its attributes and bounding box.
        reset();
        step(5, () -> server(player -> {
            ServerLevel level = player.level();
            Shikigami shikigami = TenShadowsTechnique.spawnWildMahoraga(level, new Vec3(3.5, 200, 6.5));
            if (shikigami == null) {
                log("mahoraga: spawn failed");
                return;
            }
            // Let him stand still on the floor: the stats and the model are what is being checked.
            shikigami.setNoAi(true);
            // Yaw 180 faces -z, back toward the player near the origin, to match the front camera
            // that follows.
            shikigami.setYRot(180);
            shikigami.setYBodyRot(180);
            shikigami.setYHeadRot(180);
            log("mahoraga: hp {}/{} armor {} toughness {} kbres {} dmg {} speed {} bbox {}x{}",
                    shikigami.getHealth(), shikigami.getMaxHealth(),
                    shikigami.getAttributeValue(Attributes.ARMOR),
                    shikigami.getAttributeValue(Attributes.ARMOR_TOUGHNESS),
                    shikigami.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE),
                    shikigami.getAttributeValue(Attributes.ATTACK_DAMAGE),
                    shikigami.getAttributeValue(Attributes.MOVEMENT_SPEED),
                    shikigami.getBbWidth(), shikigami.getBbHeight());
        }));
        // A third-person front camera at yaw 200 puts the model in frame; the 40 delay before the
        // shot gives the client time to show him.
        step(5, () -> look(CameraType.THIRD_PERSON_FRONT, 200, 8));
        // The model's scale.
        step(40, () -> shot.accept("r6f_mahoraga_scale"));
        // A 20-damage player hit: the health it takes shows what armour and toughness absorb.
        step(2, () -> server(player -> {
            // Hits every Shikigami within 20 blocks of the player's box. The health lost is before
            // minus after, e.g. 20 dealt and 8 lost means 12 absorbed. Each one is then discarded.
            for (Shikigami s : player.level().getEntitiesOfClass(Shikigami.class, player.getBoundingBox().inflate(20))) {
                float before = s.getHealth();
                s.hurtServer(player.level(), player.damageSources().playerAttack(player), 20);
                log("mahoraga: a 20-damage hit took {} hp (armour/toughness)", before - s.getHealth());
                s.discard();
            }
        }));
    }

    // ---- Toji ------------------------------------------------------------

    private static void planToji() {
        // Limitless is set as the player's technique while Toji fights him; nothing else is
        // unlocked.
        reset();
        step(5, () -> command.accept("jjk technique @s limitless"));
        // Spawn Toji in front of the player; he is killed once the round has played out (below).
        step(5, () -> server(player -> {
            ServerLevel level = player.level();
            // Spawned 16 blocks along +z facing the player. finalizeSpawn uses the local
            // difficulty, and the three tallies are zeroed here so they cover only this round.
            SorcererNpc npc = NpcSetup.type(NpcKind.TOJI).create(level, EntitySpawnReason.COMMAND);
            if (npc == null) {
                return;
            }
            npc.snapTo(0.5, 200, 16.5, 180, 0);
            npc.finalizeSpawn(level, level.getCurrentDifficultyAt(npc.blockPosition()), EntitySpawnReason.COMMAND, null);
            npc.setPersistenceRequired();
            level.addFreshEntity(npc);
            toji = npc;
            lastToji = npc.position();
            counters = 0;
            behind = 0;
            blinks = 0;
            log("toji: speed attr {} (base {})", npc.getAttributeValue(Attributes.MOVEMENT_SPEED),
                    npc.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue());
        }));
        // The target is set only if the spawn worked, a step after he was added.
        step(5, () -> server(player -> { if (toji != null) { toji.setTarget(player); } }));
        step(2, () -> look(CameraType.THIRD_PERSON_BACK, 0, 12));

        // Play the round out tick by tick for 400 ticks, tracking his blinks and movement.
        for (int t = 0; t < 400; t++) {
            // Each of the 400 steps has a delay of 1, so one check per tick; tick is the loop
            // index copied for the lambda.
            int tick = t;
            step(1, () -> server(player -> {
                // Once he is dead or was never spawned, the remaining per-tick steps do nothing.
                if (toji == null || !toji.isAlive()) {
                    return;
                }
                Vec3 now = toji.position();
                double jump = now.distanceTo(lastToji);
                if (jump > 2.5) {
                    blinks++;
                    // A jump of more than 2.5 blocks in one tick is a blink: log whether it landed behind the
                    // player's look and whether he faces the player.
                    Vec3 look = player.getLookAngle().multiply(1, 0, 1).normalize();
                    // Both vectors are flattened to the horizontal plane. dot < -0.3 counts as
                    // behind, e.g. the player looks along +z and Toji lands at rel (0, 0, -5): dot
                    // = -1, behind; at rel (5, 0, 0): dot = 0, not behind.
                    Vec3 rel = now.subtract(player.position()).multiply(1, 0, 1);
                    double dot = rel.normalize().dot(look);
                    // His facing comes from his yaw alone; facing near 1 means he points at the
                    // player and near -1 means away.
                    net.minecraft.world.phys.Vec3 face = net.minecraft.world.phys.Vec3.directionFromRotation(0, toji.getYRot());
                    double facing = face.dot(player.position().subtract(now).multiply(1, 0, 1).normalize());
                    if (dot < -0.3) {
                        behind++;
                    }
                    log("toji t={} BLINK {} blocks -> dist {} behind={} (dot {}) facingPlayer={} swinging={}",
                            tick, String.format("%.1f", jump), String.format("%.1f", rel.length()), dot < -0.3,
                            String.format("%.2f", dot), String.format("%.2f", facing), toji.combat().swinging());
                }
                // Updated on every living tick, so the jump is always measured over a single tick.
                lastToji = now;
                // Every 40 ticks, if he is close, the player hits him.
                if (tick % 40 == 20 && toji.distanceTo(player) < 5) {
                    // Ticks 20, 60, … 380 give ten chances to hit, each taken only within 5
                    // blocks. Hits.noFrames is applied to him before the attack, and counters
                    // counts the hits made.
                    com.melberel.jjk.util.Hits.noFrames(toji);
                    player.attack(toji);
                    counters++;
                    log("toji t={}: the player hits him", tick);
                }
                // A status line every 20 ticks, with horizontal speed taken from his movement
                // vector.
                if (tick % 20 == 0) {
                    log("toji t={} dist {} speed {} hp {} swinging {}", tick,
                            String.format("%.1f", toji.distanceTo(player)),
                            String.format("%.3f", toji.getDeltaMovement().horizontalDistance()), toji.getHealth(),
                            toji.combat().swinging());
                }
                // Slowly turn the player away from him, so he is sometimes out of sight when he blinks.
                if (tick % 100 == 50) {
                    // Ticks 50, 150, 250 and 350 each turn the player 90°, so he has turned a full
                    // circle by the end of the round.
                    player.setYRot(player.getYRot() + 90);
                    player.setYHeadRot(player.getYRot());
                }
            }));
            // Zero-delay steps take the screenshots right after the per-tick steps for ticks 130
            // and 250.
            if (t == 130 || t == 250) {
                step(0, () -> shot.accept("r6f_toji_" + tick));
            }
        }
        // Runs after all 400 ticks: total blinks, how many were behind the player, and how many
        // hits landed.
        step(5, () -> server(player -> log("toji summary: {} blinks ({} behind the player), player hits {}", blinks, behind, counters)));
        // Removes Toji by entity type, whether or not he is still alive.
        step(5, () -> command.accept("kill @e[type=jjk:npc_toji]"));
    }

    // ---- armour ------------------------------------------------------------

    /** Worn armour in first and third person, with the head, chest and legs slots filled. */
    private static void planArmor() {
        // Runs first when selected, before any domain reshapes the floor.
        reset();
        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("jjk unlock @s all"));
        step(5, () -> command.accept("jjk refill @s"));
        step(5, () -> server(player -> {
            // A blindfold, a chestplate and trousers: every armour slot but the feet.
            player.setItemSlot(EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(com.melberel.jjk.JJK.id("white_blindfold"))));
            player.setItemSlot(EquipmentSlot.CHEST, new net.minecraft.world.item.ItemStack(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(com.melberel.jjk.JJK.id("cursed_steel_chestplate"))));
            player.setItemSlot(EquipmentSlot.LEGS, new net.minecraft.world.item.ItemStack(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(com.melberel.jjk.JJK.id("jujutsu_high_trousers"))));
            // Only the head and chest are logged; the legs are only seen in the screenshots.
            log("armor on: head={} chest={}", player.getItemBySlot(EquipmentSlot.HEAD),
                    player.getItemBySlot(EquipmentSlot.CHEST));
        }));
        // Third person, facing the camera: the worn set on the model, straight on.
        step(10, () -> look(CameraType.THIRD_PERSON_FRONT, 180, 5));
        step(20, () -> shot.accept("r6f_armor_front"));
        // Third person from behind.
        step(5, () -> look(CameraType.THIRD_PERSON_BACK, 0, 5));
        // The shot is named for aiming, but no move is pressed yet: it shows the back view only.
        step(10, () -> shot.accept("r6f_armor_back_aim"));
        // First person.
        step(5, () -> look(CameraType.FIRST_PERSON, 0, 5));
        // Count how often the first-person pass skips the armour layer while purple charges.
        step(5, () -> skippedBefore = FirstPersonArmor.skipped);
        // The techniques are set to limitless and six_eyes just before purple is pressed. The
        // skipped counter was read one step earlier, so the difference covers only this charge.
        step(4, () -> server(player -> {
            SorcererManager.data(player).setTechniques(java.util.List.of("limitless", "six_eyes"));
            com.melberel.jjk.technique.Casting.press(player, SorcererManager.data(player),
                    new com.melberel.jjk.technique.MoveRef("limitless", "purple"), null);
        }));
        // Two first-person shots, 8 and then 12 after the press, while purple is still held.
        step(8, () -> shot.accept("r6f_armor_fp_charge1"));
        step(12, () -> shot.accept("r6f_armor_fp_charge2"));
        // Logs the counter's rise since the baseline; 0 can also mean no first-person pass ran.
        step(1, () -> log("armor: first-person pass skipped the armour layer {} times during the charge "
                + "(0 = no first-person pass seen)", FirstPersonArmor.skipped - skippedBefore));
        // Third person during the same charge.
        step(3, () -> look(CameraType.THIRD_PERSON_BACK, 0, 5));
        step(6, () -> shot.accept("r6f_armor_tp_charge"));
        // Purple is released 30 after the third-person shot, ending the charge before blue is
        // pressed.
        step(30, () -> server(player -> com.melberel.jjk.technique.Casting.release(player,
                SorcererManager.data(player), new com.melberel.jjk.technique.MoveRef("limitless", "purple"), null)));
        step(5, () -> look(CameraType.FIRST_PERSON, 0, 5));
        // Blue is pressed in first person, with the shot 10 later and the release 30 after that.
        step(4, () -> server(player -> com.melberel.jjk.technique.Casting.press(player,
                SorcererManager.data(player), new com.melberel.jjk.technique.MoveRef("limitless", "blue"), null)));
        step(10, () -> shot.accept("r6f_armor_fp_blue"));
        step(30, () -> server(player -> com.melberel.jjk.technique.Casting.release(player,
                SorcererManager.data(player), new com.melberel.jjk.technique.MoveRef("limitless", "blue"), null)));
        // Empties the head, chest and legs slots, so later sections start without this armour.
        step(20, () -> server(player -> {
            player.setItemSlot(EquipmentSlot.HEAD, net.minecraft.world.item.ItemStack.EMPTY);
            player.setItemSlot(EquipmentSlot.CHEST, net.minecraft.world.item.ItemStack.EMPTY);
            player.setItemSlot(EquipmentSlot.LEGS, net.minecraft.world.item.ItemStack.EMPTY);
        }));
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private R6FixesAutoTest() {
    }
}
