package com.melberel.jjk.technique.idletransfiguration;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.DomainPalettes;
import com.melberel.jjk.domain.DomainSpec;
import com.melberel.jjk.domain.DomainStyle;
import com.melberel.jjk.domain.ShellLook;
import com.melberel.jjk.domain.opening.BurstStyle;
import com.melberel.jjk.domain.opening.OpeningScript;
import com.melberel.jjk.domain.prop.DomainProp;
import com.melberel.jjk.domain.prop.PropKind;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.AnimeHint;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.ShownGrade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.technique.higuruma.Confiscation;
import com.melberel.jjk.technique.npconly.SetPieces;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Idle Transfiguration: reshaping the soul itself. The base power is the
 * "soul touch" passive: the bearer's bare-handed blows work straight on the
 * soul, ignore armour and leave a {@link SoulMark} behind. Transfigure
 * reshapes weak marked souls into transfigured humans; stronger ones are
 * torn. Soul Balloon swells a marked soul until it bursts. Blade Arm turns
 * the arm into a weapon.
 */
@SuppressWarnings("java:S2160")
public class IdleTransfigurationTechnique extends CursedTechnique {
    private static final int SOUL = 0x7FB0D8; // pallid spectral blue
    private static final int FLESH = 0xB8A0C0;
    private static final int PALE = 0xD8C8C0;
    private static final int SKIN = 0x9AAFC4;
    private static final int THREAD = 0x262C34; // the thread that holds a body in its shape
    private static final int GORE = 0x6E4E62;
    private static final int KING_RED = 0xD4182B;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final String TRUE_FORM = "idle_transfiguration/true_form";
    private static final Identifier REACH_ID = JJK.id("true_form_reach");
    private static final Identifier SCALE_ID = JJK.id("true_form_scale");

