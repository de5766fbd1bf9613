// Stand-in for Better Combat (net.bettercombat.logic.PlayerAttackHelper): only the members this mod calls.
package net.bettercombat.logic;

public class PlayerAttackHelper {
}
