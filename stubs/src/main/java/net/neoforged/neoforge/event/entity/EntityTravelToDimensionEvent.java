// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent): only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityTravelToDimensionEvent {
}
