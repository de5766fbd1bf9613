package com.melberel.jjk.client.gui;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melberel.jjk.TestMod;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.veil.VeilRules;
import com.melberel.jjk.veil.client.VeilRulesScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Screens opened on the joined client, and what they hand the server. */
class ScreensTest {

    @AfterEach
    void close() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    @Test
    void theVeilRulesScreenClosedSavesItsRulesOnTheHeldTalisman() {
        ServerPlayer p = TestMod.fresh();
        ItemStack talisman = new ItemStack(ModItems.VEIL_TALISMAN.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, talisman);
        try {
            VeilRules rules = new VeilRules(VeilRules.Who.CURSES.bit(), VeilRules.IN_ONLY);
            Minecraft.getInstance().gui.setScreen(new VeilRulesScreen(true, rules));
            Minecraft.getInstance().gui.screen().onClose();
            TestMod.tick(1);
            assertEquals(rules, VeilRules.of(talisman));
        } finally {
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void theSixEyesScreenRendersThePlayerPreview() {
        TestMod.start();
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(new SixEyesScreen(null));
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        assertDoesNotThrow(() -> mc.gui.screen().extractRenderState(g, 0, 0, 1f));
    }
}
