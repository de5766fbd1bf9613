// Stand-in for NeoForge (net.neoforged.fml.ModLoadingContext): only the members this mod calls.
package net.neoforged.fml;

/** The container of the mod being loaded: the last ModContainer made. */
public class ModLoadingContext {
	private static final ModLoadingContext INSTANCE = new ModLoadingContext();
	private ModContainer activeContainer;

	public static ModLoadingContext get() {
		return INSTANCE;
	}

	public ModContainer getActiveContainer() {
		return activeContainer;
	}

	void setActiveContainer(ModContainer container) {
		this.activeContainer = container;
	}
}
