// Stand-in for GeckoLib (com.geckolib.renderer.layer.builtin.ItemInHandGeoLayer): only the members this mod calls.
package com.geckolib.renderer.layer.builtin;

public class ItemInHandGeoLayer {
}
