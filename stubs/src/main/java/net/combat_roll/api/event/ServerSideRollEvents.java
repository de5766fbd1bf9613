// Stand-in for Combat Roll (net.combat_roll.api.event.ServerSideRollEvents): only the members this mod calls.
package net.combat_roll.api.event;

public class ServerSideRollEvents {
}
