// Stand-in for Minecraft (net.minecraft.network.RegistryFriendlyByteBuf): only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/** A buffer that can see the registries. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
	private final RegistryAccess registryAccess;

	public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
		super(source);
		this.registryAccess = registryAccess;
	}

	public RegistryAccess registryAccess() {
		return registryAccess;
	}
}
