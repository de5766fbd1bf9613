// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.DhApi): only the members this mod calls.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.render.IDhApiCustomRenderObjectFactory;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;

/** Entry point of the Distant Horizons API. */
public final class DhApi {
	/** Parts of the API set once Distant Horizons has started (never here: they stay null). */
	public static final class Delayed {
		public static IDhApiWorldProxy worldProxy;
		public static IDhApiCustomRenderObjectFactory customRenderObjectFactory;

		private Delayed() {
		}
	}

	private DhApi() {
	}
}
