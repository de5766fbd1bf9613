// Stand-in for Minecraft (net.minecraft.world.entity.PositionMoveRotation): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
