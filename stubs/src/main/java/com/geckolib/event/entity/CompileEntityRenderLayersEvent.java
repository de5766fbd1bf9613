// Stand-in for GeckoLib (com.geckolib.event.entity.CompileEntityRenderLayersEvent): only the members this mod calls.
package com.geckolib.event.entity;

public class CompileEntityRenderLayersEvent {
}
