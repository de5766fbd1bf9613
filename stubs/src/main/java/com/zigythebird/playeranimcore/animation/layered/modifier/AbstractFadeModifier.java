// Stand-in for the player animation library (com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier): only the members this mod calls.
package com.zigythebird.playeranimcore.animation.layered.modifier;

public class AbstractFadeModifier {
}
