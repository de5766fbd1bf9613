// Stand-in for GeckoLib (com.geckolib.animatable.GeoItem): only the members this mod calls.
package com.geckolib.animatable;

public interface GeoItem {
}
