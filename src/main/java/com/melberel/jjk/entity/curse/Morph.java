package com.melberel.jjk.entity.curse;

import com.geckolib.animatable.GeoEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.melberel.jjk.JJK;
import com.melberel.jjk.command.CommandArgs;
import com.melberel.jjk.command.CommandHelp;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.GradeBody;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.util.Scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Lets a player morph into a cursed spirit or a shikigami. A puppet entity of the form follows the
 * player every tick, while the player turns invisible and their sorcerer data and attributes are
 * swapped for the form's until "/jjk morph off", death or logout.
 */
@EventBusSubscriber(modid = "jjk")
public final class Morph {

    private Morph() {
    }

    public static final String WORN = "jjk_morph";
    static final String OWN = "jjk_morph_own";

    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    private static final class State {
        String form;
        UUID puppet;
        float toughness = 1f;
        boolean flight;
        int specialCooldown;
        double armor;
        double tough;
    }

    /** Whether this sorcerer data is a worn morph form (it carries the form tag). */
    public static boolean worn(SorcererData d) {
        // A worn form's data carries the form id under this key in its extra data.
        return d.extra().contains("jjk_morph");
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("jjk")
                .then(Commands.literal("morph")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(ctx -> CommandHelp.usage(ctx.getSource(), "morph"))
                        .then(Commands.literal("off").executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            boolean was = off(p);
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                    was ? "jjk.cmd.morph.off" : "jjk.cmd.morph.not_morphed"), false);
                            return was ? 1 : 0;
                        }))
                        .then(Commands.argument("form", StringArgumentType.word()).suggests(CommandArgs.MORPH_FORM)
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    String form = CommandArgs.resolve(ctx, "form", "form", forms().toList(), f -> f,
                                            Morph::formName, null);
                                    if (form == null) return 0;
                                    String err = morph(p, form);
                                    if (err != null) {
                                        // Only an error starting with "Unknown" is reported as an
                                        // unknown form; every other error is reported as a
                                        // failure.
                                        ctx.getSource().sendFailure(Component.translatable(err.startsWith("Unknown")
                                                ? "jjk.cmd.morph.unknown" : "jjk.cmd.morph.failed", form));
                                        return 0;
                                    }
                                    ctx.getSource().sendSuccess(() -> Component.translatable("jjk.cmd.morph.done",
                                            Component.translatable("entity.jjk." + form)), false);
                                    return 1;
                                }))));
    }

    // ============================================================
    // Targets
    // ============================================================

    /** morph form -> display name (the form id if it is not a morph form). */
    public static String formName(String id) {
        SpiritKind curse = curse(id);
        if (curse != null) return curse.displayName;
        ShikigamiKind shikikami = shikigami(id);
        return shikikami != null ? shikikami.displayName : id;
    }

    public static Stream<String> forms() {
        return Stream.concat(Stream.of(SpiritKind.values()).map(k -> k.id),
                Stream.of(ShikigamiKind.values()).map(k -> k.id));
    }

    @Nullable
    private static SpiritKind curse(String id) {
        for (SpiritKind k : SpiritKind.values()) if (k.id.equals(id)) return k;
        return null;
    }

    @Nullable
    private static ShikigamiKind shikigami(String id) {
        for (ShikigamiKind k : ShikigamiKind.values()) if (k.id.equals(id)) return k;
        return null;
    }

    /** Display name + grade/type annex, as translatable components. */
    public static Component formLabel(String id) {
        SpiritKind curse = curse(id);
        if (curse != null) return Component.translatable("entity.jjk." + id).append(" - ")
                .append(Component.translatable("jjk.cmd.morph.cursed_spirit", curse.grade.nameComponent()));
        ShikigamiKind shikikami = shikigami(id);
        if (shikikami == null) return Component.literal(id);
        return Component.translatable("entity.jjk." + id).append(" - ").append(Component.translatable(switch (shikikami) {
            case RIKA -> "jjk.cmd.morph.rika";
            case TRANSFIGURED -> "jjk.cmd.morph.transfigured";
            case MEI_CROW -> "jjk.cmd.morph.mei_crow";
            case EMBER_INSECT -> "jjk.cmd.morph.ember_insect";
            default -> "jjk.cmd.morph.shikigami";
        }));
    }

    /** game test: forget the morph state without touching the puppet entity. */
    public static void dropStateForTest(ServerPlayer p) {
        // The puppet entity is left in the level, and puppetTick discards it once the owner is no
        // longer morphed.
        ACTIVE.remove(p.getUUID());
    }

    public static boolean isMorphed(ServerPlayer p) {
        return ACTIVE.containsKey(p.getUUID());
    }

    /** Morphs into the form (curse id or shikigami id). Returns an error or null. */
    @Nullable
    public static String morph(ServerPlayer p, String form) {
        SpiritKind curse = curse(form);
        ShikigamiKind shiki = curse == null ? shikigami(form) : null;
        if (curse == null && shiki == null) return "Unknown form: " + form;
        // Any earlier form is ended first, so the saved data under OWN is always the player's own
        // and never a worn form.
        off(p);
        ServerLevel level = p.level();
        State st = new State();
        st.form = form;
        Mob puppet;
        if (curse != null) {
            // real entity = real model/animation; its position mirrors the player's, no AI.
            CursedSpirit cs = ModEntities.spirit(curse).create(level, EntitySpawnReason.COMMAND);
            if (cs == null) return "Could not create " + form;
            cs.setPuppet(true);
            cs.setDisguised(false);
            cs.snapTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), 0);
            cs.setOwner(p);
            puppet = cs;
            prepare(puppet);
            level.addFreshEntity(cs);
        } else {
            // shikigami is summoned like any other, with its behaviour wrapped for wearing.
            Shikigami s = Shikigami.summon(shiki, level, p, p.position(), 0, worn(behaviour(shiki)));
            puppet = s;
            prepare(puppet);
        }
        st.puppet = puppet.getUUID();
        ACTIVE.put(p.getUUID(), st);

        // The form's stats.
        double hp = curse != null ? curse.health : shiki.health;
        double dmg = curse != null ? curse.damage : shiki.damage;
        double speed = curse != null ? curse.speed : shiki.speed;
        double armor = curse != null ? curse.armor : shiki.armor;
        // A curse brings its own toughness; a shikigami gets 4 if big and 1 otherwise.
        double tough = curse != null ? curse.toughness() : shiki.big() ? 4 : 1;
        float h = curse != null ? curse.height : shiki.height;
        boolean flies = curse != null ? curse.flying : shiki.flying;

        // save OUR sorcerer data + exact HP + flight, then swap in the form's data.
        SorcererData own = SorcererManager.data(p);
        CompoundTag saved = new CompoundTag();
        saved.put("data", own.toTag(false));
        saved.putFloat("hp", p.getHealth());
        // Stored only when this morph grants flight, so off never takes away flight the player
        // already had.
        saved.putBoolean("flight", flies && !p.getAbilities().mayfly);
        // Kept in persistent data rather than only in ACTIVE, so a restart or a crash before off
        // still lets login restore the player's own data.
        p.getPersistentData().put(OWN, saved);
        // The data is saved before the swap, because swapData replaces the attachment and calls
        // onLost on the old techniques.
        swapData(p, own, formData(own, form, curse, shiki));

        Identifier id = JJK.id(PREFIX + form);
        // the player wears the form's size: height / 1.8 relative to the player's own.
        mod(p, Attributes.SCALE, id, Math.max(0.3, Math.min(4, h / 1.8)) - 1, AttributeModifier.Operation.ADD_VALUE);
        // The visible health bar is capped at 40; the rest of the form's health becomes a damage divisor.
        double hidden = curse != null ? curse.hiddenHealth() : shiki.big() ? 150 : 40;
        // The shown maximum health is clamped to 6 to 40.
        double visible = Math.max(6, Math.min(40, hp));
        fit(p, Attributes.MAX_HEALTH, id, visible);
        // Health above the shown bar is not lost but folded into a divisor, never below 1. A big
        // shikigami with 300 health shows 40 and hides 150, so (300 + 150) / 40 = 11.25 and every
        // hit is divided by 11.25.
        st.toughness = (float) Math.max(1, (hp + hidden) / visible);
        // damage: add the difference to the player's base of 1.
        mod(p, Attributes.ATTACK_DAMAGE, id, Math.max(0, dmg - 1), AttributeModifier.Operation.ADD_VALUE);
        // The form's armour is recorded and clamped to 20.
        st.armor = Math.min(armor, 20);
        st.tough = tough;
        fit(p, Attributes.ARMOR, id, st.armor);
        fit(p, Attributes.ARMOR_TOUGHNESS, id, st.tough);
        // speed relative to a base of 0.25.
        mod(p, Attributes.MOVEMENT_SPEED, id, Math.max(-0.5, speed / 0.25 - 1), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // tall forms step up half a block more.
        mod(p, Attributes.STEP_HEIGHT, id, h > 2 ? 0.5 : 0, AttributeModifier.Operation.ADD_VALUE);
        // Health is filled after the maximum health changes, so the form starts with a full bar.
        p.setHealth(p.getMaxHealth());

        // the player is hidden behind the puppet; flying forms grant flight
        p.setInvisible(true);
        if (flies && !p.getAbilities().mayfly) {
            st.flight = true;
            p.getAbilities().mayfly = true;
            p.onUpdateAbilities();
        }
        Fx.spawn(level, ParticleTypes.SQUID_INK, p.position().add(0, h * 0.5, 0), 40, 0.6, 0.05);
        Fx.sound(level, p.position(), SoundEvents.WARDEN_EMERGE, 0.8f, 1.3f);
        JJK.LOGGER.info("[Morph] {} -> {} (hp {} = {} shown x{} dmg {} speed {} armor {} scale {})",
                p.getName().getString(), form, hp, visible, String.format("%.1f", st.toughness), dmg, speed, armor,
                String.format("%.2f", h / 1.8));
        return null;
    }

    /**
     * Sorcerer data for the form: the player's side, the curse's technique (none for a shikigami),
     * the level of the form's grade, all moves unlocked, the taijutsu moves offered and a full CE bar.
     */
    static SorcererData formData(SorcererData own, String form, @Nullable SpiritKind curse, @Nullable ShikigamiKind shiki) {
        CompoundTag t = new CompoundTag();
        t.putBoolean("awakened", true);
        t.putBoolean("side_chosen", true);
        t.putString("side", own.side().id); // keep their allegiance
        String tech = curse != null ? curse.technique : null; // shikigami = no technique of its own
        ListTag techs = new ListTag();
        if (tech != null) techs.add(StringTag.valueOf(tech));
        t.put("techniques", techs);
        t.putInt("lv_scale", 2);
        t.putInt("level", formGrade(curse, shiki).minLevel); // level of the form's grade
        t.putBoolean("all_unlocked", true);
        // infinite CE only if the player had it
        t.putBoolean("infinite_ce", own.infiniteCe());
        if (tech != null) t.putString("domain_tech", tech);
        ListTag offered = new ListTag();
        CursedTechnique tj = TechniqueRegistry.hidden("taijutsu");
        if (tj != null) for (Move m : tj.moves()) offered.add(StringTag.valueOf(MoveRef.of(tj, m).key()));
        t.put("offered", offered);
        var extra = new CompoundTag();
        extra.putBoolean("r6_flaunt_unequipped", true);
        // marks the data as a worn form, see worn(SorcererData)
        extra.putString("jjk_morph", form);
        t.put("extra", extra);
        SorcererData d = SorcererData.fromTag(t);
        d.setCe(d.maxCe()); // full CE bar
        d.fillEmptySlots();
        // age floored at 10
        d.age = Math.max(10, own.age);
        return d;
    }

    /** form -> grade (curses have their own; shikigami by health). */
    static Grade formGrade(@Nullable SpiritKind curse, @Nullable ShikigamiKind shiki) {
        if (curse != null) return curse.grade;
        // Shikigami grades go by health: 500 or more is special, 100 or more is grade 1, 30 or
        // more is grade 2, anything lower is grade 4.
        return shiki.health >= 500 ? Grade.SPECIAL : shiki.health >= 100 ? Grade.GRADE_1
                : shiki.health >= 30 ? Grade.GRADE_2 : Grade.GRADE_4;
    }

    private static void swapData(ServerPlayer p, SorcererData from, SorcererData to) {
        // Toggles and running casts are stopped and techniques are told they are lost before the
        // attachment is replaced, so nothing from the old data keeps running under the new one.
        Casting.clearToggles(p, from);
        Casting.stopAll(p, from);
        for (CursedTechnique t : from.techniques()) t.onLost(p, from);
        p.setData(ModAttachments.SORCERER, to);
        for (CursedTechnique t : to.techniques()) t.onGained(p, to);
        // The grade body and the client sync use the new data, so they come after setData.
        GradeBody.apply(p, to);
        SorcererManager.sync(p);
    }

    /**
     * Brings the attribute's value to {@code target} by adjusting our own ADD_VALUE modifier, measured
     * against the current value without it. The modifier is only replaced when it would change.
     */
    private static void fit(ServerPlayer p, Holder<Attribute> attr, Identifier id, double target) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst == null) return;
        AttributeModifier m = inst.getModifier(id);
        // The wanted amount is measured against the value without our modifier, so repeated calls
        // converge instead of stacking. With armour at 25, of which 5 is ours, and a target of 20,
        // the rest is 20 and the wanted amount is 0.
        double want = target - (inst.getValue() - (m == null ? 0 : m.amount()));
        // Replacing only on a change of more than 0.001 keeps the ten-tick re-fit from churning
        // the modifier every time.
        if (m == null || Math.abs(m.amount() - want) > 0.001) mod(p, attr, id, want, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void prepare(Mob puppet) {
        // The puppet has no AI, no gravity, no physics and cannot be hurt, so it only follows the
        // player each tick; persistence keeps it from despawning.
        puppet.setNoAi(true);
        puppet.setPermanentlyInvulnerable(true);
        puppet.setNoGravity(true);
        puppet.noPhysics = true;
        puppet.setPersistenceRequired();
        puppet.setTarget(null);
    }

    /** Wraps a shikigami behaviour so that only its attack and hurt hooks are forwarded. */
    private static Shikigami.@Nullable Behavior worn(Shikigami.@Nullable Behavior inner) {
        if (inner == null) return null;
        return new Shikigami.Behavior() {
            @Override public void onAttack(Shikigami s, ServerLevel level, LivingEntity t) {
                inner.onAttack(s, level, t);
            }
            @Override public float onHurt(Shikigami s, ServerLevel level, DamageSource source, float amount) {
                return inner.onHurt(s, level, source, amount);
            }
        };
    }

    /** Mahoraga's adaptation behaviour, looked up by reflection; other forms get none. */
    private static Shikigami.@Nullable Behavior behaviour(ShikigamiKind k) {
        if (k != ShikigamiKind.MAHORAGA) return null;
        try {
            // The behaviour is looked up by name; if it cannot be found or built, the form is worn
            // without adaptation instead of failing.
            Class<?> c = Class.forName("com.melberel.jjk.technique.tenshadows.TenShadowsTechnique$MahoragaBehavior");
            var ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return (Shikigami.Behavior) ctor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            JJK.LOGGER.warn("[Morph] Mahoraga's adaptation behaviour not found: {}", e.toString());
            return null;
        }
    }

    public static final String PREFIX = "morph/";

    /** replaces OUR modifier with this id by a transient one. */
    private static void mod(ServerPlayer p, Holder<Attribute> attr, Identifier id, double amount,
                            AttributeModifier.Operation op) {
        AttributeInstance inst = p.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    // ============================================================
    // Stop
    // ============================================================

    public static boolean off(ServerPlayer p) {
        State st = ACTIVE.remove(p.getUUID());
        CompoundTag saved = p.getPersistentData().getCompound(OWN).orElse(null);
        // We remove OUR modifiers BY PREFIX, not by stored id: survives a reload.
        for (var attr : List.of(Attributes.SCALE, Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE,
                Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS, Attributes.MOVEMENT_SPEED, Attributes.STEP_HEIGHT)) {
            AttributeInstance inst = p.getAttribute(attr);
            if (inst == null) continue;
            // The modifiers are copied first because they are removed while iterating.
            for (AttributeModifier m : List.copyOf(inst.getModifiers()))
                if (m.id().getNamespace().equals("jjk") && m.id().getPath().startsWith(PREFIX))
                    inst.removeModifier(m.id());
        }
        if (saved != null) {
            p.getPersistentData().remove(OWN);
            // At this point the attachment still holds the worn form's data set up by formData.
            SorcererData worn = SorcererManager.data(p); // the one formData set up
            SorcererData mine = SorcererData.fromTag(saved.getCompoundOrEmpty("data"));
            // The age is floored at 10, matching formData, and taken from the worn data so that
            // time spent morphed is not lost.
            mine.age = Math.max(10, worn.age); // keeps the age reached while morphed
            swapData(p, worn, mine); // restores the player's own sorcerer data
            // A dead player is left at zero health; the saved health is clamped between 1 and the
            // restored maximum.
            if (p.isAlive())
                p.setHealth(Math.max(1f, Math.min(p.getMaxHealth(), saved.getFloatOr("hp", p.getMaxHealth()))));
        }
        // Without a live State, for instance after a reload, the flight flag stored with the saved
        // data decides instead.
        boolean flight = st != null ? st.flight : saved != null && saved.getBooleanOr("flight", false);
        // Creative and spectator players keep their flight.
        if (flight && !p.isCreative() && !p.isSpectator()) {
            p.getAbilities().mayfly = false;
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
        // Without a live State there is no puppet to discard and the invisibility is left for
        // onLogin to handle.
        if (st == null) return saved != null; // no live state: only the saved data was restored
        p.setInvisible(false);
        // The form's larger maximum health has just been removed, so current health is clamped to
        // the restored maximum.
        if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());
        Entity puppet = p.level().getEntity(st.puppet);
        if (puppet != null) {
            // puff of smoke where the puppet was, then it is removed
            if (p.level() instanceof ServerLevel sl)
                Fx.spawn(sl, ParticleTypes.SQUID_INK, puppet.position().add(0, puppet.getBbHeight() * 0.5, 0), 30, 0.5, 0.05);
            puppet.discard();
        }
        return true;
    }

    // ============================================================
    // Puppet: every tick, the player's position -> puppet
    // ============================================================

    @Nullable
    private static Mob puppetOf(ServerPlayer p) {
        State st = ACTIVE.get(p.getUUID());
        if (st == null) return null;
        return p.level().getEntity(st.puppet) instanceof Mob m && m.isAlive() ? m : null;
    }

    /** Discards a cursed-spirit puppet that no longer belongs to a morphed owner. */
    static void puppetTick(CursedSpirit cs) {
        LivingEntity owner = cs.ownerEntity();
        // A puppet is discarded when its owner is not a morphed player or the owner's live puppet
        // is another entity; the first five ticks are spared so a fresh puppet survives until it
        // is recorded.
        if (!(owner instanceof ServerPlayer p) || !isMorphed(p)
                || !cs.getUUID().equals(ACTIVE.get(p.getUUID()).puppet))
            if (cs.tickCount > 5) cs.discard();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Guard.accept("Morph.onPlayerTick", event, Morph::onPlayerTickBody);
    }

    private static void onPlayerTickBody(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State st = ACTIVE.get(p.getUUID());
        if (st == null) return;
        if (st.specialCooldown > 0) st.specialCooldown--;

        // Armour and toughness are re-fitted every ten ticks.
        if (p.tickCount % 10 == 0) {
            Identifier id = JJK.id(PREFIX + st.form);
            fit(p, Attributes.ARMOR, id, st.armor);
            fit(p, Attributes.ARMOR_TOUGHNESS, id, st.tough);
        }

        Mob puppet = puppetOf(p);
        if (puppet == null || puppet.level() != p.level()) {
            // puppet gone or in another level: re-morph into the same form
            if (p.tickCount % 10 == 0) {
                String form = st.form;
                // off must run first: it restores the saved sorcerer data and clears the prefixed
                // modifiers, so morph saves the player's own data again and not the worn form's.
                off(p);
                morph(p, form);
            }
            return;
        }
        // mirror player -> puppet, facing where the player looks
        puppet.snapTo(p.getX(), p.getY(), p.getZ(), p.getYHeadRot(), p.getXRot());
        puppet.setDeltaMovement(Vec3.ZERO);
        puppet.setYHeadRot(p.getYHeadRot());
        puppet.yBodyRot = p.getYHeadRot();
        puppet.yBodyRotO = p.getYHeadRot();
        if (puppet.getNavigation() != null) puppet.getNavigation().stop();
        puppet.setOnGround(p.onGround());
        puppet.setTarget(null);
        puppet.setSprinting(p.isSprinting());
        // the shikigami's lifetime is kept at 0 while worn
        if (puppet instanceof Shikigami s) s.setLifetime(0);
        puppet.clearFire();
    }

    /** While morphed: the puppet plays its attack, and the form's melee effect follows a tick later. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !(event.getTarget() instanceof LivingEntity target)) return;
        Mob puppet = puppetOf(p);
        if (puppet == null) return;
        if (target == puppet) {
            // the puppet stands where the player is: hitting it is cancelled.
            event.setCanceled(true);
            return;
        }
        ServerLevel level = p.level();
        // The melee effect is deferred one tick and skipped if the target or the puppet is gone by then.
        if (puppet instanceof GeoEntity g) g.triggerAnim("action", "attack");
        // One tick later the target or the puppet may already be gone; the hit is then skipped.
        Scheduler.later(1, () -> {
            if (!target.isAlive() || !puppet.isAlive()) return;
            if (puppet instanceof CursedSpirit cs) SpiritAbilities.onMeleeHit(cs, target, level);
            else if (puppet instanceof Shikigami s) s.behavior().onAttack(s, level, target);
        });
    }

    /** Swapping hands while morphed is cancelled and triggers the form's special when off cooldown. */
    @SubscribeEvent
    public static void onSwap(LivingSwapItemsEvent.Hands event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State st = ACTIVE.get(p.getUUID());
        Mob puppet = puppetOf(p);
        if (st == null || puppet == null) return;
        event.setCanceled(true);
        // The hand swap is still cancelled while on cooldown; only the special is withheld.
        if (st.specialCooldown > 0) return; // nothing happens while on cooldown
        special(p, st, puppet);
    }

    /** Triggers the form's special while morphed, without checking the cooldown. */
    public static void special(ServerPlayer p) {
        State st = ACTIVE.get(p.getUUID());
        Mob puppet = puppetOf(p);
        if (st != null && puppet != null) special(p, st, puppet);
    }

    /** The form's special: a cursed spirit's own ability, or a shikigami's close-range blast. */
    private static void special(ServerPlayer p, State st, Mob puppet) {
        ServerLevel level = p.level();
        LivingEntity target = Aim.entity(p, 24, 1);
        // An aim that lands on the puppet is dropped, since the puppet stands where the player is.
        if (target == puppet) target = null; // the puppet is ourselves
        if (puppet instanceof CursedSpirit cs) {
            if (target == null) target = dummyTarget(p); // nothing aimed at: target a point ahead
            int cd = cs.kind().special == SpiritKind.Special.NONE ? 0 : SpiritAbilities.use(cs, target, level);
            // A result of zero or less, including a form with no special, still plays the
            // animation and uses a cooldown of 20 ticks.
            if (cd <= 0) {
                cs.triggerAnim("action", "special");
                cd = 20;
            }
            if (cs.dashTicks > 0) {
                // the spirit's dash moves the player instead
                Vec3 dir = cs.dashDir;
                Aim.push(p, new Vec3(dir.x * 1.6, 0.15, dir.z * 1.6));
                cs.dashTicks = 0;
            } else if (cs.getDeltaMovement().lengthSqr() > 0.05)
                Aim.push(p, cs.getDeltaMovement());
            cs.setDeltaMovement(Vec3.ZERO);
            // The cooldown is clamped to 10 to 60 ticks.
            st.specialCooldown = Math.max(10, Math.min(cd, 60));
            // A dummy made for this special is discarded once it has been used.
            if (target.entityTags().contains("jjk_morph_dummy")) target.discard();
        } else if (puppet instanceof Shikigami s) {
            // shikigami: hurt and knock back all non-allied entities around, for 1.5x its attack damage.
            s.playSpecial();
            float dmg = (float) s.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.5f;
            for (LivingEntity e : Aim.around(level, p.position(), 3.5 + s.getBbWidth(), p))
                if (e != s && !Aim.isAlly(e, p)) {
                    Aim.hurt(e, p.damageSources().playerAttack(p), dmg);
                    Aim.knockFrom(e, p.position(), 1.4, 0.5);
                }
            Fx.dustWave(level, p.position(), 4f + s.getBbWidth(), 18);
            Fx.sound(level, p.position(), SoundEvents.WARDEN_ATTACK_IMPACT, 1.6f, 0.7f);
            st.specialCooldown = 40;
        }
    }

    /** Invisible, tagged armor stand 8 blocks ahead of the player, used as target when nothing is aimed at. */
    private static LivingEntity dummyTarget(ServerPlayer p) {
        ArmorStand stand = EntityTypes.ARMOR_STAND.create(p.level(), EntitySpawnReason.COMMAND);
        // The look direction is flattened to the horizontal before it is scaled, so the point is 8
        // blocks ahead at the player's height.
        Vec3 at = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(8));
        stand.snapTo(at.x, p.getY(), at.z, 0, 0);
        stand.setInvisible(true);
        stand.addTag("jjk_morph_dummy");
        return stand;
    }

    // ============================================================
    // Toughness, death, logout, login
    // ============================================================

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Guard.accept("Morph.onIncomingDamage", event, Morph::onIncomingDamageBody);
    }

    private static void onIncomingDamageBody(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State st = ACTIVE.get(p.getUUID());
        Mob puppet = puppetOf(p);
        if (st == null || puppet == null) return;

        // damage is divided by the form's toughness unless it bypasses invulnerability
        if (!event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setAmount(event.getAmount() / st.toughness);
        }
        // a shikigami form's behaviour may then adjust it
        if (puppet instanceof Shikigami s) {
            // The shikigami's behaviour sees the amount already divided by the toughness.
            float out = s.behavior().onHurt(s, p.level(), event.getSource(), event.getAmount());
            event.setAmount(out);
        }
    }

    /** Death in form ends the morph. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        Guard.accept("Morph.onDeath", event, Morph::onDeathBody);
    }

    private static void onDeathBody(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) off(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) off(p);
    }

    /** On login, any leftover morph is reverted and invisibility not from an effect is cleared. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // A morph saved under OWN from an earlier session is reverted on login.
        off(p);
        // Invisibility from the invisibility effect is kept; any other invisibility is taken to be
        // left over from a morph.
        if (p.isInvisible() && !p.hasEffect(MobEffects.INVISIBILITY)) p.setInvisible(false);
    }
}
