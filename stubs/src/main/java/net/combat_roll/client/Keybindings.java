// Stand-in for Combat Roll (net.combat_roll.client.Keybindings): only the members this mod calls.
package net.combat_roll.client;

public class Keybindings {
}
