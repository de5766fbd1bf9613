package com.melberel.jjk.util;

import com.melberel.jjk.JJK;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Runs server hook bodies so a failure is logged and skipped instead of propagating.
 * A site logs its first failure loudly, then only every 1000th one.
 */
public final class Guard {

    /**
     * Failure counts are per site name and never reset, so the every-1000th cadence runs over the
     * whole session.
     */
    private static final ConcurrentHashMap<String, AtomicInteger> FAILS = new ConcurrentHashMap<>();

    public static void run(String site, Runnable body) {
        try { body.run(); }
        catch (RuntimeException | LinkageError | StackOverflowError e) { fail(site, e); }
    }

    public static <T> void accept(String site, T arg, Consumer<T> body) {
        try { body.accept(arg); }
        catch (RuntimeException | LinkageError | StackOverflowError e) { fail(site, e); }
    }

    /**
     * Record a failure and return how many times this site has failed so far.
     */
    public static int fail(String site, Throwable e) {
        // Under the test harness let errors surface instead of swallowing them.
        if (JJK.AUTOTEST) Guard.<RuntimeException>sneaky(e);
        int n = FAILS.computeIfAbsent(site, k -> new AtomicInteger()).incrementAndGet();
        if (n == 1) JJK.LOGGER.error("[JJK] {} failed - skipped so the game keeps running "
                + "(please report this log)", site, e);
        else if (n % 1000 == 0) JJK.LOGGER.error("[JJK] {} failed {} times so far (latest: {})",
                site, n, e.toString());
        return n;
    }

    /** Java generics trick: throw anything as if it were unchecked. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneaky(Throwable t) throws E { throw (E) t; }

    private Guard() {}
}