    // ===== cue chains =====
    static final Sfx.Cue PRESS = Sfx.cue("idle_transfiguration_press",
            Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.9F, 0.8F),
            Sfx.layer(SoundEvents.HONEY_BLOCK_STEP, 0.6F, 0.7F, 1),
            Sfx.layer(SoundEvents.SLIME_SQUISH_SMALL, 0.4F, 0.8F));
    static final Sfx.Cue SQUELCH = Sfx.cue("idle_transfiguration_squelch",
            Sfx.layer(SoundEvents.SLIME_SQUISH, 1.1F, 0.5F),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.8F, 0.55F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.5F, 0.8F),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.8F, 1.3F, 3));
    static final Sfx.Cue MORPH = Sfx.cue("idle_transfiguration_morph",
            Sfx.layer(SoundEvents.SLIME_SQUISH, 0.8F, 0.8F),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 0.6F, 0.9F, 1));
    static final Sfx.Cue REJECT = Sfx.cue("idle_transfiguration_reject",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.5F, 1.4F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.9F, 0.6F),
            Sfx.layer(SoundEvents.SHIELD_BLOCK, 0.5F, 0.7F),
            Sfx.layer(SoundEvents.WARDEN_ANGRY, 0.7F, 0.5F, 2),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.0F, 0.5F, 7));
    static final Sfx.Cue RESHAPE = Sfx.cue("idle_transfiguration_reshape",
            Sfx.layer(SoundEvents.SLIME_SQUISH, 1.2F, 0.5F),
            Sfx.layer(SoundEvents.SKELETON_HURT, 0.9F, 0.5F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.9F, 0.7F),
            Sfx.layer(SoundEvents.ZOMBIE_VILLAGER_CONVERTED, 0.9F, 0.6F, 1),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.0F, 0.5F, 6));
    static final Sfx.Cue HEARTBEAT = Sfx.cue("idle_transfiguration_heartbeat",
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2F, 0.55F),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.3F, 0.55F));
    static final Sfx.Cue BURST = Sfx.cue("idle_transfiguration_burst",
            Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.0F, 0.8F),
            Sfx.layer(SoundEvents.SLIME_SQUISH, 1.4F, 0.5F),
            Sfx.layer(SoundEvents.SLIME_BLOCK_BREAK, 1.0F, 0.6F),
            Sfx.layer(SoundEvents.WARDEN_ROAR, 0.8F, 0.9F, 1),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 1.0F, 0.5F, 2),
            Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.3F, 0.8F, 4));
    static final Sfx.Cue DOMAIN_REVEAL = Sfx.cue("idle_transfiguration_domain",
            Sfx.layer(SoundEvents.WARDEN_EMERGE, 1.0F, 0.7F),
            Sfx.layer(SoundEvents.SLIME_SQUISH, 1.3F, 0.5F),
            Sfx.layer(SoundEvents.HONEY_BLOCK_SLIDE, 1.2F, 0.5F, 3),
            Sfx.layer(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.7F, 0.5F, 5),
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.2F, 0.5F, 8));

    /**
     * Transfigured humans: they drip, hunt nearby villagers and players on
     * their own when their owner isn't a player, and come apart when they go.
     */
    private static final Shikigami.Behavior HUMAN = new Shikigami.Behavior() {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            if (s.tickCount % 16 == 0) {
                Fx.one(level, IdleTransfigurationTechnique.drip(), s.position().add(0, s.getBbHeight() * 0.6, 0),
                        Vec3.ZERO);
            }
            // Hunting is skipped for player-owned and ownerless humans, and for humans that
            // already have a target. The search runs once per second, staggered to tick 7.
            if (s.tickCount % 20 == 7 && s.getTarget() == null && !(s.owner() instanceof Player) && s.owner() != null) {
                LivingEntity prey = null;
                // The starting value of 256 is the squared distance 16², so prey farther than 16
                // blocks is never chosen even though the box reaches corners beyond that.
                double best = 256.0;
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        s.getBoundingBox().inflate(16.0, 6.0, 16.0),
                        candidate -> candidate.isAlive()
                                && (candidate instanceof AbstractVillager && !Minions.hasOwner(candidate)
                                || candidate instanceof Player p && (!p.isCreative() && !p.isSpectator())))) {
                    double d = e.distanceToSqr(s);
                    if (d < best && s.getSensing().hasLineOfSight(e)) {
                        best = d;
                        prey = e;
                    }
                }
                if (prey != null) s.setTarget(prey);
            }
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            Fx.spawn(level, Fx.blood(1.0F), target.position().add(0, target.getBbHeight() * 0.6, 0), 6, 0.2, 0.05);
        }

        @Override
        public void onGone(Shikigami s, ServerLevel level, @Nullable LivingEntity killer) {
            Vec3 c = s.position().add(0, s.getBbHeight() * 0.5, 0);
            Fx.burst(level, IdleTransfigurationTechnique.chunk(), c, 14, 0.18F);
            Fx.spawn(level, Fx.blood(1.2F), c, 10, 0.3, 0.05);
            Fx.one(level, Fx.particle(FxKind.GLOW).color(SOUL).size(0.5F, 0.2F).life(10).build(), c,
                    new Vec3(0, 0.05, 0));
            Sfx.play(level, c, IdleTransfigurationTechnique.SQUELCH, 0.7F, 1.1F);
        }
    };

    public IdleTransfigurationTechnique() {
        super("idle_transfiguration", "Idle Transfiguration");
        description("Touch the soul to reshape it: soul damage that ignores armour, "
                + "transfigured humans and a body that becomes a weapon.");
        colors(SOUL, FLESH);
        passive(Passive.of("Soul Touch", "Your fists and Jujutsu blows land on the soul itself: armour does "
                        + "nothing against them, and each one leaves your touch on the soul for Transfigure "
                        + "and Soul Balloon. Your own body is only the shape of your soul: blows that don't "
                        + "reach it lose a quarter of their force, and hurt, it reshapes itself whole, "
                        + "spending cursed energy as it goes.")
                .tick(IdleTransfigurationTechnique::soulReshape));
        weight(6);
        flightFrom(Grade.GRADE_2);
        hookSoulBlows();

        addMove(Move.tap("blade_arm", "Blade Arm")
                .desc("Reshape your arm into a blade for a wide sweep (sneak: a hammer that crushes one target)")
                .unlock(Grade.GRADE_4)
                .cost(30).cooldownSeconds(4).damage(10, "AoE")
                .anim("it_blade_arm").releaseDelay(6).onCast(IdleTransfigurationTechnique::bladeArm));

        addMove(Move.toggle("reshape_self", "Reshape Self")
                .desc("Keep reshaping your own soul to mend your wounds and shake off ailments")
                .unlock(Grade.GRADE_3)
                .cost(20).upkeep(0.3F).cooldownSeconds(3)
                .anim("it_reshape_self")
                .onToggle((ctx, on) -> {
                    LivingEntity caster = ctx.caster();
                    ServerLevel level = ctx.level();
                    if (on) {
                        RandomSource r = caster.getRandom();
                        for (int i = 0; i < 3; i++) bodySeam(level, caster, r, 20);
                        Fx.one(level, Fx.particle(FxKind.RING).color(0xFFFFFF).to(SKIN)
                                .size(0.2F, 1.2F).life(10).flat(UP).easeOut().flash().build(),
                                caster.position().add(0, 0.1, 0), Vec3.ZERO);
                        Sfx.play(level, caster.position(), MORPH, 0.9F, 0.8F);
                        Sfx.play(level, caster.position(), Sfx.HEAL_ON, 0.6F, 0.8F);
                    } else {
                        Sfx.play(level, caster.position(), MORPH, 0.5F, 1.2F);
                    }
                })
                .whileActive(ctx -> {
                    LivingEntity caster = ctx.caster();
                    ServerLevel level = ctx.level();
                    // the body is the soul's shape: it remembers itself whole
                    if (ctx.ticks() % 10 == 0 && caster.getHealth() < caster.getMaxHealth()) {
                        caster.heal(2 + 1 * ctx.power());
                        bodySeam(level, caster, caster.getRandom(), 14);
                        if (ctx.ticks() % 20 == 0) Sfx.play(level, caster.position(), MORPH, 0.35F, 1.1F);
                    }
                    if (ctx.ticks() % 6 == 0) {
                        Fx.one(level, soulMote(), mid(caster)
                                        .add(caster.getRandom().nextGaussian() * 0.3, 0,
                                                caster.getRandom().nextGaussian() * 0.3),
                                new Vec3(0, 0.03, 0));
                    }
                    // a body unmade and remade is a body no poison keeps
                    if (ctx.ticks() % 40 == 0) {
                        caster.removeEffect(MobEffects.POISON);
                        caster.removeEffect(MobEffects.WITHER);
                        caster.removeEffect(MobEffects.SLOWNESS);
                        caster.removeEffect(MobEffects.WEAKNESS);
                    }
                }));

        addMove(Move.tap("arm_extend", "Arm Extend")
                .desc("Stretch your arm out across the gap for a long-range punch; "
                        + "the blow counts as a touch on the soul")
                .unlock(Grade.GRADE_3)
                .cost(28).cooldownSeconds(3.5F).damage(11)
                .anim("it_arm_extend").releaseDelay(-1)
                .onCast(IdleTransfigurationTechnique::armExtend));

        addMove(Move.tap("transfigure", "Transfigure")
                .desc("Lay your palm on a weak creature you've just hit to reshape it into "
                        + "a transfigured human that fights for you; stronger souls are torn instead")
                .unlock(Grade.GRADE_3)
                .cost(60).cooldownSeconds(12)
                .requires(IdleTransfigurationTechnique::touchedSoul, "Hit them first")
                .damage(16).anim("it_transfigure")
                .onCast(ctx -> {
                    // the true form stretches the reach
                    LivingEntity target = ctx.target(ctx.data().toggled(TRUE_FORM) ? 7 : 5.5);
                    if (target == null) {
                        whiff(ctx);
                        return;
                    }
                    if (!LoreRules.soulTouchable(target)) {
                        repelled(ctx.caster(), target);
                        return;
                    }
                    // a marked soul, or any soul inside the bearer's own domain
                    if (!SoulMark.marked(ctx.caster(), target) && !inPalm(ctx.caster())) {
                        SoulMark.slip(ctx.level(), target);
                        return;
                    }
                    SoulMark.consume(ctx.caster(), target);
                    if (target instanceof AbstractVillager human && !Minions.hasOwner(human)) {
                        transfigureHuman(ctx.caster(), human, ctx.isPlayer() ? 1800 : 0, 10);
                    } else if (transfigurable(target, ctx.power())) {
                        transfigure(ctx.caster(), target, 1800, 8);
                    } else {
                        tearSoul(ctx, target);
                    }
                }));

        addMove(Move.tap("soul_balloon", "Soul Balloon")
                .desc("On a soul you've just hit that is a whole grade beneath you or close "
                        + "to death: swell it until the body bloats like a balloon, mottles "
                        + "and bursts. Never on Sukuna or his vessels")
                .unlock(Grade.GRADE_2)
                .cost(25).cooldownSeconds(5)
                .requires(IdleTransfigurationTechnique::balloonable, "Only a weaker or dying soul you've just hit")
                .anim("it_soul_touch").releaseDelay(3).onCast(IdleTransfigurationTechnique::soulBalloon));

        // shrink to squeeze through gaps or dodge, then restore to full size
        addMove(Move.tap("body_shrink", "Shrink")
                .desc("Squeeze your body down to a fraction of its size for a few seconds: "
                        + "hard to hit, quick, able to slip through gaps")
                .unlock(Grade.GRADE_2)
                .cost(40).cooldownSeconds(14)
                .anim("it_shrink").onCast(IdleTransfigurationTechnique::shrink));

        addMove(Move.tap("transfigured_horde", "Transfigured Horde")
                .desc("Release several shrunken transfigured humans kept in your body, "
                        + "restored to full size to fight for you")
                .unlock(Grade.GRADE_2)
                .cost(120).cooldownSeconds(25)
                .anim("it_horde")
                .onCast(IdleTransfigurationTechnique::horde));

        addMove(Move.toggle("true_form", "Instant Spirit Body of Distorted Killing")
                .desc("Take on your true form: a bigger, tougher, faster body with "
                        + "longer reach and stronger soul attacks")
                .unlock(Grade.SPECIAL).cost(150).upkeep(1.0F).cooldownSeconds(20)
                .anim("it_true_form")
                .onToggle(IdleTransfigurationTechnique::trueFormToggle)
                .whileActive(ctx -> {
                    LivingEntity caster = ctx.caster();
                    ServerLevel level = ctx.level();
                    // 25-tick effects refreshed every 10 ticks so they never lapse
                    if (ctx.ticks() % 10 == 0) {
                        caster.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 25, 1, false, false, true));
                        caster.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 25, 2, false, false, true));
                        caster.addEffect(new MobEffectInstance(MobEffects.SPEED, 25, 1, false, false, true));
                        caster.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 25, 1, false, false, true));
                    }
                    if (ctx.ticks() % 40 == 0) Fx.aura(caster, FLESH, 50, 0.8F);
                    if (ctx.ticks() % 6 == 0) spikes(level, caster);
                    if (ctx.ticks() % 30 == 0) Sfx.play(level, caster.position(), HEARTBEAT, 0.6F, 1.1F);
                }));

        domain(DomainSpec.builder(PERFECTION, "Self-Embodiment of Perfection")
                .subtitle("自閉円頓裹")
                .style(DomainStyle.SOUL).size(28).seconds(15).damageBonus(1.6F)
                .outside(0x8FA6BA)
                .insideLook(ShellLook.VOID_NET)
                .sky(0x000000, 0x07080A)
                .fog(0x050607, 64F)
                .floor(DomainPalettes.patches(Blocks.CONCRETE.black().defaultBlockState(),
                        Blocks.WOOL.black().defaultBlockState(), 0.62, 5.0,
                        Blocks.CONCRETE.black().defaultBlockState(), 0F,
                        Blocks.CONCRETE.black().defaultBlockState()))
                .light(5).timing(50, 16, 20).anim("domain_mahito")
                .opening(OpeningScript.builder().burst(BurstStyle.CUP).burstCue(PRESS)
                        .onHush(IdleTransfigurationTechnique::perfectionHush)
                        .onBurst(IdleTransfigurationTechnique::perfectionClap).build())
                .onCharge(IdleTransfigurationTechnique::perfectionCharge)
                .interior(IdleTransfigurationTechnique::perfectionInterior)
                .onOpen(IdleTransfigurationTechnique::perfectionOpen)
                .onTick(IdleTransfigurationTechnique::perfection)
                .sureHitVisual(IdleTransfigurationTechnique::perfectionStrike)
                .onClose((d, owner) -> Sfx.play(d.level, d.center, SQUELCH, 1.2F, 0.6F)));
    }

    @Override
    public void tick(LivingEntity user, SorcererData data) {
        SoulDetails.tick(user, data);
        // once the true form is toggled off, its body modifiers are cleared
        if (user.tickCount % 20 == 0 && !data.toggled(TRUE_FORM)) setForm(user, false);
    }

    // ================= The Soul Touch (the kit's base power) =================

    /**
     * Every melee blow marks the soul it lands on. Inside the bearer's own
     * domain the blow also spreads to every other soul caught in it.
     */
    @Override
    public float modifyOutgoingDamage(LivingEntity user, SorcererData data,
                                      LivingEntity target, DamageSource source, float amount) {
        if (Aim.isMelee(source)) SoulMark.mark(user, target);
        // The spreading flag stops recursion. spread() calls hurtServer on other souls, and that
        // comes back into this hook; without the flag each hit would fan out again without end.
        if (amount > 0 && !spreading && inPalm(user)) spread(user, target, source, amount);
        return amount;
    }

    private static boolean hooked;
    private static boolean spreading;
    private static final String HUMAN_TAG = "jjk_being_reshaped";

    private static void hookSoulBlows() {
        // The listener goes on the global event bus once per JVM, not once per technique instance.
        // Registering it twice would zero armour twice and double the mark and warp work on each
        // blow.
        if (hooked) return;
        hooked = true;
        // soul blows: armour and enchantments reduce nothing
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
            if (!soulBlow(e.getSource(), e.getEntity())) return;
            e.getContainer().addModifier(DamageContainer.Reduction.ARMOR, (c, r) -> 0F);
            e.getContainer().addModifier(DamageContainer.Reduction.ENCHANTMENTS, (c, r) -> 0F);
            // The cast is safe because soulBlow() has just confirmed the source entity is a
            // LivingEntity.
            LivingEntity a = (LivingEntity) e.getSource().getEntity();
            SoulMark.mark(a, e.getEntity());
            // a soft warp sprung from the blow, on a short cooldown
            if (a.level() instanceof ServerLevel level && Passive.ready(a, "soul_blow")) {
                Passive.cooldown(a, "soul_blow", 8);
                warp(level, a, e.getEntity(), 0.55F);
            }
        });
    }

    public static boolean soulBlow(DamageSource source, LivingEntity victim) {
        // This accepts only a direct melee hit from another living entity. Projectiles, indirect
        // sources and self-damage never count as soul blows.
        if (!(source.getEntity() instanceof LivingEntity a) || a == victim
                || source.getDirectEntity() != a || !Aim.isMelee(source)) return false;
        // the soul touch is the bearer's own empty hand, unless a Taijutsu strike carries it
        if (!a.getMainHandItem().isEmpty() && !Taijutsu.striking(a)) return false;
        SorcererData d = a.getExistingDataOrNull(ModAttachments.SORCERER);
        // Heavenly-restricted, unawakened, confiscated or sealed users get no soul blow, and
        // neither does a hit on an untouchable victim.
        return d != null && d.awakened() && !d.heavenly()
                && d.hasTechnique("idle_transfiguration")
                && !Confiscation.active(a) && !Passive.sealed(a)
                && LoreRules.soulTouchable(victim);
    }

    /** Inside the palm, the hand doesn't ask whose soul it found. */
    private static void spread(LivingEntity user, LivingEntity target,
                               DamageSource source, float amount) {
        DomainManager.Domain d = DomainManager.domainOf(user);
        if (d == null || !d.contains(target.position().add(0, 0.1, 0))) return;
        // The flag is cleared in finally, so a throw from one hurt cannot leave spreading stuck
        // on. If it stayed on, the domain spread would be disabled for every later blow.
        spreading = true; // the hurts below re-enter the outgoing hook
        try {
            for (LivingEntity e : Aim.around(d.level, d.center, d.radius, user)) {
                if (e == target || !d.affects(e) || !d.contains(e.position().add(0, 0.1, 0))
                        || !LoreRules.soulTouchable(e)) continue;
                SoulMark.mark(user, e);
                Hits.noFrames(e);
                e.hurtServer(d.level, source, amount);
                handprint(d.level, skin(e, facing(e, user)), facing(e, user), 0.7F, 8);
            }
        } finally {
            spreading = false;
        }
    }

    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        setForm(user, false);
        setShrunk(user, false);
    }

    /**
     * The bearer's body is only the shape of its soul: anything that doesn't
     * reach the soul loses a quarter of its force. Vessels hit in full.
     */
    @Override
    public float modifyIncomingDamage(LivingEntity user, SorcererData data,
                                      DamageSource source, float amount) {
        // Soul damage, domain damage and the bearer's own soul blows pass at full force.
        // Everything else falls through to the vessel check and then to the 25% cut.
        if (source.is(ModDamage.SOUL) || source.is(ModDamage.DOMAIN) || soulBlow(source, user)) return amount;
        if (source.getEntity() != null && LoreRules.isVessel(source.getEntity())) return amount;
        // For example, an incoming 8 damage becomes 6.
        return amount * 0.75F;
    }

    // ================= helpers =================

    private static Vec3 mid(Entity e) {
        return e.position().add(0, e.getBbHeight() * 0.55, 0);
    }

    private static FxOptions chunk() {
        return Fx.particle(FxKind.MOTE).color(FLESH).to(GORE)
                .size(0.07F, 0.03F).life(18).gravity(0.35F).drag(0.94F).lit().build();
    }

    private static FxOptions drip() {
        return Fx.particle(FxKind.MOTE).color(FLESH).to(GORE)
                .size(0.05F, 0.02F).life(14).gravity(0.25F).lit().build();
    }

    private static FxOptions soulMote() {
        return Fx.particle(FxKind.MOTE).color(0xDDEEFF).to(SOUL)
                .size(0.05F, 0F).life(30).gravity(-0.01F).drag(0.96F).glowing().build();
    }

    /** An orthonormal frame {right, up} perpendicular to a facing direction. */
    private static Vec3[] basis(Vec3 n) {
        Vec3 right = UP.cross(n);
        // When looking straight up or down, the cross product with UP vanishes, so a fixed x axis
        // is used instead.
        if (right.lengthSqr() < 1.0E-4) right = new Vec3(1, 0, 0);
        right = right.normalize();
        return new Vec3[] {right, n.cross(right).normalize()};
    }

    /**
     * The way a soul strike comes in: from the target toward the hitter's
     * eyes, falling back to the hitter's reversed look.
     */
    private static Vec3 facing(LivingEntity target, LivingEntity from) {
        Vec3 n = from.getEyePosition().subtract(mid(target));
        // The vertical part is damped to 30%, so palms lie mostly horizontal. The two fallbacks
        // guard against a zero vector before normalizing.
        n = new Vec3(n.x, n.y * 0.3, n.z); // palms mostly come horizontal
        if (n.lengthSqr() < 1.0E-4) n = from.getLookAngle().scale(-1);
        if (n.lengthSqr() < 1.0E-4) n = new Vec3(0, 0, 1);
        return n.normalize();
    }

    /** The point just off the skin the palm lands on. */
    private static Vec3 skin(LivingEntity target, Vec3 n) {
        return mid(target).add(n.scale(target.getBbWidth() * 0.5 + 0.08));
    }

    /**
     * A palm laid on a body: four finger strokes fanning up and a thumb to
     * the side (fingertips toward {@code up}), one glowing mark at the palm.
     */
    private static void handprint(ServerLevel level, Vec3 at, Vec3 normal, float s, int life) {
        Vec3[] b = basis(normal.normalize());
        Vec3 right = b[0];
        Vec3 up = b[1];
        Fx.one(level, Fx.particle(FxKind.GLOW).color(0xE8F2FF).to(SOUL)
                .size(0.20F * s, 0.16F * s).life(life).flat(normal).hold().build(), at, Vec3.ZERO);
        FxOptions finger = Fx.particle(FxKind.MOTE).color(0xF2F6FF).to(SKIN)
                .size(0.035F * s, 0.025F * s).life(life).hold().glowing().build();
        Vec3 palmTop = at.add(up.scale(0.10 * s));
        double[] xs = {-0.10, -0.035, 0.035, 0.10}; // across the palm, pinky out
        double[] len = {0.25, 0.29, 0.27, 0.20};
        double[] tilt = {-0.30, -0.08, 0.10, 0.35}; // fingers splay outward
        for (int i = 0; i < 4; i++) {
            Vec3 base = palmTop.add(right.scale(xs[i] * s));
            Vec3 dir = up.add(right.scale(tilt[i])).normalize();
            Fx.line(level, finger, base, base.add(dir.scale(len[i] * s)), 40, 0);
        }
        // a thumb held off to one side
        Vec3 thumb = at.add(right.scale(-0.12 * s)).add(up.scale(-0.04 * s));
        Fx.line(level, finger, thumb, thumb.add(right.scale(-0.15 * s)).add(up.scale(0.13 * s)), 40, 0);
    }

    /** Skin forced shut: a dark seam line with short stitches across it. */
    private static void stitches(ServerLevel level, Vec3 from, Vec3 to, Vec3 normal, int life) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        if (len < 0.05) return;
        // Seams shorter than 0.05 return early, so len is never near zero in this division.
        Vec3 dir = d.scale(1 / len);
        Vec3 cross = dir.cross(normal);
        if (cross.lengthSqr() < 1.0E-4) cross = dir.cross(UP);
        if (cross.lengthSqr() < 1.0E-4) cross = new Vec3(1, 0, 0);
        cross = cross.normalize();
        Fx.line(level, Fx.particle(FxKind.MOTE).color(THREAD)
                .size(0.028F, 0.022F).life(life).hold().dark().build(), from, to, 28, 0);
        // the thread: short held crosses standing out from the line
        FxOptions stitch = Fx.particle(FxKind.SPARK).color(0xDDE6F0).to(SKIN)
                .size(0.075F, 0.06F).life(life).hold().along(cross).build();
        // There is one stitch per 0.16 blocks, clamped to 2–6 stitches. For example, a 0.5-block
        // seam gets 3.
        int n = (int) Math.min(6, Math.max(2, Math.round(len / 0.16)));
        for (int i = 0; i < n; i++) {
            Fx.one(level, stitch, from.lerp(to, (i + 0.5) / n), Vec3.ZERO);
        }
    }

    /** A reshape seam somewhere on a body: anywhere, any angle. */
    private static void bodySeam(ServerLevel level, LivingEntity e, RandomSource r, int life) {
        double a = r.nextDouble() * Math.PI * 2;
        Vec3 n = new Vec3(Math.cos(a), 0, Math.sin(a));
        Vec3 at = e.position().add(0, e.getBbHeight() * (0.3 + r.nextDouble() * 0.55), 0)
                .add(n.scale(e.getBbWidth() * 0.5 + 0.05));
        Vec3[] b = basis(n);
        Vec3 along = b[0].scale(r.nextGaussian() * 0.6).add(b[1].scale(r.nextBoolean() ? 1 : -1))
                .normalize().scale(0.22 + r.nextDouble() * 0.15);
        stitches(level, at.subtract(along), at.add(along), n, life);
    }

    /** The palm landing on a body: the handprint, a ring and the press cue. */
    private static void touch(ServerLevel level, LivingEntity caster, LivingEntity target, float s) {
        Vec3 n = facing(target, caster);
        Vec3 at = skin(target, n);
        handprint(level, at, n, s, 12);
        Fx.one(level, Fx.particle(FxKind.RING).color(0xE8F2FF).to(SOUL)
                .size(0.6F * s, 0.12F * s).life(4).flat(n).easeIn().build(), at, Vec3.ZERO);
        Sfx.play(level, at, PRESS, 0.9F);
    }

    /**
     * A soul bent where the hand put it: a flash at the palm, seams across
     * the landing, and a soul wave bursting out the far side. `s` scales the
     * whole beat. Cosmetic only.
     */
    private static void warp(ServerLevel level, LivingEntity caster, LivingEntity target, float s) {
        Vec3 n = facing(target, caster);
        Vec3 at = skin(target, n);
        Vec3 c = mid(target);
        Vec3[] b = basis(n);
        AnimeHint.cue(level, 2, at.add(n.scale(0.05)), n, 1.2F * s, SOUL, 14);
        AnimeHint.scope(1, () -> {
            Fx.one(level, Fx.particle(FxKind.RING).color(0xFFFFFF).to(SOUL)
                    .size(0.1F * s, 0.95F * s).life(9).flat(n).easeOut().flash().build(), at, Vec3.ZERO);
            Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(SKIN).to(FLESH)
                    .size(0.15F * s, 1.4F * s).life(12).flat(n).easeOut().build(), at, Vec3.ZERO);
            Fx.glow(level, c, SOUL, 0.8F * s, 8);
        });
        // two crossing seams at the landing
        Vec3 d1 = b[0].add(b[1]).normalize().scale(0.28 * s);
        Vec3 d2 = b[0].subtract(b[1]).normalize().scale(0.22 * s);
        stitches(level, at.subtract(d1), at.add(d1), n, 22);
        stitches(level, at.subtract(d2).add(b[1].scale(-0.08)),
                at.add(d2).add(b[1].scale(-0.08)), n, 18);
        Fx.burst(level, chunk(), at, (int) (7 * s), 0.12F);
        Fx.one(level, soulMote(), c, new Vec3(0, 0.06, 0));
        // the soul pushed out of the back of the body
        Vec3 back = mid(target).subtract(n.scale(target.getBbWidth() * 0.5 + 0.1));
        Fx.cone(level, ParticleTypes.SOUL, back, n.reverse().add(0, 0.25, 0),
                0.35F, Math.round(3 + 3 * s), 0.18F);
        Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0xE8F2FF).to(SOUL)
                .size(0.1F * s, 1.1F * s).life(9).flat(n).easeOut().flash().build(), back, Vec3.ZERO);
        Sfx.play(level, c, SQUELCH, Math.min(1.6F, s));
    }

    /** A blow on the soul itself, as soul damage from the caster. */
    private static void soul(LivingEntity caster, LivingEntity target, float amount) {
        Hits.noFrames(target);
        Aim.hurt(target, ModDamage.source(caster.level(), ModDamage.SOUL, caster, caster), amount);
    }

    /** Too strong to reshape: the soul is torn instead. */
    private static void tearSoul(MoveContext ctx, LivingEntity target) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        float dmg = 16 * ctx.power();
        touch(level, caster, target, 1.5F);
        Scheduler.later(4, () -> {
            if (!target.isAlive() || !caster.isAlive()) return;
            soul(caster, target, dmg);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1, false, true));
            if (target instanceof Player) {
                target.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0, false, true));
            }
            warp(level, caster, target, 1.6F);
            RandomSource r = target.getRandom();
            for (int i = 0; i < 2; i++) bodySeam(level, target, r, 30);
            Fx.spawn(level, Fx.blood(1.5F), mid(target), 18, 0.35, 0.1);
            Sfx.play(level, mid(target), RESHAPE, 0.8F, 1.2F);
            Feel.land(caster, target, caster.position(), SOUL, 1.2F, 0.5, 0.3);
            Feel.settle(level, target.position(), 1.0F, Fx.blood(1.1F), 6);
        });
    }

    /** The hand slips off an untouchable soul, with recoil on the caster. */
    public static void repelled(LivingEntity caster, LivingEntity target) {
        rejected(caster, target, true);
    }

    /**
     * The soul refuses the hand: a red shockwave and the eyes staring back.
     * With {@code recoil} the caster is knocked back and weakened.
     */
    private static void rejected(LivingEntity caster, LivingEntity target, boolean recoil) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        touch(level, caster, target, 1.0F); // the hand arrives, then the soul answers
        Scheduler.later(3, () -> {
            if (!target.isAlive()) return;
            Vec3 n = facing(target, caster);
            Vec3 at = skin(target, n);
            Vec3 c = mid(target);
            Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(KING_RED).to(0x3A0008)
                    .size(0.2F, 1.9F).life(12).flat(n).easeOut().flash().build(), at, Vec3.ZERO);
            Fx.one(level, Fx.particle(FxKind.GLOW).color(0x2A0006)
                    .size(0.8F, 1.2F).life(12).dark().build(), c, Vec3.ZERO);
            Fx.lightning(level, at, at.add(n.scale(1.5)).add(0, 0.25, 0), KING_RED, 0.35F, true);
            Fx.sparks(level, at, n, SOUL, 14, 0.5F, 0.5F);
            // the eyes behind the palm
            eyes(level, target, n);
            Sfx.play(level, c, REJECT, 1.1F);
            if (recoil && caster.isAlive()) {
                Aim.knockFrom(caster, target.position(), 0.7, 0.25);
                caster.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, true));
            }
            if (recoil && caster instanceof ServerPlayer sp) {
                Fx.kick(sp, 45);
                Fx.chroma(sp, 6, 35);
                Fx.actionBar(sp, "Your hand slips off their soul... something inside it is staring back.",
                        0xD06070);
            }
        });
    }

    /** What stares back through the palm: a pair of red eyes over a second, lower pair. */
    private static void eyes(ServerLevel level, LivingEntity target, Vec3 n) {
        Vec3[] b = basis(n);
        Vec3 face = target.getEyePosition().add(n.scale(target.getBbWidth() * 0.5 + 0.06));
        FxOptions eye = Fx.particle(FxKind.FLARE).color(0xFFFFFF).to(KING_RED)
                .size(0.10F, 0.05F).life(16).hold().build();
        FxOptions low = Fx.particle(FxKind.FLARE).color(0xFF6070).to(KING_RED)
                .size(0.065F, 0.03F).life(14).hold().build();
        for (int side = -1; side <= 1; side += 2) {
            Fx.one(level, eye, face.add(b[0].scale(0.12 * side)), Vec3.ZERO);
            Fx.one(level, low, face.add(b[0].scale(0.12 * side)).add(0, -0.15, 0), Vec3.ZERO);
        }
    }

    private static void whiff(MoveContext ctx) {
        Vec3 at = ctx.eye().add(ctx.look().scale(2.5));
        Fx.one(ctx.level(), Fx.particle(FxKind.RING).color(0xE8F2FF).to(SOUL)
                .size(0.1F, 0.5F).life(7).flat(ctx.look()).easeOut().build(), at, Vec3.ZERO);
        Sfx.play(ctx.level(), at, Sfx.WHOOSH, 0.5F, 1.3F);
    }

    /** Flesh reshaping at a point: a glow, a burst of chunks and the morph cue. */
    private static void morph(ServerLevel level, Vec3 hand, float s) {
        Fx.one(level, Fx.particle(FxKind.GLOW).color(SKIN).to(FLESH)
                .size(0.2F * s, 0.5F * s).life(6).easeOut().build(), hand, Vec3.ZERO);
        Fx.burst(level, chunk(), hand, 4, 0.08F);
        Sfx.play(level, hand, MORPH, 0.8F);
    }

    /** Blade Arm: a wide sweep that marks what it hits. Sneak: a hammer that crushes one. */
    private static void bladeArm(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        boolean trueForm = ctx.data().toggled(TRUE_FORM);
        double reach = trueForm ? 6.5 : 4.5;
        float scale = trueForm ? 1.5F : 1.0F;
        // NPCs use the hammer when at most one foe is near
        boolean hammer = caster.isShiftKeyDown()
                || (!ctx.isPlayer() && ctx.around(caster.position(), reach).size() <= 1);
        morph(level, ctx.hand(true), scale);
        if (hammer) {
            ctx.anim("it_hammer");
            // the aimed target, or the ground where the aim lands; sampled at the cast
            LivingEntity target = ctx.target(reach + 1);
            // The landing point is taken at cast time. The hammer strike later uses the target's
            // current position only if that target is still alive.
            Vec3 aim = target != null ? target.position() : ground(level, ctx.aimPoint(reach));
            Scheduler.later(4, () -> {
                if (!caster.isAlive()) return;
                // the arm swelling above the head
                morph(level, caster.position().add(0, caster.getBbHeight() + 0.6, 0),
                        scale * 1.4F);
            });
            Scheduler.later(9, () -> {
                if (caster.isAlive()) hammer(ctx, target,
                        target != null && target.isAlive() ? target.position() : aim, scale);
            });
        } else {
            Scheduler.later(3, () -> {
                if (caster.isAlive()) Fx.sound(level, caster.position(),
                        SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.7F, 0.6F);
            });
            Scheduler.later(6, () -> {
                if (caster.isAlive()) sweep(ctx, reach, scale);
            });
        }
    }

    private static void hammer(MoveContext ctx, @Nullable LivingEntity target, Vec3 at, float scale) {
        ServerLevel level = ctx.level();
        LivingEntity caster = ctx.caster();
        Fx.impact(level, at.add(0, 0.2, 0), UP, SKIN, 1.3F * scale);
        Fx.cracks(level, Fx.particle(FxKind.MOTE).color(THREAD)
                .size(0.08F, 0.05F).life(40).hold().dark().build(), at.add(0, 0.08, 0), 2.5 * scale, 8);
        Fx.dustWave(level, at, 3.5 * scale, 10);
        Fx.burst(level, chunk(), at.add(0, 0.6, 0), 12, 0.25F);
        Sfx.play(level, at, SQUELCH, 1.2F, 0.7F);
        Fx.sound(level, at, SoundEvents.MACE_SMASH_GROUND, 1.1F, 0.8F);
        Feel.groundKick(level, at.add(0, 0.2, 0), SKIN, 1.6F * scale);
        Feel.settle(level, at, 1.4F * scale, chunk(), 5);
        boolean any = false;
        for (LivingEntity e : ctx.around(at.add(0, 1, 0), 2.0F * scale)) {
            Hits.noFrames(e);
            // The aimed target takes 15, and others in the radius take 7, all scaled. The true
            // form multiplies by 1.5.
            ctx.damage(e, (e == target ? 15 : 7) * scale);
            SoulMark.mark(caster, e);
            Feel.land(null, e, caster.position(), SKIN, 1.4F, 0.6, 1.0);
            any = true;
        }
        Feel.landed(caster, any ? 1.6F : 0.8F);
    }

    private static void sweep(MoveContext ctx, double reach, float scale) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        Vec3 look = ctx.look();
        Vec3 eye = ctx.eye();
        Vec3 center = eye.add(look.scale(reach * 0.45)).add(0, -0.3, 0); // swung from the shoulder
        Fx.slash(level, center, look, 6.0F, SKIN, (float) (reach * 1.0), 8);
        Fx.slash(level, center.add(0, -0.12, 0), look, 6.0F, FLESH, (float) (reach * 0.8), 6);
        Vec3 side = look.cross(UP).lengthSqr() > 1.0E-4 ? look.cross(UP).normalize() : new Vec3(1, 0, 0);
        for (int k = -1; k <= 1; k++) {
            Fx.spawn(level, ParticleTypes.SWEEP_ATTACK,
                    center.add(side.scale(k * reach * 0.35)).add(look.scale(0.4 * (1 - Math.abs(k)))), 1, 0.05, 0);
        }
        Fx.cone(level, chunk(), center, look.add(0, 0.2, 0), 0.6F, 10, 0.3F);
        Sfx.play(level, center, Sfx.SLASH_HEAVY, 1.0F, 0.75F);
        Sfx.play(level, center, MORPH, 0.6F, 0.7F);
        boolean any = false;
        for (LivingEntity e : ctx.around(caster.position().add(0, caster.getBbHeight() * 0.5, 0), reach)) {
            // only what lies in front of the swing
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye).horizontal();
            Vec3 f = look.horizontal();
            if (to.lengthSqr() > 1.0E-3 && f.lengthSqr() > 1.0E-3
                    && to.normalize().dot(f.normalize()) < 0.25) continue;
            Hits.noFrames(e);
            ctx.damage(e, 10 * scale);
            SoulMark.mark(caster, e);
            Fx.spawn(level, Fx.blood(1.2F), mid(e), 8, 0.3, 0.05);
            Fx.burst(level, chunk(), mid(e), 5, 0.15F);
            Feel.land(null, e, caster.position(), SKIN, 0.9F * scale, 0.9, 0.3);
            any = true;
        }
        if (any) Feel.landed(caster, 1.1F * scale);
    }

    // ================= Transfigure =================

    /**
     * Unowned mobs only: no players, shikigami, tamed pets, boss curses or
     * bosses. Small enough for the caster's power, or wounded below 30% and
     * not too large.
     */
    private static boolean transfigurable(LivingEntity e, float power) {
        if (!(e instanceof Mob) || e instanceof Player
                || e instanceof Shikigami || Minions.hasOwner(e)) return false;
        if (e instanceof CursedSpirit cs && cs.isBoss()) return false;
        if (e instanceof OwnableEntity tame
                && tame.getOwnerReference() != null) return false;
        if (e.getType().builtInRegistryHolder().is(Tags.EntityTypes.BOSSES)) return false;
        // For example, at power 2 the cap is a max health of 80. A mob of up to 260 max health can
        // still be taken once it falls to 30% of its health.
        return e.getMaxHealth() <= 40 + 20 * power
                || e.getHealth() <= e.getMaxHealth() * 0.3F && e.getMaxHealth() <= 260.0F;
    }

    private static void transfigure(LivingEntity caster, LivingEntity victim, int lifetime, int windup) {
        if (!LoreRules.soulTouchable(victim)) {
            repelled(caster, victim);
            return;
        }
        if (!(caster.level() instanceof ServerLevel level) || beingReshaped(victim)) return;
        // The reshape flag is set before the stun and scheduling, so a repeat cast during the
        // windup returns at beingReshaped() and does not stack a second reshape.
        victim.getPersistentData().putBoolean("jjk_being_reshaped", true);
        Stun.apply(victim, windup + 2); // held still through the windup
        touch(level, caster, victim, 1.2F);
        convulse(level, caster, victim, windup, SoundEvents.ZOMBIE_HURT);
        // the flag is held for the whole reshape window, so a second
        // Transfigure on the same victim does nothing
        Scheduler.later(windup + 1, () -> {
            if (victim.isAlive() && !victim.isRemoved() && caster.isAlive()) {
                reshape(caster, victim, lifetime);
            } else {
                victim.getPersistentData().remove("jjk_being_reshaped");
            }
        });
    }

    public static boolean beingReshaped(Entity e) {
        return e.getPersistentData().getBooleanOr("jjk_being_reshaped", false);
    }

    /** Reshapes a villager into a transfigured human. */
    public static void transfigureHuman(LivingEntity caster, AbstractVillager victim, int lifetime, int windup) {
        if (!(caster.level() instanceof ServerLevel level)
                || victim.getPersistentData().getBooleanOr("jjk_being_reshaped", false)) return;
        if (!LoreRules.soulTouchable(victim)) {
            repelled(caster, victim);
            return;
        }
        victim.getPersistentData().putBoolean("jjk_being_reshaped", true);
        victim.getNavigation().stop();
        // Slowness at amplifier 9 roots the villager. It lasts ten ticks beyond the windup so the
        // villager cannot walk off before reshape() runs.
        victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, windup + 10, 9, false, false));
        touch(level, caster, victim, 1.1F);
        Fx.sound(level, mid(victim), SoundEvents.VILLAGER_HURT, 1.2F, 0.7F);
        convulse(level, caster, victim, windup, SoundEvents.VILLAGER_HURT);
        // Using max(1, windup) matches convulse(), so the reshape lands just after the last
        // convulsion tick even when the windup is 0.
        Scheduler.later(Math.max(1, windup) + 1, () -> {
            if (victim.isAlive() && !victim.isRemoved() && caster.isAlive()) {
                reshape(caster, victim, lifetime);
            } else {
                victim.getPersistentData().remove("jjk_being_reshaped");
            }
        });
    }

    /** Straining against the change: restless ticks toward {@link #reshape}. */
    private static void convulse(ServerLevel level, LivingEntity caster, LivingEntity victim,
                                 int windup, SoundEvent cry) {
        FxOptions thread = Fx.particle(FxKind.MOTE).color(0xDDEEFF).to(SOUL)
                .size(0.03F, 0.02F).life(3).glowing().build();
        Scheduler.repeat(Math.max(1, windup), i -> {
            if (!victim.isAlive() || !caster.isAlive()) return false;
            Vec3 c = mid(victim);
            RandomSource r = victim.getRandom();
            // the head wrenching side to side
            victim.setYHeadRot(victim.getYRot() + (r.nextFloat() - 0.5F) * 120);
            if (i % 2 == 0) {
                Fx.line(level, thread, Aim.hand(caster, true), c, 3, 0); // the thread, pulled taut
                Vec3 bulge = c.add(r.nextGaussian() * 0.2, r.nextGaussian() * 0.3, r.nextGaussian() * 0.2);
                Fx.one(level, Fx.particle(FxKind.GLOW).color(FLESH).to(GORE)
                        .size(0.12F, 0.28F).life(6).easeOut().build(), bulge, Vec3.ZERO);
            }
            if (i % 5 == 2) bodySeam(level, victim, r, 24);
            if (i % 4 == 0) Fx.sound(level, c, cry, 0.9F, 0.55F + i * 0.03F);
            return true;
        });
    }

    /** The body goes out; a transfigured human comes in its place. */
    private static void reshape(LivingEntity caster, LivingEntity victim, int lifetime) {
        // The cast holds because both callers have already confirmed that the caster's level is a
        // ServerLevel.
        ServerLevel level = (ServerLevel) caster.level();
        Vec3 pos = victim.position();
        float yaw = victim.getYRot();
        Vec3 c = mid(victim);
        boolean human = victim instanceof AbstractVillager;
        Fx.one(level, Fx.particle(FxKind.RING).color(0xFFFFFF).to(SOUL)
                .size(1.8F, 0.05F).life(5).flat(UP).easeIn().build(), c, Vec3.ZERO);
        Fx.gather(level, c, FLESH, 1.6, 16, 5);
        AnimeHint.cue(level, 8, c, Vec3.ZERO, 0.6F + victim.getBbHeight() * 0.6F, SOUL, 16);
        Fx.flash(level, c, 0xC8D8C0, 0.9F, 6);
        Fx.shockwave(level, pos.add(0, 0.08, 0), UP, SKIN, 2.2, 12);
        Fx.burst(level, chunk(), c, 22, 0.28F);
        Fx.burst(level, Fx.blood(1.8F), c, 26, 0.30F);
        Fx.spawn(level, Fx.blood(1.2F), pos.add(0, 0.05, 0), 14, 0.6, 0); // what the body left on the ground
        Fx.spawn(level, ParticleTypes.SCULK_SOUL, c, 6, 0.3, 0.05);
        Sfx.play(level, c, RESHAPE, 1.3F);
        if (human) Fx.sound(level, c, SoundEvents.VILLAGER_DEATH, 1.2F, 0.45F);
        Fx.shakeNear(level, c, 10, 5);
        // The victim is discarded, not killed, so no death drops or death events fire. The
        // shikigami then takes its position and yaw.
        victim.discard();

        Shikigami s = Shikigami.summon(ShikigamiKind.TRANSFIGURED, caster, pos, lifetime, HUMAN);
        s.setYRot(yaw);
        s.yBodyRot = yaw;
        s.yHeadRot = yaw;
        s.playSpecial();
        RandomSource r = s.getRandom();
        // seams a moment later, only if it is still alive
        Scheduler.later(2, () -> {
            if (!s.isAlive()) return;
            for (int i = 0; i < 3; i++) bodySeam(level, s, r, 40);
        });
    }

    // ================= The transfigured army =================

    /** How many of the owner's transfigured humans are alive within 64 blocks. */
    public static int armySize(LivingEntity owner) {
        return owner.level() instanceof ServerLevel level
                ? ownArmy(level, owner, 64).size() : 0;
    }

    private static List<Shikigami> ownArmy(ServerLevel level, LivingEntity owner, double range) {
        return level.getEntitiesOfClass(Shikigami.class, owner.getBoundingBox().inflate(range),
                s -> s.isAlive() && s.kind() == ShikigamiKind.TRANSFIGURED
                        && owner.getUUID().equals(Minions.ownerId(s)));
    }

    /** A transfigured human bursting up out of the ground. */
    private static void emerge(ServerLevel level, Vec3 at) {
        Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(SKIN).to(FLESH)
                .size(0.2F, 1.6F).life(10).flat(UP).easeOut().build(), at.add(0, 0.06, 0), Vec3.ZERO);
        Fx.burst(level, chunk(), at.add(0, 0.4, 0), 10, 0.2F);
        Fx.spawn(level, Fx.blood(1.2F), at.add(0, 0.4, 0), 8, 0.4, 0.05);
        Fx.debris(level, at, UP, 0, 6, 0.35F);
        Sfx.play(level, at, SQUELCH, 0.9F, 0.8F + level.getRandom().nextFloat() * 0.3F);
    }

    /** Transfigured Horde: several transfigured humans in a ring around the caster. */
    private static void horde(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        // The count is 3 plus the rounded power, so power 2 gives 5 humans.
        int count = 3 + Math.round(ctx.power());
        Vec3 c = caster.position();
        Fx.gather(level, mid(caster), FLESH, 1.6, 20, 6);
        Sfx.play(level, c, HEARTBEAT, 1.4F, 1.2F);
        Sfx.play(level, c, MORPH, 1.2F, 0.6F);
        for (int i = 0; i < count; i++) {
            // The ring is offset by the caster's yaw, so the first human stands in a direction
            // that turns with the caster. For example, a count of 5 spaces them 72 degrees apart
            // at 2.5 blocks.
            double a = 2 * Math.PI * i / count + caster.getYRot() * Math.PI / 180;
            Vec3 at = ground(level, c.add(Math.cos(a) * 2.5, 1, Math.sin(a) * 2.5));
            Scheduler.later(4 + i * 3, () -> { // staggered, one after another
                if (!caster.isAlive()) return;
                Fx.streaks(level, mid(caster), at.add(0, 0.8, 0), FLESH, 6);
                emerge(level, at);
                Shikigami s = Shikigami.summon(ShikigamiKind.TRANSFIGURED, caster, at, 1200, HUMAN);
                s.playSpecial();
            });
        }
    }

    /** Whether the target is within a palm's reach of the caster. */
    static boolean touching(LivingEntity caster, LivingEntity target, boolean trueForm) {
        return caster.distanceTo(target) <= (trueForm ? 4.0 : 3.0) + target.getBbWidth() * 0.5;
    }

    // ================= Shrink =================

    private static final Identifier SHRINK_ID = JJK.id("idle_transfiguration_shrink");
    private static final Identifier SHRINK_SPEED = JJK.id("idle_transfiguration_shrink_speed");

    private static void setShrunk(LivingEntity e, boolean on) {
        // The scale gets −0.6 of base, leaving the body at 40% size, and speed gets +45% of base.
        // An amount of 0 removes both modifiers.
        modifier(e, Attributes.SCALE, SHRINK_ID, on ? -0.6 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // a small body moves fast
        modifier(e, Attributes.MOVEMENT_SPEED, SHRINK_SPEED, on ? 0.45 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    private static void shrink(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        Vec3 c = mid(caster);
        Fx.one(level, Fx.particle(FxKind.RING).color(SKIN).to(FLESH)
                .size(1.2F, 0.1F).life(8).flat(UP).easeIn().build(), caster.position().add(0, 0.1, 0), Vec3.ZERO);
        Fx.burst(level, chunk(), c, 12, 0.15F);
        Sfx.play(level, c, MORPH, 1.2F, 1.5F);
        setShrunk(caster, true);
        Scheduler.repeat(80, i -> {
            if (!caster.isAlive()) return false;
            if (i % 4 == 0) Fx.one(level, drip(), caster.position().add(0, 0.2, 0), Vec3.ZERO);
            return true;
        });
        Scheduler.later(80, () -> {
            // This is cleared before the alive check, so a caster who died while shrunk is still
            // restored.
            setShrunk(caster, false);
            if (!caster.isAlive()) return;
            Fx.burst(level, chunk(), mid(caster), 14, 0.2F);
            RandomSource r = caster.getRandom();
            for (int i = 0; i < 2; i++) bodySeam(level, caster, r, 20);
            Sfx.play(level, caster.position(), MORPH, 1.2F, 0.7F);
        });
    }

    public static boolean shrunk(LivingEntity e) {
        AttributeInstance inst = e.getAttribute(Attributes.SCALE);
        return inst != null && inst.hasModifier(SHRINK_ID);
    }

    /** Heals a wounded body with the reshape seams and motes; does nothing at full health. */
    public static void reshapeHeal(LivingEntity e, float amount) {
        if (!(e.level() instanceof ServerLevel level) || e.getHealth() >= e.getMaxHealth()) return;
        e.heal(amount);
        bodySeam(level, e, e.getRandom(), 16);
        Fx.one(level, soulMote(), mid(e), new Vec3(0, 0.04, 0));
        if (e.tickCount % 60 < 20) Sfx.play(level, e.position(), MORPH, 0.4F, 1.2F);
    }

    // ================= Soul Balloon =================

    static boolean touchedSoul(LivingEntity c, @Nullable LivingEntity aim) {
        // The client has no reliable view of marks or domains, so it answers optimistically
        // whenever any mark is held. The server check is the one that decides.
        if (c.level().isClientSide()) return SoulMark.holdsAny(c); // client can't tell; the server re-checks
        if (inPalm(c)) return true; // inside the bearer's own domain every soul is at hand
        LivingEntity t = Casting.targetFor(c, aim, soulReach(c));
        return t != null && SoulMark.marked(c, t);
    }

    /** The bearer's own reach: 5.5 bare, 7 while the true form holds. */
    private static double soulReach(LivingEntity c) {
        SorcererData d = c.getExistingDataOrNull(ModAttachments.SORCERER);
        return d != null && d.toggled(TRUE_FORM) ? 7 : 5.5;
    }

    static boolean balloonable(LivingEntity c, @Nullable LivingEntity aim) {
        if (c.level().isClientSide()) return SoulMark.holdsAny(c); // client can't tell; the server re-checks
        // inside the bearer's domain the reach is the whole domain and no mark is needed
        LivingEntity t = Casting.targetFor(c, aim, inPalm(c) ? 56 : soulReach(c));
        return t != null && (inPalm(c) || SoulMark.marked(c, t)) && burstable(c, t);
    }

    /**
     * The Soul Balloon's target rule. Off the menu: untouchable souls,
     * creative or spectating players, boss curses and bosses. Otherwise a
     * soul below 30% health, one with no known grade, or one whose grade is
     * strictly below the caster's.
     */
    public static boolean burstable(LivingEntity caster, LivingEntity t) {
        if (!LoreRules.soulTouchable(t)) return false;
        if (t instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (t instanceof CursedSpirit cs && cs.isBoss()
                || t.getType().builtInRegistryHolder().is(Tags.EntityTypes.BOSSES)) return false;
        // A target at or below 30% health bursts regardless of grade, for example at 6 or less out
        // of 20.
        if (t.getHealth() <= t.getMaxHealth() * 0.3F) return true;
        Grade theirs = gradeOf(t);
        if (theirs == null) return true;
        SorcererData d = caster.getExistingDataOrNull(ModAttachments.SORCERER);
        // With no data, the caster is treated as SPECIAL, so only targets strictly below SPECIAL
        // grade qualify.
        Grade mine = d == null ? Grade.SPECIAL : d.grade(); // no data counts as special grade
        // A target of equal grade is rejected. Only a grade strictly below the caster's qualifies.
        return !theirs.atLeast(mine);
    }

    /** The grade a body shows: a curse's kind, a sorcerer's own, else the shown grade. */
    private static @Nullable Grade gradeOf(LivingEntity e) {
        if (e instanceof CursedSpirit cs) return cs.kind().grade;
        SorcererData d = e.getExistingDataOrNull(ModAttachments.SORCERER);
        if (d != null && (d.awakened() || d.hasTechnique())) return d.grade();
        return ShownGrade.of(e);
    }

    public static final Identifier BALLOON_ID = JJK.id("soul_balloon");
    /** How far the body swells at its peak, as a multiple of its base scale. */
    public static final float BALLOON_SWELL = 1.5F;
    public static final int BALLOON_TICKS = 36;
    /** The mottled colours the swelling body flushes through. */
    public static final int[] BALLOON_COLOURS = {0xB0609C, 0x7C58B0, 0xD07890,
            0x96B060, 0xD8B850, 0x6C86C8};
    static final int ARM_OUT = 4;
    static final int ARM_HOLD = 6;
    static final int ARM_BACK = 4;

    public static boolean swelling(LivingEntity e) {
        AttributeInstance inst = e.getAttribute(Attributes.SCALE);
        return inst != null && inst.hasModifier(BALLOON_ID);
    }

    private static void soulBalloon(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        // inside the palm, whatever is in it is at hand already
        LivingEntity target = ctx.target(inPalm(caster) ? 56 : soulReach(caster));
        if (target == null) {
            whiff(ctx);
            return;
        }
        if (!LoreRules.soulTouchable(target)) {
            repelled(caster, target);
            return;
        }
        // A target already being reshaped or already swelling gets only the slip effect. This
        // keeps two balloons, or a balloon and a Transfigure, from stacking on one body.
        if (!burstable(caster, target) || beingReshaped(target) || swelling(target)) {
            SoulMark.slip(ctx.level(), target);
            return;
        }
        // Inside the palm, marks are neither required nor consumed. Outside it, the mark is spent
        // before the effect begins.
        if (!inPalm(caster)) SoulMark.consume(caster, target);
        touch(ctx.level(), caster, target, 1.1F); // show the touch, then the balloon
        Scheduler.later(3, () -> {
            if (!target.isAlive() || !caster.isAlive()) return;
            inflate(caster, target);
        });
    }

    /** Swells the body over {@link #BALLOON_TICKS}, then pops it. */
    private static void inflate(LivingEntity caster, LivingEntity t) {
        if (!(t.level() instanceof ServerLevel level)) return;
        Stun.apply(t, BALLOON_TICKS + 4); // held still for the whole swell
        Aim.push(t, Vec3.ZERO);
        warp(level, caster, t, 1.2F);
        Sfx.play(level, mid(t), RESHAPE, 1.0F, 1.25F);
        RandomSource r = t.getRandom();
        int phase = r.nextInt(BALLOON_COLOURS.length);
        Scheduler.repeat(BALLOON_TICKS, i -> {
            // If the target dies or is removed mid-swell, the scale modifier is cleared here,
            // because pop() could run on a body that keeps its scale.
            if (!t.isAlive() || t.isRemoved()) { // gone mid-swell: take the growth back off
                modifier(t, Attributes.SCALE, BALLOON_ID, 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
                return false;
            }
            // k runs from 1/36 up to exactly 1 on the last tick. The swell grows with k squared,
            // so at k = 0.5 the scale bonus is about 0.375 and at the end it reaches 1.5.
            float k = (i + 1) / (float) BALLOON_TICKS;
            double swell = BALLOON_SWELL * k * k + 0.07 * k * Math.sin(i * 1.1); // expands erratically
            modifier(t, Attributes.SCALE, BALLOON_ID, swell, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            t.setDeltaMovement(Vec3.ZERO);
            Vec3 c = mid(t);
            double w = t.getBbWidth() * 0.5;
            if (i % 2 == 0) { // the colours shift every few ticks
                // i/4 changes once every four ticks. Colours are sampled on even ticks, so each
                // colour shows twice before the next one, starting from a random phase.
                int col = BALLOON_COLOURS[(phase + (i / 4)) % BALLOON_COLOURS.length];
                Fx.spawn(level, Fx.dust(col, 0.9F + k), c, 3 + (int) (5 * k), w, 0);
            }
            if (i % 5 == 0) bodySeam(level, t, r, 14);
            if (i % 6 == 0) Sfx.play(level, c, MORPH, 0.4F + 0.5F * k, 0.7F + 0.9F * k);
            if (i % 9 == 4) Fx.sound(level, c, SoundEvents.WARDEN_HEARTBEAT, 0.6F + 0.4F * k, 1.0F + k);
            if (i == 30) Fx.sound(level, c, SoundEvents.SLIME_SQUISH, 1.0F, 1.8F); // the last give
            return true;
        });
        // pop() is scheduled one tick after the last repeat tick, so the body has reached its full
        // swell before it bursts.
        Scheduler.later(BALLOON_TICKS + 1, () -> pop(caster, t));
    }

    private static void pop(LivingEntity caster, LivingEntity t) {
        if (!(t.level() instanceof ServerLevel level)) return;
        Vec3 c = mid(t);
        float size = t.getBbHeight();
        // the body returns to size before it bursts
        modifier(t, Attributes.SCALE, BALLOON_ID, 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        if (!t.isAlive()) return;
        Fx.flash(level, c, 0xF4E4EC, 1.2F + size * 0.4F, 6);
        Fx.shockwave(level, c, UP, FLESH, 2.5 + size, 10);
        Fx.burst(level, chunk(), c, 34, 0.42F);
        Fx.spawn(level, Fx.blood(1.8F), c, 46, size * 0.4, 0.25);
        for (int col : BALLOON_COLOURS) {
            Fx.burst(level, Fx.dust(col, 1.4F), c, 6, 0.30F);
        }
        Sfx.play(level, c, BURST, 1.1F, 1.3F);
        Fx.sound(level, c, SoundEvents.FIREWORK_ROCKET_BLAST, 1.3F, 0.6F);
        Fx.sound(level, c, SoundEvents.SLIME_BLOCK_BREAK, 1.2F, 0.5F);
        Fx.punchNear(level, c, 16, 0.4F);
        // The damage is at least 1000, or four times max health when that is larger. The kill()
        // that follows catches anything that still survives, for example through absorption or
        // totems.
        soul(caster, t, Math.max(1000, t.getMaxHealth() * 4));
        if (t.isAlive()) t.kill(level); // whatever survives the blow dies anyway
    }

    // ================= Arm Extend =================

    private static void armExtend(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        boolean tf = ctx.data().toggled(TRUE_FORM);
        morph(ctx.level(), ctx.hand(true), tf ? 1.4F : 1.0F); // the skin breaks, the limb shoots out
        Scheduler.later(3, () -> {
            if (c.isAlive()) armOut(ctx, tf ? 22 : 16, tf ? 1.35F : 1.0F);
        });
    }

    /**
     * The stretched arm: a fist prop glides out of the caster's hand, arm
     * segments fill in behind it, the blow lands on the first body along the
     * path (or stops at a wall), then fist and arm withdraw.
     */
    private static void armOut(MoveContext ctx, double reach, float scale) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        Vec3 from = ctx.hand(true);
        LivingEntity aimed = ctx.target(reach);
        Vec3 end = aimed != null ? mid(aimed) : from.add(ctx.look().scale(reach));
        Vec3 dir = end.subtract(from);
        if (dir.lengthSqr() < 1.0E-4) dir = ctx.look();
        dir = dir.normalize();
        // the fist stops on a wall instead of driving through it
        BlockHitResult wall = Aim.clip(level, from, end, c);
        boolean blocked = wall.getType() != HitResult.Type.MISS;
        // The fist stops 0.15 short of a block hit so it rests against the wall face.
        if (blocked) end = wall.getLocation().subtract(dir.scale(0.15));
        // the nearest living body along the path
        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : Aim.along(level, from, end, 0.45 * scale, c)) {
            double d = e.distanceToSqr(from);
            if (d < best) { best = d; hit = e; }
        }
        if (hit != null) {
            // The arm stops just outside the hit body's half-width. A body along the path
            // overrides any wall hit.
            end = mid(hit).subtract(dir.scale(hit.getBbWidth() * 0.5 + 0.1)); // stop it AT them
            blocked = false; // a body is no wall
        }
        // The arm is at least 0.6 long, so a target right on top of the caster still gets a
        // visible fist.
        double len = Math.max(0.6, from.distanceTo(end)); // never jabs inside the caster
        double segLen = 1.5 * scale;
        // For example, a length of 7 with segments of 1.5 gives ceil(4.67), which is 5 segments.
        int segs = Math.max(1, (int) Math.ceil(len / segLen));
        int life = 16;

        Vec3 d0 = dir;
        Vec3 tip = end;
        // the fist, punched out to just short of the end point
        DomainProp fist = SetPieces.spawn(level, PropKind.ARM_FIST, from, 0F, scale * 1.1F, life);
        SetPieces.pointAlong(fist, d0);
        fist.glideTo(end.subtract(dir.scale(0.45 * scale)), 4);

        // the arm: segments fill in behind the fist in step with the punch
        List<DomainProp> arm = new ArrayList<>();
        for (int k = 0; k < segs; k++) {
            // the last segment stops short of the fist so it doesn't overlap it
            double at = Math.min(k * segLen, Math.max(0, len - segLen - 0.3 * scale));
            Vec3 p = from.add(dir.scale(at));
            // Segments appear over ticks 1–4, in step with the fist's four-tick glide. For
            // example, with 4 segments they appear on ticks 1, 2, 3 and 4.
            int when = Math.max(1, (int) Math.round((k + 1) * 4.0 / segs));
            Scheduler.later(when, () -> {
                if (!c.isAlive()) return;
                // Each segment's life is cut by its spawn delay, so all segments expire on the
                // same tick as the fist.
                DomainProp seg = SetPieces.spawn(level, PropKind.ARM_SEGMENT, p, 0F, scale, life - when);
                SetPieces.pointAlong(seg, d0);
                arm.add(seg);
            });
        }
        Sfx.play(level, from, MORPH, 1.1F, 1.4F);   // the skin splits
        Sfx.play(level, from, Sfx.WHOOSH, 0.9F, 0.7F);
        Fx.cone(level, chunk(), from, dir, 0.25F, 5, 0.2F);

        // full extension, then the strike lands at the fist, or hits the wall
        LivingEntity struck = hit;
        boolean wallHit = blocked;
        Scheduler.later(4, () -> {
            if (!c.isAlive()) return;
            if (struck != null && struck.isAlive()) {
                Hits.noFrames(struck);
                ctx.damage(struck, 11 * scale);
                SoulMark.mark(c, struck);
                Feel.land(c, struck, c.position(), SKIN, 1.1F * scale, 1.1, 0.35);
                Fx.impact(level, tip, d0, SKIN, 1.1F * scale);
                Fx.spawn(level, Fx.blood(1.1F), tip, 8, 0.25, 0.05);
                Sfx.play(level, tip, SQUELCH, 0.9F, 1.1F);
                Fx.sound(level, tip, SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 0.8F);
            } else if (wallHit) {
                Fx.impact(level, tip, d0, SKIN, 0.7F);
                Fx.dustWave(level, tip, 1.2, 6);
                Fx.sound(level, tip, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.9F, 0.7F);
            }
        });

        // the hold, then both withdraw: the fist back into the hand, the
        // segments vanishing from the tip inward
        Scheduler.later(10, () -> {
            if (fist.isAlive()) fist.glideTo(c.isAlive() ? Aim.hand(c, true) : from, 4);
            Sfx.play(level, c.position(), MORPH, 0.7F, 1.7F);
            for (int i = 0; i < arm.size(); i++) {
                DomainProp seg = arm.get(arm.size() - 1 - i);
                // Segments are removed from the tip inward, with all removals finished within
                // about four ticks.
                Scheduler.later(1 + i * 4 / Math.max(1, arm.size()), seg::discard);
            }
        });
        // This is a final sweep that removes the fist and any segments still standing, whatever
        // the earlier steps did.
        Scheduler.later(15, () -> {
            fist.discard();
            for (DomainProp seg : arm) seg.discard();
        });
    }

    // ================= True form =================

    private static void trueFormToggle(MoveContext ctx, boolean on) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        Vec3 c = mid(caster);
        if (on) {
            setForm(caster, true);
            trueFormBurst(level, caster);
        } else {
            setForm(caster, false);
            Fx.one(level, Fx.particle(FxKind.RING).color(SKIN).to(FLESH)
                    .size(1.4F, 0.1F).life(8).flat(UP).easeIn().build(), caster.position().add(0, 0.1, 0), Vec3.ZERO);
            Fx.burst(level, chunk(), c, 10, 0.15F);
            Sfx.play(level, c, MORPH, 1.0F, 0.8F);
        }
    }

    /** The burst of taking on the true form: flash, shockwave, shards, seams and a roar. */
    public static void trueFormBurst(ServerLevel level, LivingEntity caster) {
        Vec3 c = mid(caster);
        Fx.flash(level, c, 0xE0E8F0, 1.8F, 8);
        Fx.shockwave(level, caster.position().add(0, 0.1, 0), UP, SKIN, 6, 14);
        // an expanding cloud of shards
        Fx.sphere(level, Fx.particle(FxKind.MOTE).color(PALE).to(GORE)
                .size(0.25F, 0.06F).life(14).lit().build(), c, 1.8, 36, 0.25F);
        Fx.sparks(level, c, Vec3.ZERO, PALE, 16, 0.6F, 1.0F);
        Fx.aura(caster, FLESH, 50, 1.4F);
        RandomSource r = caster.getRandom();
        for (int i = 0; i < 4; i++) bodySeam(level, caster, r, 30);
        Sfx.play(level, c, BURST, 1.4F, 1.15F);
        Fx.sound(level, c, SoundEvents.WARDEN_ROAR, 1.2F, 1.3F);
        Fx.punchNear(level, c, 20, 0.5F);
    }

    /** The true form's larger body and longer reach, on or off. */
    private static void setForm(LivingEntity caster, boolean on) {
        modifier(caster, Attributes.SCALE, SCALE_ID, on ? 0.25 : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(caster, Attributes.ENTITY_INTERACTION_RANGE, REACH_ID, on ? 2.0 : 0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    /** Sets a transient attribute modifier; an amount of 0 removes it. */
    private static void modifier(LivingEntity e, Holder<Attribute> attribute, Identifier id,
                                 double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = e.getAttribute(attribute);
        if (inst == null) return;
        // An amount of exactly 0 means removal. For that reason, callers pass 0 to switch an
        // effect off, not a small value.
        if (amount == 0) {
            if (inst.hasModifier(id)) inst.removeModifier(id);
        } else {
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /** A bone spike flicking out of the torso. */
    private static void spikes(ServerLevel level, LivingEntity caster) {
        RandomSource r = caster.getRandom();
        Vec3 c = mid(caster);
        Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.6, r.nextGaussian()).normalize();
        Vec3 from = c.add(d.scale(0.4));
        Fx.one(level, Fx.particle(FxKind.SPARK).color(0xF4ECE4).to(PALE)
                .size(0.3F + r.nextFloat() * 0.2F, 0.05F).life(8).along(d).build(), from.add(d.scale(0.4)), Vec3.ZERO);
    }

    // ================= Self-Embodiment of Perfection =================

    static final String PERFECTION = "self_embodiment_of_perfection";
    private static final String NET = "net";
    private static final String LOTUS = "lotus";
    private static final String VESSEL = "vessel";
    public static final float VESSEL_CUT = 0.25F;
    private static final int CLOSES = 4;             // how many times the net closes in
    private static final double CLOSE_BY = 0.94;     // each close pulls the net in by 6%

    /** One hand of the net, stretched from one anchor point to another. */
    private record Arm(DomainProp prop, Vec3 from, Vec3 to, float scale, boolean ring) {
    }

    /** Whether the caster stands inside its own ready Self-Embodiment of Perfection. */
    static boolean inPalm(LivingEntity owner) {
        DomainManager.Domain d = DomainManager.domainOf(owner);
        // This is true only when the domain is Perfection, has finished opening, and the owner is
        // still inside it. A domain that has started but is not ready does not count.
        return d != null && PERFECTION.equals(d.spec.id) && d.ready() && d.contains(owner.position());
    }

    /** Where a strut points along a vector: yaw about +Y, then tilt. */
    private static float[] aim(Vec3 v) {
        Vec3 n = v.normalize();
        float yaw = (float) Math.toDegrees(Math.atan2(n.z, n.x)) + 90F;
        // The value is clamped to −1..1 so rounding cannot push acos outside its domain and
        // produce NaN.
        float tilt = (float) -Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, n.y))));
        return new float[] {yaw, tilt};
    }

    /**
     * Lays out the interior: palm-line creases in the floor, dim lights, the
     * net of hands along the dome, the lotus of hands behind the centre and
     * a few hands rising from the floor.
     */
    private static void perfectionInterior(DomainManager.Domain d, LivingEntity owner) {
        RandomSource r = d.random();
        Vec3 c = d.center;
        double yaw = Math.toRadians(d.lookYaw);
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 across = new Vec3(-fwd.z, 0, fwd.x);
        // The net is laid three blocks inside the domain radius, so the hands stay under the
        // shell.
        double R = d.radius - 3;

        // three curved palm lines in calcite, stitched across in gray concrete
        Map<BlockPos, BlockState> creases = new LinkedHashMap<>();
        Map<BlockPos, Double> order = new HashMap<>();
        BlockState calcite = Blocks.CALCITE.defaultBlockState();
        BlockState stitch = Blocks.CONCRETE.gray().defaultBlockState();
        double[][][] lines = {{{-0.85, 0.42}, {0.0, 0.66}, {0.8, 0.3}}, {{-0.88, 0.05}, {0.05, 0.22}, {0.7, -0.12}},
                {{-0.25, 0.3}, {-0.75, -0.25}, {-0.2, -0.85}}};
        for (int li = 0; li < lines.length; li++) {
            double[][] L = lines[li];
            int steps = (int) (R * 2.4);
            for (int i = 0; i <= steps; i++) {
                // a quadratic Bezier through the line's three control points
                double t = (double) i / steps;
                double u = 1 - t;
                double a = u * u * L[0][0] + 2 * u * t * L[1][0] + t * t * L[2][0];
                double f = u * u * L[0][1] + 2 * u * t * L[1][1] + t * t * L[2][1];
                Vec3 p = c.add(across.scale(a * R)).add(fwd.scale(f * R));
                BlockPos g = d.groundAt(p.x, p.z);
                if (g != null && g.getY() == d.floorY) {
                    creases.put(g, calcite);
                    // putIfAbsent keeps the earliest reveal order where lines cross. Lines are
                    // ordered by thousands, and t spreads each one across 0–999.
                    order.putIfAbsent(g, li * 1000 + t * 999.0);
                    if (i % 7 == 0) {
                        double da = 2 * u * (L[1][0] - L[0][0]) + 2 * t * (L[2][0] - L[1][0]);
                        double df = 2 * u * (L[1][1] - L[0][1]) + 2 * t * (L[2][1] - L[1][1]);
                        Vec3 tan = across.scale(da).add(fwd.scale(df)).normalize();
                        Vec3 nrm = new Vec3(-tan.z, 0, tan.x);
                        for (int s = -1; s <= 1; s += 2) {
                            BlockPos sg = d.groundAt(p.x + nrm.x * s, p.z + nrm.z * s);
                            if (sg != null && sg.getY() == d.floorY && !creases.containsKey(sg)) {
                                creases.put(sg, stitch);
                                order.put(sg, li * 1000 + t * 999.0 + 0.5);
                            }
                        }
                    }
                }
            }
        }
        // a few short random creases
        for (int k = 0; k < 6; k++) {
            double a0 = r.nextDouble() * Math.PI * 2;
            double rho = R * (0.3 + 0.5 * r.nextDouble());
            double dir = a0 + Math.PI / 2 + r.nextGaussian() * 0.4;
            Vec3 p = c.add(Math.cos(a0) * rho, 0, Math.sin(a0) * rho);
            for (int s = 0; s < 5 + r.nextInt(5); s++) {
                dir += r.nextGaussian() * 0.25;
                p = p.add(Math.cos(dir), 0, Math.sin(dir));
                BlockPos g = d.groundAt(p.x, p.z);
                if (g != null && g.getY() == d.floorY && !creases.containsKey(g)) {
                    creases.put(g, Blocks.CONCRETE.gray().defaultBlockState());
                    order.put(g, 3000.0 + k * 10 + s);
                }
            }
        }
        // Blocks with no recorded order fall back to 4000, so they appear last.
        d.placeStaged(creases, 14, 36, pos -> order.getOrDefault(pos, 4000.0));

        // dim light blocks on a 5-block grid, three above the floor
        BlockState dim = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 5);
        for (int x = -(int) d.radius; x <= d.radius; x += 5) {
            for (int z = -(int) d.radius; z <= d.radius; z += 5) {
                BlockPos s = d.surface(c.x + x, c.z + z);
                if (s != null) {
                    BlockPos lamp = s.above(3);
                    if (d.level.getBlockState(lamp).isAir()) d.place(lamp, dim);
                }
            }
        }

        // the net: two rings of twelve anchor points, a crown of six and the apex
        double spin = r.nextDouble() * Math.PI;
        Vec3[] low = ring(c, R, 8, 12, spin);
        Vec3[] mid = ring(c, R, 32, 12, spin + Math.PI / 12);
        Vec3[] crown = ring(c, R, 58, 6, spin);   // sparse: a net, not a shell
        Vec3 apex = c.add(0, R, 0);
        List<Vec3[]> edges = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            edges.add(new Vec3[] {low[i], low[(i + 1) % 12]});   // ground band ring
            edges.add(new Vec3[] {mid[i], mid[(i + 1) % 12]});   // middle band ring
            edges.add(new Vec3[] {low[i], mid[i]});             // upright struts
            edges.add(new Vec3[] {low[(i + 1) % 12], mid[i]});   // cross-braces
        }
        for (int i = 0; i < 6; i++) {               // the crown converging on the apex
            edges.add(new Vec3[] {crown[i], crown[(i + 1) % 6]});
            edges.add(new Vec3[] {mid[2 * i], crown[i]});
            edges.add(new Vec3[] {mid[2 * i + 1], crown[i]});
            edges.add(new Vec3[] {crown[i], apex});
        }
        // one hand per edge, starting tiny; the opening grows them to length
        List<Arm> net = new ArrayList<>();
        for (Vec3[] e : edges) {
            Vec3 v = e[1].subtract(e[0]);
            // Each hand is six units long at scale 1, so the scale is the edge length divided by
            // 6.
            float scale = (float) (v.length() / 6.0);
            float[] at = aim(v);
            DomainProp arm = d.prop(PropKind.HAND, e[0], at[0], 0.05F);
            arm.setTilt(at[1]);
            net.add(new Arm(arm, e[0], e[1], scale,
                    e[0].y - c.y < R * 0.3 && e[1].y - c.y < R * 0.3));
        }
        d.extra.put(NET, net);

        // the lotus: pairs of hands in four directions behind the centre,
        // sized to the headroom there
        Vec3 stem = c.subtract(fwd.scale(d.radius * 0.45));
        BlockPos sg = d.surface(stem.x, stem.z);
        List<DomainProp> lotus = new ArrayList<>();
        if (sg != null) {
            Vec3 base = Vec3.atBottomCenterOf(sg);
            float s = fit(d, base, d.radius - 1, 2.0F);
            // The lotus is built only when there is headroom for a scale of at least 0.5.
            // Otherwise LOTUS is stored as an empty list.
            if (s >= 0.5F) {
                for (int p = 0; p < 4; p++) {
                    double h = Math.toDegrees(yaw) + p * 90 + 45;
                    for (int k = -1; k <= 1; k += 2) {
                        DomainProp hand = d.prop(PropKind.HAND, base.add(0, -0.4, 0), (float) (h + k * 7), 0.05F);
                        hand.setTilt(-4F);
                        lotus.add(hand);
                    }
                }
                d.extra.put("lotus_scale", s);
            }
        }
        d.extra.put(LOTUS, lotus);

        // hands rising from the floor, only as high as the dome allows
        int bursts = 0;
        for (int i = 0; i < 5; i++) {
            double a = spin + Math.PI * 2 * (i + 0.5) / 5;
            double dist = d.radius * (0.42 + r.nextDouble() * 0.10);
            bursts += risingHand(d, c.x + Math.cos(a) * dist, c.z + Math.sin(a) * dist,
                    d.radius - 1, 1.1F, 30 + bursts * 4) ? 1 : 0;
        }
    }

    /** One ring of anchor points at a fixed elevation above the horizon. */
    private static Vec3[] ring(Vec3 c, double R, double elevDeg, int count, double phase) {
        Vec3[] out = new Vec3[count];
        double e = Math.toRadians(elevDeg);
        for (int i = 0; i < count; i++) {
            double a = phase + Math.PI * 2 * i / count;
            out[i] = c.add(R * Math.cos(e) * Math.cos(a), R * Math.sin(e), R * Math.cos(e) * Math.sin(a));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Arm> net(DomainManager.Domain d) {
        return d.extra.get(NET) instanceof List<?> l ? (List<Arm>) l : List.of();
    }

    @SuppressWarnings("unchecked")
    private static List<DomainProp> lotus(DomainManager.Domain d) {
        return d.extra.get(LOTUS) instanceof List<?> l ? (List<DomainProp>) l : List.of();
    }

    /** One hand rising out of the floor and settling; false when there is no room for it. */
    private static boolean risingHand(DomainManager.Domain d, double x, double z, double domeRadius, float max,
                                      int ticks) {
        BlockPos s = d.surface(x, z);
        if (s == null) return false;
        Vec3 base = Vec3.atBottomCenterOf(s);
        float scale = fit(d, base, domeRadius, max);
        if (scale < 0.35F) return false;
        DomainProp hand = d.propFacingCenter(PropKind.HAND, base.add(0, -6F * scale - 0.5, 0), scale);
        hand.glideTo(base, ticks);
        return true;
    }

    /**
     * How big a carved piece standing at {@code base} may be (up to
     * {@code max}) and still fit under the dome; 0 outside it.
     */
    private static float fit(DomainManager.Domain d, Vec3 base, double domeRadius, float max) {
        double dx = base.x - d.center.x, dz = base.z - d.center.z;
        double h2 = domeRadius * domeRadius - dx * dx - dz * dz;
        if (h2 <= 0) return 0F;
        // The dome top above the base is given by the sphere height, with 0.6 kept as clearance.
        // Six units per scale gives the size that still fits.
        double room = d.center.y + Math.sqrt(h2) - base.y - 0.6;
        return (float) Math.min(max, room / 6);
    }

    /** Charge: glyphs, gathering light, a rising heartbeat and handprints before the caster. */
    private static void perfectionCharge(DomainManager.Domain d, LivingEntity owner, int tick) {
        ServerLevel level = d.level;
        int charge = d.spec.chargeTicks;
        Vec3 look = owner.getLookAngle().horizontal();
        if (look.lengthSqr() < 1.0E-4) look = new Vec3(0, 0, 1);
        look = look.normalize();

        if (tick == 0) {
            Fx.glyphs(level, owner.position().add(0, 0.05, 0), SKIN, 1.8, 10, charge + 6);
            Sfx.play(level, owner.position(), PRESS, 1.4F, 0.7F);
        }
        if (tick == 2) Fx.gather(level, mid(owner), SOUL, 3.0, 26, charge - 2);
        if (tick % 4 == 0) {
            // a heartbeat that rises in pitch over the charge
            Sfx.play(level, owner.position(), HEARTBEAT, 1.6F, 0.8F + tick * 0.012F);
        }
        if (tick % 10 == 5) {
            handprint(level, owner.getEyePosition().add(0, -0.2, 0).add(look.scale(0.35)), look, 0.35F, 8);
        }
        if (tick == charge - 5) {
            // one large handprint just before the domain opens
            handprint(level, owner.getEyePosition().add(0, -0.5, 0).add(look.scale(0.6)), look, 2.2F, 10);
        }
    }

    /** The hush before the burst: two heartbeats and a squelch. */
    private static void perfectionHush(DomainManager.Domain d, LivingEntity owner, int t) {
        if (t == 0 || t == 8) {
            Sfx.play(d.level, owner.position(), HEARTBEAT, 2.2F, t == 0 ? 0.8F : 0.7F);
        }
        if (t == 14) Sfx.play(d.level, owner.position(), SQUELCH, 1.4F, 0.5F);
    }

    /** The one clap that opens the net, four ticks before the expansion ends. */
    private static void perfectionClap(DomainManager.Domain d, LivingEntity owner, int t) {
        // The clap fires on exactly one tick, four before the expansion ends.
        if (t != d.spec.expandTicks - 4) return;
        ServerLevel level = d.level;
        Vec3 top = d.center.add(0, d.radius * 0.8, 0);   // high under the dome
        Fx.sound(level, d.center, SoundEvents.WARDEN_ATTACK_IMPACT, 3.0F, 0.6F);
        Fx.sound(level, d.center, SoundEvents.GENERIC_EXPLODE.value(), 2.0F, 0.5F);
        Fx.flash(level, top, 0xD8E4F0, 4.0F, 6);
        // shake only the players inside the domain
        for (ServerPlayer p : level.players())
            if (d.contains(p.position())) Fx.shake(p, 8, 0.35F);
    }

    /** The domain opens: the net's hands grow to length from the bottom up, then the lotus unfolds. */
    private static void perfectionOpen(DomainManager.Domain d, LivingEntity owner) {
        ServerLevel level = d.level;
        Sfx.play(level, d.center, DOMAIN_REVEAL, 2.4F);
        Fx.glyphs(level, d.center.add(0, -0.45, 0), SKIN, 2.5, 14, 60);
        List<Arm> net = net(d);
        Scheduler.repeat(70, t -> {
            // The growth loop stops as soon as the domain is gone, so removed domains are not
            // touched.
            if (DomainManager.byId(d.id) == null) return false;
            for (int i = 0; i < net.size(); i++) {
                Arm a = net.get(i);
                if (a.prop().isRemoved()) continue;
                // higher hands grow later, with an ease-out
                float k = Math.min(1, Math.max(0, (t - 10 - (float) (a.from().y - d.center.y) * 1.2F) / 16));
                float e = 1 - (1 - k) * (1 - k) * (1 - k);
                a.prop().setScale(Math.max(0.05F, a.scale() * e));
            }
            if (t == 10) {
                Fx.sound(level, d.center, SoundEvents.SCULK_CATALYST_BLOOM, 2.5F, 0.6F);
            }
            return true;
        });
        // the lotus grows, then its hands tilt open
        List<DomainProp> lotus = lotus(d);
        float ls = d.extra.get("lotus_scale") instanceof Float f ? f : 1.2F;
        Scheduler.repeat(50, t -> {
            float k = Math.min(1, Math.max(0, (t - 20) / 26f));
            float e = k * k * (3 - 2 * k);
            for (int i = 0; i < lotus.size(); i++) {
                DomainProp h = lotus.get(i);
                if (!h.isRemoved()) { h.setScale(Math.max(0.05F,
                        ls * Math.min(1, Math.max(0, (t - 12) / 14f)))); h.setTilt(-4F - 30F * e); }
            }
            return true;
        });
        Scheduler.later(60, () -> Sfx.play(level, d.center, HEARTBEAT, 2.4F, 0.75F));
    }

    /** A sure hit: a handprint on the victim, and the nearest hand of the net flexes. */
    private static void perfectionStrike(DomainManager.Domain d, LivingEntity owner, LivingEntity victim, String key) {
        ServerLevel level = d.level;
        Vec3 n = facing(victim, owner);
        handprint(level, skin(victim, n), n, 1.2F, 12);
        Fx.one(level, soulMote(), mid(victim), Vec3.ZERO);
        Sfx.play(level, mid(victim), SQUELCH, 1.0F, 1.1F);
        Arm a = nearestArm(d, victim.position());
        if (a != null) a.prop().special();
    }

    @Nullable
    private static Arm nearestArm(DomainManager.Domain d, Vec3 to) {
        Arm best = null;
        double bd = Double.MAX_VALUE;
        for (Arm a : net(d)) {
            if (a.prop().isRemoved()) continue;
            double dd = a.to().distanceToSqr(to);
            if (dd < bd) { bd = dd; best = a; }
        }
        return best;
    }

    /**
     * Every 20 ticks: mark the souls inside. Every 5: look for a vessel.
     * Every 100 (up to {@link #CLOSES} times): the net closes in. Every 10:
     * hands of the low band grab anyone near their tips.
     */
    private static void perfection(DomainManager.Domain d, LivingEntity owner, List<LivingEntity> inside) {
        ServerLevel level = d.level;
        RandomSource r = level.getRandom();
        int t = d.activeAge();

        if (d.every(20)) {
            for (LivingEntity e : inside) {
                if (!LoreRules.soulTouchable(e)) continue;
                boolean fresh = !SoulMark.marked(owner, e);
                SoulMark.mark(owner, e);
                if (fresh) {
                    Vec3 n = facing(e, owner);
                    handprint(level, skin(e, n), n, 0.8F, 10);
                }
            }
        }

        // the first vessel found inside answers once, and breaks the domain
        if (!d.extra.containsKey(VESSEL) && t % 5 == 0) {
            for (LivingEntity e : Aim.around(level, d.center, d.radius, owner)) {
                if (LoreRules.isVessel(e) && d.contains(e.position().add(0, 0.1, 0))) {
                    d.extra.put(VESSEL, e.getUUID());
                    sukunaLashesOut(d, owner, e);
                    break;
                }
            }
        }

        // The net closes at 100, 200, 300 and 400 active ticks and never afterwards.
        if (t > 0 && t % 100 == 0 && t / 100 <= CLOSES) closeNet(d);

        if (t % 10 == 0) {
            for (LivingEntity e : inside) {
                if (Stun.isStunned(e)) continue;
                for (Arm a : net(d)) {
                    if (!a.ring() || a.prop().isRemoved()) continue;
                    // The tip is taken as the prop position plus the edge direction scaled by six
                    // times the current scale.
                    Vec3 tip = a.prop().position().add(a.to().subtract(a.from()).normalize().scale(6F * a.prop().scale()));
                    if (tip.distanceTo(e.position().add(0, 1.0, 0)) <= 2.5) {
                        a.prop().special();
                        // Already-stunned entities are skipped above, so a grab cannot chain stuns
                        // onto an entity that is still held.
                        Stun.apply(e, 15);
                        Sfx.play(level, e.position(), SQUELCH, 1.0F, 0.8F);
                        break;
                    }
                }
            }
        }

        // a random hand of the net flexes now and then
        if (d.every(25)) {
            List<Arm> net = net(d);
            if (!net.isEmpty()) net.get(r.nextInt(net.size())).prop().special();
        }

        if (d.every(40)) Sfx.play(level, d.center, HEARTBEAT, 2.0F, 0.9F);

        // soul motes drifting up through the dark
        if (t % 2 == 0) {
            double a = r.nextDouble() * Math.PI * 2;
            double dist = Math.sqrt(r.nextDouble()) * d.radius * 0.85;
            Fx.one(level, soulMote(),
                    d.center.add(Math.cos(a) * dist, -0.3 + r.nextDouble() * 2.0, Math.sin(a) * dist),
                    new Vec3(0, 0.03, 0));
        }
    }

    /** Pulls every hand of the net toward the centre by {@link #CLOSE_BY}, both ends at once. */
    private static void closeNet(DomainManager.Domain d) {
        List<Arm> net = net(d);
        List<Arm> next = new ArrayList<>();
        Vec3 c = d.center;
        for (Arm a : net) {
            Vec3 from = c.add(a.from().subtract(c).scale(CLOSE_BY));
            Vec3 to = c.add(a.to().subtract(c).scale(CLOSE_BY));
            float s0 = a.scale();
            float s1 = (float) (a.scale() * CLOSE_BY);
            DomainProp p = a.prop();
            if (!p.isRemoved()) {
                p.glideTo(from, 40);
                // shrink with the shorter span over the same 40 ticks
                Scheduler.repeat(40, t -> {
                    if (p.isRemoved()) return false;
                    p.setScale(s0 + (s1 - s0) * Math.min(1, (t + 1) / 40f));
                    return true;
                });
            }
            // The arm keeps its prop and is rebuilt with the pulled-in ends and the shrunk scale.
            // Replacing the whole list keeps the records immutable.
            next.add(new Arm(p, from, to, s1, a.ring()));
        }
        d.extra.put(NET, next);
        Sfx.play(d.level, c, SQUELCH, 2.0F, 0.5F);
        Fx.sound(d.level, c, SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.6F, 0.5F);
    }

    /**
     * A vessel inside the domain: the soul refuses the hand, then the bearer
     * is cut for a quarter of its max health, knocked back, stunned, and the
     * domain closes.
     */
    private static void sukunaLashesOut(DomainManager.Domain d, LivingEntity owner, LivingEntity vessel) {
        ServerLevel level = d.level;
        rejected(owner, vessel, false);
        Scheduler.later(25, () -> {
            if (!owner.isAlive() || DomainManager.byId(d.id) == null) return;
            Vec3 at = mid(owner);
            Vec3 n = facing(owner, vessel);
            Vec3 side = new Vec3(-n.z, 0, n.x);
            for (int k = -1; k <= 1; k += 2) {
                Vec3 a = at.add(side.scale(1.4)).add(0, 1.2 * k, 0);
                Vec3 b = at.subtract(side.scale(1.4)).add(0, -1.2 * k, 0);
                Fx.lightning(level, a, b, KING_RED, 0.5F, true);
                Fx.line(level, Fx.particle(FxKind.SPARK).color(0xFFFFFF).to(KING_RED)
                        .size(0.25F, 0.05F).life(10).build(), a, b, 3, 0);
            }
            Fx.flash(level, at, 0xFF2030, 3.0F, 8);
            Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, 2.0F, 0.5F);
            Fx.sound(level, at, SoundEvents.WARDEN_ATTACK_IMPACT, 2.0F, 0.7F);
            Hits.noFrames(owner);
            // The target health is read before the hurt, so the vessel's cut can be applied
            // exactly even when reductions soften the hit. For example, a max health of 40 and a
            // current health of 30 give an after value of 20.
            float after = owner.getHealth() - owner.getMaxHealth() * 0.25F;
            owner.hurtServer(level, ModDamage.source(level, ModDamage.TECHNIQUE, vessel, vessel), owner.getMaxHealth() * 0.25F);
            // This runs only when the hurt took less than the full quarter. Ending at or below
            // zero kills outright; otherwise health is set straight to the computed value, so
            // armour and resistance cannot shrink the cut.
            if (owner.isAlive() && owner.getHealth() > after) {
                // reductions softened the hit: the quarter is taken exactly
                if (after <= 0) {
                    owner.kill(level);
                } else {
                    owner.setHealth(after);
                }
            }
            Aim.knockFrom(owner, vessel.position(), 1.2, 0.35);
            Stun.apply(owner, 40);
            Scheduler.later(4, () -> {
                DomainManager.Domain live = DomainManager.byId(d.id);
                if (live != null) DomainManager.close(live);
            });
        });
    }

    private static int count(DomainManager.Domain d, String key) {
        return d.extra.get(key) instanceof Integer n ? n : 0;
    }

    private static void bump(DomainManager.Domain d, String key) {
        d.extra.put(key, count(d, key) + 1);
    }

    private static float power(LivingEntity owner) {
        return owner.hasData(ModAttachments.SORCERER)
                ? Progression.power(owner.getData(ModAttachments.SORCERER)) : 1.0F;
    }

    /** The standing spot on the ground below a point, or the point itself if none is found. */
    private static Vec3 ground(ServerLevel level, Vec3 at) {
        BlockPos top = Destruction.surface(level, BlockPos.containing(at.x, at.y + 4, at.z), 24);
        // Without a surface within 24 blocks below at+4, the original point is used as it stands.
        return top == null ? at : new Vec3(at.x, top.getY() + 1, at.z);
    }

    /** The passive: below 60% health the body reshapes itself once a second, spending cursed energy. */
    private static void soulReshape(LivingEntity user, SorcererData d) {
        if (user.tickCount % 20 != 7 || user.getHealth() >= user.getMaxHealth() * 0.6F) return;
        // The heal runs only if the three cursed energy can be spent. Below 60% health, a failed
        // spend means no heal.
        if (!(user.level() instanceof ServerLevel level) || !d.trySpend(3.0F)) return;
        float heal = Passive.grow(d, 1.0F, 3.0F);
        user.heal(heal);
        Fx.spawn(level, Fx.dust(FLESH, 0.55F), user.position().add(0, user.getBbHeight() * 0.5, 0), 4,
                0.3, 0.01);
        if (user.tickCount % 60 == 7) Sfx.play(level, user.position(), SQUELCH, 0.3F, 1.2F);
        Passive.trace(user, String.format("soul reshape +%.1f", heal));
    }
}
