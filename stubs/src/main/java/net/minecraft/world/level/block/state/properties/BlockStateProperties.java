// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.BlockStateProperties): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
	public static final BooleanProperty DOWN = BooleanProperty.create("down");
	public static final BooleanProperty UP = BooleanProperty.create("up");
	public static final BooleanProperty SOUTH = BooleanProperty.create("south");
	public static final BooleanProperty HANGING = BooleanProperty.create("hanging");
	public static final BooleanProperty HAS_BOTTLE_0 = BooleanProperty.create("has_bottle_0");
	public static final BooleanProperty HAS_BOTTLE_1 = BooleanProperty.create("has_bottle_1");
	public static final BooleanProperty HAS_BOTTLE_2 = BooleanProperty.create("has_bottle_2");
	public static final BooleanProperty LIT = BooleanProperty.create("lit");
	public static final BooleanProperty OPEN = BooleanProperty.create("open");
	public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");
	public static final BooleanProperty TIP = BooleanProperty.create("tip");
	public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
	public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);
	public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
	/**
	 * Allows all six directions here, unlike Minecraft, which limits this property to the four
	 * horizontal ones.
	 */
	public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class);
	public static final EnumProperty<AttachFace> ATTACH_FACE = EnumProperty.create("face", AttachFace.class);
	/**
	 * BellAttachType here has only CEILING, unlike Minecraft, which also has floor and wall
	 * attachments.
	 */
	public static final EnumProperty<BellAttachType> BELL_ATTACHMENT = EnumProperty.create("attachment", BellAttachType.class);
	public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
	public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);
	public static final EnumProperty<RailShape> RAIL_SHAPE = EnumProperty.create("shape", RailShape.class);
	public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
	public static final EnumProperty<ChestType> CHEST_TYPE = EnumProperty.create("type", ChestType.class);
	public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);
	public static final EnumProperty<StairsShape> STAIRS_SHAPE = EnumProperty.create("shape", StairsShape.class);
	public static final EnumProperty<BambooLeaves> BAMBOO_LEAVES = EnumProperty.create("leaves", BambooLeaves.class);
	public static final IntegerProperty AGE_1 = IntegerProperty.create("age", 0, 1);
	public static final IntegerProperty AGE_7 = IntegerProperty.create("age", 0, 7);
	public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 1);
	public static final IntegerProperty LEVEL_CAULDRON = IntegerProperty.create("level", 1, 3);
	public static final IntegerProperty CANDLES = IntegerProperty.create("candles", 1, 4);
	public static final IntegerProperty PICKLES = IntegerProperty.create("pickles", 1, 4);
	public static final IntegerProperty FLOWER_AMOUNT = IntegerProperty.create("flower_amount", 1, 4);
	public static final IntegerProperty MOISTURE = IntegerProperty.create("moisture", 0, 7);
	public static final IntegerProperty ROTATION_16 = IntegerProperty.create("rotation", 0, 15);

	private BlockStateProperties() {
	}
}
