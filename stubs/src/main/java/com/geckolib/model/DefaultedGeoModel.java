// Stand-in for GeckoLib (com.geckolib.model.DefaultedGeoModel): only the members this mod calls.
package com.geckolib.model;

public class DefaultedGeoModel<T> {
}
