// Stand-in for Better Combat (net.bettercombat.api.EntityPlayer_BetterCombat): only the members this mod calls.
package net.bettercombat.api;

public class EntityPlayer_BetterCombat {
}
