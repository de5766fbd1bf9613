// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ScreenEvent): only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
	public static class Closing {
	}
	public static class Init {
		public static class Post {
		}
	}
	public static class MouseButtonPressed {
		public static class Pre {
		}
	}
	public static class MouseScrolled {
		public static class Pre {
		}
	}
	public static class Opening {
	}
	public static class Render {
		public static class Background {
		}
		public static class Post {
		}
		public static class Pre {
		}
	}
	public static class RenderInventoryMobEffects {
	}
}
