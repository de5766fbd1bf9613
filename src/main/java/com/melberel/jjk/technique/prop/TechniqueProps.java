package com.melberel.jjk.technique.prop;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registration for {@link TechniqueProp} entity types. */
public final class TechniqueProps {

    /**
     * Uses the mod namespace "jjk", and the entity type names must match the GeckoLib assets.
     */
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("jjk");

    /** The shutter door prop. */
    public static final DeferredHolder<EntityType<?>, EntityType<TechniqueProp>> SHUTTER_DOOR =
            ENTITIES.registerEntityType("shutter_door", TechniqueProp::new,
                    MobCategory.MISC, b -> b.sized(2.6f, 1.1f).noSave().fireImmune()
                            .clientTrackingRange(10).updateInterval(1));

    /** The hollow wicker basket prop, with an idle loop plus {@code weave_in} and {@code unravel}. */
    public static final DeferredHolder<EntityType<?>, EntityType<TechniqueProp>> WICKER_BASKET =
            ENTITIES.registerEntityType("hollow_wicker_basket", TechniqueProp::new,
                    MobCategory.MISC, b -> b.sized(3.2f, 2.4f).noSave().fireImmune()
                            .clientTrackingRange(10).updateInterval(1));

    /** Whether this prop type loops an {@code idle} animation; only the basket does. */
    static boolean hasIdle(EntityType<?> type) {
        return type == WICKER_BASKET.get();
    }

    /** The one-shot animation names this prop type can trigger. */
    static java.util.List<String> oneShots(EntityType<?> type) {
        // Any type other than the shutter door gets the basket's list.
        return type == SHUTTER_DOOR.get()
                ? java.util.List.of("appear", "slam", "hold", "vanish")
                : java.util.List.of("weave_in", "unravel");
    }

    public static void init(IEventBus modBus) {
        // Must run on the mod bus during construction, before the holders above are resolved.
        ENTITIES.register(modBus);
    }

    private TechniqueProps() {}
}
