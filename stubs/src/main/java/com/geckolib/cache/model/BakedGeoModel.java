// Stand-in for GeckoLib (com.geckolib.cache.model.BakedGeoModel): only the members this mod calls.
package com.geckolib.cache.model;

public class BakedGeoModel {
}
