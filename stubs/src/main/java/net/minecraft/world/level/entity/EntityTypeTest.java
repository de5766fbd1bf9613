// Stand-in for Minecraft (net.minecraft.world.level.entity.EntityTypeTest): only the members this mod calls.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
	static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
		return new EntityTypeTest<>() {
			@Override
			public T tryCast(B entity) {
				return type.isInstance(entity) ? type.cast(entity) : null;
			}
		};
	}

	T tryCast(B entity);
}
