package com.melberel.jjk.entity.curse;

import com.melberel.jjk.sorcerer.Grade;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 *  Curses get a visual variant depending on where they spawn.
 *
 *  Variants 1 to 4 add a {@code _vN} suffix to the base texture; variant 0 is the base texture itself.
 */
public final class CurseVariants {
    /**
     * This is the number of textured looks after the base. Valid variant values run from 0 to
     * COUNT.
     */
    public static final int COUNT = 4;

    public static final int BASE  = 0;
    public static final int DUSK  = 1;
    public static final int PALE  = 2;
    public static final int EMBER = 3;

    /**
     * CURSED and VESSEL fall outside 1..COUNT, so texture() maps them to the base texture.
     */
    public static final int CURSED = 4;
    public static final int VESSEL = 5;

    /** Rolls a variant for a new spirit. Special grades ignore the place they spawn in. */
    public static int roll(SpiritKind kind, ServerLevelAccessor level, BlockPos pos, RandomSource random) {
        // The biome fit is computed before the grade check, even though special grades discard it.
        int fit = fitting(level, pos);
        if (kind.grade.atLeast(Grade.SPECIAL)) {
            // Special grades get the base texture 55% of the time. Otherwise it is 1–3 uniformly,
            // never 4.
            return random.nextInt(100) < 55 ? BASE : 1 + random.nextInt(3);
        }
        //  A place with its own look usually hands it on.
        if (fit != BASE && random.nextInt(100) < 55) {
            return fit;
        }
        return random.nextInt(100) < 34 ? BASE : 1 + random.nextInt(3);
    }

    static int fitting(ServerLevelAccessor level, BlockPos pos) {
        Level    world = level.getLevel();
        Holder<Biome> biome = level.getBiome(pos);
        // Dimension overrides biome. The End is always PALE. The Nether is EMBER except in soul
        // sand valley.
        if (world.dimension() == Level.END) {
            return PALE;
        }

        if (world.dimension() == Level.NETHER) {
            return biome.is(Biomes.SOUL_SAND_VALLEY) ? DUSK : EMBER;
        }

        if (biome.is(BiomeTags.IS_BADLANDS) || biome.is(Biomes.DESERT)) {
            return biome.is(BiomeTags.IS_BADLANDS) ? EMBER : PALE;
        }

        // Cold comes before hot. A snow-fox biome is PALE even if the temperature exceeds 1.0.
        float temp = biome.value().getBaseTemperature();
        if (temp < 0.2F || biome.is(BiomeTags.SPAWNS_SNOW_FOXES)) {
            return PALE;
        }
        if (temp > 1.0F || biome.is(BiomeTags.IS_SAVANNA)) {
            return EMBER;
        }
        // Being more than 12 blocks below sea level is DUSK. With sea level 63, that means Y 50 or
        // lower.
        if (biome.is(SpiritSpawning.SPOOKY) || biome.is(BiomeTags.HAS_SWAMP_HUT) || pos.getY() < level.getLevel().getSeaLevel() - 12) {
            return DUSK;
        }
        return BASE;
    }

    /**
     * A deterministic look derived from a UUID.
     */
    public static int fromUuid(UUID id) {
        // floorMod keeps the result in 0..3 even when the hash is negative, so a UUID never maps
        // to 4.
        return Math.floorMod(id.hashCode() * 31 + (int)(id.getLeastSignificantBits() >>> 7), COUNT);
    }

    /**
     * The texture for a given look. Chest mimics and variant 0 use the base texture.
     */
    public static Identifier texture(Identifier base, SpiritKind kind, int v) {
        // The chest mimic ignores its variant entirely.
        if (kind == SpiritKind.CHEST_MIMIC) {
            return base;
        }

        // Out-of-range values, including CURSED and VESSEL, fall back to the base texture.
        if (v <= 0 || v > COUNT) {
            return base;
        }

        //  Transfigured textures are named _N instead of _vN.
        String path   = base.getPath();
        String suffix = kind == SpiritKind.TRANSFIGURED ? "_" + v : "_v" + v;
        // The suffix goes before ".png". For example, "textures/a.png" with v=2 becomes
        // "textures/a_v2.png", or "textures/a_2.png" for a transfigured spirit.
        return base.withPath(path.endsWith(".png") ? path.substring(0, path.length() - 4) + suffix + ".png" : path + suffix);
    }

    private CurseVariants() { }

}
