// Stand-in for Jade (snownee.jade.api.EntityAccessor): only the members this mod calls.
package snownee.jade.api;

public class EntityAccessor {
}
