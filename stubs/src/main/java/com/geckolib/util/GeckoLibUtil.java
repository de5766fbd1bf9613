// Stand-in for GeckoLib (com.geckolib.util.GeckoLibUtil): only the members this mod calls.
package com.geckolib.util;

public class GeckoLibUtil {
}
