// Stand-in for the player animation library (com.zigythebird.playeranimcore.bones.PlayerAnimBone): only the members this mod calls.
package com.zigythebird.playeranimcore.bones;

import org.joml.Vector3f;

/** One bone's animated transform: position, rotation (radians), scale and bend. */
public class PlayerAnimBone {
	private final String name;
	public final Vector3f position = new Vector3f();
	public final Vector3f rotation = new Vector3f();
	public final Vector3f scale = new Vector3f(1, 1, 1);
	public float bend;

	public PlayerAnimBone(String name) {
		this.name = name;
	}

	/** A copy of the bone's current transform. */
	public PlayerAnimBone(PlayerAnimBone other) {
		this.name = other.name;
		this.position.set(other.position);
		this.rotation.set(other.rotation);
		this.scale.set(other.scale);
		this.bend = other.bend;
	}

	public String getName() {
		return name;
	}
}
