// Stand-in for Minecraft (net.minecraft.world.level.block.state.BlockState): only the members this mod calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends BlockBehaviour.BlockStateBase {
	/**
	 * Has no encoding of its own here, unlike Minecraft, whose codec reads and writes the block
	 * and its property values.
	 */
	public static final Codec<BlockState> CODEC = new Codec<>() {
	};

	private final Block owner;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
		this.owner = owner;
		this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
	}

	public Block getBlock() {
		return owner;
	}

	public Map<Property<?>, Comparable<?>> getValues() {
		return values;
	}

	public boolean hasProperty(Property<?> property) {
		return values.containsKey(property);
	}

	@SuppressWarnings("unchecked")
	public <T extends Comparable<T>> T getValue(Property<T> property) {
		Comparable<?> v = values.get(property);
		// A property the state lacks gives its default here, unlike Minecraft, which throws
		// IllegalArgumentException.
		return v == null ? property.defaultValue() : (T) v;
	}

	public <T extends Comparable<T>> T getValueOrElse(Property<T> property, T fallback) {
		return hasProperty(property) ? getValue(property) : fallback;
	}

	/**
	 * A property the state lacks is added here, unlike Minecraft, which throws
	 * IllegalArgumentException.
	 */
	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
		if (value.equals(values.get(property))) return this;
		Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
		next.put(property, value);
		return owner.canonicalState(next);
	}

	public boolean is(Block block) {
		return owner == block;
	}

	public boolean is(TagKey<Block> tag) {
		return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag);
	}

	public boolean is(Holder<Block> holder) {
		return holder.value() == owner;
	}

	public boolean isAir() {
		return owner == Blocks.AIR;
	}

	public boolean liquid() {
		return owner.properties.liquid;
	}

	public boolean canBeReplaced() {
		// Only air or liquids here, unlike Minecraft, which uses the block's replaceable flag.
		return isAir() || liquid();
	}

	public boolean hasBlockEntity() {
		return owner instanceof EntityBlock;
	}

	/** Water or lava for their blocks: the source at level 0, flowing at any other level. */
	public FluidState getFluidState() {
		boolean source = getValue(LiquidBlock.LEVEL) == 0;
		if (owner == Blocks.WATER) return (source ? Fluids.WATER : Fluids.FLOWING_WATER).defaultFluidState();
		if (owner == Blocks.LAVA) return (source ? Fluids.LAVA : Fluids.FLOWING_LAVA).defaultFluidState();
		return Fluids.EMPTY.defaultFluidState();
	}

	public RenderShape getRenderShape() {
		// Model for every state, including air, unlike Minecraft, where air is invisible.
		return RenderShape.MODEL;
	}

	public SoundType getSoundType() {
		return owner.properties.soundType;
	}

	public SoundType getSoundType(BlockGetter level, BlockPos pos, Entity entity) {
		return getSoundType();
	}

	public MapColor getMapColor(BlockGetter level, BlockPos pos) {
		return owner.properties.mapColor.apply(this);
	}

	public int getLightEmission() {
		return owner.properties.lightEmission.applyAsInt(this);
	}

	public float getDestroySpeed(BlockGetter level, BlockPos pos) {
		return owner.properties.destroyTime;
	}

	/**
	 * How much of the block one tick of mining takes off, 1 being all of it: the player's break speed over the
	 * block's hardness, a thirtieth of that with the right tool, else a hundredth; nothing for an unbreakable block.
	 */
	public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
		float hardness = getDestroySpeed(level, pos);
		if (hardness < 0) return 0.0f;
		// Uses only the break-speed attribute, unlike Minecraft, which uses the player's full dig
		// speed with tool, enchantments and effects.
		float speed = (float) player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.BLOCK_BREAK_SPEED);
		return speed / hardness / (player.hasCorrectToolForDrops(this) ? 30 : 100);
	}

	public boolean requiresCorrectToolForDrops() {
		return owner.properties.requiresCorrectToolForDrops;
	}

	public boolean ignitedByLava() {
		return owner.properties.ignitedByLava;
	}

	public boolean isRandomlyTicking() {
		return owner.properties.isRandomlyTicking;
	}

	public boolean canOcclude() {
		return owner.properties.canOcclude;
	}

	public boolean isSolid() {
		return !isAir() && !liquid();
	}

	public boolean isSolidRender() {
		return isSolid() && canOcclude();
	}

	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
		return getCollisionShape(level, pos, CollisionContext.empty());
	}

	public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
		return owner.getCollisionShape(this, level, pos, context);
	}

	public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
		return !isAir() && owner.properties.hasCollision;
	}

	public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
		return isCollisionShapeFullBlock(level, pos);
	}

	public boolean canSurvive(BlockGetter level, BlockPos pos) {
		// Always true, unlike Minecraft, which asks the block whether it can stay here.
		return true;
	}

	public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
		owner.randomTick(this, level, pos, random);
	}

	/** An entity overlapping this block: the block's own handling of what is inside it. */
	public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier applier, boolean afterCollisionLogic) {
		owner.entityInside(this, level, pos, entity, applier, afterCollisionLogic);
	}

	public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
		return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
	}

	public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
		return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
	}

	public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) {
		return ignitedByLava();
	}

	public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) {
		return isSolid();
	}

	/**
	 * Does nothing here, unlike Minecraft, which updates the neighbouring blocks' shapes.
	 */
	public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
	}

	/**
	 * Returns this state unchanged, unlike Minecraft, which asks the block to rotate it.
	 */
	public BlockState rotate(Rotation rotation) {
		return this;
	}

	/**
	 * Returns this state unchanged, unlike Minecraft, which asks the block to mirror it.
	 */
	public BlockState mirror(Mirror mirror) {
		return this;
	}

	@Override
	public String toString() {
		return "Block{" + owner + "}" + values;
	}
}
