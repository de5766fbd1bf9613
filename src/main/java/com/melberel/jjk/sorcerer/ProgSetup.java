package com.melberel.jjk.sorcerer;

import net.neoforged.bus.api.IEventBus;

/**
 * Progression's registration on the mod bus: the advancement trigger that the milestones fire.
 */
public final class ProgSetup {

    private ProgSetup() {
    }

    /**
     * Must be given the mod event bus, because the trigger registers on it.
     */
    public static void init(IEventBus modBus) {
        JJKTrigger.init(modBus);
    }
}
