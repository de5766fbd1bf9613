// Stand-in for the player animation library (com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier): only the members this mod calls.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

/** Changes a layer's output; by default it passes the wrapped animation's bones through. */
public class AbstractModifier implements IAnimation {
	protected IAnimation anim;

	public void setAnim(IAnimation anim) {
		this.anim = anim;
	}

	@Override
	public boolean isActive() {
		return anim != null && anim.isActive();
	}

	/** Writes the layer's transform of the bone. */
	public void get3DTransform(PlayerAnimBone bone) {
	}

	/** Whether the modifier may be taken off its layer. */
	public boolean canRemove() {
		return true;
	}
}
