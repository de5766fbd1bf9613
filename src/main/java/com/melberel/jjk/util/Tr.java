package com.melberel.jjk.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Translation helpers that fall back to a supplied default text when the language has no entry for a key,
 * using {@link Component#translatableWithFallback}.
 */
public final class Tr {

    /**
     * Resolve {@code key} through the current language, falling back to {@code fallback}
     * when no language entry exists.
     */
    public static String s(String key, String fallback) {
        return Component.translatableWithFallback(key, fallback).getString();
    }

    /**
     * Format variant of {@link #s(String, String)}: {@code args} are substituted into the
     * translation, or into {@code fallback} when there is none.
     */
    public static String s(String key, String fallback, Object... args) {
        return Component.translatableWithFallback(key, fallback, args).getString();
    }

    /**
     * Returns a {@link MutableComponent} backed by a translation key with {@code fallback}
     * as the default value. Same semantics as {@link #s(String, String, Object...)}
     * but keeps the component rather than resolving it to a string.
     */
    public static MutableComponent c(String key, String fallback, Object... args) {
        return Component.translatableWithFallback(key, fallback, args);
    }

    /**
     * Builds a translation key derived from the English text itself: {@code prefix}
     * followed by the hex of {@code english.hashCode()}.
     */
    public static String hashKey(String prefix, String english) {
        // Equal text always gives the same key, but distinct texts can share a hash and so a key.
        return prefix + Integer.toHexString(english.hashCode());
    }

    private Tr() {
    }
}
