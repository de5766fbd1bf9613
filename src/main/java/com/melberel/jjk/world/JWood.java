/*
 * Builds one custom wood variant. The constructor registers a block set type and a wood type under
 * the "jjk:" prefix and creates the tree feature key and the sapling grower that uses it. It then
 * registers every block and every block item through the shared WorldBlocks registers. Several
 * property and block factories call get() on sibling holders, so those siblings must already exist
 * when the factories run. init must be given the mod bus so the sign block entity hookup and the
 * deferred flammability setup happen.
 */
package com.melberel.jjk.world;

import com.melberel.jjk.JJK;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.HangingSignItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SignItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.UntintedParticleLeavesBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * A wood type with its full block family, the matching items and the tree
 * its sapling grows into.
 */
public final class JWood {

	/**
	 * Prefix or base of every block and item id, and the path of the tree feature key.
	 */
	public final String name;
	/**
	 * Used by the door, trapdoor, pressure plate and button; the wood type below wraps it for the
	 * signs and the fence gate.
	 */
	public final BlockSetType set;
	public final WoodType wood;
	/**
	 * One feature key shared by the grower and anything that places this tree.
	 */
	public final ResourceKey<Feature> tree;
	public final TreeGrower grower;

	/**
	 * Logs use plank on their end axis and bark on their sides; leafColor is used by both the
	 * leaves and the sapling.
	 */
	private final MapColor bark, plank, leafColor;
	private final ParticleOptions particle;
	private final float particleChance;

	/**
	 * These fields stay null until blocks() runs in the constructor.
	 */
	public DeferredBlock<RotatedPillarBlock> log, woodBlock, strippedLog, strippedWood;
	public DeferredBlock<Block> planks, stairs, slab, fence, fenceGate, door, trapdoor,
			pressurePlate, button, sign, wallSign, hangingSign, wallHangingSign,
			leaves, sapling, pottedSapling;

	/**
	 * Filled by items() in registration order; the potted sapling gets no entry.
	 */
	public final List<DeferredItem<? extends Item>> items = new ArrayList<>();

	JWood(String name, MapColor bark, MapColor plank, MapColor leafColor,
			ParticleOptions particle, float particleChance) {
		this.name = name;
		this.set = BlockSetType.register(new BlockSetType("jjk:" + name));
		this.wood = WoodType.register(new WoodType("jjk:" + name, this.set));
		this.tree = ResourceKey.create(Registries.FEATURE, JJK.id(name));
		this.grower = new TreeGrower(
				"jjk:" + name, WeightedList.of(this.tree),
				WeightedList.of(), WeightedList.of(), this.tree);
		this.bark = bark;
		this.plank = plank;
		this.leafColor = leafColor;
		this.particle = particle;
		this.particleChance = particleChance;
		// blocks() must run first because items() reads the block holder fields; List.of there
		// throws on a null element.
		blocks();
		items();
	}

