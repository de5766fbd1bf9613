// Stand-in for Minecraft (net.minecraft.world.level.block.entity.SignBlockEntity): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
	private SignText frontText;
	private SignText backText;
	private boolean waxed;

	public SignBlockEntity(BlockPos pos, BlockState state) {
		super(null, pos, state);
	}

	public boolean setText(SignText text, SignTextSlot slot) {
		if (slot == SignTextSlot.FRONT) this.frontText = text;
		else this.backText = text;
		return true;
	}

	/**
	 * Always returns true, unlike Minecraft, which returns false when the sign already had that
	 * waxed value.
	 */
	public boolean setWaxed(boolean waxed) {
		this.waxed = waxed;
		return true;
	}
}
