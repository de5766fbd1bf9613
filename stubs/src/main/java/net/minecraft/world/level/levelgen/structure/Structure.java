// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.Structure): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public abstract class Structure {
	protected final StructureSettings settings;

	protected Structure(StructureSettings settings) {
		this.settings = settings;
	}

	public HolderSet<Biome> biomes() {
		return settings.biomes();
	}

	protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

	public abstract StructureType<?> type();

	protected static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
		return new RecordCodecBuilder<>(s -> s.settings, new MapCodec<>());
	}

	protected static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
		// Returns an empty codec and never uses the factory; Minecraft's builds one that decodes
		// settings and calls it.
		return new MapCodec<>();
	}

	/**
	 * Minecraft's settings also carry spawn overrides, generation step and terrain adaptation.
	 */
	public record StructureSettings(HolderSet<Biome> biomes) {
	}

	public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
	}

	public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeResolver biomeResolver,
			RandomState randomState, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor, WorldgenRandom random) {
	}
}
