/*
 * Gives a fixed English species description for sorcerer NPCs and cursed spirits by switching on
 * their kind, and null for any other entity or any kind not listed. `name` turns that text into a
 * localised component whose translation key is derived from the English text itself. Changing a
 * description therefore changes its key, and kinds that share a description also share one key.
 */
package com.melberel.jjk.lore;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.util.Tr;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;

/** What an entity is by species rather than by faction.
 *
 *  <p>Anything without a species line is left unclassified (null). */
public final class Species {

    private Species() {
    }

    /** The species of an entity, or null when it has no classification. */
    @Nullable
    public static String of(@Nullable Entity entity) {
        // A null entity fails both instanceof tests and falls through to the final null.
        if (entity instanceof SorcererNpc npc) {
            return switch (npc.kind()) {
                case KENJAKU -> "Human - a brain wearing Suguru Geto's body";
                case HANA -> "Incarnated Sorcerer (Heian) - the Angel, in Hana Kurusu's body";
                case RIKO -> "Human - Star Plasma Vessel";
                case MAKI_AWAKENED -> "Human - Heavenly Restriction (no cursed energy)";
                case YUJI -> "Human - Sukuna's Vessel";
                case CHOSO -> "Cursed Womb: Death Painting";
                case PANDA -> "Abrupt Mutated Cursed Corpse";
                case MECHAMARU -> "Puppet - Kokichi Muta's cursed corpse body";
                case KOGANE -> "Shikigami - Culling Game liaison";
                // These six kinds share one description, and so one translation key in `name`.
                case URAUME, URO, RYU, KASHIMO, DAIDO, DHRUV -> "Incarnated Sorcerer (Culling Game)";
                case TOJI -> "Human - Heavenly Restriction (no cursed energy)";
                case HAZENOKI -> "Human - awakened by Kenjaku (Culling Game player)";
                case HIGURUMA -> "Human - awakened by Kenjaku (Culling Game player)";
                // Any NPC kind not listed here, including one added later, has no species.
                default -> null;
            };
        }
        if (entity instanceof CursedSpirit spirit) {
            return switch (spirit.kind()) {
                case SUKUNA -> "Cursed Spirit - the King of Curses";
                case JOGO, HANAMI, DAGON, MAHITO -> "Disaster Curse";
                case KANGITEN -> "Special Grade Cursed Spirit (Divine Curse)";
                case HASSHAKU_SAMA, TSUCHIGUMO, AKA_MANTO -> "Imaginary Vengeful Spirit";
                case SMALLPOX_DEITY -> "Vengeful Cursed Spirit (Disease)";
                case AKURO_O_OTAKE -> "Special Grade Cursed Spirit (Rebel Spirit)";
                case CURSED_WOMB -> "Cursed Womb: Death Painting";
                case KUROURUSHI -> "Special Grade Cursed Spirit (Culling Game)";
                case TRANSFIGURED -> "Transfigured Human";
                // The same fallback applies to spirit kinds: an unlisted kind returns null, so
                // `name` also returns null.
                default -> null;
            };
        }
        return null;
    }

    /** The species as a localized component, keyed by its English text, which is also the
     *  fallback. */
    @Nullable
    public static MutableComponent name(@Nullable Entity entity) {
        String english = of(entity);
        if (english == null) {
            return null;
        }
        // Lower-cases the text, turns each run of characters other than a-z and 0-9 into one
        // underscore, then trims one leading and one trailing underscore. For example, "Human -
        // Sukuna's Vessel" becomes "jjk.species.human_sukuna_s_vessel", and "Cursed Womb: Death
        // Painting" becomes "jjk.species.cursed_womb_death_painting".
        String key = "jjk.species." + english.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
        return Tr.c(key, english);
    }
}
