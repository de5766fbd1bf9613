package com.melberel.jjk.domain.opening;

import com.melberel.jjk.JJK;
import com.melberel.jjk.compat.FarSight;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.network.DomainHushPayload;
import com.melberel.jjk.util.Scheduler;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Runs a domain's staged opening from its age counter: stage cues, the tell, stage hooks and
 *  the burst. Cues are sent to nearby players through {@link OpeningPayload}. */
public final class OpeningDirector {

    /** Advances the opening for the domain's current age. */
    public static void tick(DomainManager.Domain d, LivingEntity owner) {
        var script = d.spec.opening;
        int charge = d.spec.chargeTicks, burst = d.burstTick(), expand = d.spec.expandTicks;
        // Stage boundaries come from the spec's budgets at every tick, so the stage is derived
        // from age alone and holds no state of its own.
        var stage = OpeningStage.of(d.age, charge, burst, expand);
        // t counts ticks since the stage began, so t == 0 marks entry. SIGN starts at 1, so age 0
        // gives t = -1 and no SIGN entry cue.
        int t = d.age - OpeningStage.start(stage, charge, burst, expand);
        // The seal stage only runs on its first tick.
        if (stage == OpeningStage.SEAL && t > 0) return;
        // Entry cues and the autotest log fire only on a stage's first tick.
        if (t == 0) {
            var cue = script.enterCue(stage);
            if (cue != null) {
                // The gathering stages sound from the caster's hands, the rest from the centre.
                boolean atHands = stage == OpeningStage.SIGN || stage == OpeningStage.SURGE;
                playCue(d, cue, atHands ? DomainManager.hands(owner) : d.center, atHands ? 2f : 3f);
            }
            if (Boolean.getBoolean("jjk.autotest"))
                JJK.devLog("[Opening] {} stage {} at age {}", d.spec.id, stage, d.age);
        }
        // The tell plays once, at its share of the quiet window.
        if (stage == OpeningStage.HUSH && script.tellCue != null && script.tellAt >= 0
                && t == Math.round(script.tellAt * Math.max(0, burst - charge - 1)))
            DomainHushPayload.tell(d.level, d.id, d.center, d.radius, script.tellCue.id());
        var hook = script.hook(stage);
        // A failing hook is logged and swallowed so one script cannot halt the opening tick.
        if (hook != null) {
            try {
                hook.run(d, owner, t);
            } catch (Exception e) {
                JJK.LOGGER.error("Domain opening hook failed ({} {})", d.spec.id, stage, e);
            }
        }
    }

    /** The boom: the burst cue, then the burst style's effects. */
    public static void burst(DomainManager.Domain d, LivingEntity owner) {
        var script = d.spec.opening;
        // An authored burst cue replaces both the default cue and the classic boom stack.
        if (script.burstCue != null) playCue(d, script.burstCue, d.center, 4f);
        else {
            // No authored boom: the layered default plus the classic booms.
            playCue(d, OpeningScript.DEF_BURST, d.center, 4f);
            classicBooms(d);
        }
        // Every style ends in common(); SHELL_BLAST adds the classic particles first.
        if (script.burst == BurstStyle.SHELL_BLAST) classicBlast(d, owner);
        else common(d);
    }

    // ---- the default feel ----

    /** The classic boom stack that goes with the default burst cue. */
    private static void classicBooms(DomainManager.Domain d) {
        var level = d.level;
        Fx.sound(level, d.center, SoundEvents.WARDEN_SONIC_BOOM, 4f, 0.5f);
        Fx.sound(level, d.center, SoundEvents.WARDEN_SONIC_BOOM, 3f, 0.7f);
        Fx.sound(level, d.center, SoundEvents.GENERIC_EXPLODE.value(), 4f, 0.5f);
        Fx.sound(level, d.center, SoundEvents.DRAGON_FIREBALL_EXPLODE, 3f, 0.5f);
        Fx.sound(level, d.center, SoundEvents.TRIDENT_THUNDER.value(), 3f, 0.6f);
        Fx.sound(level, d.center, SoundEvents.MACE_SMASH_GROUND_HEAVY, 3f, 0.5f);
        Fx.sound(level, d.center, SoundEvents.WARDEN_ATTACK_IMPACT, 3f, 0.5f);
        Fx.sound(level, d.center, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3f, 0.5f);
        // The last thunder is delayed three ticks so it trails the rest of the stack.
        Scheduler.later(3, () ->
                Fx.sound(level, d.center, SoundEvents.LIGHTNING_BOLT_THUNDER, 3f, 0.5f));
    }

    /** The classic blast: the flash at the hands, the expanding shock ring, the dust wave — and
     *  the common close. */
    private static void classicBlast(DomainManager.Domain d, LivingEntity owner) {
        var level = d.level;
        var ground = new Vec3(d.center.x, d.groundY() + 0.1, d.center.z);
        var hands = DomainManager.hands(owner);
        Fx.spawn(level, ParticleTypes.SONIC_BOOM, hands, 1, 0, 0);
        Fx.spawn(level, ParticleTypes.EXPLOSION_EMITTER, d.center.add(0, 1, 0), 1, 0, 0);
        // The ring lasts the expand budget, but never less than 10 ticks.
        Fx.shockwave(level, ground, Fx.UP, d.color(), d.radius, Math.max(10, d.spec.expandTicks));
        // The dust wave reaches 60% of the radius, capped at 40. For example, radius 100 gives 40.
        Fx.dustWave(level, ground, Math.min(40, d.radius * 0.6), 28);
        common(d);
    }

    /**
     * The close every burst ends with: shake out to twice the radius, a far-visible flare at least
     * 8 wide, and rumble for players within 1.5 radii.
     */
    private static void common(DomainManager.Domain d) {
        var level = d.level;
        Fx.shakeNear(level, d.center, d.radius * 2, 24);
        FarSight.flare(level, d.center, d.color(), (float) Math.max(8, d.radius * 0.3), 60);
        for (var p : level.players())
            if (p.position().distanceTo(d.center) < d.radius * 1.5)
                Fx.rumble(p, 100, 18);
    }

    // ---- cue wire ----

    /** Sends a cue to every player who can hear the domain, scaled by their distance from its
     *  centre. One packet per player. */
    public static void playCue(DomainManager.Domain d, Sfx.Cue cue, Vec3 at, float volume) {
        // An empty cue sends nothing.
        if (cue.layers().isEmpty()) return;
        for (var p : d.level.players()) {
            // Gain is measured from the domain centre, not from the cue's position, so hand-placed
            // cues fade like centre ones.
            float gain = DomainHushPayload.volumeAt(p.position().distanceTo(d.center), d.radius);
            // Players at gain 0.01 or below get no packet.
            if (gain <= 0.01f) continue;
            PacketDistributor.sendToPlayer(p, new OpeningPayload(
                    OpeningPayload.CUE, d.id, cue.id(), at.x, at.y, at.z, volume * gain, 1.0f));
        }
    }

    /** Tells one player they have been caught by the domain. */
    public static void caught(DomainManager.Domain d, ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, OpeningPayload.caught(d.id));
    }

    private OpeningDirector() {}
}
