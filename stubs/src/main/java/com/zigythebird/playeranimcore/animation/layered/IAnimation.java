// Stand-in for the player animation library (com.zigythebird.playeranimcore.animation.layered.IAnimation): only the members this mod calls.
package com.zigythebird.playeranimcore.animation.layered;

public class IAnimation {
}
