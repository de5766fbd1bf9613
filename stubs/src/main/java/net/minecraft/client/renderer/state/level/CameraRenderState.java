// Stand-in for Minecraft (net.minecraft.client.renderer.state.level.CameraRenderState): only the members this mod calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class CameraRenderState {
	public boolean initialized;
	public Vec3 pos = Vec3.ZERO;
	public final Quaternionf orientation = new Quaternionf();
	public Frustum cullFrustum = new Frustum();
}
