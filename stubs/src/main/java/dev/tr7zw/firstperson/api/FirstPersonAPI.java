// Stand-in for First Person Model (dev.tr7zw.firstperson.api.FirstPersonAPI): only the members this mod calls.
package dev.tr7zw.firstperson.api;

import java.util.ArrayList;
import java.util.List;

/** First Person Model's API (the mod is not present here). */
public final class FirstPersonAPI {
	private static final List<ActivationHandler> PLAYER_HANDLERS = new ArrayList<>();

	public static boolean isEnabled() {
		// Always false here, unlike First Person Model, which reports whether it is enabled.
		return false;
	}

	public static void registerPlayerHandler(ActivationHandler handler) {
		PLAYER_HANDLERS.add(handler);
	}

	private FirstPersonAPI() {
	}
}
