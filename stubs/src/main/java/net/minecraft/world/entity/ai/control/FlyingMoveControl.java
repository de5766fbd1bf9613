// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.FlyingMoveControl): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

public class FlyingMoveControl {
}
