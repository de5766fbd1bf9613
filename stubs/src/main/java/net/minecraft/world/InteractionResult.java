// Stand-in for Minecraft (net.minecraft.world.InteractionResult): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public class InteractionResult {
	public static final InteractionResult SUCCESS = new InteractionResult(true);
	public static final InteractionResult SUCCESS_SERVER = new InteractionResult(true);
	public static final InteractionResult CONSUME = new InteractionResult(true);
	public static final InteractionResult FAIL = new InteractionResult(false);
	public static final InteractionResult PASS = new InteractionResult(false);
	public static final InteractionResult TRY_WITH_EMPTY_HAND = new InteractionResult(false);

	private final boolean consumes;

	protected InteractionResult(boolean consumes) { this.consumes = consumes; }

	public boolean consumesAction() { return consumes; }

	/**
	 * Ignores the stack and returns this result unchanged, whereas the game's success result keeps
	 * the new held item.
	 */
	public InteractionResult heldItemTransformedTo(ItemStack stack) { return this; }
}
