// Stand-in for Minecraft (net.minecraft.network.syncher.EntityDataSerializers): only the members this mod calls.
package net.minecraft.network.syncher;

import org.joml.Vector3fc;

public final class EntityDataSerializers {
	/**
	 * These serializers are empty markers in this stub, while Minecraft's also write, read and
	 * copy their values.
	 */
	public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() {
	};
	public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {
	};
	public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {
	};
	public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() {
	};
	public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {
	};
	public static final EntityDataSerializer<Vector3fc> VECTOR3 = new EntityDataSerializer<>() {
	};

	private EntityDataSerializers() {
	}
}
