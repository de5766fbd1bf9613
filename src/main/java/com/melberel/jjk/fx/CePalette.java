package com.melberel.jjk.fx;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;

import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/** Single source of truth for bloom colors. */
public final class CePalette {
    public static final int SORCERER = 0x5DB4F0;
    public static final int CURSE = 0x8A2BE2;
    public static final int BLACK_FLASH = 0xE0102A;
    public static final int YUTA = 0xFF5FB8;
    public static final int GOJO = 0x2FE2FF;
    public static final int SUKUNA = 0xC8102E;
    public static final int GREEN = 0x3EDB5C;
    public static final int JOGO = 0xFFA319;
    public static final int WHITE = 0xF4F7FF;
    public static final int KASHIMO = 0x4D8DFF;
    public static final int KASHIMO_HOT = 0xC9A6FF;
    public static final int BLOOD = 0x7E0A14;
    public static final int GETO = 0x8C3BDA;
    public static final int GRANITE = 0x2F7BFF;
    public static final int GRANITE_LIGHT = 0xA1C4FF;
    public static final int RAW = 0xF2C230;
    public static final int RAW_HOT = 0xFFE88A;
    public static final int INK = 0x23212A;

    private CePalette() {
    }

    /** Colour for a technique id: CURSE for curse-side techniques, SORCERER otherwise, {@code -1} for a null id. */
    public static int technique(@Nullable String id) {
        // A null id gives -1, which no palette colour equals, so callers comparing against CURSE
        // or SORCERER see neither.
        if (id == null) return -1;
        return switch (id) {
            case "inventory_curse" -> CURSE;
            case "blood_manipulation" -> CURSE;
            case "idle_transfiguration" -> CURSE;
            case "disaster_flames" -> CURSE;
            case "disaster_tides" -> CURSE;
            case "disaster_plants" -> CURSE;
            case "curse_manipulation" -> CURSE;
            case "raw_cursed_energy" -> CURSE;
            case "shrine" -> CURSE;
            case "smallpox_deity" -> CURSE;
            // Every id not listed here, including unknown or misspelled ones, reads as
            // sorcerer-side.
            default -> SORCERER;
        };
    }

    public static int of(@Nullable SorcererData d) {
        return of(d, null);
    }

    /**
     * The colour an entity's cursed energy is drawn in. Order:
     * <ol>
     *   <li>a {@linkplain #special state} that overrides identity (Rika, reverse cursed technique,
     *       a live jackpot);</li>
     *   <li>any {@link CursedSpirit} is CURSE;</li>
     *   <li>an entity with a colour of its own ({@link #character});</li>
     *   <li>the technique kit: curse-side techniques alone give CURSE, mixed with sorcerer
     *       techniques they give {@link #MIX};</li>
     *   <li>otherwise SORCERER.</li>
     * </ol>
     */
    public static int of(@Nullable SorcererData d, @Nullable Entity e) {
        // Special states are checked first so Rika, reverse cursed technique or a jackpot override
        // even a cursed spirit's colour.
        int s = special(d, e);
        if (s >= 0) return s;
        // This check precedes character(), so its CursedSpirit branch is never reached through
        // of().
        if (e instanceof CursedSpirit) {
            return CURSE;
        }
        int c = character(e);
        if (c >= 0) {
            return c;
        }
        if (d != null) {
            // blue and purple record which sides the kit touches; a kit with only sorcerer
            // techniques falls through to SORCERER.
            boolean blue = false, purple = false;
            for (CursedTechnique t : d.techniques()) {
                int tc = technique(t.id());
                if (tc == CURSE) {
                    purple = true;
                } else if (tc == SORCERER) {
                    blue = true;
                }
            }
            if (purple) {
                // A null SorcererData skips the kit check entirely and ends at SORCERER.
                return blue ? MIX : CURSE;
            }
        }
        return SORCERER;
    }

    /** Half-way mix of SORCERER and CURSE, for a kit that has both. */
    public static final int MIX = mix(SORCERER, CURSE, 0.5f);

    /** States that override the identity colour, or {@code -1}. */
    public static int special(@Nullable SorcererData d, @Nullable Entity e) {
        // The Rika shikigami is checked before the null test on d, so it turns YUTA even with no
        // sorcerer data.
        if (e instanceof Shikigami sk && sk.kind() == ShikigamiKind.RIKA) return YUTA;
        if (d == null) return -1;
        if (d.toggled("rika/rika")) return YUTA;
        if (d.rctActive()) return WHITE;
        // A missing jackpot key reads as false.
        if (d.extra().getBooleanOr(JACKPOT_KEY, false)) return GREEN;
        return -1;
    }

    public static final String JACKPOT_KEY = "jjk_ce_jackpot";

    /** Per-entity identity colour, or {@code -1}. */
    private static int character(@Nullable Entity e) {
        if (e instanceof SorcererNpc n) {
            NpcKind k = n.kind();
            // An NPC with no kind has no identity colour.
            if (k == null) return -1;
            return switch (k) {
                case GETO, KENJAKU, CHOSO, NORITOSHI -> CURSE;
                default -> -1;
            };
        }
        if (e instanceof CursedSpirit cs) {
            var k = cs.kind();
            if (k == SpiritKind.SUKUNA) return CURSE;
            if (k == SpiritKind.JOGO || k == SpiritKind.HANAMI) return CURSE;
        }
        return -1;
    }

    /** Linear mix of two 0xRRGGBB colours. */
    public static int mix(int a, int b, float t) {
        // t is clamped to 0-1, so t below 0 returns a and t above 1 returns b.
        t = Math.max(0, Math.min(1, t));
        int r = Math.round(((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
        int g = Math.round(((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
        int bl = Math.round((a & 0xff) * (1 - t) + (b & 0xff) * t);
        // Each channel stays within 0-255, so the result has no alpha byte and never goes
        // negative.
        return (r << 16) | (g << 8) | bl;
    }
}
