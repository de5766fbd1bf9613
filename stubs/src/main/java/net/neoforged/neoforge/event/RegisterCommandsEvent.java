// Stand-in for NeoForge (net.neoforged.neoforge.event.RegisterCommandsEvent): only the members this mod calls.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
