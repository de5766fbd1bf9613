// Stand-in for Jade (snownee.jade.api.IWailaPlugin): only the members this mod calls.
package snownee.jade.api;

public interface IWailaPlugin {
}
