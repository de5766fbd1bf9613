// Stand-in for Better Combat (net.bettercombat.api.EntityPlayer_BetterCombat): only the members this mod calls.
package net.bettercombat.api;

/** What Better Combat adds to players: the attack in progress. */
public interface EntityPlayer_BetterCombat {
	AttackHand getCurrentAttack();
}
