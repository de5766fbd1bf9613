// Stand-in for Minecraft (net.minecraft.advancements.Advancement): only the members this mod calls.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;

/** An advancement: its display and its criteria by name. */
public record Advancement(Optional<DisplayInfo> display, Map<String, Object> criteria) {
}
