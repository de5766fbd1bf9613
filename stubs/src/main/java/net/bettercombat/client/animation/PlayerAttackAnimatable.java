// Stand-in for Better Combat (net.bettercombat.client.animation.PlayerAttackAnimatable): only the members this mod calls.
package net.bettercombat.client.animation;

/** What Better Combat adds to players on the client: the attack animation. */
public interface PlayerAttackAnimatable {
	void stopAttackAnimation(float length);
}
