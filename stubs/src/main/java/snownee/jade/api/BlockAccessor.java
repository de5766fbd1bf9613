// Stand-in for Jade (snownee.jade.api.BlockAccessor): only the members this mod calls.
package snownee.jade.api;

public class BlockAccessor {
}
