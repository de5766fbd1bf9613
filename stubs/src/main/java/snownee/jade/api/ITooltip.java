// Stand-in for Jade (snownee.jade.api.ITooltip): only the members this mod calls.
package snownee.jade.api;

public class ITooltip {
}
