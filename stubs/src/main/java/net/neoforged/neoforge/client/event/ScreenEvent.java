// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ScreenEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** An event about one screen. */
public abstract class ScreenEvent extends Event {
	private final Screen screen;

	protected ScreenEvent(Screen screen) {
		this.screen = screen;
	}

	public Screen getScreen() {
		return screen;
	}

	public abstract static class Init extends ScreenEvent {
		private final List<GuiEventListener> listeners;

		protected Init(Screen screen, List<GuiEventListener> listeners) {
			super(screen);
			// The list is a private copy in this stub, so nothing done to it reaches the screen or
			// the caller's list.
			this.listeners = new ArrayList<>(listeners);
		}

		public List<GuiEventListener> getListenersList() {
			return listeners;
		}

		/**
		 * Here the listener only joins this event's copy and never reaches the screen; in
		 * NeoForge, addListener hands the listener to the screen.
		 */
		public void addListener(GuiEventListener listener) {
			listeners.add(listener);
		}

		public static class Post extends Init {
			public Post(Screen screen, List<GuiEventListener> listeners) {
				super(screen, listeners);
			}
		}
	}

	public static class Opening extends ScreenEvent implements ICancellableEvent {
		private Screen newScreen;

		public Opening(Screen currentScreen, Screen newScreen) {
			super(currentScreen);
			this.newScreen = newScreen;
		}

		public Screen getNewScreen() {
			return newScreen;
		}

		public void setNewScreen(Screen newScreen) {
			this.newScreen = newScreen;
		}
	}

	public static class Closing extends ScreenEvent {
		public Closing(Screen screen) {
			super(screen);
		}
	}

	public abstract static class Render extends ScreenEvent {
		private final GuiGraphicsExtractor guiGraphics;
		private final int mouseX;
		private final int mouseY;

		protected Render(Screen screen, GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
			super(screen);
			this.guiGraphics = guiGraphics;
			this.mouseX = mouseX;
			this.mouseY = mouseY;
		}

		public GuiGraphicsExtractor getGuiGraphics() {
			return guiGraphics;
		}

		public int getMouseX() {
			return mouseX;
		}

		public int getMouseY() {
			return mouseY;
		}

		public static class Pre extends Render implements ICancellableEvent {
			public Pre(Screen screen, GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
				super(screen, guiGraphics, mouseX, mouseY);
			}
		}

		public static class Post extends Render {
			public Post(Screen screen, GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
				super(screen, guiGraphics, mouseX, mouseY);
			}
		}

		public static class Background extends Render {
			public Background(Screen screen, GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
				super(screen, guiGraphics, mouseX, mouseY);
			}
		}
	}

	public abstract static class MouseInput extends ScreenEvent {
		private final double mouseX;
		private final double mouseY;

		protected MouseInput(Screen screen, double mouseX, double mouseY) {
			super(screen);
			this.mouseX = mouseX;
			this.mouseY = mouseY;
		}

		public double getMouseX() {
			return mouseX;
		}

		public double getMouseY() {
			return mouseY;
		}
	}

	public abstract static class MouseButtonPressed extends MouseInput {
		protected MouseButtonPressed(Screen screen, double mouseX, double mouseY) {
			super(screen, mouseX, mouseY);
		}

		public static class Pre extends MouseButtonPressed implements ICancellableEvent {
			public Pre(Screen screen, double mouseX, double mouseY) {
				super(screen, mouseX, mouseY);
			}
		}
	}

	public abstract static class MouseScrolled extends MouseInput {
		private final double scrollDeltaY;

		protected MouseScrolled(Screen screen, double mouseX, double mouseY, double scrollDeltaY) {
			super(screen, mouseX, mouseY);
			this.scrollDeltaY = scrollDeltaY;
		}

		public double getScrollDeltaY() {
			return scrollDeltaY;
		}

		public static class Pre extends MouseScrolled implements ICancellableEvent {
			public Pre(Screen screen, double mouseX, double mouseY, double scrollDeltaY) {
				super(screen, mouseX, mouseY, scrollDeltaY);
			}
		}
	}

	/** The mob effect list beside an inventory screen. */
	public static class RenderInventoryMobEffects extends ScreenEvent {
		private final int availableSpace;
		private int horizontalOffset;

		public RenderInventoryMobEffects(Screen screen, int availableSpace, boolean compact, int horizontalOffset) {
			super(screen);
			this.availableSpace = availableSpace;
			this.horizontalOffset = horizontalOffset;
		}

		public int getAvailableSpace() {
			return availableSpace;
		}

		public void addHorizontalOffset(int offset) {
			horizontalOffset += offset;
		}

		/**
		 * Empty in this stub, and the constructor drops compact too, so the choice is lost; the
		 * NeoForge event stores it and returns it from isCompact.
		 */
		public void setCompact(boolean compact) {
		}
	}
}
