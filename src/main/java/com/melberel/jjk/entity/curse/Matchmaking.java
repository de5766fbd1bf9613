package com.melberel.jjk.entity.curse;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Spawns curses matched to the player's own grade. Each player holds a small, capped
 * <b>matchmaking credit</b>; while credit is available, a curse from the local biome's monster
 * table is periodically spawned a short walk away, at the player's grade or one above, and one
 * credit is spent per successful spawn.
 *
 * <p>Nothing happens in Peaceful.
 */
@EventBusSubscriber(modid = "jjk")
public final class Matchmaking {

    /** Credit cap. */
    static final int MAX_CREDIT = 3;

    /** Try the engine once per this many ticks when credit is available (3s). */
    static final int EVERY = 60;

    /** Spawn attempts per call of {@link #spawnMatched}. */
    static final int TRIES = 12;

    /** Per-player earned credit, keyed by UUID; kept in memory only. */
    private static final Map<UUID, Integer> CREDIT = new HashMap<>();

    private Matchmaking() {}

    /** Credit the player toward the next matched spawn, up to {@link #MAX_CREDIT}. */
    static void credit(Player p) {
        // Merge starts an absent player at 1 and clamps later sums, so repeated credits saturate
        // at MAX_CREDIT (3) rather than growing.
        CREDIT.merge(p.getUUID(), 1, (a, b) -> Math.min(MAX_CREDIT, a + b));
    }

