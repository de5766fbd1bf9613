// Stand-in for GeckoLib (com.geckolib.renderer.layer.builtin.ItemArmorGeoLayer): only the members this mod calls.
package com.geckolib.renderer.layer.builtin;

public class ItemArmorGeoLayer {
}
