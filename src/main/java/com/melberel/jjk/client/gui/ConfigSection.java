package com.melberel.jjk.client.gui;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.gui.menu.Paper;
import com.melberel.jjk.command.OpCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Util;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;

/**
 * One config section, rendered by us. A page that lists a section's
 * sub-sections owns a left nav that jumps between them in place, while the
 * settings themselves open as their own pages.
 */
public class ConfigSection extends ConfigurationScreen.ConfigurationSectionScreen {

    /** Each row's reset button by option key, refilled on every rebuild. */
    public static final Map<String, Button> RESETS = new HashMap<>();

    /** Each built control by option key, refilled on every rebuild. */
    public static final List<String> SENT_PLACEHOLDER_UNUSED = null;
}
