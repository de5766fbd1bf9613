// Stand-in for NeoForge (net.neoforged.neoforge.event.server.ServerStoppingEvent): only the members this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
