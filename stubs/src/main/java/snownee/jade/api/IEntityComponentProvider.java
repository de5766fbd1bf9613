// Stand-in for Jade (snownee.jade.api.IEntityComponentProvider): only the members this mod calls.
package snownee.jade.api;

public interface IEntityComponentProvider {
}
