// Stand-in for Minecraft (net.minecraft.network.RegistryFriendlyByteBuf): only the members this mod calls.
package net.minecraft.network;

public class RegistryFriendlyByteBuf {
}
