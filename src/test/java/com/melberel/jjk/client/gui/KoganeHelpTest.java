package com.melberel.jjk.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melberel.jjk.TestMod;

import org.junit.jupiter.api.Test;

/** Kogane's help reads its topics from the shipped help file. */
class KoganeHelpTest {

    @Test
    void koganeAnswersHerOwnTopic() {
        TestMod.start();
        var kogane = KoganeHelp.topic("kogane");
        assertNotNull(kogane, "the kogane topic is in kogane/help.json");
        assertEquals("Kogane", kogane.title());
        assertFalse(kogane.text().isEmpty());
    }
}
