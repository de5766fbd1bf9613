// Stand-in for Minecraft (net.minecraft.client.Camera): only the members this mod calls.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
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

	/**
	 * Placed for a frame at the entity's eyes, turned as it looks; detached, it is pulled back along the view by the
	 * distance the detached-camera event gives (facing the entity when mirrored). The camera-angle event may then turn it.
	 */
	public void setup(Entity entity, boolean detached, boolean mirrored, float partialTick) {
		position = entity.getEyePosition(partialTick);
		setRotation(entity.getViewYRot(partialTick) + (mirrored ? 180 : 0), mirrored ? -entity.getViewXRot(partialTick) : entity.getViewXRot(partialTick), 0);
		if (detached) {
			// Nothing shortens this distance here, whereas Minecraft pulls the camera in front of
			// a block that is in the way.
			float distance = NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(4.0f)).getDistance();
			position = position.add(forwards.x() * -distance, forwards.y() * -distance, forwards.z() * -distance);
		}
		ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(this, partialTick, yRot, xRot, 0));
		setRotation(angles.getYaw(), angles.getPitch(), angles.getRoll());
	}

	/** Its turn, and the forward, up and left directions that follow from it. */
	private void setRotation(float yRot, float xRot, float roll) {
		this.yRot = yRot;
		this.xRot = xRot;
		rotation.rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, -roll * Mth.DEG_TO_RAD);
		forwards.set(0, 0, -1).rotate(rotation);
		up.set(0, 1, 0).rotate(rotation);
		left.set(-1, 0, 0).rotate(rotation);
	}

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
