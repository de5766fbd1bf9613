// Stand-in for NeoForge (net.neoforged.neoforge.network.registration.PayloadRegistrar): only the members this mod calls.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
