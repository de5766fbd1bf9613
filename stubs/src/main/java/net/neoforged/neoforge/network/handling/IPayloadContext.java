// Stand-in for NeoForge (net.neoforged.neoforge.network.handling.IPayloadContext): only the members this mod calls.
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
