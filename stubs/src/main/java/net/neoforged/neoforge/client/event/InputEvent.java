// Stand-in for NeoForge (net.neoforged.neoforge.client.event.InputEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
	protected InputEvent() {
	}

	/** The attack, use or pick-block key pressed. */
	public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
		public enum Kind {
			ATTACK, USE_ITEM, PICK_BLOCK
		}

		private final Kind kind;
		private boolean swingHand = true;

		/**
		 * This stub drops keyMapping and hand, while the NeoForge event keeps both and returns
		 * them from getKeyMapping and getHand.
		 */
		public InteractionKeyMappingTriggered(Kind kind, KeyMapping keyMapping, InteractionHand hand) {
			this.kind = kind;
		}

		public boolean isAttack() {
			return kind == Kind.ATTACK;
		}

		public boolean isUseItem() {
			return kind == Kind.USE_ITEM;
		}

		public boolean isPickBlock() {
			return kind == Kind.PICK_BLOCK;
		}

		public void setSwingHand(boolean swingHand) {
			this.swingHand = swingHand;
		}

		public boolean shouldSwingHand() {
			return swingHand;
		}
	}

	public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
		private final double scrollDeltaY;

		public MouseScrollingEvent(double scrollDeltaY) {
			this.scrollDeltaY = scrollDeltaY;
		}

		public double getScrollDeltaY() {
			return scrollDeltaY;
		}
	}
}
