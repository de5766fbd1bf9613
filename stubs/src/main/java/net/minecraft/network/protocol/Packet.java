// Stand-in for Minecraft (net.minecraft.network.protocol.Packet): only the members this mod calls.
package net.minecraft.network.protocol;

/** A message to the listener type T. */
public interface Packet<T> {
}
