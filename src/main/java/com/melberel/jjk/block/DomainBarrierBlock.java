package com.melberel.jjk.block;

import com.melberel.jjk.domain.DomainStyle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The domain shell: solid to bodies, but the camera passes through it. Its state carries the
 * style of the domain it belongs to.
 */
public class DomainBarrierBlock extends Block {
    /**
     * The style of the domain this shell belongs to, one state per DomainStyle value.
     */
    public static final EnumProperty<DomainStyle> STYLE = EnumProperty.create("style", DomainStyle.class);

    public DomainBarrierBlock(BlockBehaviour.Properties p) {
        super(p);
        // VOID is the style a newly placed barrier has until it is set.
        registerDefaultState(stateDefinition.any().setValue(STYLE, DomainStyle.VOID));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Called from the Block constructor, before registerDefaultState; without STYLE here the
        // setValue above would fail.
        builder.add(STYLE);
    }

    /** No visual shape, so the camera is never pushed in front of the shell. */
    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.empty();
    }
}
