// Stand-in for GeckoLib (com.geckolib.event.entity.GeoEntityPreRenderEvent): only the members this mod calls.
package com.geckolib.event.entity;

public class GeoEntityPreRenderEvent<T, U> {
}
