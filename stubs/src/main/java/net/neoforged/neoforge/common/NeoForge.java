// Stand-in for NeoForge (net.neoforged.neoforge.common.NeoForge): only the members this mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
	public static final IEventBus EVENT_BUS = new EventBus();
}
