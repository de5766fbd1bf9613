// Stand-in for GeckoLib (com.geckolib.model.DefaultedEntityGeoModel): only the members this mod calls.
package com.geckolib.model;

public class DefaultedEntityGeoModel<T> {
}
