package com.melberel.jjk.entity.curse;

import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Wild curses leave awakened sorcerers far enough above their grade alone, unless provoked.
 */
public final class GradeRespect {
    /** Grade ordinals the sorcerer must be ahead of the curse for it to back off. */
    public static final int GAP = 3;

    /**
     * Whether an unowned curse ignores this target. Only awakened players far enough ahead in grade are ignored.
     */
    public static boolean ignores(CursedSpirit cs, @Nullable LivingEntity target) {
        // Owned curses and non-player targets are never ignored.
        if (!(target instanceof Player p) || cs.isOwned()) {
            return false;
        }
        // A player with no sorcerer data attached counts as unawakened. This avoids creating the
        // attachment.
        SorcererData d = p.getExistingDataOrNull(ModAttachments.SORCERER);
        if (d == null || !d.awakened()) {
            return false;
        }
        // This uses ordinal distance. With GAP 3, a player must be at least three grade ordinals
        // above the curse.
        if (d.grade().ordinal() - cs.kind().grade.ordinal() < GAP) {
            return false;
        }
        //  Unless the player was the last one to hurt it.
        return cs.getLastHurtByMob() != p;
    }

    private GradeRespect() { }

}