    /** The player's current banked credit. */
    public static int credits(ServerPlayer p) { return CREDIT.getOrDefault(p.getUUID(), 0); }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Guard.accept("Matchmaking.onPlayerTick", event, Matchmaking::onPlayerTickBody);
    }

    private static void onPlayerTickBody(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Phase 11 of the 60-tick cycle: a player with tickCount 71, 131, 191… is checked, so one
        // player triggers at most once per three seconds.
        if (p.tickCount % EVERY != 11 || p.isSpectator()) return;
        // In Peaceful nothing spawns and no credit is spent.
        if (PeacefulRules.on(p.level())) return;
        // Credit is read before spawning; a failed spawnMatched leaves it unchanged, so the same
        // credit is retried next cycle.
        int credit = credits(p);
        if (credit <= 0) return;
        // Spend the credit only when a spirit was actually spawned.
        if (spawnMatched(p) != null) CREDIT.put(p.getUUID(), credit - 1);
    }

    /**
     * The engine proper, callable on demand.
     *
     * <p>Picks a ground point 24–44 blocks out, asks Minecraft what mobs its biome naturally spawns,
     * buckets candidates by {@link SpiritKind#grade} (rolling a +1 escalation), and spawns a weighted
     * pick from the biome's own table.
     *
     * @return the spirit, or {@code null} if nothing suitable was found (no credit charged)
     */
    public static CursedSpirit spawnMatched(ServerPlayer p) {
        ServerLevel level = p.level();
        RandomSource r = level.getRandom();
        Grade skill = SpiritSpawning.skill(p);

        // Each attempt draws a fresh ring point; any failed check moves on, and after 12 misses
        // the call returns null.
        for (int attempt = 0; attempt < TRIES; attempt++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // Distance is uniform in 24 to 44 blocks, e.g. a draw of 0.5 gives 34 blocks from the
            // player.
            double dist = 24 + r.nextDouble() * 20;
            int x = Mth.floor(p.getX() + Math.cos(ang) * dist);
            int z = Mth.floor(p.getZ() + Math.sin(ang) * dist);
            // Biome reads need the chunk; a far-flung ring can wander off the loaded edge.
            if (!level.hasChunkAt(new BlockPos(x, p.getBlockY(), z))) continue;
            // The search is centred on the player's own Y, so spawns stay near the player's level,
            // not the surface above a cave.
            BlockPos pos = floor(level, x, Mth.floor(p.getY()), z, r);
            if (pos == null) continue;

            SpiritKind kind = pick(level, pos, skill, r);
            if (kind == null) continue;

            EntityType<CursedSpirit> type = ModEntities.spirit(kind);
            // Vanilla placement rules for the spirit type still apply, so a biome pick can be
            // rejected here for light or ground.
            if (!SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, pos, r)) continue;
            // The spawn box is centred on the block, the same point the entity is snapped to
            // below.
            if (!level.noCollision(type.getSpawnAABB(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5))) continue;

            CursedSpirit cs = type.create(level, EntitySpawnReason.NATURAL);
            if (cs == null) continue;
            cs.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, r.nextFloat() * 360f, 0f);
            cs.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, null);
            // If the level refuses the entity, the loop tries another point rather than reporting
            // success.
            if (!level.addFreshEntity(cs)) continue;

            JJK.LOGGER.debug("Matchmaking: {} ({}) for {} ({}) at {}",
                    kind.id, kind.grade, p.getName().getString(), skill, pos);
            // Confirm the draw at INFO under the autotest switch.
            if (Boolean.getBoolean("jjk.autotest")) {
                JJK.LOGGER.info("[Match] {} ({}) for {} at {}", kind.id, kind.grade, skill, pos);
            }
            return cs;
        }
        return null;
    }

    /**
     * A standing spot near {@code (x,z)}: two air blocks over a solid one within 12 blocks of
     * {@code y}, else the heightmap top if it is within 24 blocks of {@code y}.
     */
    static BlockPos floor(ServerLevel level, int x, int y, int z, RandomSource r) {
        for (int i = 0; i < 8; i++) {
            // Y offset is uniform in -12 to +12 inclusive: nextInt(25) gives 0 to 24, minus 12.
            BlockPos at = new BlockPos(x, y + r.nextInt(25) - 12, z);
            if (level.getBlockState(at).isAir()
                    && level.getBlockState(at.above()).isAir()
                    && level.getBlockState(at.below()).isSolidRender()) return at;
        }
        // The heightmap fallback ignores leaves, so a forest canopy is not chosen as ground.
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
        // A top at the world's minimum Y means an empty column and is rejected; the result must
        // also be under 24 blocks from y.
        return top.getY() > level.getMinY() && Math.abs(top.getY() - y) < 24 ? top : null;
    }

    /**
     * Weighted-random a {@link SpiritKind} from the biome's natural monster table whose grade is the
     * preferred band, falling back to the other band when the preferred one has nothing.
     */
    public static SpiritKind pick(ServerLevel level, BlockPos pos, Grade skill, RandomSource r) {
        // Only MONSTER entries from the biome's natural spawn table are considered; an empty table
        // yields null.
        List<Weighted<MobSpawnSettings.SpawnerData>> mobs = level.getBiome(pos)
                .value().getModifiedEnvironmentAttributes()
                .applyModifier(EnvironmentAttributes.NATURAL_MOB_SPAWNS, MobSpawnSettings.EMPTY)
                .getMobsToSpawn(MobCategory.MONSTER).unwrap();

        // At the top grade next() may return the same grade, which is why wantUp also checks up !=
        // skill.
        Grade up = skill.next();
        // Mostly on-band; a 2-in-5 roll tries one grade up first.
        boolean wantUp = up != skill && r.nextInt(5) < 2;
        Grade[] order = wantUp ? new Grade[]{up, skill} : new Grade[]{skill, up};

        for (Grade g : order) {
            List<SpiritKind> kinds = new ArrayList<>();
            List<Integer> weights = new ArrayList<>();
            int total = 0;
            for (Weighted<MobSpawnSettings.SpawnerData> w : mobs) {
                SpiritKind k = ModEntities.kindOf(w.value().type());
                // Entries are kept only when the biome's type maps back to the same spirit type,
                // which filters out vanilla mobs.
                if (ModEntities.spirit(k) != w.value().type()) continue;
                // Sukuma-style exclusions: SUKUNA, outbreak kinds and kinds with non-positive
                // spawnWeight never come from this engine.
                if (k.grade != g || k.spawnWeight <= 0 || k == SpiritKind.SUKUNA || k.isOutbreak()) continue;
                kinds.add(k);
                // The weight taken is the biome entry's, not the kind's spawnWeight, which only
                // acts as an on/off gate.
                weights.add(w.weight());
                total += w.weight();
            }
            if (total > 0) {
                // Cumulative pick: weights 3 and 5 with roll 4 go 4-3=1, then 1-5=-4, so the
                // second kind wins.
                int roll = r.nextInt(total);
                for (int i = 0; i < kinds.size(); i++) {
                    roll -= weights.get(i);
                    if (roll < 0) return kinds.get(i);
                }
            }
        }
        return null;
    }
}
