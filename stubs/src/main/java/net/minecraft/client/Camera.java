// Stand-in for Minecraft (net.minecraft.client.Camera): only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
	public Vec3 position = Vec3.ZERO;
	public final Quaternionf rotation = new Quaternionf();
	public final Vector3f forwards = new Vector3f(0, 0, -1);
	public final Vector3f up = new Vector3f(0, 1, 0);
	public final Vector3f left = new Vector3f(-1, 0, 0);
	public float xRot;
	public float yRot;
	public float fov = 70f;

	public Vec3 position() {
		return position;
	}

	public Quaternionf rotation() {
		return rotation;
	}

	public Vector3f forwardVector() {
		return forwards;
	}

	public Vector3f upVector() {
		return up;
	}

	public Vector3f leftVector() {
		return left;
	}

	public float xRot() {
		return xRot;
	}

	public float yRot() {
		return yRot;
	}

	public float getFov() {
		return fov;
	}
}
