package com.melberel.jjk.prison.client;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.TheEndPortalRenderer;

/**
 * Draws the Prison Realm's return gateway with the end portal's surface. The gateway is a full
 * block, so the surface closes the whole cube instead of the end portal's slab; together with the
 * faces its block entity hides between neighbouring gateway blocks, stacked blocks read as one
 * opening.
 */
public class PrisonGatewayRenderer extends TheEndPortalRenderer {

	public PrisonGatewayRenderer(BlockEntityRendererProvider.Context context) {
		super(context);
	}

	/**
	 * With the top at 1.0 and the bottom at 0.0, the surface spans the whole block height, so
	 * stacked gateways meet without a gap.
	 */
	@Override
	protected float getOffsetUp() {
		return 1.0F;
	}

	@Override
	protected float getOffsetDown() {
		return 0.0F;
	}
}
