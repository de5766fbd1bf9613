package com.melberel.jjk.domain.prop;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

// Registers one entity type per PropKind, all backed by DomainProp and differing only in
// their baked bounding-box size.
public final class DomainProps {

    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("jjk");
    private static final Map<PropKind, DeferredHolder<EntityType<?>, EntityType<DomainProp>>> TYPES =
            new EnumMap<>(PropKind.class);
    /**
     * Keyed by identity, since each registered EntityType is a single instance.
     */
    private static final Map<EntityType<?>, PropKind> KINDS = new IdentityHashMap<>();
    static {
        for (final PropKind k : PropKind.values()) {
            // the bounding-box size is baked from the catalog; the render scale multiplies it at runtime
            TYPES.put(k, ENTITIES.registerEntityType(k.id, DomainProp::new, MobCategory.MISC,
                    b -> b.sized(k.width, k.height).noSave().fireImmune().clientTrackingRange(12).updateInterval(2)));
        }
    }
    /**
     * Valid only after registration has resolved the holders; get() on an unresolved holder will
     * fail.
     */
    public static EntityType<DomainProp> type(final PropKind k) { return TYPES.get(k).get(); }

    /** The kind of a prop entity type. The lookup is built lazily on first use; defaults to
        HAND for any unmapped type. */
    public static PropKind kindOf(final EntityType<?> type) {
        // Filled on the first call, which must come after all holders are bound. If this runs
        // while the map is empty because of a partial fill, it simply fills again.
        if (KINDS.isEmpty()) TYPES.forEach((k, h) -> KINDS.put(h.get(), k));
        final PropKind k = KINDS.get(type);
        return k != null ? k : PropKind.HAND;
    }

    private DomainProps() {}
}
