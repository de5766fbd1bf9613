// Stand-in for Minecraft (net.minecraft.client.gui.components.BossHealthOverlay): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The boss bars the server shows the player, drawn down from the top of the screen. */
public class BossHealthOverlay {
	final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

	/** The server's bar of that id as it is now; null when the server no longer shows it. */
	public void update(UUID id, LerpingBossEvent bar) {
		if (bar == null) events.remove(id);
		else events.put(id, bar);
	}

	/** Each bar, unless its overlay event is cancelled; the next sits lower by what the event leaves as its height. */
	public void render(GuiGraphicsExtractor graphics) {
		int y = 12;
		for (LerpingBossEvent event : List.copyOf(events.values())) {
			int x = graphics.guiWidth() / 2 - 91;
			NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(graphics, event, x, y));
			// Always 19 here, whatever the event sets, unlike Minecraft, which adds the event's
			// increment.
			y += 19;
			if (y >= graphics.guiHeight() / 3) break;
		}
	}
}
