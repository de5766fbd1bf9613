// Stand-in for Jade (snownee.jade.api.IWailaClientRegistration): only the members this mod calls.
package snownee.jade.api;

public class IWailaClientRegistration {
}
