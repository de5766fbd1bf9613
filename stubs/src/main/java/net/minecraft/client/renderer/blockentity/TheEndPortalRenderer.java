// Stand-in for Minecraft (net.minecraft.client.renderer.blockentity.TheEndPortalRenderer): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;
import net.minecraft.client.renderer.blockentity.state.EndPortalRenderState;
public class TheEndPortalRenderer extends AbstractEndPortalRenderer<net.minecraft.world.level.block.entity.TheEndPortalBlockEntity, EndPortalRenderState> {
  public TheEndPortalRenderer(BlockEntityRendererProvider.Context context) {}
  public EndPortalRenderState createRenderState() { return new EndPortalRenderState(); }
  protected float getOffsetUp() { return 0.75F; }
  protected float getOffsetDown() { return 0.375F; }
}
