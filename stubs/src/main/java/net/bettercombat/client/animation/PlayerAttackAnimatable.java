// Stand-in for Better Combat (net.bettercombat.client.animation.PlayerAttackAnimatable): only the members this mod calls.
package net.bettercombat.client.animation;

public class PlayerAttackAnimatable {
}
