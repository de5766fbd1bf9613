// Stand-in for the player animation library (com.zigythebird.playeranimcore.animation.AnimationController): only the members this mod calls.
package com.zigythebird.playeranimcore.animation;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.enums.PlayState;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** An animation layer: the animation it plays and the modifiers over it. */
public class AnimationController implements IAnimation {
	/** What a controller is doing. */
	public enum State { RUNNING, TRANSITIONING, PAUSED, STOPPED }

	/** Decides what the controller plays each tick. */
	@FunctionalInterface
	public interface AnimationStateHandler {
		PlayState handle(AnimationController controller, Object state, Object animationSetter);
	}

	protected final AnimationStateHandler stateHandler;
	private final List<AbstractModifier> modifiers = new ArrayList<>();
	protected RawAnimation currentRawAnimation;
	protected State animationState = State.STOPPED;
	protected float animationTicks;

	public AnimationController(AnimationStateHandler stateHandler) {
		this.stateHandler = stateHandler;
	}

	@Override
	public boolean isActive() {
		return animationState != State.STOPPED;
	}

	public State getAnimationState() { return animationState; }
	public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }
	public float getAnimationTicks() { return animationTicks; }
	public List<AbstractModifier> getModifiers() { return modifiers; }

	/** Adds a modifier under the ones already there. */
	public void addModifierBefore(AbstractModifier modifier) {
		modifier.setAnim(this);
		modifiers.add(0, modifier);
	}

	public boolean removeModifierIf(Predicate<AbstractModifier> predicate) {
		return modifiers.removeIf(predicate);
	}

	/** Fades to the animation (null fades back to rest). */
	public void replaceAnimationWithFade(AbstractFadeModifier fade, RawAnimation animation, boolean startImmediately) {
		// Ignores fade and startImmediately; the library fades over the modifier's length instead
		// of switching at once.
		currentRawAnimation = animation;
		animationState = animation == null ? State.STOPPED : State.TRANSITIONING;
	}

	public void stopTriggeredAnimation() {
		currentRawAnimation = null;
		animationState = State.STOPPED;
	}
}
