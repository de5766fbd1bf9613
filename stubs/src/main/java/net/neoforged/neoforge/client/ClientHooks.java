// Stand-in for NeoForge (net.neoforged.neoforge.client.ClientHooks): only the members this mod calls.
package net.neoforged.neoforge.client;

public class ClientHooks {
}
