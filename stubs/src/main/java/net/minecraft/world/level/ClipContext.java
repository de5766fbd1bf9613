// Stand-in for Minecraft (net.minecraft.world.level.ClipContext): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
	private final Vec3 from;
	private final Vec3 to;
	final Block block;
	final Fluid fluid;
	final CollisionContext collisionContext;

	public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
		this(from, to, block, fluid, CollisionContext.of(entity));
	}

	public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
		this.from = from;
		this.to = to;
		this.block = block;
		this.fluid = fluid;
		this.collisionContext = collisionContext;
	}

	public Vec3 getFrom() {
		return from;
	}

	public Vec3 getTo() {
		return to;
	}

	/**
	 * Lacks Minecraft's fall-damage-resetting shape kind.
	 */
	public enum Block {
		COLLIDER, OUTLINE, VISUAL
	}

	/**
	 * Lacks Minecraft's water-only fluid mode.
	 */
	public enum Fluid {
		NONE, SOURCE_ONLY, ANY
	}
}
