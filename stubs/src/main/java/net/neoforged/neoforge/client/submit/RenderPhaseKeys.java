// Stand-in for NeoForge (net.neoforged.neoforge.client.submit.RenderPhaseKeys): only the members this mod calls.
package net.neoforged.neoforge.client.submit;

public class RenderPhaseKeys {
}
