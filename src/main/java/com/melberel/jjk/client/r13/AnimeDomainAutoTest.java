/*
 * Queues a default pass and then an anime pass, each opening a test domain from a husk and then
 * Unlimited Void. For the test domain, it checks which burst renderer is active, captures six
 * opening frames three ticks apart, waits until the barrier seals and captures it, then restores.
 * Unlimited Void is opened on a fresh stage from the limitless technique's domain and captured
 * from inside after it seals. The static caster is shared between the opening steps and the seal
 * predicates.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.client.opening.BurstRenderers;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;

/**
 * Review captures of a test domain's opening and barrier and of Unlimited Void from inside, each with the
 * anime option off and on.
 */
final class AnimeDomainAutoTest {
    /**
     * Radius 14 and 60 seconds, with a timing of 40, 14 and 30 passed to the builder.
     */
    static final DomainSpec GARDEN = DomainSpec.builder("r16_anime", "Anime Test").subtitle("墨")
            .style(DomainStyle.VERDANT).color(0x30A0E0).radius(14.0).seconds(60.0f).timing(40, 14, 30).build();

    static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        for (boolean on : new boolean[] { false, true }) {
            String label = on ? "anime" : "default";
            // Open the test domain from a husk in front of the player.
            step.accept(5, () -> {
                AnimeTechAutoTest.anime(on);
                AnimeTechAutoTest.server(p -> {
                    B13DomAutoTest.stage(p);
                    // Places the player 30.5 blocks behind the anchor and 3 up, looking back
                    // toward the husk at -4.5.
                    p.connection.teleport(AnimeTechAutoTest.base.getX() + 0.5, AnimeTechAutoTest.base.getY() + 3,
                            AnimeTechAutoTest.base.getZ() + 30.5, 180f, 6f);
                    caster = B13DomAutoTest.husk(p.level(), 0.5, -4.5);
                    B13DomAutoTest.open(caster, GARDEN);
                });
            });
            // Passes when the class name matching AnimeInkBurst equals on, so the default pass
            // passes only when any other renderer is active.
            step.accept(58, () -> AnimeTechAutoTest.check("16.Z the opening's burst renderer is "
                    + (on ? "the anime ink" : "the normal one"),
                    BurstRenderers.burst(BurstStyle.SHELL_BLAST).getClass().getSimpleName().equals("AnimeInkBurst") == on,
                    BurstRenderers.burst(BurstStyle.SHELL_BLAST).getClass().getSimpleName()));
            for (int i = 1; i <= 6; i++) {
                final int n = i;
                step.accept(3, () -> shot.accept("r13_animetech_dom_open" + n + "_" + label));
            }
            // The predicate reads caster when polled, so it sees the husk made in the current
            // pass, with a limit of 200.
            B13DomAutoTest.until(step, "the test domain sealed", p -> B13DomAutoTest.sealed(caster), 200);
            step.accept(30, () -> shot.accept("r13_animetech_dom_barrier_" + label));
            B13DomAutoTest.restore(step);
            // Unlimited Void on a fresh stage, captured from inside once sealed.
            step.accept(5, () -> AnimeTechAutoTest.server(p -> {
                B13DomAutoTest.stage(p);
                caster = B13DomAutoTest.husk(p.level(), 0.5, -4.5);
                B13DomAutoTest.open(caster, TechniqueRegistry.get("limitless").domain());
            }));
            // Allows 300 rather than 200, and the extra 140-tick wait comes before the inside
            // capture.
            B13DomAutoTest.until(step, "Unlimited Void sealed", p -> B13DomAutoTest.sealed(caster), 300);
            step.accept(140, () -> { });
            step.accept(10, () -> shot.accept("r13_animetech_void_inside_" + label));
            B13DomAutoTest.restore(step);
        }
    }

    private AnimeDomainAutoTest() {
    }

    /**
     * Replaced at each opening, so the seal checks follow the latest husk.
     */
    static LivingEntity caster;

}
