// Stand-in for the player animation library (com.zigythebird.playeranim.animation.PlayerAnimationController): only the members this mod calls.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.AnimationController;
import com.zigythebird.playeranimcore.animation.RawAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import java.util.function.Function;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/** A player's animation layer, with its first-person settings. */
public class PlayerAnimationController extends AnimationController {
	protected final Avatar avatar;
	private Function<PlayerAnimationController, FirstPersonMode> firstPersonModeHandler = c -> FirstPersonMode.NONE;
	private Function<PlayerAnimationController, FirstPersonConfiguration> firstPersonConfigurationHandler = c -> new FirstPersonConfiguration();
	private boolean firstPersonFollowsCamera;
	private int firstPersonTransitionLength;

	public PlayerAnimationController(Avatar avatar, AnimationStateHandler stateHandler) {
		super(stateHandler);
		this.avatar = avatar;
	}

	public void setFirstPersonModeHandler(Function<PlayerAnimationController, FirstPersonMode> handler) {
		this.firstPersonModeHandler = handler;
	}

	public void setFirstPersonConfigurationHandler(Function<PlayerAnimationController, FirstPersonConfiguration> handler) {
		this.firstPersonConfigurationHandler = handler;
	}

	public void setFirstPersonFollowsCamera(boolean follows) {
		this.firstPersonFollowsCamera = follows;
	}

	public void setFirstPersonTransitionLength(int ticks) {
		this.firstPersonTransitionLength = ticks;
	}

	/** Fades to the animation of that id. */
	public void replaceAnimationWithFade(AbstractFadeModifier fade, Identifier animation, boolean startImmediately) {
		// The id is ignored here: any non-null id gives the same empty animation. The library
		// instead plays the animation registered under that id.
		replaceAnimationWithFade(fade, animation == null ? null : new RawAnimation(), startImmediately);
	}
}
