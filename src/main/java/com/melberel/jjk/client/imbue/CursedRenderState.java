package com.melberel.jjk.client.imbue;

import net.minecraft.world.item.ItemDisplayContext;

/** Extra per-render-state data for the cursed item look. */
public interface CursedRenderState {
    /**
     * Whether this state's item is drawn with the cursed look.
     */
    boolean jjk$cursed();

    /**
     * Sets the flag that the cursed item look reads.
     */
    void jjk$setCursed(boolean cursed);

    /** Whether the wisps have been handled for this state. */
    boolean jjk$wispsDone();

    /**
     * Records whether the wisps have been handled for this state.
     */
    void jjk$setWispsDone(boolean wispsDone);

    /** The display context the item is drawn in. */
    ItemDisplayContext jjk$context();

    /** Which look this item wears, one of the {@link ImbueLooks} kinds. */
    int jjk$look();

    /**
     * Stores one of the ImbueLooks kinds.
     */
    void jjk$setLook(int look);

    /** Whether {@code look} has been resolved. */
    boolean jjk$lookDone();

    void jjk$setLookDone(boolean lookDone);
}
