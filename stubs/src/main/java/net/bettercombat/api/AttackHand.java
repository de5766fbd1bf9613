// Stand-in for Better Combat (net.bettercombat.api.AttackHand): only the members this mod calls.
package net.bettercombat.api;

public class AttackHand {
}
