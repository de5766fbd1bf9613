// Stand-in for GeckoLib (com.geckolib.constant.dataticket.DataTicket): only the members this mod calls.
package com.geckolib.constant.dataticket;

/** A typed key for data carried on a render state. */
public class DataTicket<D> {
	private final String id;
	private final Class<? extends D> objectType;

	protected DataTicket(String id, Class<? extends D> objectType) {
		this.id = id;
		this.objectType = objectType;
	}

	public static <D> DataTicket<D> create(String id, Class<? extends D> objectType) {
		return new DataTicket<>(id, objectType);
	}

	public String id() { return id; }

	@Override
	public String toString() {
		return "DataTicket{" + id + "}";
	}
}
