package com.melberel.jjk.veil;

import net.minecraft.world.item.ItemStack;

/**
 * Which kinds of entity a Veil lets across its boundary, and in which direction. Stored on the talisman's
 * custom data and copied onto the Veil it drops.
 */
public record VeilRules(int mask, int direction) {

    /**
     * Direction values as stored in custom data and sent by the client; sane keeps them in 0..2.
     */
    public static final int BOTH = 0, IN_ONLY = 1, OUT_ONLY = 2;

    /**
     * Kinds of entity a Veil can list; each has its own bit in the mask.
     */
    public enum Who {
        PLAYERS, SORCERERS, CURSES, SHIKIGAMI, VILLAGERS, ANIMALS, MONSTERS;

        public int bit() {
            // Bits follow declaration order, so reordering or inserting constants changes the
            // meaning of masks already stored on talismans.
            return 1 << ordinal();
        }

        public String key() {
            return "jjk.veil_rules." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** Players and sorcerers, both ways. Used when a talisman carries no rules. */
    public static final VeilRules DEFAULT = new VeilRules(Who.PLAYERS.bit() | Who.SORCERERS.bit(), BOTH);

    private static final String TAG = "jjk_veil_rules";

    public boolean allows(Who who) {
        return (mask & who.bit()) != 0;
    }

    /**
     * Whether this kind may cross the boundary, going in when {@code intoVeil} is true and out otherwise.
     */
    public boolean lets(Who who, boolean intoVeil) {
        // One-way Veils: IN_ONLY passes a kind only when intoVeil is true, OUT_ONLY only when it
        // is false; an unlisted kind never passes either way.
        return allows(who) && (direction == BOTH || (direction == IN_ONLY) == intoVeil);
    }

    /**
     * True if this kind is not listed, or the Veil only lets things cross one way.
     */
    public boolean restricts(Who who) {
        return !allows(who) || direction != BOTH;
    }

    public static Who of(net.minecraft.world.entity.Entity e) {
        // Order matters: the first matching type wins, so a class fitting several checks takes the
        // earliest, and anything unmatched counts as a monster.
        if (e instanceof net.minecraft.world.entity.player.Player) return Who.PLAYERS;
        if (e instanceof com.melberel.jjk.entity.npc.SorcererNpc) return Who.SORCERERS;
        if (e instanceof com.melberel.jjk.entity.shikigami.Shikigami) return Who.SHIKIGAMI;
        if (e instanceof com.melberel.jjk.entity.curse.CursedSpirit) return Who.CURSES;
        if (e instanceof net.minecraft.world.entity.npc.villager.AbstractVillager) return Who.VILLAGERS;
        if (e instanceof net.minecraft.world.entity.animal.Animal) return Who.ANIMALS;
        return Who.MONSTERS;
    }

    public static VeilRules of(ItemStack stack) {
        var data = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        if (data == null) return DEFAULT;
        var tag = data.copyTag();
        // A talisman with custom data but no mask entry still gets the default; a missing
        // direction alone falls back to both ways.
        if (!tag.contains(TAG)) return DEFAULT;
        return sane(tag.getIntOr(TAG, DEFAULT.mask), tag.getIntOr(TAG + "_dir", BOTH));
    }

    public void write(ItemStack stack) {
        net.minecraft.world.item.component.CustomData.update(net.minecraft.core.component.DataComponents.CUSTOM_DATA, stack, t -> {
            t.putInt(TAG, mask);
            t.putInt(TAG + "_dir", direction);
        });
    }

    /**
     * Clamps the mask to the bits of the defined kinds and wraps the direction into 0..2, so stored or
     * received values are corrected rather than rejected.
     */
    public static VeilRules sane(int mask, int direction) {
        // Example: with seven kinds the mask keeps bits 0..6 (0x7F), so 0x1FF becomes 0x7F;
        // floorMod maps -1 to 2 and 4 to 1, never to a negative.
        return new VeilRules(mask & ((1 << Who.values().length) - 1), Math.floorMod(direction, 3));
    }
}
