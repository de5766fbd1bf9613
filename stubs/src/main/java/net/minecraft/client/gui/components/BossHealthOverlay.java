// Stand-in for Minecraft (net.minecraft.client.gui.components.BossHealthOverlay): only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
	final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();
}
