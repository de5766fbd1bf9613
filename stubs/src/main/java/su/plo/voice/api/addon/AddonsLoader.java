// Stand-in for Plasmo Voice (su.plo.voice.api.addon.AddonsLoader): only the members this mod calls.
package su.plo.voice.api.addon;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the addons handed to it. No voice server runs here, so none is injected into their
 * {@code @InjectPlasmoVoice} fields, nor initialised, nor subscribed to its events.
 */
public final class AddonsLoader {
	private final List<Object> addons = new ArrayList<>();

	public void load(Object addon) {
		addons.add(addon);
	}
}
