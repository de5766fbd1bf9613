/*
 * Spawns wild Inventory Curse pets near players in the Overworld and Nether on a slow random
 * timer. onLevelTick gives each non-spectator player a roll once per PERIOD ticks, staggered by
 * entity id, and passes survivors to trySpawn. trySpawn refuses if a wild pet is already nearby,
 * otherwise probing up to TRIES ring positions for a dark, dry, collision-free floor. It returns
 * the added pet or null.
 */
package com.melberel.jjk.entity.curse;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.gear.InventoryCursePet;
import com.melberel.jjk.gear.TechniquePets;
import com.melberel.jjk.world.Outskirts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "jjk")
public final class WildInventoryCurse {

    /**
     * Ticks between one player's rolls; with ONE_IN at 40 and a multiplier of at least 1, a player
     * averages one spawn attempt every 48000 ticks.
     */
    static final int PERIOD = 1200;
    static final int ONE_IN = 40;
    /**
     * Horizontal half-width of the box where an existing wild pet blocks another; the vertical
     * half-height is 128.
     */
    static final int SPACING = 160;
    /**
     * Bounds, in blocks, of the ring radius around the player.
     */
    static final int MIN = 24;
    static final int MAX = 44;
    static final int TRIES = 12;

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        if (level.dimension() != Level.OVERWORLD && level.dimension() != Level.NETHER) return;
        if (level.players().isEmpty()) return;
        if (PeacefulRules.on(level)) return;
        long now = level.getGameTime();
        for (ServerPlayer p : level.players()) {
            // Stagger each player's roll by entity id so they don't all fire on the same tick
            if (p.isSpectator() || (now + p.getId() * 53L) % PERIOD != 0) continue;
            // Either mob rule being off ends the whole tick, not just this player's turn; the
            // rules are read only once some player is due.
            if (!level.getGameRules().get(GameRules.SPAWN_MOBS)
                    || !level.getGameRules().get(GameRules.SPAWN_MONSTERS)) return;
            double m = Config.SPIRIT_SPAWN_MULTIPLIER.get();
            RandomSource random = level.getRandom();
            // A multiplier of 0 or below disables spawning, below 1 adds a second thinning roll,
            // and at 1 or above it has no effect.
            if (m <= 0 || random.nextInt(ONE_IN) != 0 || (m < 1 && random.nextDouble() > m)) continue;
            trySpawn(level, p, random);
        }
    }

    @Nullable
    public static InventoryCursePet trySpawn(ServerLevel level, ServerPlayer p, RandomSource random) {
        if (PeacefulRules.on(level)) return null;
        if (!level.getEntitiesOfClass(InventoryCursePet.class, p.getBoundingBox().inflate(SPACING, 128, SPACING),
                InventoryCursePet::isWild).isEmpty()) return null;
        EntityType<InventoryCursePet> type = TechniquePets.INVENTORY_CURSE.get();
        for (int i = 0; i < TRIES; i++) {
            // Random point on a ring MIN..MAX blocks around the player
            double a = random.nextDouble() * Math.PI * 2;
            double r = MIN + random.nextDouble() * (MAX - MIN);
            int x = Mth.floor(p.getX() + Math.cos(a) * r);
            int z = Mth.floor(p.getZ() + Math.sin(a) * r);
            // Skip points whose chunk is not loaded, checked at the player's height.
            if (!level.hasChunkAt(new BlockPos(x, p.getBlockY(), z))) continue;
            BlockPos pos = Matchmaking.floor(level, x, Mth.floor(p.getY()), z, random);
            // A candidate must be outside Outskirts, free of fluid, dark enough for monsters,
            // above a block valid for this type, and roomy enough for its hitbox.
            if (pos == null || Outskirts.at(level, pos) || !level.getFluidState(pos).isEmpty()
                    || !Monster.isDarkEnoughToSpawn(level, pos, random)
                    || !level.getBlockState(pos.below()).isValidSpawn(level, pos.below(), type)
                    || !level.noCollision(type.getSpawnAABB(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5))) continue;
            InventoryCursePet pet = type.create(level, EntitySpawnReason.NATURAL);
            if (pet == null) continue;
            // The pet gets its centred position and random yaw before finalizeSpawn; if the add is
            // refused, the loop moves on to the next try.
            pet.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360, 0);
            pet.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, null);
            if (!level.addFreshEntity(pet)) continue;
            Fx.spawn(level, ParticleTypes.SQUID_INK, pet.position().add(0, 0.4, 0), 8, 0.3, 0.02);
            JJK.LOGGER.debug("Wild Inventory Curse at {} near {}", pos, p.getName().getString());
            JJK.devLog("[WildCurse] an Inventory Curse at {} near {}", pos.toShortString(), p.getName().getString());
            return pet;
        }
        // Every try failed.
        return null;
    }

    private WildInventoryCurse() {
    }
}
