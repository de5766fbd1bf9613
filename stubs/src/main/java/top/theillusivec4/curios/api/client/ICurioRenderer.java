// Stand-in for Curios (top.theillusivec4.curios.api.client.ICurioRenderer): only the members this mod calls.
package top.theillusivec4.curios.api.client;

public class ICurioRenderer {
	public interface HumanoidRender {
	}
}
