// Stand-in for NeoForge (net.neoforged.neoforge.common.conditions.ICondition): only the members this mod calls.
package net.neoforged.neoforge.common.conditions;

public interface ICondition {
}
