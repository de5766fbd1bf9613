// Stand-in for Minecraft (net.minecraft.world.level.saveddata.SavedData): only the members this mod calls.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
	private boolean dirty;

	public void setDirty() {
		this.dirty = true;
	}
}
