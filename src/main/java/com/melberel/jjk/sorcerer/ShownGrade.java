package com.melberel.jjk.sorcerer;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.registry.ModAttachments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** The grade shown for an entity: a cursed spirit's kind grade, Mahoraga as Special+, or the display
 * grade of an awakened or technique-holding body; null otherwise. */
public final class ShownGrade
{
    @Nullable
    public static Grade of(@Nullable Entity e)
    {
        if (e instanceof CursedSpirit cs)
            return cs.kind().grade;
        // Other shikigami fall through to the living-entity sorcerer data check below.
        if (e instanceof Shikigami s && s.kind() == ShikigamiKind.MAHORAGA)
            return Grade.SPECIAL_PLUS;
        if (e instanceof LivingEntity le)
        {
            // Reads existing data only, so asking for a grade never attaches data to an entity.
            SorcererData d = le.getExistingDataOrNull(ModAttachments.SORCERER);
            // Bodies with data that are neither awakened nor holding a technique show no grade.
            if (d != null && (d.awakened() || d.hasTechnique()))
                return d.displayGrade();
        }
        return null;
    }

    private ShownGrade() {}
}
