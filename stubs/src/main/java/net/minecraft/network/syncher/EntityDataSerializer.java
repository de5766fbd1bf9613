// Stand-in for Minecraft (net.minecraft.network.syncher.EntityDataSerializer): only the members this mod calls.
package net.minecraft.network.syncher;

/** The kind of a synced entity value. */
public interface EntityDataSerializer<T> {
}
