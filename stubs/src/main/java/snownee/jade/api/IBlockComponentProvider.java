// Stand-in for Jade (snownee.jade.api.IBlockComponentProvider): only the members this mod calls.
package snownee.jade.api;

import snownee.jade.api.config.IPluginConfig;

/** Adds lines to a block's tooltip. */
public interface IBlockComponentProvider extends IJadeProvider {
	void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config);
}
