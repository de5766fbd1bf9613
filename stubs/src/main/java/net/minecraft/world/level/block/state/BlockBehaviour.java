// Stand-in for Minecraft (net.minecraft.world.level.block.state.BlockBehaviour): only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
	protected final Properties properties;
	private final java.util.Map<java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>>, BlockState> states = new java.util.HashMap<>();

	protected final String descriptionId;

	protected BlockBehaviour(Properties properties) {
		this.properties = properties;
		// Null unless overrideDescription was called, unlike Minecraft, which derives a default
		// from the block's id.
		this.descriptionId = properties.descriptionId;
	}

	/** The one state object for these property values. */
	protected BlockState canonicalState(java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
		return states.computeIfAbsent(values, v -> new BlockState((Block) this, v));
	}

	public Optional<ResourceKey<LootTable>> getLootTable() {
		return properties.lootTable;
	}

	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return Shapes.box(0, 0, 0, 1, 1, 1);
	}

	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return properties.hasCollision ? getShape(state, level, pos, context) : new VoxelShape(java.util.List.of());
	}

	protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return getCollisionShape(state, level, pos, context);
	}

	protected boolean isRandomlyTicking(BlockState state) {
		return properties.isRandomlyTicking;
	}

	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
	}

	protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
	}

	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
	}

	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, Orientation orientation,
			boolean movedByPiston) {
	}

	protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier,
			boolean afterCollisionLogic) {
	}

	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		return InteractionResult.PASS;
	}

	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
			InteractionHand hand, BlockHitResult hit) {
		return InteractionResult.TRY_WITH_EMPTY_HAND;
	}

	/** The state class the block states are made of. */
	public abstract static class BlockStateBase {
		public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
		}
	}

	@FunctionalInterface
	public interface StatePredicate {
		boolean test(BlockState state, BlockGetter level, BlockPos pos);
	}

	@FunctionalInterface
	public interface StateArgumentPredicate<A> {
		boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
	}

	public static class Properties {
		Function<BlockState, MapColor> mapColor = s -> MapColor.NONE;
		SoundType soundType = SoundType.STONE;
		ToIntFunction<BlockState> lightEmission = s -> 0;
		PushReaction pushReaction = PushReaction.NORMAL;
		/**
		 * Defaults to bass here, unlike Minecraft, whose default instrument is harp.
		 */
		NoteBlockInstrument instrument = NoteBlockInstrument.BASS;
		/**
		 * Empty unless a table is set, so getLootTable gives nothing by default, unlike Minecraft,
		 * which defaults to the block's own loot table.
		 */
		Optional<ResourceKey<LootTable>> lootTable = Optional.empty();
		String descriptionId;
		float destroyTime;
		float explosionResistance;
		boolean hasCollision = true;
		boolean canOcclude = true;
		boolean isRandomlyTicking;
		boolean requiresCorrectToolForDrops;
		boolean ignitedByLava;
		boolean liquid;
		boolean forceSolidOn;

		public static Properties of() {
			return new Properties();
		}

		public static Properties ofLegacyCopy(BlockBehaviour block) {
			Properties src = block.properties;
			Properties p = new Properties();
			p.mapColor = src.mapColor;
			p.soundType = src.soundType;
			p.lightEmission = src.lightEmission;
			p.pushReaction = src.pushReaction;
			p.instrument = src.instrument;
			p.destroyTime = src.destroyTime;
			p.explosionResistance = src.explosionResistance;
			p.hasCollision = src.hasCollision;
			p.canOcclude = src.canOcclude;
			p.isRandomlyTicking = src.isRandomlyTicking;
			p.requiresCorrectToolForDrops = src.requiresCorrectToolForDrops;
			p.ignitedByLava = src.ignitedByLava;
			p.liquid = src.liquid;
			p.forceSolidOn = src.forceSolidOn;
			return p;
		}

		public Properties mapColor(MapColor color) {
			this.mapColor = s -> color;
			return this;
		}

		public Properties mapColor(Function<BlockState, MapColor> color) {
			this.mapColor = color;
			return this;
		}

		public Properties strength(float destroyTime, float explosionResistance) {
			this.destroyTime = destroyTime;
			this.explosionResistance = explosionResistance;
			return this;
		}

		public Properties strength(float strength) {
			return strength(strength, strength);
		}

		public Properties instabreak() {
			return strength(0.0f);
		}

		public Properties sound(SoundType soundType) {
			this.soundType = soundType;
			return this;
		}

		public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
			this.lightEmission = lightEmission;
			return this;
		}

		public Properties noOcclusion() {
			this.canOcclude = false;
			return this;
		}

		public Properties noCollision() {
			this.hasCollision = false;
			this.canOcclude = false;
			return this;
		}

		public Properties noLootTable() {
			this.lootTable = Optional.empty();
			return this;
		}

		public Properties overrideLootTable(Optional<ResourceKey<LootTable>> lootTable) {
			this.lootTable = lootTable;
			return this;
		}

		public Properties overrideDescription(String descriptionId) {
			this.descriptionId = descriptionId;
			return this;
		}

		public Properties pushReaction(PushReaction pushReaction) {
			this.pushReaction = pushReaction;
			return this;
		}

		public Properties instrument(NoteBlockInstrument instrument) {
			this.instrument = instrument;
			return this;
		}

		public Properties randomTicks() {
			this.isRandomlyTicking = true;
			return this;
		}

		public Properties requiresCorrectToolForDrops() {
			this.requiresCorrectToolForDrops = true;
			return this;
		}

		public Properties ignitedByLava() {
			this.ignitedByLava = true;
			return this;
		}

		public Properties liquid() {
			this.liquid = true;
			return this;
		}

		public Properties forceSolidOn() {
			this.forceSolidOn = true;
			return this;
		}

		/**
		 * Changes nothing here, unlike Minecraft, which turns off the block's terrain particles.
		 */
		public Properties noTerrainParticles() {
			return this;
		}

		/**
		 * The predicate is ignored here, unlike Minecraft, which stores it to choose emissive
		 * rendering per state.
		 */
		public Properties emissiveRendering(StatePredicate predicate) {
			return this;
		}

		/**
		 * The predicate is ignored; BlockState.isValidSpawn here only checks isSolid, unlike
		 * Minecraft, which tests this predicate.
		 */
		public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) {
			return this;
		}

		/**
		 * The predicate is ignored here, unlike Minecraft, which stores it to decide whether the
		 * block conducts redstone.
		 */
		public Properties isRedstoneConductor(StatePredicate predicate) {
			return this;
		}

		/**
		 * The predicate is ignored here, unlike Minecraft, which stores it to decide whether the
		 * block suffocates entities.
		 */
		public Properties isSuffocating(StatePredicate predicate) {
			return this;
		}

		/**
		 * The predicate is ignored here, unlike Minecraft, which stores it to decide whether the
		 * block blocks the view.
		 */
		public Properties isViewBlocking(StateArgumentPredicate<Object> predicate) {
			return this;
		}
	}
}
