// Stand-in for NeoForge (net.neoforged.neoforge.registries.RegisterEvent): only the members this mod calls.
package net.neoforged.neoforge.registries;

public class RegisterEvent {
}
