// Stand-in for GeckoLib (com.geckolib.animation.RawAnimation): only the members this mod calls.
package com.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** A sequence of named animation stages, each played once, looped or held. */
public class RawAnimation {
	/** How a stage plays. */
	public enum LoopType { PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }

	/** One stage: the animation's name in the animation file and how it plays. */
	public record Stage(String animationName, LoopType loopType) {}

	private final List<Stage> animationList = new ArrayList<>();

	private RawAnimation() {
	}

	public static RawAnimation begin() {
		return new RawAnimation();
	}

	public RawAnimation thenPlay(String animationName) {
		return then(animationName, LoopType.PLAY_ONCE);
	}

	public RawAnimation thenLoop(String animationName) {
		return then(animationName, LoopType.LOOP);
	}

	public RawAnimation thenPlayAndHold(String animationName) {
		return then(animationName, LoopType.HOLD_ON_LAST_FRAME);
	}

	public RawAnimation then(String animationName, LoopType loopType) {
		animationList.add(new Stage(animationName, loopType));
		return this;
	}

	public List<Stage> getAnimationStages() { return animationList; }
	public int getStageCount() { return animationList.size(); }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RawAnimation{");
		for (int i = 0; i < animationList.size(); i++) {
			if (i > 0) sb.append(" -> ");
			sb.append(animationList.get(i).animationName()).append('(').append(animationList.get(i).loopType()).append(')');
		}
		return sb.append('}').toString();
	}
}
