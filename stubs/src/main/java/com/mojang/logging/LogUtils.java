// Stand-in for Mojang's logging (com.mojang.logging.LogUtils): only the members this mod calls.
package com.mojang.logging;

public class LogUtils {
}
