// Stand-in for NeoForge (net.neoforged.neoforge.entity.PartEntity): only the members this mod calls.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** One hitbox piece of a larger entity. */
public abstract class PartEntity<T extends Entity> extends Entity {
	private final T parent;

	public PartEntity(T parent) {
		super(parent.getType(), parent.level());
		this.parent = parent;
	}

	public T getParent() {
		return parent;
	}
}
