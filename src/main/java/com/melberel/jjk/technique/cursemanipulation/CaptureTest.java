package com.melberel.jjk.technique.cursemanipulation;

import net.minecraft.world.entity.LivingEntity;

/** Test hooks into Curse Manipulation's capture. */
public final class CaptureTest {

    private CaptureTest() {}

    /** The capture chance for {@code target} as {@code caster}. */
    public static float chance(LivingEntity caster, LivingEntity target) {
        // Same odds the real seal uses, so tests see the live chance.
        return CaptureSeal.odds(caster, target).chance();
    }

    /** Starts a seal directly, without the health check the capture move makes. */
    public static void seal(LivingEntity caster, LivingEntity target) {
        // Ownership and an ongoing seal are still checked; only the health limit is skipped.
        if (CaptureBook.canCapture(caster, target)) CaptureSeal.begin(caster, target);
    }
}
