// Stand-in for Minecraft (net.minecraft.world.level.block.Block): only the members this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
	public static final int UPDATE_NEIGHBORS = 1;
	public static final int UPDATE_CLIENTS = 2;
	public static final int UPDATE_KNOWN_SHAPE = 16;
	public static final int UPDATE_ALL = 3;
	public static final int UPDATE_ALL_IMMEDIATE = 11;

	private static final List<BlockState> STATE_IDS = new ArrayList<>();
	private static final Map<BlockState, Integer> IDS_BY_STATE = new IdentityHashMap<>();

	protected final StateDefinition<Block, BlockState> stateDefinition;
	private BlockState defaultBlockState;

	public Block(BlockBehaviour.Properties properties) {
		super(properties);
		StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
		createBlockStateDefinition(builder);
		this.stateDefinition = builder.create((owner, props) -> {
			Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values = new java.util.LinkedHashMap<>();
			for (var p : props) values.put(p, p.defaultValue());
			return canonicalState(values);
		});
		this.defaultBlockState = stateDefinition.any();
	}

	/** The codec of the block: how its type is read and written. */
	protected MapCodec<? extends Block> codec() {
		return simpleCodec(Block::new);
	}

	/** The codec of a block made from its properties alone: it writes nothing, and reads back a block of default properties. */
	public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
		return MapCodec.unit(factory).xmap(f -> f.apply(BlockBehaviour.Properties.of()), b -> factory);
	}

	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
	}

	protected final void registerDefaultState(BlockState state) {
		this.defaultBlockState = state;
	}

	public final BlockState defaultBlockState() {
		return defaultBlockState;
	}

	public StateDefinition<Block, BlockState> getStateDefinition() {
		return stateDefinition;
	}

	public BlockState getStateForPlacement(BlockPlaceContext context) {
		return defaultBlockState();
	}

	public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
	}

	protected Function<BlockState, VoxelShape> getShapeForEachState(Function<BlockState, VoxelShape> shaper) {
		return shaper;
	}

	public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
		return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
	}

	/** A box centred on x and y, with the given size, spanning minZ..maxZ (all in pixels). */
	public static VoxelShape boxZ(double sizeX, double sizeY, double minZ, double maxZ) {
		return box(8.0 - sizeX / 2, 8.0 - sizeY / 2, minZ, 8.0 + sizeX / 2, 8.0 + sizeY / 2, maxZ);
	}

	public static int getId(BlockState state) {
		if (state == null) return 0;
		Integer id = IDS_BY_STATE.get(state);
		if (id == null) {
			id = STATE_IDS.size();
			STATE_IDS.add(state);
			IDS_BY_STATE.put(state, id);
		}
		return id;
	}

	public static BlockState stateById(int id) {
		return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.AIR.defaultBlockState();
	}

	/** The state as its neighbours shape it: the block's own shape update against the block on each side in turn. */
	public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
		for (Direction d : Direction.values()) {
			BlockPos next = pos.relative(d);
			state = state.getBlock().updateShape(state, level, pos, d, next, level.getBlockState(next));
		}
		return state;
	}

	/** The state the block takes when the block beside it on that side is {@code neighborState}: unchanged. */
	protected BlockState updateShape(BlockState state, LevelAccessor level, BlockPos pos, Direction direction, BlockPos neighborPos,
			BlockState neighborState) {
		return state;
	}

	/** What the block drops when broken: its loot table's roll, nothing for a block with none. */
	public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity breaker,
			ItemStack tool) {
		var table = state.getBlock().getLootTable();
		if (table.isEmpty()) return List.of();
		return level.getServer().reloadableRegistries().getLootTable(table.get()).getRandomItems(new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos)).withOptionalParameter(LootContextParams.THIS_ENTITY, breaker)
				.create(LootContextParamSets.BLOCK));
	}

	/** The experience the block drops when broken by that tool. */
	public int getExpDrop(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
		return 0;
	}

	public static void popResourceFromFace(Level level, BlockPos pos, Direction face, ItemStack stack) {
	}

	/** The one its properties gave, else "block.<namespace>.<path>" of its registry id. */
	public String getDescriptionId() {
		if (descriptionId != null) return descriptionId;
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		return id == null ? "block.unnamed" : "block." + id.getNamespace() + "." + id.getPath();
	}

	public MutableComponent getName() {
		return Component.translatable(getDescriptionId());
	}

	/** Its registry entry, null while unregistered. */
	public Holder.Reference<Block> builtInRegistryHolder() {
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		return id == null ? null : BuiltInRegistries.BLOCK.get(id).orElseThrow();
	}

	@Override
	public Item asItem() {
		return Item.BY_BLOCK.get(this);
	}

	@Override
	public String toString() {
		return "Block{" + getDescriptionId() + "}";
	}
}
