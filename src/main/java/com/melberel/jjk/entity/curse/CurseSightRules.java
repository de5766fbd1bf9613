package com.melberel.jjk.entity.curse;

import com.melberel.jjk.compat.CuriosCompat;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/**
 *  Who can actually see the curses? Sorcerers, and whoever is wearing the Cursed Spirit Glasses.
 *
 *  Non-players always perceive them.
 */
public final class CurseSightRules {

    /** Awakened or holding a technique, and not heavenly restricted. */
    public static boolean innateSight(Player p) {
        // The attachment is read with getData, not the existing-or-null variant. Contrast
        // GradeRespect.
        SorcererData d = p.getData(ModAttachments.SORCERER);
        // Heavenly restriction cancels sight even for an awakened player or one holding a
        // technique.
        return (d.awakened() || d.hasTechnique()) && !d.heavenly();
    }

    /** Wearing the cursed glasses. */
    public static boolean wearsGlasses(LivingEntity e) {
        // This only checks the Curios slots through the compat layer.
        return CuriosCompat.wearing(e, (Item) ModItems.CURSED_GLASSES.get());
    }

    /** Spectators, glasses wearers, or innate sight. */
    public static boolean canPerceive(Player p) {
        // The cheapest check runs first. Innate sight reads the attachment last.
        return p.isSpectator() || wearsGlasses(p) || innateSight(p);
    }

    /** Non-players always perceive; players by the rules above. */
    public static boolean canPerceive(LivingEntity e) {
        // Any non-player, mobs included, always counts as perceiving.
        return !(e instanceof Player p) || canPerceive(p);
    }

    private CurseSightRules() { }

}
