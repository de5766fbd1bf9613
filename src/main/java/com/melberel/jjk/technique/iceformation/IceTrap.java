package com.melberel.jjk.technique.iceformation;

import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Stun;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Prisão de gelo: congela uma entidade viva por N ticks e a mantém presa onde está.
 *
 * <p>Enquanto presa: congelamento mantido (se a entidade puder congelar), Lentidão V e Fadiga de Mineração II
 * reaplicadas, velocidade horizontal reduzida em não-jogadores e dano de gelo periódico opcional.
 */
@EventBusSubscriber(modid = "jjk")
public final class IceTrap {
    private IceTrap() {}

    /** Intervalo (ticks) do dano de gelo enquanto preso. */
    static final int BITE_EVERY = 10;
    static final int FLASH = 0xBFE9FF;

    private static final class Trap {
        @Nullable
        final LivingEntity caster;
        int ticks, age;
        float bite;

        Trap(@Nullable LivingEntity caster, int ticks, float bite) {
            this.caster = caster;
            this.ticks = ticks;
            this.bite = bite;
        }
    }

    /**
     * Weak keys let unloaded or discarded entities drop out without an explicit remove; the map is
     * only touched from server-side code paths.
     */
    private static final Map<LivingEntity, Trap> TRAPS = new WeakHashMap<>();

    /**
     * Prende {@code e} por {@code ticks}. Reaplicações mantêm o maior tempo e o maior dano. {@code hard>0} também
     * aplica atordoamento. Os efeitos visuais e sonoros tocam só na primeira aplicação. Só age no servidor.
     */
    public static void freeze(LivingEntity e, @Nullable LivingEntity caster, int ticks, int hard, float bite) {
        // Only acts on a server level and on a living target; on the client or on a dead entity
        // the call does nothing, so no trap entry is made.
        if (!(e.level() instanceof ServerLevel level) || !e.isAlive()) return;
        Trap t = TRAPS.get(e);
        boolean fresh = (t == null);
        // A caster is stored only on the first application; later calls never replace it, even if
        // they come from someone else.
        if (fresh) TRAPS.put(e, new Trap(caster, ticks, bite));
        else {
            t.ticks = Math.max(t.ticks, ticks);
            t.bite = Math.max(t.bite, bite);
        }
        if (hard > 0) Stun.apply(e, hard);
        // The chill covers the freeze threshold plus the trap length, so the entity reaches full
        // freeze at once and stays frozen for about the whole trap.
        IceFormationTechnique.chill(e, e.getTicksRequiredToFreeze() + ticks);
        // Slowness V is capped at 40 ticks here; onTickBody reapplies it every 10 ticks, so longer
        // traps stay covered.
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, Math.min(ticks, 40), 4, false, true));
        if (fresh) {
            Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Fx.spawn(level, ParticleTypes.SNOWFLAKE, at, 14, 0.5, 0.05);
            Fx.fakeBlocks(level, at, IceBuild.ICE, 4, 0.07f, 0.25f, 24, false);
            Fx.sound(level, at, SoundEvents.PLAYER_HURT_FREEZE, 1.0f, 0.8f);
            Fx.sound(level, at, SoundEvents.GLASS_BREAK, 0.6f, 1.5f);
            if (e instanceof ServerPlayer sp) {
                Fx.flash(sp, FLASH, 10);
                Fx.shake(sp, 8, 0.35f);
            }
        }
    }

    public static boolean isFrozen(@Nullable LivingEntity e) {
        return e != null && TRAPS.containsKey(e);
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        Guard.accept("IceTrap.onTick", event, IceTrap::onTickBody);
    }

    private static void onTickBody(ServerTickEvent.Post event) {
        if (TRAPS.isEmpty()) return;
        Iterator<Map.Entry<LivingEntity, Trap>> it = TRAPS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Trap> en = it.next();
            LivingEntity e = en.getKey();
            Trap t = en.getValue();
            // The countdown runs before any effect, so a trap of N ticks applies its per-tick
            // effects N-1 times; ticks <= 0 on entry ends it on the first pass.
            if (!e.isAlive() || !(e.level() instanceof ServerLevel level) || --t.ticks <= 0) {
                it.remove();
                continue;
            }
            t.age++;
            // mantém congelado até o tempo acabar
            if (e.canFreeze()) e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze() + 20));
            // age starts at 1 on the first pass, so the reapply fires at once and then every 10
            // ticks; duration 14 gives a 4-tick overlap so the effect never lapses.
            if (t.age % 10 == 1) { // efeitos reaplicados a cada 0.5s, sem partículas
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 14, 4, false, false));
                e.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 14, 1, false, false));
            }
            // Players are skipped because their movement is driven by the client; clamping y to at
            // most 0 still lets the target fall but not jump.
            if (!(e instanceof ServerPlayer)) { // prende: velocidade horizontal reduzida, sem subir
                Vec3 v = e.getDeltaMovement();
                e.setDeltaMovement(v.x * 0.2, Math.min(v.y, 0), v.z * 0.2);
            }
            if (t.age % BITE_EVERY == 0 && t.bite > 0 && !IceFormationTechnique.coldProof(e)) {
                // Clearing the damage cooldown lets each bite land even if the target was hit in
                // the last few ticks.
                e.damageCooldownTime = 0;
                // com dono vivo o dano é creditado a ele; sem dono, dano de congelamento genérico
                if (t.caster != null && t.caster.isAlive()) Aim.technique(t.caster, e, t.bite);
                else e.hurtServer(level, level.damageSources().freeze(), t.bite);
                Fx.spawn(
                        level,
                        ParticleTypes.SNOWFLAKE,
                        e.position().add(0, e.getBbHeight() * 0.6, 0),
                        5,
                        0.35,
                        0.02);
                Fx.spawn(
                        level,
                        Fx.block(IceBuild.ICE),
                        e.position().add(0, e.getBbHeight() * 0.5, 0),
                        4,
                        0.3,
                        0.05);
            }
            if (t.age % 4 == 0) { // névoa fria junto ao corpo
                Fx.one(
                        level,
                        IceFormationTechnique.mist(0.5f, 20),
                        e.position().add(0, e.getBbHeight() * 0.3, 0),
                        new Vec3(0, 0.02, 0));
            }
        }
    }

    @SubscribeEvent
    public static void onStop(ServerStoppingEvent event) {
        // Entries hold entity references, so the map is cleared on stop to keep them from carrying
        // over to a later server start in the same process.
        TRAPS.clear();
    }
}
