// Stand-in for Plasmo Voice (su.plo.voice.api.addon.AddonInitializer): only the members this mod calls.
package su.plo.voice.api.addon;

/** An addon's start and stop. */
public interface AddonInitializer {
	void onAddonInitialize();

	default void onAddonShutdown() {
	}
}
