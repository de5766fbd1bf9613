// Stand-in for Jade (snownee.jade.api.IServerDataProvider): only the members this mod calls.
package snownee.jade.api;

public interface IServerDataProvider<T> {
}
