// Stand-in for GeckoLib (com.geckolib.animatable.client.GeoRenderProvider): only the members this mod calls.
package com.geckolib.animatable.client;

public class GeoRenderProvider {
}
