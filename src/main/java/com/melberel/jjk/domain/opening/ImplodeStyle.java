/*
 * Lists collapse looks; byId maps an index back, falling back to DEFAULT when out of range.
 */
package com.melberel.jjk.domain.opening;

/** How a domain's collapse looks. */
public enum ImplodeStyle {
    DEFAULT,
    DRAIN,
    CUT;

    public static ImplodeStyle byId(int id) {
        var v = values();
        return id >= 0 && id < v.length ? v[id] : DEFAULT;
    }
}
