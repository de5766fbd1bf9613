// Stand-in for Jade (snownee.jade.api.IWailaCommonRegistration): only the members this mod calls.
package snownee.jade.api;

public class IWailaCommonRegistration {
}
