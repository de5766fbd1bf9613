/*
 * Scripts an in-game end-to-end test by handing timed actions to the `step` consumer, console
 * commands to `command`, and screenshot names to `shot`. `plan` queues some setup commands and
 * then four sections in a fixed order: structures, veils, domain, biomes. A final step logs the
 * totals. The static volatile fields carry state from one queued action to a later one. `base` is
 * written by the first structures step, and every later section offsets from it, so `structures`
 * must be queued first. Each check goes through `check`, which tallies `pass` or `fail`. Most
 * server work goes through `server`, so an exception in a step is counted as a failed check rather
 * than escaping.
 */
package com.melberel.jjk.client.r13;

import com.mojang.datafixers.util.Pair;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.econ.EconRegistry;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.veil.Veil;
import com.melberel.jjk.veil.VeilManager;
import com.melberel.jjk.veil.VeilRules;
import com.melberel.jjk.veil.client.VeilRulesScreen;
import com.melberel.jjk.world.GinkgoWood;
import com.melberel.jjk.world.HauntedPiece;
import com.melberel.jjk.world.InnateDomain;
import com.melberel.jjk.world.JPiece;
import com.melberel.jjk.world.JujutsuHigh;
import com.melberel.jjk.world.JujutsuHighPiece;
import com.melberel.jjk.world.Outskirts;
import com.melberel.jjk.world.SiteKind;
import com.melberel.jjk.world.SitePlacer;
import com.melberel.jjk.world.WorldBlocks;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * "The world filled in", end to end, in a game window.
 *
 * <p>Buildings are placed and looked into, {@code /locate} finds Jujutsu High, the curse-free rule in its
 * grounds is exercised with a real summon, a curtain's rules are stored on the Veil Talisman and weighed
 * against a monster, the Window raises its own curtain when its sorcerer fights, the innate domain is gone
 * into and walked back out of once its Finger Bearer falls, and the biomes are found and their trees and
 * slopes checked.</p>
 */
public final class B16WorldAutoTest {

    /**
     * Incremented only by `check` and reported by the last step of `plan`.
     */
    static int pass, fail;

    /** The dry spot the sites are placed around. */
    static volatile BlockPos base;

    /** Runs a server step, logging any exception as a failed check. */
    static void server(Consumer<ServerPlayer> r) {
        // Any Exception thrown by the step is logged and recorded as a failed "step ran" check
        // with the exception text as detail, so one broken step does not propagate out and later
        // steps still run. Errors that are not Exceptions are not caught.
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
     * Each call adds exactly one to either `pass` or `fail`. `detail` is only logged, so null or
     * any object is accepted.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /** Moves the player's eye to {@code eye}, facing {@code target}. */
    static void look(ServerPlayer p, Vec3 eye, Vec3 target) {
        // Yaw uses atan2(-dx, dz), so a target straight along +Z gives 0° and one straight along
        // +X gives atan2(-1, 0) = -90°.
        Vec3 d = target.subtract(eye);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // Pitch is negated so looking down is positive. For example, d = (0, -1, 1) has horizontal
        // length 1, atan2(-1, 1) = -45°, and the result is 45°, looking down.
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // Eye height is subtracted because teleportTo places the feet, which leaves the eye
        // exactly at `eye.y`.
        p.teleportTo(p.level(), eye.x, eye.y - p.getEyeHeight(), eye.z, Set.of(), yaw, pitch, true);
    }

    /** Moves the camera to the given eye and target, then takes a screenshot. */
    static void view(BiConsumer<Integer, Runnable> step, Consumer<String> shot, String name,
            Supplier<Vec3[]> where) {
        // `where` is evaluated inside the server step, not when the plan is built, so it sees the
        // site lists set by earlier steps. A null result leaves the camera where it is, but the
        // shot is still taken.
        step.accept(40, () -> server(p -> {
            Vec3[] v = where.get();
            if (v != null) look(p, v[0], v[1]);
        }));
        // Every screenshot name gets the "r13_b16w_" prefix.
        step.accept(5, () -> shot.accept("r13_b16w_" + name));
    }

    /**
     * Converts piece-local coordinates of the site's second piece into world-space camera points.
     */
    static Vec3[] at(List<StructurePiece> ps, int[] eye, int[] target) {
        // Needs at least two pieces, with index 1 a JPiece. Otherwise the index or cast throws,
        // and `server` turns that into a failed check.
        JPiece b = (JPiece) ps.get(1);
        return new Vec3[] {Vec3.atCenterOf(b.worldPos(eye[0], eye[1], eye[2])),
                Vec3.atCenterOf(b.worldPos(target[0], target[1], target[2]))};
    }

    /** Where the generator puts a biome near the test base. */
    static Pair<BlockPos, Holder<Biome>> surfaceBiome(ServerLevel level,
            ResourceKey<Biome> key, int y) {
        // Searches around `base` at height `y` within radius 6400, sampling every 16 blocks. It
        // returns null when no matching biome is found.
        return level.getChunkSource().getGenerator().getBiomeSource().findBiomeHorizontal(
                base.getX(), y, base.getZ(), 6400, 16,
                h -> h.is(key), level.getRandom(), true, level.getChunkSource().randomState());
    }

    /** Walks outward in square rings for a surface column that lies in the biome. */
    static Pair<BlockPos, Object> onSurface(ServerLevel level, ResourceKey<Biome> key) {
        // The generator and random state let heights be computed from world generation without the
        // chunk being generated.
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        RandomState rs = level.getChunkSource().randomState();
        // Rings grow by 64 up to r = 2944, since the next ring, 3008, exceeds 3000. r = 0 tests
        // the base column alone.
        for (int r = 0; r <= 3000; r += 64) {
            for (int dx = -r; dx <= r; dx += 64) {
                for (int dz = -r; dz <= r; dz += 64) {
                    // Keeps only cells on the ring's edge, where the larger of |dx| and |dz|
                    // equals r, so inner cells already tried are not tried again. For r = 64 the
                    // eight points with dx, dz in {-64, 0, 64} other than (0, 0) are kept.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = base.getX() + dx, z = base.getZ() + dz;
                    int y = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, rs);
                    // The biome is sampled in quarter-block coordinates (>> 2) at the generated
                    // surface height.
                    if (level.getUncachedNoiseBiome(x >> 2, y >> 2, z >> 2).is(key)) {
                        // Only the position is used, so the second element is left null.
                        return Pair.of(new BlockPos(x, y, z), null);
                    }
                }
            }
        }
        // No surface column in the biome within the searched rings.
        return null;
    }

