/*
 * Maps a sorcerer level to one of eight ordered grades, each with a minimum level, a display color
 * and a translated name. forLevel picks a grade from the minimum levels, while atLeast, next and
 * previous rely on declaration order, so constants must stay in ascending minLevel order.
 */
package com.melberel.jjk.sorcerer;

import com.melberel.jjk.util.Tr;

import java.util.Locale;

import net.minecraft.network.chat.MutableComponent;

public enum Grade {
    UNGRADED("Ungraded", 1, 0x8C8577),
    GRADE_4("Grade 4", 5, 0xA7A7B0),
    GRADE_3("Grade 3", 10, 0x6BD36B),
    GRADE_2("Grade 2", 15, 0x4FA3FF),
    SEMI_GRADE_1("Semi-Grade 1", 20, 0xB36BFF),
    GRADE_1("Grade 1", 25, 0xFFB23F),
    SPECIAL("Special Grade", 40, 0xFF3B3B),
    SPECIAL_PLUS("Special Grade+", 60, 0xF2F2F2);
    /**
     * Plain text fallback name.
     */
    public final String displayName;
    /**
     * Minimum sorcerer level for this grade.
     */
    public final int minLevel;
    /**
     * Display color.
     */
    public final int color;

    Grade(String displayName, int minLevel, int color) {
        this.displayName = displayName;
        this.minLevel = minLevel;
        this.color = color;
    }


    /**
     * Display name by translation, falling back to the plain text English.
     */
    public MutableComponent nameComponent() {
        return Tr.c("jjk.grade." + name().toLowerCase(Locale.ROOT), displayName);
    }

    public static Grade forLevel(int level) {
        Grade result = UNGRADED;
        // Keeps the last grade whose minLevel the level reaches, which works only while minLevel
        // rises with order; level 22 passes 1, 5, 10, 15 and 20 but not 25, giving SEMI_GRADE_1,
        // and any level below 1 stays UNGRADED.
        for (Grade g : values()) {
            if (level >= g.minLevel) {
                result = g;
            }
        }
        return result;
    }

    // Grade comparison by order.
    public boolean atLeast(Grade other) {
        return this.ordinal() >= other.ordinal();
    }

    public Grade next() {
        // Clamps at the top instead of indexing past the array.
        return this == SPECIAL_PLUS ? SPECIAL_PLUS : values()[ordinal() + 1];
    }

    public Grade previous() {
        // Clamps at the bottom instead of indexing below zero.
        return this == UNGRADED ? UNGRADED : values()[ordinal() - 1];
    }

    //Short name for compact UI elements
    public String shortName() {
        return switch (this) {
            case UNGRADED -> "-";
            case GRADE_4 -> "G4";
            case GRADE_3 -> "G3";
            case GRADE_2 -> "G2";
            case SEMI_GRADE_1 -> "SG1";
            case GRADE_1 -> "G1";
            case SPECIAL -> "SPECIAL";
            case SPECIAL_PLUS -> "SPECIAL+";
        };
    }
}
