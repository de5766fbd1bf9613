// Stand-in for GeckoLib (com.geckolib.animatable.GeoEntity): only the members this mod calls.
package com.geckolib.animatable;

/** An animated entity. */
public interface GeoEntity extends GeoAnimatable {
	/** Plays a triggerable animation of the named controller (sent to the clients; nothing here). */
	default void triggerAnim(String controllerName, String animName) {
	}

	default void stopTriggeredAnim(String controllerName, String animName) {
	}
}
