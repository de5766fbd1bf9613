// Stand-in for GeckoLib (com.geckolib.animatable.GeoEntity): only the members this mod calls.
package com.geckolib.animatable;

public interface GeoEntity {
}
