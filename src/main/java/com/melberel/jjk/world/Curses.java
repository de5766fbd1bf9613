package com.melberel.jjk.world;

import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.sorcerer.Grade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * Picks cursed spirits to match an NPC's grade: students get grade 4 or 3,
 * grade 3 and grade 2 sorcerers their own grade, everyone else semi-grade 1 or
 * grade 1. Special-grade spirits and those that never spawn are left out; an
 * empty pool falls back to a fly head.
 */
public final class Curses {

    /**
     * Pass the grades to allow; a spirit is added once for each matching grade given, so repeated
     * grades weight the pick.
     */
    public static SpiritKind pick(RandomSource r, Grade... grades) {
        List<SpiritKind> pool = new ArrayList<>();
        for (SpiritKind k : SpiritKind.values())
            if (k.spawnWeight > 0 && !k.grade.atLeast(Grade.SPECIAL))
                for (Grade g : grades) if (k.grade == g) pool.add(k);
        // If no spawnable spirit has any of the grades, including when no grades are given, the
        // result is a fly head rather than an empty-list error.
        if (pool.isEmpty()) return SpiritKind.FLY_HEAD;
        return pool.get(r.nextInt(pool.size()));
    }

    public static SpiritKind matching(RandomSource r, NpcKind npc) {
        return switch (npc) {
            case STUDENT -> pick(r, Grade.GRADE_4, Grade.GRADE_3);
            case GRADE_3 -> pick(r, Grade.GRADE_3);
            case GRADE_2 -> pick(r, Grade.GRADE_2);
            // Every NPC kind not listed, curse users included, gets a semi-grade 1 or grade 1
            // spirit.
            default -> pick(r, Grade.SEMI_GRADE_1, Grade.GRADE_1);
        };
    }

    private Curses() {}
}
