// Stand-in for Minecraft (net.minecraft.network.chat.ComponentSerialization): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
	/** Components travel as their plain text. */
	public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
			(buf, c) -> ByteBufCodecs.STRING_UTF8.encode(buf, c.getString()),
			buf -> Component.literal(ByteBufCodecs.STRING_UTF8.decode(buf)));
	public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

	private ComponentSerialization() {
	}
}
