// Stand-in for GeckoLib (com.geckolib.renderer.base.GeoRenderState): only the members this mod calls.
package com.geckolib.renderer.base;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A render state that carries GeckoLib data by {@link DataTicket}. Every method has a body, so any render state
 * class can take it on; the data lives in a map per state object.
 */
public interface GeoRenderState {
	/** The data of this state, by ticket. */
	default Map<DataTicket<?>, Object> getDataMap() {
		return Holder.DATA.computeIfAbsent(this, s -> new HashMap<>());
	}

	default <D> void addGeckolibData(DataTicket<D> ticket, D data) {
		getDataMap().put(ticket, data);
	}

	default boolean hasGeckolibData(DataTicket<?> ticket) {
		return getDataMap().containsKey(ticket);
	}

	@SuppressWarnings("unchecked")
	default <D> D getGeckolibData(DataTicket<D> ticket) {
		return (D) getDataMap().get(ticket);
	}

	@SuppressWarnings("unchecked")
	default <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
		Object data = getDataMap().get(ticket);
		return data == null ? defaultValue : (D) data;
	}

	default float getPartialTick() {
		return getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0f);
	}

	/** The per-state data maps. */
	final class Holder {
		static final Map<GeoRenderState, Map<DataTicket<?>, Object>> DATA = Collections.synchronizedMap(new WeakHashMap<>());

		private Holder() {
		}
	}
}
