/*
 * Spawns a cursed spirit near villagers or sorcerer NPCs around overworld players at night. The
 * level tick handler passes through Guard, then on qualifying ticks checks difficulty, darkness,
 * both mob spawning game rules and the configured multiplier, and rolls per player before calling
 * haunt. haunt does none of those checks itself. It picks a living anchor within 48 blocks of the
 * player, chooses a kind, and tries up to eight nearby surface spots, returning the spawned spirit
 * or null.
 */
package com.melberel.jjk.entity.curse;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 *  Curses appearing around players at night, near villagers and sorcerers.
 *
 *  Every PERIOD ticks each player in the overworld gets a chance at a haunting, anchored on someone living nearby.
 *
 *  We never spawn a curse right next to the player.
 */
@EventBusSubscriber(modid = "jjk")
public final class CurseHaunting {
    /**
     * With the remainder test below, ticks fire at game times 17, 317, 617 and so on.
     */
    private static final int PERIOD     = 300;
    /**
     * Counts only unowned spirits inside the 48-block box; at four or more, haunt gives up.
     */
    private static final int MAX_AROUND = 4;

    /**
     * Used for the 55% of rolls that are not a window peeper, each entry equally likely, so 5.5%
     * apiece.
     */
    private static final SpiritKind[] LOW = {SpiritKind.FLY_HEAD, SpiritKind.GRUB, SpiritKind.GAZER, SpiritKind.CROW, SpiritKind.GRINNING_DOLL,
            SpiritKind.GRASSHOPPER, SpiritKind.LURKER, SpiritKind.BIG_MOUTH, SpiritKind.TONGUE_FROG, SpiritKind.MOTH};

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        Guard.accept("CurseHaunting.onLevelTick", event, CurseHaunting::onLevelTickBody);
    }

    private static void onLevelTickBody(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD
                || level.getGameTime() % PERIOD != 17) {
            return;
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL || !level.isDarkOutside()) {
            return;
        }

        if (!level.getGameRules().get(GameRules.SPAWN_MOBS) || !level.getGameRules().get(GameRules.SPAWN_MONSTERS)) {
            return;
        }

        // Values of 1 or more leave the per-player chance at one in three; 0.5 lowers it to 1/3 ×
        // 0.5 = 1/6 per period.
        double mult = Config.SPIRIT_SPAWN_MULTIPLIER.get();
        if (mult <= 0) {
            return;
        }

        RandomSource random = level.getRandom();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || random.nextInt(3) != 0) {
                continue;
            }

            if (mult < 1 && random.nextDouble() > mult) {
                continue;
            }

            haunt(level, p, random);
        }
    }

    public static CursedSpirit haunt(ServerLevel level, ServerPlayer p, RandomSource random) {
        AABB box    = p.getBoundingBox().inflate(48);
        // Mutable copy so the list can be cleared and extended with sorcerers.
        var people  = new ArrayList<LivingEntity>(level.getEntitiesOfClass(AbstractVillager.class, box, LivingEntity::isAlive));
        if (people.size() < 2) {
            //  A single villager doesn't count as a crowd.
            people.clear();
        }
        // Sorcerer NPCs qualify even alone, unlike villagers.
        people.addAll(level.getEntitiesOfClass(SorcererNpc.class, box, LivingEntity::isAlive));
        if (people.isEmpty()) {
            return null;
        }

        if (level.getEntitiesOfClass(CursedSpirit.class, box, cs -> !cs.isOwned()).size() >= MAX_AROUND) {
            return null;
        }

        LivingEntity anchor = people.get(random.nextInt(people.size()));
        // A roll of 0 to 44 out of 100 gives a window peeper, a 45% chance.
        SpiritKind kind     = random.nextInt(100) < 45 ? SpiritKind.WINDOW_PEEPER : LOW[random.nextInt(LOW.length)];

        for (int attempt = 0; attempt < 8; attempt++) {
            // nextInt(25) − 12 gives offsets from −12 to 12 inclusive on each axis.
            int x = anchor.getBlockX() + random.nextInt(25) - 12;
            int z = anchor.getBlockZ() + random.nextInt(25) - 12;
            // The heightmap value is the first free block above the column's top motion-blocking,
            // non-leaf block.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            //  Keep at least 14 blocks away from the player.
            if (pos.distToCenterSqr(p.position()) < 196) {
                continue;
            }

            //  Only dark, dry spots.
            if (level.getBrightness(LightLayer.BLOCK, pos) > 7 || !level.getFluidState(pos).isEmpty()) {
                continue;
            }

            CursedSpirit cs = ModEntities.spirit(kind).create(level, EntitySpawnReason.NATURAL);
            // A failed create ends the whole haunting instead of trying the next spot.
            if (cs == null) {
                return null;
            }

            cs.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360F, 0);
            // If the spirit's box collides, the loop moves on to the next attempt.
            if (level.noCollision(cs)) {
                cs.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, null);
                level.addFreshEntity(cs);
                JJK.LOGGER.debug("Haunting: {} near {} at {}", kind.id, anchor.getName().getString(), pos);
                return cs;
            }
        }

        return null;
    }

    private CurseHaunting() { }
}
