// Stand-in for NeoForge (net.neoforged.neoforge.common.CommonHooks): only the members this mod calls.
package net.neoforged.neoforge.common;

public class CommonHooks {
}
