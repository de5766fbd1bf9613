package com.melberel.jjk.client.gui;

import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the boss bars of this mod's entities in a colour of their own: the colour of the bar's
 * name if it has one, else the colour of the entity's kind.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class NpcBossBars {

    private NpcBossBars() {}

    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("boss_bar/white_background");
    private static final Identifier PROGRESS = Identifier.withDefaultNamespace("boss_bar/white_progress");

    /** Index = {@link BossEvent.BossBarOverlay#ordinal()} − 1. */
    private static final Identifier[] NOTCH_BACKGROUND = {
            Identifier.withDefaultNamespace("boss_bar/notched_6_background"),
            Identifier.withDefaultNamespace("boss_bar/notched_10_background"),
            Identifier.withDefaultNamespace("boss_bar/notched_12_background"),
            Identifier.withDefaultNamespace("boss_bar/notched_20_background")
    };
    private static final Identifier[] NOTCH_PROGRESS = {
            Identifier.withDefaultNamespace("boss_bar/notched_6_progress"),
            Identifier.withDefaultNamespace("boss_bar/notched_10_progress"),
            Identifier.withDefaultNamespace("boss_bar/notched_12_progress"),
            Identifier.withDefaultNamespace("boss_bar/notched_20_progress")
    };

    /** The bars this drew, by bar id, paired with their fill colour. */
    public static final Map<UUID, Integer> DRAWN = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onBar(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // With the option off, every bar is left to vanilla.
        if (!ClientConfig.get(ClientConfig.COLORED_BOSS_BARS)) return;
        final LerpingBossEvent bar = event.getBossEvent();
        final @Nullable Integer rgb = colourOf(bar);
        if (rgb == null) return;
        // Replace the vanilla bar with the coloured one drawn below.
        event.setCanceled(true);

        final GuiGraphicsExtractor g = event.getGuiGraphics();
        final int x = event.getX();
        final int y = event.getY();

        // A dark track of the colour and a fill in the colour itself.
        final int dark = shade(rgb, 0.38f);
        // 182 x 5 is the size of the vanilla boss bar sprite. The track always spans its full
        // width.
        bar(g, BACKGROUND, NOTCH_BACKGROUND, bar.getOverlay(), x, y, 182, dark);
        // Progress mapped to pixels, so 0.5 gives 91 px.
        final int filled = Mth.lerpDiscrete(bar.getProgress(), 0, 182);
        // An empty bar gets no fill layer.
        if (filled > 0) bar(g, PROGRESS, NOTCH_PROGRESS, bar.getOverlay(), x, y, filled, 0xFF000000 | rgb);

        // The name, centred above the bar.
        final Font font = Minecraft.getInstance().font;
        g.text(font, bar.getName(), g.guiWidth() / 2 - font.width(bar.getName()) / 2, y - 9, 0xFFFFFFFF);
        // Records the colour used for this bar id. Entries are only ever added here, never
        // removed.
        DRAWN.put(bar.getId(), rgb);
    }

    /** One layer of a boss bar, as {@code BossHealthOverlay} draws it, tinted with this colour. */
    private static void bar(GuiGraphicsExtractor g, Identifier background, Identifier[] notches,
                            BossEvent.BossBarOverlay overlay, int x, int y, int width, int argb) {
        // The sprite is declared 182 wide but drawn only width pixels wide. This crops the fill
        // from the left.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, background, 182, 5, 0, 0, x, y, width, 5, argb);
        // PROGRESS is ordinal 0 and has no notches. The notched styles index the arrays at ordinal
        // - 1.
        if (overlay != BossEvent.BossBarOverlay.PROGRESS)
            g.blitSprite(RenderPipelines.GUI_TEXTURED, notches[overlay.ordinal() - 1], 182, 5, 0, 0, x, y, width, 5);
    }

    /**
     * The colour for a bar, or {@code null} to leave it to vanilla. Only bars of this mod's entities
     * are coloured: by the colour of the bar's name first, else by the entity kind's colour.
     */
    @Nullable
    static Integer colourOf(LerpingBossEvent bar) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        // The bar id is looked up as an entity UUID. Bars with no matching loaded entity fall
        // through to vanilla.
        final Entity entity = mc.level.getEntity(bar.getId());
        if (entity == null || !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace().equals("jjk")) {
            return null;
        }
        final TextColor word = bar.getName().getStyle().getColor();
        // The alpha bits are dropped. The caller adds full opacity itself.
        if (word != null) return word.getValue() & 0xFFFFFF;
        if (entity instanceof SorcererNpc n) return n.kind().color;
        if (entity instanceof CursedSpirit cs) return cs.kind().color;
        if (entity instanceof Shikigami s) return s.kind().color;
        return null;
    }

    /** Scales each channel of a colour by {@code depth}, returning it fully opaque. */
    static int shade(int argb, float depth) {
        // With depth 0.38, 0xFF8040 becomes 0xFF603018 (255 gives 96, 128 gives 48, 64 gives 24),
        // truncating each channel.
        final int r = (int) (((argb >> 16) & 0xFF) * depth);
        final int gr = (int) (((argb >> 8) & 0xFF) * depth);
        final int b = (int) ((argb & 0xFF) * depth);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }
}
