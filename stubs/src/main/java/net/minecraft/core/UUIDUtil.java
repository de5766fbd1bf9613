// Stand-in for Minecraft (net.minecraft.core.UUIDUtil): only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.UUID;

public final class UUIDUtil {
	/**
	 * A string codec here; Minecraft's CODEC writes four ints.
	 */
	public static final Codec<UUID> CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

	private UUIDUtil() {
	}

	public static int[] uuidToIntArray(UUID id) {
		long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
		return new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo};
	}

	public static UUID uuidFromIntArray(int[] a) {
		return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
	}
}
