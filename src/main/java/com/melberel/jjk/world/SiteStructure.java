/*
 * Places a worldgen site whose kind comes from the "site" field of its config. For each candidate
 * chunk it first asks Spacing whether a higher-ranked structure could spawn too close, and gives
 * up if so. Otherwise the kind plans its pieces from the chunk's minimum corner with a random
 * facing and seed. The pieces go into a generation stub positioned at the second piece's center
 * and the ground piece's base height.
 */
package com.melberel.jjk.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;

public class SiteStructure extends Structure {

    /**
     * Encodes the kind back by its id. An unknown id therefore reloads and re-saves as "shrine"
     * after the constructor's fallback.
     */
    public static final MapCodec<SiteStructure> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            settingsCodec(i),
            Codec.STRING.fieldOf("site").forGetter(s -> s.kind.id)
    ).apply(i, SiteStructure::new));

    private final SiteKind kind;

    public SiteStructure(StructureSettings settings, String site) {
        super(settings);
        SiteKind k = SiteKind.byId(site);
        // An unknown id falls back to SHRINE, so a bad config still yields a structure instead of
        // failing to load.
        this.kind = k == null ? SiteKind.SHRINE : k;
    }

    public SiteKind kind() {
        return kind;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        if (Spacing.crowded(ctx, this, Spacing.reach(kind))) {
            return Optional.empty();
        }
        WorldgenRandom random = ctx.random();
        // Both values are drawn from the worldgen random in this order, so the same chunk and
        // world seed always reproduce the same seed and facing.
        long seed = random.nextLong();
        Direction facing = Direction.Plane.HORIZONTAL.getRandomDirection(random);
        int x = ctx.chunkPos().getMinBlockX();
        int z = ctx.chunkPos().getMinBlockZ();
        Optional<List<StructurePiece>> pieces = kind.plan(Ground.worldgen(ctx), x, z, facing, seed, 0, false);
        if (pieces.isEmpty()) {
            return Optional.empty();
        }
        List<StructurePiece> list = pieces.get();
        // Assumes the plan lists a GroundPiece first and at least one more piece. The stub takes
        // its horizontal position from the center of piece 1 and its Y from the ground's base.
        BlockPos center = list.get(1).getBoundingBox().getCenter();
        GroundPiece ground = (GroundPiece) list.getFirst();
        return Optional.of(new GenerationStub(center.atY(ground.base()), b -> list.forEach(b::addPiece)));
    }

    @Override
    public StructureType<?> type() {
        return WorldSetup.SITE.get();
    }
}
