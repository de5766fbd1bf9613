// Stand-in for Minecraft (net.minecraft.network.codec.ByteBufCodecs): only the members this mod calls.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
