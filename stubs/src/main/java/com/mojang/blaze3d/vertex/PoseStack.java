// Stand-in for Minecraft (com.mojang.blaze3d.vertex.PoseStack): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
	private final Deque<Pose> poses = new ArrayDeque<>();

	public PoseStack() {
		poses.add(new Pose(new Matrix4f(), new Matrix3f()));
	}

	public void pushPose() {
		poses.addLast(last().copy());
	}

	public void popPose() {
		poses.removeLast();
	}

	public Pose last() {
		return poses.getLast();
	}

	public boolean isEmpty() {
		return poses.size() == 1;
	}

	public void translate(float x, float y, float z) {
		last().pose.translate(x, y, z);
	}

	public void translate(double x, double y, double z) {
		translate((float) x, (float) y, (float) z);
	}

	public void scale(float x, float y, float z) {
		Pose p = last();
		p.pose.scale(x, y, z);
		// A uniform scale such as 2, 2, 2 still scales the normal matrix by 0.5 each way here,
		// while Minecraft leaves it unchanged apart from sign flips.
		if (x != 0 && y != 0 && z != 0) p.normal.scale(1f / x, 1f / y, 1f / z);
	}

	public void rotate(Quaternionfc rotation) {
		Pose p = last();
		p.pose.rotate(rotation);
		p.normal.rotate(rotation);
	}

	public void rotateDegrees(Axis axis, float degrees) {
		rotate(axis.rotationDegrees(degrees));
	}

	public static final class Pose {
		final Matrix4f pose;
		final Matrix3f normal;

		Pose(Matrix4f pose, Matrix3f normal) {
			this.pose = pose;
			this.normal = normal;
		}

		public Matrix4f pose() {
			return pose;
		}

		public Matrix3f normal() {
			return normal;
		}

		public Pose copy() {
			return new Pose(new Matrix4f(pose), new Matrix3f(normal));
		}

		public void set(Pose other) {
			pose.set(other.pose);
			normal.set(other.normal);
		}
	}
}
