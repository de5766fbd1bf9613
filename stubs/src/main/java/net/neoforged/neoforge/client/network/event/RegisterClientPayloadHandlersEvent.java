// Stand-in for NeoForge (net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent): only the members this mod calls.
package net.neoforged.neoforge.client.network.event;

public class RegisterClientPayloadHandlersEvent {
}