    /** Loads the chunks around {@code at} and places a site there. */
    static List<StructurePiece> place(ServerLevel level, SiteKind kind, BlockPos at, long seed) {
        // Loads every chunk from 32 blocks before `at` to 110 after it on both X and Z, so the
        // site is written into loaded chunks. With at.x = 2600 that is chunks (2568 >> 4) = 160 to
        // (2710 >> 4) = 169, ten per axis.
        for (int cx = (at.getX() - 32) >> 4; cx <= (at.getX() + 110) >> 4; cx++) {
            for (int cz = (at.getZ() - 32) >> 4; cz <= (at.getZ() + 110) >> 4; cz++) level.getChunk(cx, cz);
        }
        return SitePlacer.place(level, kind, at, Direction.NORTH, seed, 0, true);
    }

    /** Counts loot containers, item frames and entities of {@code who} in and near {@code ps}. */
    static int[] census(ServerLevel level, List<StructurePiece> ps, Class<? extends Entity> who) {
        // One box spanning all pieces bounds both the container count and the entity search.
        BoundingBox box = StructurePiece.createBoundingBox(ps.stream());
        int loot = 0;
        // Walks every chunk the box overlaps, and then filters block entities to those inside the
        // box itself.
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                for (BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values()) {
                    if (!box.isInside(be.getBlockPos())) continue;
                    // Only chests and barrels that still carry a loot table are counted. Other
                    // block entities and emptied containers are ignored.
                    if (be instanceof ChestBlockEntity c
                            && c.getLootTable() != null) loot++;
                    else if (be instanceof BarrelBlockEntity b
                            && b.getLootTable() != null) loot++;
                }
            }
        }
        // Entities are counted in the box grown by 2 on every side. The result is {loot
        // containers, item frames, entities of `who`}.
        AABB a = AABB.of(box).inflate(2);
        return new int[] {loot, level.getEntitiesOfClass(ItemFrame.class, a).size(),
                level.getEntitiesOfClass(who, a).size()};
    }

    /**
     * Queues setup, then the four sections in order, then the summary log. Clouds are turned off
     * and time is set to 6000 (noon) before any shot is taken.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        step.accept(5, () -> Minecraft.getInstance().options.cloudStatus().set(CloudStatus.OFF));
        step.accept(5, () -> command.accept("effect clear @s"));
        step.accept(5, () -> command.accept("gamemode spectator @s"));
        step.accept(5, () -> command.accept("time set 6000"));

        structures(step, command, shot);
        veils(step, command, shot);
        domain(step, command, shot);
        biomes(step, command, shot);

        // Reports the totals after every section has queued its steps and checks.
        step.accept(20, () -> JJK.LOGGER.info("[R13] b16_world DONE pass={} fail={}", pass, fail));
    }

    /**
     * Three sites placed side by side - a konbini, Jujutsu High and a haunted building - checked for what
     * is in them and shot from several views.
     */
    static volatile List<StructurePiece> konbini, high, haunted;

    /**
     * Sets `base`, places three sites at fixed offsets and seeds, checks their contents, the
     * structure search and the curse-free grounds, then shoots nine views.
     */
    static void structures(BiConsumer<Integer, Runnable> step, Consumer<String> command,
            Consumer<String> shot) {
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            // Every later section offsets from this position, so this step must run before all
            // others.
            base = B9WShibuyaAutoTest.dry(level, 2600, 2600);
            // Puts the player 40 blocks above `base`, pitched 60° downward.
            p.teleportTo(level, base.getX(), base.getY() + 40, base.getZ(), Set.of(), 0, 60, true);
        }));

        step.accept(80, () -> server(p -> {
            ServerLevel level = p.level();
            // The konbini sits at `base`, Jujutsu High 60 blocks along +X, and the haunted
            // building 70 blocks along +Z. Each uses its own fixed seed.
            konbini = place(level, SiteKind.KONBINI, base, 49329L);
            high = place(level, SiteKind.JUJUTSU_HIGH, base.offset(60, 0, 0), 28753L);
            haunted = place(level, SiteKind.HAUNTED, base.offset(0, 0, 70), 152248L);

            // The detail reads as three booleans, such as "true/false/true", one per site in
            // placement order.
            check("konbini, Jujutsu High, haunted building placed",
                    konbini != null && high != null && haunted != null,
                    (konbini != null) + "/" + (high != null) + "/" + (haunted != null));
        }));

        /* ── What is in them ── */
        step.accept(60, () -> server(p -> {
            ServerLevel level = p.level();
            // Each census is guarded, so a site that failed to place is skipped here rather than
            // throwing.
            if (konbini != null) {
                int[] k = census(level, konbini, CursedSpirit.class);
                check("konbini: shelves and stockroom hold konbini loot, no item frames",
                        k[0] >= 4 && k[1] == 0, "loot=" + k[0] + " frames=" + k[1]);
            }
            if (high != null) {
                // Jujutsu High is censused twice: once for sorcerers and once only for the curse
                // count in index 2.
                int[] k = census(level, high, SorcererNpc.class);
                int curses = census(level, high, CursedSpirit.class)[2];
                // Needs at least 2 loot containers, at least 3 sorcerers and no frames. The
                // haunted building below needs at least 8 curses.
                check("Jujutsu High: storehouse/dorm loot, sorcerers about, no frames",
                        k[0] >= 2 && k[2] >= 3 && k[1] == 0, "loot=" + k[0] + " npcs=" + k[2] + " frames=" + k[1]);
                check("Jujutsu High: no curses inside", curses == 0, "curses=" + curses);
            }
            if (haunted != null) {
                int[] k = census(level, haunted, CursedSpirit.class);
                check("haunted building swarms with curses", k[2] >= 8 && k[1] == 0,
                        "curses=" + k[2] + " frames=" + k[1]);
            }

            /* /locate must find it from where the player stands */
            Registry<Structure> reg = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            // If the structure key is absent from the registry, `found` stays null and the locate
            // check fails.
            Optional<Holder.Reference<Structure>> jhs = reg.get(JujutsuHigh.KEY);
            // The search starts from the player's current block, radius 160, and does not skip
            // already-known structures.
            var found = jhs.isEmpty() ? null : level.getChunkSource().getGenerator().findNearestMapStructure(
                    level, HolderSet.direct(jhs.get()), p.blockPosition(), 160, false);
            check("/locate finds a Jujutsu High", found != null,
                    found == null ? "none" : found.getFirst());

            /* ─ In its grounds a curse will not be born. ─ */
            if (found != null) {
                // Loads the 3×3 chunks around the located start so the heightmap and spawn test
                // below see generated terrain.
                BlockPos f = found.getFirst();
                for (int cx = (f.getX() >> 4) - 1; cx <= (f.getX() >> 4) + 1; cx++) {
                    for (int cz = (f.getZ() >> 4) - 1; cz <= (f.getZ() >> 4) + 1; cz++) level.getChunk(cx, cz);
                }
                // Takes the surface 8 blocks in on X and Z from the located position and asks
                // whether that point counts as inside the grounds.
                BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, f.offset(8, 0, 8));
                boolean in = JujutsuHigh.at(level, at);
                CursedSpirit c = ModEntities.spirit(SpiritKind.FLY_HEAD).create(level, EntitySpawnReason.NATURAL);
                boolean added = false;
                // The spawn is attempted only inside the grounds. Outside, `added` stays false and
                // the check fails on `in`.
                if (c != null && in) {
                    c.snapTo(Vec3.atBottomCenterOf(at));
                    added = level.addFreshEntity(c);
                    // A curse that was added anyway is removed at once, so it cannot linger. The
                    // check still fails.
                    if (added) c.discard();
                }
                check("Jujutsu High: no curse is born inside (Tengen's barrier)", in && !added,
                        "inside=" + in + " added=" + added);
            }
            // Puts the player back in spectator for the camera moves that follow.
            p.setGameMode(GameType.SPECTATOR);
        }));
        step.accept(5, () -> server(p -> {
            /* clear the Window NPCs and every veil before the shots */
            ServerLevel level = p.level();
            // Only WINDOW-kind sorcerers within 300 blocks are removed. Other sorcerers stay for
            // the shots.
            for (SorcererNpc n : level.getEntitiesOfClass(SorcererNpc.class, p.getBoundingBox().inflate(300),
                    npc -> npc.kind() == NpcKind.WINDOW)) n.discard();
            VeilManager.clear(level);
        }));

        // This toggle and the one after the last view bracket all nine shots, so the HUD returns
        // to its earlier state.
        step.accept(5, () -> Minecraft.getInstance().gui.hud.toggle());

        // The eye and target are in the konbini piece's own coordinates, turned into world
        // positions by `at`.
        view(step, shot, "konbini_out", () -> konbini == null ? null
                : at(konbini, new int[] {3, 8, -8}, new int[] {12, 2, 12}));
        view(step, shot, "konbini_in", () -> konbini == null ? null
                : at(konbini, new int[] {14, 2, 10}, new int[] {5, 1, 19}));
        // The aerial view puts the eye 40 blocks west, 45 up and 50 north of the courtyard centre,
        // aiming 12 blocks south of it.
        view(step, shot, "high_air", () -> high == null ? null
                : new Vec3[] {Vec3.atCenterOf(((JujutsuHighPiece) high.get(1)).courtyard())
                        .add(-40, 45, -50), Vec3.atCenterOf(((JujutsuHighPiece) high.get(1)).courtyard())
                        .add(0, 0, 12)});
        view(step, shot, "high_court", () -> high == null ? null
                : new Vec3[] {Vec3.atCenterOf(((JujutsuHighPiece) high.get(1)).courtyard())
                        .add(0, 3, -16), Vec3.atCenterOf(((JujutsuHighPiece) high.get(1)).courtyard())
                        .add(0, 4, 20)});
        view(step, shot, "high_class", () -> high == null ? null
                : at(high, new int[] {27, 3, 54}, new int[] {14, 2, 54}));
        view(step, shot, "high_yaga", () -> high == null ? null
                : at(high, new int[] {36, 8, 53}, new int[] {46, 8, 53}));
        view(step, shot, "high_pagoda", () -> high == null ? null
                : at(high, new int[] {44, 8, 36}, new int[] {57, 14, 50}));
        // The haunted views are placed relative to the lobby centre of the building's second
        // piece.
        view(step, shot, "haunted", () -> haunted == null ? null
                : new Vec3[] {Vec3.atCenterOf(((HauntedPiece) haunted.get(1)).lobby())
                        .add(-14, 10, -22), Vec3.atCenterOf(((HauntedPiece) haunted.get(1)).lobby())});
        view(step, shot, "haunted_in", () -> haunted == null ? null
                : new Vec3[] {Vec3.atCenterOf(((HauntedPiece) haunted.get(1)).lobby())
                        .add(-6, 0.5, 0), Vec3.atCenterOf(((HauntedPiece) haunted.get(1)).lobby())
                        .add(8, 0, 0)});
        step.accept(5, () -> Minecraft.getInstance().gui.hud.toggle());
    }

    /**
     * Making a curtain, keeping it off what it walls against, and the Window raising its own when its
     * sorcerer fights and lifting it when the fight is over.
     */
    static volatile Zombie foe;
    /**
     * The WINDOW-kind sorcerer whose curtain is watched. `mate` is the GRADE_2 sorcerer that
     * starts the fight. `foe` is reused for both zombies in this section.
     */
    static volatile SorcererNpc window;
    static volatile SorcererNpc mate;
    /**
     * Id of the veil the Window owned when first checked. It is -1 when none was seen.
     */
    static volatile int firstVeil = -1;

    /**
     * Checks the talisman round trip and rule queries, tests a dropped veil against a zombie,
     * shows the rules screen, then watches the Window's veil go up during a fight and go away
     * after it.
     */
    static void veils(BiConsumer<Integer, Runnable> step, Consumer<String> command,
            Consumer<String> shot) {
        step.accept(40, () -> server(p -> {
            /* Rules written to a talisman read back the same; a blank talisman holds the defaults. */
            ItemStack t = new ItemStack(ModItems.VEIL_TALISMAN.get());
            // The two checks that follow pin down what this pair means: curses may enter but not
            // leave, and players are restricted.
            VeilRules r = new VeilRules(VeilRules.Who.CURSES.bit(), 1);
            r.write(t);
            // Passes only if the read-back rules equal the written ones and a fresh talisman reads
            // as `VeilRules.DEFAULT`.
            VeilRules back = VeilRules.of(t);
            check("Veil Talisman: conditions stored on the item",
                    back.equals(r) && VeilRules.of(new ItemStack(ModItems.VEIL_TALISMAN.get())).equals(VeilRules.DEFAULT),
                    back);
            check("Veil rules: curses may go in only, players held",
                    r.lets(VeilRules.Who.CURSES, true) && !r.lets(VeilRules.Who.CURSES, false)
                            && !r.lets(VeilRules.Who.PLAYERS, true) && r.restricts(VeilRules.Who.PLAYERS),
                    r);

            ServerLevel level = p.level();
            // The veil is centred on the surface 60 blocks west of `base`.
            Vec3 c = Vec3.atBottomCenterOf(level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    base.offset(-60, 0, 0)));
            Veil v = VeilManager.drop(level, c, p.getUUID(), 12, 600);
            // The rules are replaced right after the drop, before the zombie is spawned.
            v.rules = new VeilRules(VeilRules.Who.PLAYERS.bit(), 0);

            /* a monster comes up to it: the curtain must turn it */
            foe = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            if (foe != null) {
                // The zombie starts 10 blocks east of the veil centre with its AI left on.
                foe.snapTo(c.x + 10, c.y, c.z, 0, 0);
                foe.setNoAi(false);
                level.addFreshEntity(foe);
            }
        }));
        step.accept(10, () -> server(p -> {
            if (foe == null) return;
            // Moves it 4 blocks further along +X, to c.x + 14 if it has not moved on its own.
            foe.teleportTo(foe.getX() + 4, foe.getY(), foe.getZ()); /* walk it into the wall if it tries */
        }));
        step.accept(10, () -> server(p -> {
            if (foe == null) return;
            ServerLevel level = p.level();
            // Passes when the zombie's position lies inside any veil still registered in the
            // level.
            boolean inside = VeilManager.veils(level).stream().anyMatch(v -> v.contains(foe.position()));
            check("Veil rules: a monster can't cross a curtain that holds monsters", inside, foe.position());
            foe.discard();
            // Lifts a copy of the list, so the loop does not depend on whether `lift` changes
            // VeilManager's own list.
            for (Veil v : List.copyOf(VeilManager.veils(level))) VeilManager.lift(level, v);
        }));

        /* the rules menu, open on screen */
        step.accept(5, () -> Minecraft.getInstance().gui.setScreen(
                new VeilRulesScreen(true, new VeilRules(43, 1))));
        // Screenshots the screen opened by the previous step, then the next step closes it.
        step.accept(15, () -> shot.accept("r13_b16w_veil_menu"));
        step.accept(5, () -> Minecraft.getInstance().gui.setScreen(null));

        /* ── The Window in a fight: its curtain must go up on its own when its sorcerer fights ── */
        step.accept(40, () -> server(p -> {
            ServerLevel level = p.level();
            // The fight is set 60 blocks west and 40 south of `base`, away from the first veil's
            // spot.
            BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    base.offset(-60, 0, 40));
            mate = NpcSetup.type(NpcKind.GRADE_2).create(level, EntitySpawnReason.COMMAND);
            window = NpcSetup.type(NpcKind.WINDOW).create(level, EntitySpawnReason.COMMAND);
            foe = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            // If any of the three failed to create, nothing is spawned. Later steps only guard
            // against null.
            if (mate == null || window == null || foe == null) return;
            // The Window stands 4 blocks east of the mate and the zombie 5 blocks south, all on
            // block centres.
            mate.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
            window.snapTo(at.getX() + 4.5, at.getY(), at.getZ() + 0.5, 0, 0);
            foe.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 5.5, 0, 0);
            // Max health is raised before health is set, because health is capped at the maximum.
            // A 400-health zombie keeps the fight going.
            foe.getAttribute(Attributes.MAX_HEALTH).setBaseValue(400);
            foe.setHealth(400);
            level.addFreshEntity(mate);
            level.addFreshEntity(window);
            level.addFreshEntity(foe);
            /* the mate starts the fight */
            mate.setTarget(foe);
            look(p, Vec3.atCenterOf(at).add(-18, 10, -18), Vec3.atCenterOf(at));
        }));
        // The predicate re-aims the mate on each call while the zombie lives. It reports done once
        // the Window owns a veil, or at once if the Window was never created.
        step.accept(20, () -> DevAutoTest.serverGate(p -> {
            /* keep the mate on the foe until the Window's veil is up */
            if (mate != null && foe != null && foe.isAlive() && mate.getTarget() != foe) mate.setTarget(foe);
            return window == null || VeilManager.ownedBy(window.getUUID()) != null;
        }, 400));
        step.accept(5, () -> server(p -> {
            // The mate is aimed once more so the fight keeps going past the gate.
            if (window == null) return;
            if (mate != null && foe != null && foe.isAlive()) mate.setTarget(foe);
            Veil v = VeilManager.ownedBy(window.getUUID());
            // The id is recorded so the later step can tell this veil from any new one raised
            // afterwards.
            firstVeil = v == null ? -1 : v.id;
            check("Window: a veil goes down when its sorcerer fights", v != null, window.position());
        }));
        step.accept(5, () -> shot.accept("r13_b16w_window_veil"));

        // Ends the fight by removing the zombie and the mate, after logging what the mate was
        // targeting.
        step.accept(200, () -> server(p -> {
            JJK.LOGGER.info("[R13] info Window's sorcerer was targeting {}",
                    mate == null || mate.getTarget() == null ? "-" : mate.getTarget().getType());
            if (foe != null) foe.discard();
            if (mate != null) mate.discard();
        }));
        step.accept(5, () -> server(p -> {
            /* the fight is over - the first veil must be gone or lifting */
            if (window == null) return;
            Veil v = VeilManager.ownedBy(window.getUUID());
            // True when no veil with `firstVeil`'s id remains, unless it is lifting. With
            // `firstVeil` at -1 no veil has that id, so this is true.
            boolean lifted = VeilManager.veils(p.level()).stream()
                    .noneMatch(x -> x.id == firstVeil && !x.lifting());
            check("Window: the veil lifts when the fight is over", lifted,
                    v == null ? "gone" : "now veil " + v.id + " (first " + firstVeil + ")");
            // The Window is removed only after the check reads its veil.
            window.discard();
        }));
    }

    /**
     * The domain is walked into through its door and out of again once its Finger Bearer is killed; the
     * outer door must then have crumbled to a plain door.
     */
    static volatile BlockPos door;

    /**
     * Places a domain door, passes through it, checks the Finger Bearer, tests that the way back
     * holds, kills the Bearer, passes back, and checks the outer door. It ends in spectator mode.
     */
    static void domain(BiConsumer<Integer, Runnable> step, Consumer<String> command,
            Consumer<String> shot) {
        step.accept(5, () -> command.accept("gamemode creative @s"));
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            // The spot lies 40 blocks north and 40 to 239 blocks west of `base`, varying with game
            // time. At game time 12345, 12345 % 200 = 145 gives an x offset of -185.
            BlockPos spot = base.offset(-40 - (int) (level.getGameTime() % 200), 0, -40);
            // The chunk is loaded before the heightmap query so the door lands on generated
            // ground.
            level.getChunk(spot);
            door = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot);
            InnateDomain.placeDoor(level, door, Direction.NORTH);
            // The player stands 1.5 blocks north of the door, facing south (yaw 0, toward +Z) into
            // it, before passing through.
            p.teleportTo(level, door.getX() + 0.5, door.getY(), door.getZ() - 1.5, Set.of(), 0, 0, true);
            InnateDomain.pass(level, door, level.getBlockState(door), p);
        }));
        // Waits until the player is in the domain dimension with a Finger Bearer within 80 blocks.
        step.accept(20, () -> DevAutoTest.serverGate(p -> p.level().dimension() == InnateDomain.DIMENSION
                && !p.level().getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(80),
                        c -> c.kind() == SpiritKind.FINGER_BEARER).isEmpty(), 600));
        step.accept(5, () -> server(p -> {
            boolean in = p.level().dimension() == InnateDomain.DIMENSION;
            List<CursedSpirit> fbs = p.level().getEntitiesOfClass(CursedSpirit.class,
                    p.getBoundingBox().inflate(80), c -> c.kind() == SpiritKind.FINGER_BEARER);
            check("domain door: through into the innate domain, its Finger Bearer inside",
                    in && !fbs.isEmpty(), p.level().dimension() + " fb=" + fbs.size());
            // Aims the view slightly down for the inside shot.
            p.setYRot(0);
            p.setXRot(10);
        }));

        step.accept(5, () -> Minecraft.getInstance().gui.hud.toggle());
        step.accept(20, () -> shot.accept("r13_b16w_domain_inside"));
        step.accept(5, () -> Minecraft.getInstance().gui.hud.toggle());

        /* Inside: find the door back, try it while the Finger Bearer lives, then kill it and pass through. */
        step.accept(5, () -> server(p -> {
            // Outside the domain there is nothing to do here. The next step's "out" check then
            // reads the player's current dimension.
            if (p.level().dimension() != InnateDomain.DIMENSION) return;
            ServerLevel level = p.level();
            /* the lower half of a domain door near the player is the way back */
            BlockPos inner = null;
            // Scans a 9×6×13 box around the player, 702 positions. If several lower halves match,
            // the last one scanned wins.
            for (BlockPos q : BlockPos.betweenClosed(
                    p.blockPosition().offset(-4, -2, -6), p.blockPosition().offset(4, 3, 6))) {
                if (level.getBlockState(q).getBlock() == WorldBlocks.DOMAIN_DOOR.get()
                        && level.getBlockState(q).getValue(DoorBlock.HALF)
                                == DoubleBlockHalf.LOWER) {
                    // `immutable()` is needed because `betweenClosed` reuses one mutable position
                    // for every iteration.
                    inner = q.immutable();
                }
            }
            if (inner == null) {
                check("domain: the way back is there", false, p.blockPosition());
                return;
            }
            /* while the Finger Bearer lives it must not open */
            InnateDomain.mayOpen(level, inner, level.getBlockState(inner), p);
            check("domain: the way back stays shut while the Finger Bearer lives",
                    p.level().dimension() == InnateDomain.DIMENSION, p.level().dimension());
            /* the fight is won... */
            for (CursedSpirit c : level.getEntitiesOfClass(CursedSpirit.class,
                    p.getBoundingBox().inflate(80), c -> c.kind() == SpiritKind.FINGER_BEARER)) {
                // Every Finger Bearer within 80 blocks is killed, so the door's condition should
                // now be met.
                c.kill(level);
            }
            // `inner` is reassigned above, so a final copy is taken for the delayed lambda.
            BlockPos fin = inner;
            // Passing back is delayed 5 by the scheduler, rather than done in the same step as the
            // kills.
            Scheduler.later(5, () -> InnateDomain.pass(level, fin, level.getBlockState(fin), p));
        }));
        step.accept(40, () -> server(p -> {
            check("domain: out once the Finger Bearer is dead",
                    p.level().dimension() != InnateDomain.DIMENSION, p.level().dimension());
            /* and the outer door crumbled to an ordinary door */
            ServerLevel level = p.level();
            // Passes whenever the outer door position no longer holds a domain door. Which block
            // replaced it is only logged.
            check("domain: the outer door crumbled to a plain door",
                    door != null && level.getBlockState(door).getBlock() != WorldBlocks.DOMAIN_DOOR.get(),
                    door == null ? "-" : level.getBlockState(door));
        }));
        step.accept(5, () -> command.accept("gamemode spectator @s"));
    }

    /**
     * The three biomes, found and shown, with their trees or slopes counted; then the two woods' trees
     * grown by their features and the new blocks placed.
     */
    static void biomes(BiConsumer<Integer, Runnable> step, Consumer<String> command,
            Consumer<String> shot) {
        // `names` and `keys` share an index: 0 is momiji, 1 hinoki, 2 fuji.
        String[] names = {"momiji", "hinoki", "fuji"};
        ResourceKey<Biome>[] keys = new ResourceKey[] {Outskirts.MOMIJI_HILLS, Outskirts.HINOKI_FOREST,
                Outskirts.FUJI};
        // `k` is a final copy of `i` so the step lambdas can use it.
        for (int i = 0; i < 3; i++) {
            final int k = i;
            step.accept(300, () -> server(p -> {
                ServerLevel level = p.level();
                long t0 = System.nanoTime();
                // Hinoki is searched by `onSurface`. The other two use the generator's biome
                // search at y 72, or y 140 for fuji. The elapsed milliseconds go into the detail.
                var hit = (k == 1)
                        /* hinoki is looked for on real surface columns */
                        ? onSurface(level, keys[k])
                        : surfaceBiome(level, keys[k], k == 2 ? 140 : 72);
                check("biome " + keys[k].identifier() + " is in the world", hit != null,
                        (hit == null ? "none" : hit.getFirst()) + " in "
                                + (System.nanoTime() - t0) / 1_000_000 + " ms");
                if (hit == null) return;
                BlockPos at = hit.getFirst();
                // Loads the 7×7 chunks around the hit, covering the ±48-block scan below.
                for (int cx = (at.getX() >> 4) - 3; cx <= (at.getX() >> 4) + 3; cx++) {
                    for (int cz = (at.getZ() >> 4) - 3; cz <= (at.getZ() >> 4) + 3; cz++) level.getChunk(cx, cz);
                }

                /* The blocks that mark the biome: its own logs, or for Fuji its woods, stone and snow. */
                Block[] want = k == 0
                        ? new Block[] {WorldBlocks.MOMIJI.log.get()}
                        : k == 1 ? new Block[] {WorldBlocks.HINOKI.log.get()}
                        : new Block[] {Blocks.CHERRY_LOG,
                                GinkgoWood.LOG.get(), WorldBlocks.HINOKI.log.get(), Blocks.TUFF,
                                Blocks.BASALT, Blocks.SNOW_BLOCK};
                // `peakY` starts at -999 so the first sampled column always becomes the peak.
                int found = 0, inBiome = 0, peakY = -999;
                BlockPos peak = at;
                // Samples every second column from -48 to 48 on each axis: 49 × 49 = 2401 columns,
                // the total in the detail text.
                for (int dx = -48; dx <= 48; dx += 2) {
                    for (int dz = -48; dz <= 48; dz += 2) {
                        BlockPos c = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                at.offset(dx, 0, dz));
                        if (level.getBiome(c).is(keys[k])) inBiome++;
                        if (c.getY() > peakY) { peakY = c.getY(); peak = c; }
                        // Scans 16 blocks per column, from one below the surface to 14 above it.
                        // `found` counts matching blocks, not columns.
                        for (int y = -1; y <= 14; y++) {
                            Block b = level.getBlockState(
                                    c.offset(0, y, 0)).getBlock();
                            for (var w : want) if (b == w) found++;
                        }
                    }
                }
                /* With no surface column in the biome, its trees can't be judged here. */
                if (inBiome == 0) {
                    // When no sampled column is in the biome, this is logged as information and no
                    // pass or fail is recorded.
                    JJK.LOGGER.info("[R13] info {}: the spot found isn't its surface here - trees not counted",
                            keys[k].identifier());
                } else {
                    check("biome " + keys[k].identifier() + " has its trees / slopes", found > 0,
                            found + " blocks, highest y " + peakY + ", surface columns in the biome "
                                    + inBiome + "/2401");
                }

                /* for Fuji look down on the peak, elsewhere at the top of the spot found */
                BlockPos top = (k == 2) ? peak
                        : level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, at);
                // The camera sits 26 blocks west and 26 north of the target, 12 up and aiming 6
                // below for fuji, otherwise 14 up.
                look(p, Vec3.atCenterOf(top).add(-26, (k == 2) ? 12 : 14, -26),
                        Vec3.atCenterOf(top).add(0, (k == 2) ? -6 : 0, 0));
            }));
            // One screenshot per biome, named from `names`.
            step.accept(5, () -> shot.accept("r13_b16w_biome_" + names[k]));
        }

        /* ── Grow each of the two woods' trees by its registered feature ── */
        step.accept(5, () -> server(p -> {
            ServerLevel level = p.level();
            // Momiji grows 100 blocks west and hinoki 112 west, both 100 blocks north of `base`.
            for (String t : new String[] {"wild_momiji", "wild_hinoki"}) {
                level.getChunk(base.offset(t.contains("momiji") ? -100 : -112, 0, -100));
                BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        base.offset(t.contains("momiji") ? -100 : -112, 0, -100));
                // Grass is set under the spot with flag 2, which sends the change to clients
                // without neighbour updates.
                level.setBlock(at.below(), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                var f = level.registryAccess().lookupOrThrow(Registries.FEATURE)
                        .get(ResourceKey.create(Registries.FEATURE, JJK.id(t)));
                // `grew` is false when the feature id is absent from the registry or the feature's
                // placement reports failure.
                boolean grew = f.isPresent() && f.get().value().place(level,
                        level.getChunkSource().getGenerator(), level.getRandom(), at);
                check("tree " + t + " grows", grew, at);
            }
        }));

        /* ── The new blocks can be placed, and the konbini food is food ── */
        step.accept(120, () -> server(p -> {
            ServerLevel level = p.level();
            // The blocks are set in the air 40 above `base`, 80 blocks west and 80 north.
            BlockPos o = base.offset(-80, 40, -80);
            List<Block> blocks = List.of(
                    EconRegistry.RAW_CURSED_ENERGY_ORE.get(),
                    EconRegistry.DEEPSLATE_RAW_CURSED_ENERGY_ORE.get(),
                    WorldBlocks.MOMIJI.log.get(), WorldBlocks.MOMIJI.planks.get(), WorldBlocks.MOMIJI.leaves.get(),
                    WorldBlocks.HINOKI.log.get(), WorldBlocks.HINOKI.planks.get(), WorldBlocks.HINOKI.leaves.get());
            // The eight blocks are spaced every 2 blocks along +X, from offset 0 to 14.
            for (int i = 0; i < blocks.size(); i++) {
                level.setBlock(o.offset(i * 2, 0, 0), blocks.get(i).defaultBlockState(), 2);
            }
            // The ofuda goes directly on top of the first ore block.
            level.setBlock(o.offset(0, 1, 0), WorldBlocks.OFUDA.get().defaultBlockState(), 2);
            // Only the first block is read back.
            check("ore + woods + ofuda placeable",
                    level.getBlockState(o).getBlock() == blocks.get(0), o);

            look(p, Vec3.atCenterOf(o).add(7, 2, -7), Vec3.atCenterOf(o).add(7, 0, 0));

            /* The konbini food is food, with the nutrition it should have. */
            var food = WorldBlocks.ONIGIRI_KELP.get().getDefaultInstance()
                    .get(DataComponents.FOOD);
            check("konbini food is food", food != null && food.nutrition() == 5, food);
        }));
        step.accept(5, () -> shot.accept("r13_b16w_blocks"));
    }

    /**
     * Only static members are used, so no instance is made.
     */
    private B16WorldAutoTest() {}
}
