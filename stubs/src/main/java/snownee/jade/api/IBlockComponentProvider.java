// Stand-in for Jade (snownee.jade.api.IBlockComponentProvider): only the members this mod calls.
package snownee.jade.api;

public interface IBlockComponentProvider {
}
