/*
 * Plays a pocket-watch sound to the player who has this technique at two fixed times of the
 * in-game day. At 3000 a tick sounds. At 12000 a tock sounds, with a glow at the feet and a few
 * motes falling from the collar. Only a server-side player is affected. Each cue fires only when
 * tick is called on the exact game tick that the clock shows that value, and each also writes a
 * trace line.
 */
package com.melberel.jjk.technique.ratio;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Passive;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The watch quirks of the Ratio technique, heard by the player who carries it. */
final class RatioQuirks {

    /** Ticks the watch at day time 3000; at 12000 it tocks and overtime begins. */
    static void tick(LivingEntity user, SorcererData d) {
        if (!(user.level() instanceof ServerLevel lvl) || !(user instanceof ServerPlayer sp)) return;
        // floorMod folds any clock value into 0..23999, even a negative one, so the match works on
        // every day: 27000 reads as 3000.
        long t = Math.floorMod(lvl.getDefaultClockTime(), 24000L);
        if (t == 3000L) {
            Sfx.playTo(sp, RatioTechnique.WATCH_TICK, 0.8f);
            Passive.trace(user, "ratio clocks in");
        } else if (t == 12000L) {
            Sfx.playTo(sp, RatioTechnique.WATCH_TOCK, 0.9f);
            // The collar sits at 80% of body height and is pushed a quarter block forward along
            // the flattened look. The flattened look is not renormalised, so a steep downward look
            // moves it less than a level one.
            Vec3 collar = user.position().add(0, user.getBbHeight() * 0.8, 0)
                    .add(user.getLookAngle().multiply(1, 0, 1).scale(0.25));
            Fx.one(lvl, Fx.particle(FxKind.GLOW).color(0xFFF6E0).to(0xE8D8A0).size(0.1f, 0.55f).life(18).easeOut().build(),
                    user.position().add(0, 0.05, 0), Vec3.ZERO);
            // Each of the five motes gets a random sideways drift of up to ±0.02 per axis and a
            // small upward start speed before gravity pulls it down.
            for (int i = 0; i < 5; i++) {
                Fx.one(lvl, Fx.particle(FxKind.MOTE).color(0xE8D8A0).to(0x6A5A30).size(0.035f, 0.01f)
                                .life(24).gravity(0.04f).drag(0.92f).build(),
                        collar, new Vec3((user.getRandom().nextFloat() - 0.5) * 0.04, 0.02,
                                (user.getRandom().nextFloat() - 0.5) * 0.04));
            }
            Passive.trace(user, "ratio overtime begins");
        }
    }

    private RatioQuirks() {}
}