	private void blocks() {
		// The arguments are the colours for an upright log and for one lying down. A log shows
		// plank upright and bark sideways, wood shows bark either way, and both stripped forms
		// show plank.
		this.log = pillar(this.name + "_log", this.plank, this.bark);
		this.woodBlock = pillar(this.name + "_wood", this.bark, this.bark);
		this.strippedLog = pillar("stripped_" + this.name + "_log", this.plank, this.plank);
		this.strippedWood = pillar("stripped_" + this.name + "_wood", this.plank, this.plank);

		// Planks take hardness 2 and blast resistance 3. Stairs and slab copy these settings
		// through ofLegacyCopy.
		this.planks = block(this.name + "_planks", Block::new, p -> wood(p).strength(2f, 3f));
		// The stairs factory reads the planks' default state, so planks must be created before the
		// stairs.
		this.stairs = block(this.name + "_stairs",
				p -> new StairBlock(this.planks.get().defaultBlockState(), p),
				p -> BlockBehaviour.Properties.ofLegacyCopy(this.planks.get()));
		this.slab = block(this.name + "_slab", SlabBlock::new,
				p -> BlockBehaviour.Properties.ofLegacyCopy(this.planks.get()));
		this.fence = block(this.name + "_fence", FenceBlock::new, p -> wood(p).strength(2f, 3f));
		// The bare wood inside new FenceGateBlock(...) is the WoodType field, while wood(p) calls
		// the properties helper.
		this.fenceGate = block(this.name + "_fence_gate",
				p -> new FenceGateBlock(wood, p), p -> wood(p).forceSolidOn().strength(2f, 3f));
		this.door = block(this.name + "_door",
				p -> new DoorBlock(this.set, p),
				p -> wood(p).strength(3f).noOcclusion().pushReaction(PushReaction.POPPED));
		this.trapdoor = block(this.name + "_trapdoor",
				p -> new TrapDoorBlock(this.set, p),
				p -> wood(p).strength(3f).noOcclusion().isValidSpawn((s, l, pos, t) -> false));
		this.pressurePlate = block(this.name + "_pressure_plate",
				p -> new PressurePlateBlock(this.set, p),
				p -> wood(p).forceSolidOn().noCollision().strength(0.5f)
						.pushReaction(PushReaction.POPPED));
		// The button skips wood(p), so it gets no plank map colour, bass instrument or wood sound.
		// It stays pressed for 30 ticks.
		this.button = block(this.name + "_button",
				p -> new ButtonBlock(this.set, 30, p),
				p -> p.noCollision().strength(0.5f).pushReaction(PushReaction.POPPED));
		this.sign = block(this.name + "_sign",
				p -> new StandingSignBlock(this.wood, p), p -> sign(wood(p)));
		// wallOf reuses the standing sign's loot table and name, so the standing sign must exist
		// first. The hanging pair follows the same pattern.
		this.wallSign = block(this.name + "_wall_sign",
				p -> new WallSignBlock(this.wood, p),
				p -> sign(wallOf(this.sign.get(), wood(p))));
		this.hangingSign = block(this.name + "_hanging_sign",
				p -> new CeilingHangingSignBlock(this.wood, p), p -> sign(wood(p)));
		this.wallHangingSign = block(this.name + "_wall_hanging_sign",
				p -> new WallHangingSignBlock(this.wood, p),
				p -> sign(wallOf(this.hangingSign.get(), wood(p))));

		// The leaves emit the given particle at particleChance and have no ambient sound. They
		// tick randomly and never suffocate, block view, carry redstone or allow spawns.
		this.leaves = block(this.name + "_leaves",
				p -> new UntintedParticleLeavesBlock(this.particleChance, this.particle,
						AmbientLeavesBlockSoundPlayer.noAmbientSound(), p),
				p -> p.mapColor(this.leafColor).strength(0.2f).randomTicks()
						.sound(SoundType.GRASS).noOcclusion()
						.isValidSpawn((s, l, pos, t) -> false)
						.isSuffocating((s, l, pos) -> false)
						.isViewBlocking((s, l, pos, box) -> false)
						.ignitedByLava().pushReaction(PushReaction.POPPED)
						.isRedstoneConductor((s, l, pos) -> false));
		this.sapling = block(this.name + "_sapling",
				p -> new SaplingBlock(this.grower, p),
				p -> p.mapColor(this.leafColor).noCollision().randomTicks().instabreak()
						.sound(SoundType.GRASS).pushReaction(PushReaction.POPPED));
		// Registered directly rather than through block(), and items() skips it, so the potted
		// form has no item. The pot links the empty vanilla flower pot with this sapling.
		this.pottedSapling = WorldBlocks.BLOCKS.registerBlock("potted_" + this.name + "_sapling",
				p -> new FlowerPotBlock(() -> (FlowerPotBlock) Blocks.FLOWER_POT, this.sapling, p),
				p -> p.instabreak().noOcclusion().pushReaction(PushReaction.POPPED));
	}

	/**
	 * The map colour is chosen per state from the axis. AXIS=Y gives top, while X or Z gives side.
	 */
	private DeferredBlock<RotatedPillarBlock> pillar(String id, MapColor top, MapColor side) {
		return WorldBlocks.BLOCKS.registerBlock(id, RotatedPillarBlock::new,
				p -> p.mapColor(s -> s.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.Y ? top : side)
						.instrument(NoteBlockInstrument.BASS).strength(2f)
						.sound(SoundType.WOOD).ignitedByLava());
	}

	private static DeferredBlock<Block> block(String id,
			Function<BlockBehaviour.Properties, ? extends Block> f,
			UnaryOperator<BlockBehaviour.Properties> props) {
		return WorldBlocks.BLOCKS.registerBlock(id, f, props);
	}

	/**
	 * Changes and returns the same builder, so callers can chain more settings after it.
	 */
	private BlockBehaviour.Properties wood(BlockBehaviour.Properties p) {
		return p.mapColor(this.plank).instrument(NoteBlockInstrument.BASS)
				.sound(SoundType.WOOD).ignitedByLava();
	}

	/**
	 * Shared by all four sign blocks: no collision, strength 1, and forced solid for placement
	 * checks.
	 */
	private static BlockBehaviour.Properties sign(BlockBehaviour.Properties p) {
		return p.forceSolidOn().noCollision().strength(1f);
	}

	/**
	 * Makes a wall variant drop the standing block's loot and show its name.
	 */
	private static BlockBehaviour.Properties wallOf(Block standing,
			BlockBehaviour.Properties p) {
		return p.overrideLootTable(standing.getLootTable())
				.overrideDescription(standing.getDescriptionId());
	}

