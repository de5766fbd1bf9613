// Stand-in for GeckoLib (com.geckolib.animatable.GeoAnimatable): only the members this mod calls.
package com.geckolib.animatable;

public class GeoAnimatable {
}
