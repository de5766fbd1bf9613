package com.melberel.jjk.client.fx;

import com.melberel.jjk.fx.DistantSound;
import com.melberel.jjk.fx.Sfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Client cue playback over the {@link Sfx} registries: tames each layer's sound, spreads its
 *  pitch, applies distance delay, volume and pitch, and plays it; {@code ui} cues play as UI
 *  sounds with no distance applied. */
public final class SfxPlayer {

    public static void play(int cueId, Vec3 pos, float volume, float pitch, boolean ui) {
        Sfx.Cue cue = Sfx.byId(cueId);
        if (cue != null) play(cue, pos, volume, pitch, ui);
    }

    public static void play(Sfx.Cue cue, Vec3 pos, float volume, float pitch, boolean ui) {
        play(cue, pos, volume, pitch, ui, false);
    }

    /** {@code overHush}: exempt the sound instances from {@link DomainHush}. */
    public static void play(Sfx.Cue cue, Vec3 pos, float volume, float pitch, boolean ui, boolean overHush) {
        Minecraft mc = Minecraft.getInstance();
        // distance from the camera to the source; UI cues count as point-blank
        double dist = ui || mc.gameRenderer == null ? 0 : mc.gameRenderer.mainCamera().position().distanceTo(pos);
        int lag = DistantSound.delay(dist);
        volume = DistantSound.volume(volume, dist);
        pitch = DistantSound.pitch(pitch, dist, 0);
        for (Sfx.Layer layer : cue.layers()) {
            SoundEvent original;
            try {
                // A layer whose sound cannot be resolved is skipped; the other layers still play.
                original = layer.sound().get();
            } catch (Exception e) {
                continue;
            }
            SoundEvent sound = Sfx.tame(original);
            if (sound == null) continue; // tamed away: layer is skipped
            // spread s scales pitch by a random factor in [1-s, 1+s]; e.g. 1.0*1.0 with spread 0.1
            // gives 0.9–1.1, always clamped to 0.5–2.
            float p = Mth.clamp(layer.pitch() * pitch
                * (1f + (Emit.R.nextFloat() * 2f - 1f) * layer.spread()), 0.5f, 2f);
            float v = layer.volume() * volume * Sfx.tameVolume(original, sound);
            // UI volume is capped at 1; world instances keep the uncapped volume.
            SoundInstance inst = ui ? SimpleSoundInstance.forUI(sound, p, Math.min(1f, v))
                : new SimpleSoundInstance(sound, SoundSource.PLAYERS, v, p, SoundInstance.createUnseededRandom(), pos.x, pos.y, pos.z);
            if (overHush) DomainHush.exempt(inst);
            // Layer delay and distance lag add together; a total of zero plays at once.
            if (layer.delay() + lag > 0) mc.getSoundManager().playDelayed(inst, layer.delay() + lag);
            else mc.getSoundManager().play(inst);
        }
    }

    private SfxPlayer() {
    }
}
