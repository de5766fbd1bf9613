// Stand-in for Mojang's logging (com.mojang.logging.LogUtils): only the members this mod calls.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
	private LogUtils() {
	}

	/** An SLF4J logger named after the calling class. */
	public static Logger getLogger() {
		Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
		return LoggerFactory.getLogger(caller);
	}
}
