// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.ProjectileImpactEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class ProjectileImpactEvent {
}
