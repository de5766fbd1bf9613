package com.melberel.jjk.prison;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Remembers who set the trap, so that its owner never sets it off. Saved with the block.
 */
public class PrisonTrapBlockEntity extends BlockEntity {
    /**
     * Null when no owner was ever set, or when the saved value did not parse as a UUID.
     */
    private @Nullable UUID owner;

    public PrisonTrapBlockEntity(BlockPos pos, BlockState state) {
        super(PrisonRegistry.TRAP_BE.get(), pos, state);
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        // Marked changed so that the new owner is written out with the chunk.
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // An ownerless trap writes no key. On load, the missing key reads back as the empty
        // default and so as no owner.
        if (owner != null) output.putString("owner", owner.toString());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        String o = input.getStringOr("owner", "");
        // A malformed owner string loads as ownerless instead of failing the block load.
        try { owner = o.isEmpty() ? null : UUID.fromString(o); }
        catch (IllegalArgumentException e) { owner = null; }
    }
}
