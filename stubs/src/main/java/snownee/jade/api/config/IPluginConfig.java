// Stand-in for Jade (snownee.jade.api.config.IPluginConfig): only the members this mod calls.
package snownee.jade.api.config;

/** The player's Jade settings for plugins. */
public interface IPluginConfig {
}
