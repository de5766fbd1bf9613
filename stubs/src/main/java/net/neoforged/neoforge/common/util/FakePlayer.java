// Stand-in for NeoForge (net.neoforged.neoforge.common.util.FakePlayer): only the members this mod calls.
package net.neoforged.neoforge.common.util;

public class FakePlayer {
}
