// Stand-in for NeoForge (net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent): only the members this mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Common setup; enqueueWork runs the task at once. */
public class FMLCommonSetupEvent extends Event implements IModBusEvent {
	public FMLCommonSetupEvent() {
	}

	public CompletableFuture<Void> enqueueWork(Runnable work) {
		work.run();
		return CompletableFuture.completedFuture(null);
	}
}
