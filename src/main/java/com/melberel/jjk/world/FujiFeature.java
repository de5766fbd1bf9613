/*
 * Mountain decoration driven by a string mode from the codec: "trees" places one of three
 * registered tree features, and any other mode repaints a whole 16x16 column area. Tree placement
 * is refused at Y 120 or higher and looks each feature up in the level's registry at placement
 * time. In surface mode each column whose top non-leaf block lies above a jittered tree line, and
 * is one of a few natural ground blocks, becomes snow above a jittered snow line or else a
 * weighted volcanic rock. All writes use flag 2, so clients are updated but neighbours are not
 * notified.
 */
package com.melberel.jjk.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.melberel.jjk.JJK;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Decoration for Mt. Fuji. In "trees" mode it places one of a few tree features below the tree
 * line; otherwise it paints the chunk's high surface with volcanic rock, and with snow near the top.
 */
public record FujiFeature(String mode) implements Feature {
    public static final MapCodec<FujiFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i
            .group(Codec.STRING.fieldOf("mode").forGetter(FujiFeature::mode))
            .apply(i, FujiFeature::new));

    /** Surface painting starts at about this Y; trees stop a few blocks below it. */
    public static final int TREE_LINE = 124;
    /** At/above about this Y the surface is covered in snow. */
    public static final int SNOW = 150;

    /**
     * Index order matters: `tree` maps its roll onto these positions.
     */
    private static final ResourceKey<Feature>[] TREES = keys(
            "minecraft:cherry", "jjk:ginkgo", "jjk:hinoki");

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ResourceKey<Feature>[] keys(String... ids) {
        // Java cannot create a generic array directly, hence the raw array and the suppressed
        // warning.
        ResourceKey<Feature>[] out = new ResourceKey[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = ResourceKey.create(Registries.FEATURE, Identifier.parse(ids[i]));
        }
        return out;
    }

    @Override
    public MapCodec<FujiFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(
            WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Any mode other than exactly "trees" paints the surface.
        return mode.equals("trees")
                ? tree(level, generator, random, origin) : surface(level, random, origin);
    }

    private static boolean tree(
            WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // With `TREE_LINE` at 124, no tree starts at Y 120 or above, which keeps trees a few
        // blocks under the painted band.
        if (origin.getY() >= TREE_LINE - 4) return false;
        int pick = random.nextInt(100);
        // A 0..99 roll gives index 0 for 0..44, 1 for 45..79 and 2 for 80..99, so 45%, 35% and
        // 20%.
        ResourceKey<Feature> tree = TREES[pick < 45 ? 0 : pick < 80 ? 1 : 2];
        try {
            Holder.Reference<Feature> feature = level.registryAccess()
                    .lookupOrThrow(Registries.FEATURE).get(tree).orElse(null);
            return feature != null && feature.value()
                    .place(level, generator, random, origin);
        } catch (RuntimeException e) {
            // A tree feature that fails just places nothing.
            JJK.LOGGER.debug("Fuji tree {} failed", tree, e);
            return false;
        }
    }

    private static boolean surface(WorldGenLevel level, RandomSource random, BlockPos origin) {
        // Clearing the low four bits rounds down to the chunk's corner, for example X -3 becomes
        // -16 and X 37 becomes 32.
        int baseX = origin.getX() & ~15;
        int baseZ = origin.getZ() & ~15;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int gx = baseX + x;
                int gz = baseZ + z;
                // The heightmap gives the first free Y above the column, so subtracting one gives
                // the surface block itself.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, gx, gz) - 1;
                // Each column draws its own threshold of 124 to 128, so the lower edge of the band
                // is ragged.
                if (y < TREE_LINE + random.nextInt(5)) continue;
                at.set(gx, y, gz);
                BlockState ground = level.getBlockState(at);
                if (!(ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT) || ground.is(Blocks.STONE)
                        || ground.is(Blocks.SNOW_BLOCK) || ground.is(Blocks.COARSE_DIRT)
                        || ground.is(Blocks.PODZOL) || ground.is(Blocks.GRAVEL)
                        || ground.is(Blocks.ANDESITE))) continue;
                // This roll is drawn before the snow test, so it is used up even on columns that
                // turn to snow.
                int roll = random.nextInt(100);
                // The snow line is likewise jittered per column, from 150 to 153.
                if (y >= SNOW + random.nextInt(4)) {
                    // Snow block on top, with a thin snow layer above it if there is room.
                    level.setBlock(at, Blocks.SNOW_BLOCK.defaultBlockState(), 2);
                    // `move` changes `at` itself, so the next write goes to the block above the
                    // snow block, with 1 to 3 layers.
                    if (level.getBlockState(at.move(Direction.UP)).isAir()) {
                        level.setBlock(at, Blocks.SNOW.defaultBlockState()
                                .setValue(SnowLayerBlock.LAYERS, 1 + random.nextInt(3)), 2);
                    }
                    continue;
                }
                // The shares are tuff 28%, upright basalt 18%, blackstone 16%, brown terracotta
                // 14%, gravel 14% and coarse dirt 10%.
                BlockState rock = roll < 28 ? Blocks.TUFF.defaultBlockState()
                        : roll < 46 ? Blocks.BASALT.defaultBlockState().setValue(
                                RotatedPillarBlock.AXIS, Direction.Axis.Y)
                        : roll < 62 ? Blocks.BLACKSTONE.defaultBlockState()
                        : roll < 76 ? Blocks.DYED_TERRACOTTA.brown().defaultBlockState()
                        : roll < 90 ? Blocks.GRAVEL.defaultBlockState()
                        : Blocks.COARSE_DIRT.defaultBlockState();
                level.setBlock(at, rock, 2);
                // Dirt directly below the rock becomes tuff.
                at.move(Direction.DOWN);
                // `at` was still at the surface Y, so moving down once checks the block just
                // beneath the new rock.
                if (level.getBlockState(at).is(Blocks.DIRT)) level.setBlock(at, Blocks.TUFF.defaultBlockState(), 2);
            }
        }
        // Surface mode reports success whether or not any column was changed.
        return true;
    }
}
