// Stand-in for NeoForge (net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent): only the members this mod calls.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
