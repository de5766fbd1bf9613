// Stand-in for Minecraft (net.minecraft.server.ServerAdvancementManager): only the members this mod calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/** The server's advancements by id (the stand-in loads none). */
public class ServerAdvancementManager {
	private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

	public AdvancementHolder get(Identifier id) {
		return advancements.get(id);
	}

	public Collection<AdvancementHolder> getAllAdvancements() {
		return advancements.values();
	}

	public void add(AdvancementHolder holder) {
		advancements.put(holder.id(), holder);
	}
}
