// Stand-in for Minecraft (net.minecraft.resources.RegistryOps): only the members this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.RegistryAccess;

/** A serialized format that can see the world's registries. */
public class RegistryOps<T> implements DynamicOps<T> {
	private final DynamicOps<T> delegate;
	private final RegistryAccess registries;

	public RegistryOps(DynamicOps<T> delegate, RegistryAccess registries) {
		this.delegate = delegate;
		this.registries = registries;
	}

	public DynamicOps<T> delegate() {
		return delegate;
	}

	public RegistryAccess registries() {
		return registries;
	}
}
