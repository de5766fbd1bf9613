package com.melberel.jjk.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melberel.jjk.TestMod;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.network.PayloadsTest;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Effects the server sends show as particles on the client that can see them. */
class FxTest {

    @Test
    void aBurstOnTheServerShowsItsCursedEnergyToASorcerersClient() {
        PayloadsTest.sorcerer("limitless");
        var p = TestMod.player();
        TestMod.tick(1);
        var engine = Minecraft.getInstance().particleEngine;
        int before = Integer.parseInt(engine.countParticles());
        Fx.burst(p.level(), Fx.dust(0x9A1020, 1.3f), p.position().add(0, 1, 0), 12, 0.1f);
        // counted as the client takes the payload, before the tick's particles (some near the end of their life) tick
        NetworkRegistry.handleClientbound();
        assertTrue(Integer.parseInt(engine.countParticles()) > before, "no particle shown");
    }
}
