// Stand-in for GeckoLib (com.geckolib.constant.DataTickets): only the members this mod calls.
package com.geckolib.constant;

import com.geckolib.constant.dataticket.DataTicket;

/** GeckoLib's own render-state data keys. */
public final class DataTickets {
	public static final DataTicket<Float> PARTIAL_TICK = DataTicket.create("partial_tick", Float.class);
	public static final DataTicket<Integer> RENDER_COLOR = DataTicket.create("render_color", Integer.class);
	public static final DataTicket<Boolean> IS_MOVING = DataTicket.create("is_moving", Boolean.class);

	private DataTickets() {
	}
}
