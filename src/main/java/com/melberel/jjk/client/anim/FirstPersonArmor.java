/*
 * Holds one public static mutable counter, starting at zero, in a class that cannot be
 * instantiated.
 */
package com.melberel.jjk.client.anim;

public final class FirstPersonArmor {

    public static int skipped = 0;

    private FirstPersonArmor() {}
}
