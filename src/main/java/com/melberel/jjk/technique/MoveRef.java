package com.melberel.jjk.technique;

import org.jetbrains.annotations.Nullable;

/**
 * A reference to one move of a technique. Serialized as {@code "techId/moveId"}.
 */
public record MoveRef(String tech, String move) {

    public String key() { return tech + "/" + move; }

    @Nullable
    public static MoveRef parse(@Nullable String s) {
        // Null or empty input gives null rather than a ref with blank parts.
        if (s == null || s.isEmpty()) return null;
        int i = s.indexOf('/');
        // A missing slash or a leading one, as in "/x", gives null; only the first slash splits,
        // so "a/b/c" gives move "b/c", and "a/" gives an empty move id.
        return i <= 0 ? null : new MoveRef(s.substring(0, i), s.substring(i + 1));
    }

    /** Looks the technique up in the registry, falling back to its hidden techniques. */
    @Nullable public CursedTechnique technique() {
        CursedTechnique t = TechniqueRegistry.get(tech);
        // Hidden techniques are tried only when the public registry has no entry of that id, so a
        // public one shadows a hidden one with the same id.
        return t != null ? t : TechniqueRegistry.hidden(tech);
    }

    /** Resolve to the live move, or null if the technique or move does not exist. */
    @Nullable public Move resolve() {
        CursedTechnique t = technique();
        return t == null ? null : t.move(move);
    }

    public static MoveRef of(CursedTechnique t, Move m) { return new MoveRef(t.id(), m.id()); }
}
