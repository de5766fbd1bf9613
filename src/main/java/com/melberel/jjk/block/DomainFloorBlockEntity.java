package com.melberel.jjk.block;

import com.melberel.jjk.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * Behind a domain floor or seal block: the block it replaced, saved with it.
 */
public class DomainFloorBlockEntity extends BlockEntity {
    /**
     * Null until a saved value is loaded.
     */
    private @Nullable BlockState original;

    public DomainFloorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.DOMAIN_FLOOR_BE.get(), pos, state);
    }

    /** The replaced block, or null when none was recorded. */
    public @Nullable BlockState original() {
        return original;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Nothing is written when no block was recorded, so loading gives null again.
        if (original != null) output.store("original", BlockState.CODEC, original);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing or unreadable entry loads as null.
        original = input.read("original", BlockState.CODEC).orElse(null);
    }
}
