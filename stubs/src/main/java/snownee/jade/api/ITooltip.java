// Stand-in for Jade (snownee.jade.api.ITooltip): only the members this mod calls.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

/** The lines of a Jade tooltip. */
public interface ITooltip {
	void add(Component component);
}
