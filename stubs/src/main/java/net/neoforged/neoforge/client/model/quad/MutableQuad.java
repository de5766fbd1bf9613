// Stand-in for NeoForge (net.neoforged.neoforge.client.model.quad.MutableQuad): only the members this mod calls.
package net.neoforged.neoforge.client.model.quad;

public class MutableQuad {
}
