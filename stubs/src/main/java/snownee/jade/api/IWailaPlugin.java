// Stand-in for Jade (snownee.jade.api.IWailaPlugin): only the members this mod calls.
package snownee.jade.api;

/** A Jade plugin. */
public interface IWailaPlugin {
	default void register(IWailaCommonRegistration registration) {
	}

	default void registerClient(IWailaClientRegistration registration) {
	}
}
