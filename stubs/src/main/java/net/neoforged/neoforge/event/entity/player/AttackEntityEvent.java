// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.player.AttackEntityEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent {
}
