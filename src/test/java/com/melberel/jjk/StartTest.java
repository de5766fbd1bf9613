package com.melberel.jjk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melberel.jjk.technique.TechniqueRegistry;

import org.junit.jupiter.api.Test;

/** The common and client bootstrap, as the loader runs it. */
class StartTest {

    @Test
    void theStartRegistersTheModsContent() {
        var registered = TestMod.start().registered;
        assertTrue(registered.get("minecraft:item") > 250, registered.toString());
        assertTrue(registered.get("minecraft:block") > 50, registered.toString());
        assertTrue(registered.get("minecraft:entity_type") > 150, registered.toString());
        assertEquals(6, registered.get("neoforge:attachment_types"));
    }

    @Test
    void everyTechniqueIsRegisteredFirst() {
        TestMod.start();
        assertTrue(TechniqueRegistry.get("limitless") != null && TechniqueRegistry.get("disaster_tides") != null);
        assertTrue(TechniqueRegistry.hidden("rika") != null && TechniqueRegistry.get("rika") == null);
    }
}
