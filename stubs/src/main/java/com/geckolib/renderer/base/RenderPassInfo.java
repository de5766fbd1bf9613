// Stand-in for GeckoLib (com.geckolib.renderer.base.RenderPassInfo): only the members this mod calls.
package com.geckolib.renderer.base;

public class RenderPassInfo<T> {
}
