// Stand-in for Jade (snownee.jade.overlay.RayTracing): only the members this mod calls.
package snownee.jade.overlay;

public class RayTracing {
}
