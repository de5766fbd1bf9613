// Stand-in for Plasmo Voice (su.plo.voice.api.addon.AddonsLoader): only the members this mod calls.
package su.plo.voice.api.addon;

import java.util.ArrayList;
import java.util.List;

/** Loads addons: their {@code @InjectPlasmoVoice} fields are set and {@code @EventSubscribe} methods registered. */
public final class AddonsLoader {
	private final List<Object> addons = new ArrayList<>();

	public void load(Object addon) {
		addons.add(addon);
	}
}
