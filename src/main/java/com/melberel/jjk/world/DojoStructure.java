package com.melberel.jjk.world;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The dojo structure: skips crowded spots, then lets {@link SiteKind#DOJO} plan the pieces for one
 * of three layout variants.
 */
public class DojoStructure extends Structure {
    /**
     * There are no config fields beyond the standard structure settings.
     */
    public static final MapCodec<DojoStructure> CODEC = simpleCodec(DojoStructure::new);

    public DojoStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // Keep the dojo clear of nearby sites.
        if (Spacing.crowded(ctx, this, Spacing.reach(SiteKind.DOJO))) return Optional.empty();
        // All randomness comes from the context's worldgen random. The order of the draws (layout,
        // seed, facing) decides what a given world seed produces.
        WorldgenRandom random = ctx.random();
        int layout = pickVariant(random.nextInt(100));
        long seed = random.nextLong();
        Direction facing = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        int x0 = ctx.chunkPos().getMinBlockX();
        int z0 = ctx.chunkPos().getMinBlockZ();
        // Planning starts at the chunk's minimum corner. An empty result means the site did not
        // fit, and the whole structure is skipped.
        Optional<List<StructurePiece>> planned = SiteKind.DOJO.plan(
                Ground.worldgen(ctx), x0, z0, facing, seed, layout, false);
        if (planned.isEmpty()) return Optional.empty();
        List<StructurePiece> pieces = planned.get();
        // The ground piece comes first; the stub is centred on the second piece at ground level.
        GroundPiece ground = (GroundPiece) pieces.getFirst();
        // This assumes plan always returns at least two pieces, with a GroundPiece first.
        BlockPos pivot = pieces.get(1).getBoundingBox().getCenter().atY(ground.base());
        return Optional.of(new GenerationStub(pivot, builder -> {
            pieces.forEach(piece -> builder.addPiece(piece));
        }));
    }

    /** The layout variant a 0..99 roll picks: a roughly even three-way split over 0, 1 and 2. */
    static int pickVariant(int roll) {
        // Rolls 0..33 give 0, 34..66 give 1 and 67..99 give 2, which is 34/33/33 out of 100.
        return roll < 34 ? 0 : roll < 67 ? 1 : 2;
    }

    @Override
    public StructureType<?> type() {
        return WorldSetup.DOJO.get();
    }
}
