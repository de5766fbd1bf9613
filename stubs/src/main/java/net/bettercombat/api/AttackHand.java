// Stand-in for Better Combat (net.bettercombat.api.AttackHand): only the members this mod calls.
package net.bettercombat.api;

/** An attack in progress: its combo index and whether it swings the off hand. */
public record AttackHand(int combo, boolean isOffHand) {
}
