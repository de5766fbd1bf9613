/*
 * Keeps all pending restore journals in one compound tag that serves as both the in-memory state
 * and the saved form, since the codec maps a CompoundTag straight to and from this class. pending
 * reads the "pending" list, or an empty one if it is absent, and set replaces it and marks the
 * data dirty.
 */
package com.melberel.jjk.domain;

import com.melberel.jjk.JJK;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persists the restore journals of domains that were mid-shatter when the
 *  server stopped, so they can never become permanent structures. */
public final class DomainRestoreData extends SavedData {

    static final SavedDataType<DomainRestoreData> TYPE = new SavedDataType<>(JJK.id("domain_restore"), DomainRestoreData::new, CompoundTag.CODEC.xmap(DomainRestoreData::new, DomainRestoreData::tag));

    private CompoundTag tag;

    public DomainRestoreData() { this(new CompoundTag()); }
    private DomainRestoreData(CompoundTag tag) { this.tag = tag; }

    private CompoundTag tag() { return tag; }

    ListTag pending() { return tag.getListOrEmpty("pending"); }

    void set(ListTag journals) {
        // An empty list written over an already empty store changes nothing, so returning early
        // skips a needless dirty flag and save.
        if (journals.isEmpty() && pending().isEmpty()) return;
        CompoundTag t = new CompoundTag();
        t.put("pending", journals);
        this.tag = t;
        setDirty();
    }
}
