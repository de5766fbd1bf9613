// Stand-in for NeoForge (net.neoforged.neoforge.event.server.ServerStoppedEvent): only the members this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
