// Stand-in for Minecraft (net.minecraft.network.syncher.EntityDataAccessor): only the members this mod calls.
package net.minecraft.network.syncher;

/** The id and kind of one synced entity value. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
