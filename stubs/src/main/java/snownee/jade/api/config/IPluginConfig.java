// Stand-in for Jade (snownee.jade.api.config.IPluginConfig): only the members this mod calls.
package snownee.jade.api.config;

public class IPluginConfig {
}
