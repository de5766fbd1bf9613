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

	private AttachmentType(Builder<T> builder) {
		this.defaultSupplier = builder.defaultSupplier;
	}

	public static <T> Builder<T> builder(Supplier<T> defaultSupplier) {
		return new Builder<>(defaultSupplier);
	}

	T createDefault() {
		return defaultSupplier.get();
	}

	public static class Builder<T> {
		private final Supplier<T> defaultSupplier;

		private Builder(Supplier<T> defaultSupplier) {
			this.defaultSupplier = defaultSupplier;
		}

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
			return this;
		}

		public Builder<T> copyOnDeath() {
			return this;
		}

		public AttachmentType<T> build() {
			return new AttachmentType<>(this);
		}
	}
}
