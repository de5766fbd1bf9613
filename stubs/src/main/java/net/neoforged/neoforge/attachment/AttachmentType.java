// Stand-in for NeoForge (net.neoforged.neoforge.attachment.AttachmentType): only the members this mod calls.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A kind of data kept on a holder; each holder's value is made by the default supplier on first read. */
public class AttachmentType<T> {
	private final Supplier<T> defaultSupplier;
	private final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
	private final boolean copyOnDeath;

	private AttachmentType(Builder<T> builder) {
		this.defaultSupplier = builder.defaultSupplier;
		this.syncCodec = builder.syncCodec;
		this.copyOnDeath = builder.copyOnDeath;
	}

	public static <T> Builder<T> builder(Supplier<T> defaultSupplier) {
		return new Builder<>(defaultSupplier);
	}

	T createDefault() {
		return defaultSupplier.get();
	}

	/** The codec its values are synced to clients with, or null for a type that isn't synced. */
	StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec() {
		return syncCodec;
	}

	/** Whether a player's value is carried over to its respawned body. */
	boolean copiesOnDeath() {
		return copyOnDeath;
	}

	public static class Builder<T> {
		private final Supplier<T> defaultSupplier;
		private StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
		private boolean copyOnDeath;

		private Builder(Supplier<T> defaultSupplier) {
			this.defaultSupplier = defaultSupplier;
		}

		/**
		 * All three serialize overloads drop their argument, so values are never saved, unlike
		 * NeoForge, which stores them with the holder.
		 */
		public Builder<T> serialize(IAttachmentSerializer<T> serializer) {
			return this;
		}

		public Builder<T> serialize(Codec<T> codec) {
			return this;
		}

		public Builder<T> serialize(MapCodec<T> codec) {
			return this;
		}

		public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
			this.syncCodec = codec;
			return this;
		}

		public Builder<T> copyOnDeath() {
			this.copyOnDeath = true;
			return this;
		}

		public AttachmentType<T> build() {
			return new AttachmentType<>(this);
		}
	}
}
