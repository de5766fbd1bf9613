// Stand-in for GeckoLib (com.geckolib.model.GeoModel): only the members this mod calls.
package com.geckolib.model;

public class GeoModel<T> {
}
