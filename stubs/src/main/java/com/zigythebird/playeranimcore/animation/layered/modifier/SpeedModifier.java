// Stand-in for the player animation library (com.zigythebird.playeranimcore.animation.layered.modifier.SpeedModifier): only the members this mod calls.
package com.zigythebird.playeranimcore.animation.layered.modifier;

public class SpeedModifier {
}
