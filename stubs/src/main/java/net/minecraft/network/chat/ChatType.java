// Stand-in for Minecraft (net.minecraft.network.chat.ChatType): only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class ChatType {
	private static final ResourceKey<Registry<ChatType>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("chat_type"));
	public static final ResourceKey<ChatType> CHAT = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("chat"));

	/** A chat type bound to its sender's name. */
	public record Bound(ResourceKey<ChatType> chatType, Component name) {
	}

	public static Bound bind(ResourceKey<ChatType> type, Entity sender) {
		// This stub keeps the key and no target name, unlike Minecraft, which binds the type's
		// registry holder.
		return new Bound(type, sender.getDisplayName());
	}
}
