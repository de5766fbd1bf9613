// Stand-in for NeoForge (net.neoforged.neoforge.event.server.ServerStartedEvent): only the members this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}