	private void items() {
		var blocksFuel = ContextIntProviders.COOKING_TIME_WOOD_BLOCKS;
		// Logs, wood, stripped forms, planks and stairs all burn as full wood blocks.
		for (DeferredBlock<?> b : List.of(this.log, this.woodBlock, this.strippedLog,
				this.strippedWood, this.planks, this.stairs)) {
			item(b, p -> p.cookingFuel(blocksFuel));
		}
		item(this.slab, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_SLABS));
		item(this.fence, p -> p.cookingFuel(blocksFuel));
		item(this.fenceGate, p -> p.cookingFuel(blocksFuel));
		// The door item is a DoubleHighBlockItem so that placing it sets both door halves. It is
		// named like the block and burns as a large wood item.
		this.items.add(WorldBlocks.ITEMS.registerItem(this.name + "_door",
				p -> new DoubleHighBlockItem(this.door.get(), p),
				p -> p.useBlockDescriptionPrefix().cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_ITEMS_LARGE)));
		item(this.trapdoor, p -> p.cookingFuel(blocksFuel));
		item(this.pressurePlate, p -> p.cookingFuel(blocksFuel));
		item(this.button, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_ITEMS_EXTRA_SMALL));
		// One item places either the standing sign or the wall sign. Sign items stack to 16.
		this.items.add(WorldBlocks.ITEMS.registerItem(this.name + "_sign",
				p -> new SignItem(this.sign.get(), this.wallSign.get(), p),
				p -> p.useBlockDescriptionPrefix()
						.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_ITEMS_LARGE).stacksTo(16).signText()));
		this.items.add(WorldBlocks.ITEMS.registerItem(this.name + "_hanging_sign",
				p -> new HangingSignItem(this.hangingSign.get(), this.wallHangingSign.get(), p),
				p -> p.useBlockDescriptionPrefix()
						.cookingFuel(ContextIntProviders.COOKING_TIME_HANGING_SIGNS).stacksTo(16).signText()));
		// Leaves compost at the low chance and are not furnace fuel. The sapling is both
		// compostable and a dry-plant fuel.
		item(this.leaves, p -> p.compostable(ContextIntProviders.COMPOSTABLE_LOW));
		item(this.sapling, p -> p.compostable(ContextIntProviders.COMPOSTABLE_LOW)
				.cookingFuel(ContextIntProviders.COOKING_TIME_DRY_PLANTS));
	}

	private void item(DeferredBlock<?> b, UnaryOperator<Item.Properties> props) {
		// The item takes the block's id path, so each block and its item share one name.
		this.items.add(WorldBlocks.ITEMS.registerSimpleBlockItem(b.getId().getPath(), b, props));
	}

	/**
	 * Adds the sign blocks to the sign block entity types and schedules the
	 * flammability setup.
	 */
	void init(IEventBus modBus) {
		// Adds the new signs to the vanilla sign and hanging sign block entity types so that
		// placing them creates a sign block entity.
		modBus.addListener(BlockEntityTypeAddBlocksEvent.class, e -> {
			e.modify(BlockEntityTypes.SIGN, this.sign.get(), this.wallSign.get());
			e.modify(BlockEntityTypes.HANGING_SIGN, this.hangingSign.get(), this.wallHangingSign.get());
		});
		// enqueueWork runs flammable() later on the main thread during common setup, after blocks
		// exist.
		modBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(this::flammable));
	}

	/**
	 * Sets the fire odds of the wooden blocks and leaves, calling FireBlock's
	 * setter through reflection.
	 */
	private void flammable() {
		try {
			// Looked up by name and parameter types. If the lookup fails, the catch below logs a
			// warning and the blocks stay non-flammable.
			Method m = FireBlock.class.getDeclaredMethod(
					"setFlammable", Block.class, int.class, int.class);
			m.setAccessible(true);
			Object fire = Blocks.FIRE;
			for (DeferredBlock<?> b : List.of(this.log, this.woodBlock, this.strippedLog, this.strippedWood)) {
				// Each call passes ignite odds then burn odds. Logs and wood get 5 and 5, the
				// plank family 5 and 20, and leaves 30 and 60.
				m.invoke(fire, b.get(), 5, 5);
			}
			for (DeferredBlock<?> b : List.of(this.planks, this.stairs, this.slab, this.fence, this.fenceGate)) {
				m.invoke(fire, b.get(), 5, 20);
			}
			m.invoke(fire, this.leaves.get(), 30, 60);
		} catch (ReflectiveOperationException e) {
			// If an invoke fails partway, the blocks set before it keep their values.
			JJK.LOGGER.warn("{} wood: could not make it flammable", this.name, e);
		}
	}
}
