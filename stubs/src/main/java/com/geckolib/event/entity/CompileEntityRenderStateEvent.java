// Stand-in for GeckoLib (com.geckolib.event.entity.CompileEntityRenderStateEvent): only the members this mod calls.
package com.geckolib.event.entity;

public class CompileEntityRenderStateEvent<T, U> {
}
