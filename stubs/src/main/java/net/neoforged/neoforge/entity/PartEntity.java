// Stand-in for NeoForge (net.neoforged.neoforge.entity.PartEntity): only the members this mod calls.
package net.neoforged.neoforge.entity;

public class PartEntity<T> {
}
