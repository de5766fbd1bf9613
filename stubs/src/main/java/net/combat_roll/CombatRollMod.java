// Stand-in for Combat Roll (net.combat_roll.CombatRollMod): only the members this mod calls.
package net.combat_roll;

public class CombatRollMod {
}
