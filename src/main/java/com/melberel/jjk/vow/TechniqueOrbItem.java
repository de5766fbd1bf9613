/*
 * Dual-mode item that switches behaviour on whether its SEALED list of technique ids is empty. An
 * empty orb is held for POUR_TICKS, and finishUsingItem then calls pourOne to take one technique,
 * or Heavenly Restriction, out of the player and return a filled orb. A filled orb is eaten over
 * EAT_TICKS and grants its ids through Vows.grantTechniques, or through eatHeavenly for the
 * HEAVENLY sentinel. canUse runs when use starts and again when it finishes, because the player's
 * data may change during the hold. dropChance and onDeath decide whether a slain foe yields a
 * fresh empty orb and who receives it.
 */
package com.melberel.jjk.vow;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.entity.KillCredit;
import com.melberel.jjk.entity.boss.Ouroboros;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.npc.NpcScripts;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.item.FingerAftermath;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.Awakening;
import com.melberel.jjk.sorcerer.GradeBody;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.TechniqueRoll;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * The Technique Orb. An empty orb is filled by pouring a technique (or Heavenly Restriction) out of
 * its user; a filled orb keeps a list of technique ids in the {@link ModItems#SEALED} component and
 * grants them when eaten, as long as they fit the technique cap. Strong foes may drop empty orbs.
 */
public class TechniqueOrbItem extends Item {
    /**
     * Durations in ticks; at the standard 20 ticks per second these are 3 and 2 seconds.
     */
    private static final int POUR_TICKS = 60;
    private static final int EAT_TICKS = 40;
    /** Sentinel technique id: this orb holds Heavenly Restriction. */
    public static final String HEAVENLY = "heavenly";

    public TechniqueOrbItem(Properties properties) { super(properties); }

    /** The stored technique ids; empty for an empty orb. */
    public static List<String> stored(ItemStack s) {
        List<String> out = new ArrayList<>();
        CompoundTag t = s.get(ModItems.SEALED.get());
        if (t == null) return out;
        ListTag l = t.getListOrEmpty("techniques");
        // Entries that are not strings, or are blank, read as "" and are skipped.
        for (int i = 0; i < l.size(); i++) if (!l.getStringOr(i, "").isEmpty()) out.add(l.getStringOr(i, ""));
        return out;
    }

    /**
     * Writes the ids in the given order; an empty list yields an orb that stored() reads back as
     * empty, so it acts as an empty orb.
     */
    public static ItemStack filled(List<String> ids) {
        ItemStack s = new ItemStack(VowItems.TECHNIQUE_ORB.get());
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        for (String id : ids) l.add(StringTag.valueOf(id));
        t.put("techniques", l);
        s.set(ModItems.SEALED.get(), t);
        return s;
    }

    public static int color(ItemStack s) {
        List<String> ids = stored(s);
        // Heavenly anywhere in the list wins; otherwise the first id's technique colour is used,
        // and empty or unknown ids fall back to purple.
        if (ids.contains(HEAVENLY)) return 0xC8C8C8;
        CursedTechnique t = ids.isEmpty() ? null : TechniqueRegistry.get(ids.getFirst());
        return t == null ? 0x6A5A80 : t.color();
    }

    /** Pouring needs an awakened user with something to give; the heavenly orb needs a user with no
     *  techniques; a technique orb must add at least one new technique within the cap. */
    private static boolean canUse(ServerPlayer p, ItemStack s) {
        SorcererData d = SorcererManager.data(p);
        List<String> ids = stored(s);
        if (ids.isEmpty()) return d.awakened() && (d.hasTechnique() || d.heavenly());
        // The heavenly orb needs a user who is neither heavenly nor holding any technique ids.
        if (ids.contains(HEAVENLY)) return !d.heavenly() && d.techniqueIds().isEmpty();
        if (d.heavenly()) return false;
        List<String> after = new ArrayList<>(d.techniqueIds());
        boolean any = false;
        // Unregistered ids and ids already held add nothing; at least one real addition is
        // required.
        for (String id : ids) if (TechniqueRegistry.get(id) != null && !after.contains(id)) {
            after.add(id);
            any = true;
        }
        // The limit is the larger of the cap and the current count, so someone already above the
        // cap may still eat as long as the counted total does not rise. With cap 2 and a current
        // count of 3, a result counting 3 passes and 4 fails.
        return any && TechniqueRoll.counted(after) <= Math.max(TechniqueRoll.cap(),
                TechniqueRoll.counted(d.techniqueIds()));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Checked only on the server; there a failure plays a dull chime and the hold never
        // starts.
        if (player instanceof ServerPlayer sp && !canUse(sp, stack)) {
            Fx.sound(sp.level(), sp.position(), SoundEvents.AMETHYST_BLOCK_HIT, 0.8f, 0.5f);
            return InteractionResult.FAIL;
        }
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return stored(stack).isEmpty() ? POUR_TICKS : EAT_TICKS;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return stored(stack).isEmpty() ? ItemUseAnimation.BOW : ItemUseAnimation.EAT;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int ticksRemaining) {
        if (!(level instanceof ServerLevel sl)) return;
        boolean pour = stored(stack).isEmpty();
        // Ticks elapsed since the hold began.
        int e = getUseDuration(stack, entity) - ticksRemaining;
        // The orb sits just in front of and below the eyes.
        Vec3 look = entity.getLookAngle();
        Vec3 hand = entity.getEyePosition().add(look.scale(0.6)).add(0, -0.3, 0);
        if (pour) {
            SorcererData d = entity instanceof Player p ? SorcererManager.data(p) : null;
            int c = d == null ? 0x9B4DFF : d.color();
            // The interval shrinks as the pour goes on: 6 ticks for e 0–11, 4 at e = 24, and 2
            // from e = 48, so the strands come faster near the end.
            if (e % Math.max(2, 6 - e / 12) == 0)
                Fx.line(sl, Fx.dust(c, 0.9f), entity.position().add(0, 1, 0), hand, 6, 0.01f);
            // The glow radius grows from 0.3 to 0.8 by e = 60.
            if (e % 10 == 0) Fx.glow(sl, hand, c, 0.3f + e / 120f, 8);
            // The pitch rises from 0.5 toward 1.5 across the pour.
            if (e % 8 == 0) Fx.sound(sl, hand, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f,
                    0.5f + (float) e / POUR_TICKS);
            // A glyph ring at the feet for the length of the pour.
            if (e == 1) Fx.glyphs(sl, entity.position().add(0, 0.05, 0), c, 1.3, 10, POUR_TICKS);
        } else {
            if (e % 4 == 0) {
                Fx.sound(sl, entity.position(), SoundEvents.GENERIC_EAT, 0.6f, 0.8f + sl.getRandom().nextFloat() * 0.3f);
                Fx.spawn(sl, new ItemParticleOption(ParticleTypes.ITEM, this), hand, 4, 0.08, 0.05);
            }
            if (e % 6 == 0) Fx.embers(sl, hand, color(stack), 2, 0.15);
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Checked again, since the player's data may have changed during the hold; a failure
        // returns the stack untouched.
        if (!(entity instanceof ServerPlayer p) || !canUse(p, stack)) return stack;
        ServerLevel sl = p.level();
        Vec3 at = p.position().add(0, 1, 0);
        List<String> ids = stored(stack);
        if (ids.isEmpty()) {
            // Colour and finger count are read before pourOne, which can unawaken the player and
            // change this data.
            int color = SorcererManager.data(p).color();
            int fingers = SorcererManager.data(p).fingers();
            List<String> taken = pourOne(p);
            JJK.LOGGER.info("[Vows] {} poured {} into a Technique Orb ({} fingers before)",
                    p.getName().getString(), taken, fingers);
            Fx.flash(sl, p.getEyePosition().add(p.getLookAngle().scale(0.6)), color, 1.2f, 10);
            Fx.burst(sl, Fx.dust(color, 1.2f), at, 40, 0.3f);
            Fx.sound(sl, p.position(), SoundEvents.BEACON_DEACTIVATE, 1f, 0.6f);
            Fx.sound(sl, p.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 0.5f);
            Fx.rumble(p, 40, 15);
            ItemStack full = filled(taken);
            // A single orb is replaced outright; from a larger stack one is removed and the filled
            // orb goes to the inventory, or drops at the player if the inventory is full.
            if (stack.getCount() <= 1) return full;
            stack.shrink(1);
            if (!p.getInventory().add(full)) p.drop(full, false, net.minecraft.util.Prediction.SERVER_ONLY);
            return stack;
        }
        if (ids.contains(HEAVENLY)) return eatHeavenly(p, stack);
        List<String> added = Vows.grantTechniques(p, ids);
        // Only consumed when something was actually granted.
        if (added.isEmpty()) return stack; // nothing was granted
        stack.consume(1, p);
        JJK.LOGGER.info("[Vows] {} ate a Technique Orb: gained {}", p.getName().getString(), added);
        SorcererData d = SorcererManager.data(p);
        // The first granted id picks the effect colour and the technique shown in the reveal.
        CursedTechnique gained = TechniqueRegistry.get(added.getFirst());
        int color = gained == null ? d.color() : gained.color();
        Fx.shockwave(sl, p.position().add(0, 0.1, 0), Fx.UP, color, 5.0, 14);
        Fx.glow(sl, at, color, 1.3f, 12);
        Fx.embers(sl, p.position().add(0, 0.4, 0), color, 16, 1.3);
        Fx.aura(p, color, 50, 0.8f);
        Fx.sound(sl, p.position(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 1f, 0.6f);
        Fx.sound(sl, p.position(), SoundEvents.BEACON_ACTIVATE, 0.6f, 0.7f);
        // Reveal the new technique, listing the ones already held alongside it.
        List<Component> others = new ArrayList<>();
        // Read after the grant, so the newly added ids are filtered back out.
        for (CursedTechnique t : d.techniques()) if (!added.contains(t.id())) others.add(t.nameComponent());
        // The reveal is skipped when the first id is unregistered or the player is not awakened.
        if (gained != null && d.awakened())
            FingerAftermath.reveal(p, Component.translatable("jjk.reveal.technique"), gained.nameComponent(),
                    others.isEmpty() ? Component.empty() : Component.translatable("jjk.reveal.alongside",
                            ComponentUtils.formatList(others, Component.literal(" & "))), color);
        return stack;
    }

    /** One random technique spills out; the last spill takes Awakening with it. Returns the pour. */
    public static List<String> pourOne(ServerPlayer p) {
        SorcererData d = SorcererManager.data(p);
        // A heavenly user gives up the HEAVENLY sentinel and their awakening.
        if (d.heavenly()) {
            Awakening.unawaken(p); // heavenly rides alone
            return List.of(HEAVENLY);
        }
        List<String> have = new ArrayList<>();
        // Only registered ids count toward the choice below.
        for (String id : d.techniqueIds()) if (TechniqueRegistry.get(id) != null) have.add(id);
        // With one technique or none left, everything is stripped and the player is unawakened.
        if (have.size() <= 1) {
            List<String> taken = Vows.stripTechnique(p, true);
            Awakening.unawaken(p);
            return taken;
        }
        // A uniformly random pick among the registered ids.
        String id = have.get(p.getRandom().nextInt(have.size()));
        CursedTechnique t = TechniqueRegistry.get(id);
        // Toggles, casts, the technique's onLost hook and any owned domain are all handled before
        // the list changes.
        Casting.clearToggles(p, d);
        Casting.stopAll(p, d);
        if (t != null) t.onLost(p, d);
        DomainManager.onOwnerGone(p);
        List<String> rest = new ArrayList<>(d.techniqueIds());
        // Removes only the first occurrence of the id.
        rest.remove(id);
        d.setTechniques(rest);
        d.extra().remove("r7_prev_roll");
        d.markExtraChanged();
        d.fillEmptySlots();
        GradeBody.apply(p, d);
        // CE is clamped in case the maximum fell after GradeBody.apply.
        if (d.ce() > d.maxCe()) d.setCe(d.maxCe());
        SorcererManager.sync(p);
        return List.of(id);
    }

    /** Eating the heavenly orb: re-awakens the player with Heavenly Restriction, keeping their
     *  known traits. */
    private static ItemStack eatHeavenly(ServerPlayer p, ItemStack stack) {
        SorcererData d = SorcererManager.data(p);
        List<Trait> traits = new ArrayList<>();
        // Only trait ids that Trait.byId resolves are carried over.
        for (String t : d.traits()) if (Trait.byId(t) != null) traits.add(Trait.byId(t));
        // The empty list means no technique comes with the re-awakening.
        Awakening.grant(p, new ArrayList<>(), true, traits);
        stack.consume(1, p);
        JJK.LOGGER.info("[Vows] {} ate a Technique Orb: gained Heavenly Restriction", p.getName().getString());
        Fx.sound(p.level(), p.position(), SoundEvents.RESPAWN_ANCHOR_CHARGE, 1f, 0.6f);
        return stack;
    }

    @Override
    public Component getName(ItemStack stack) {
        List<String> ids = stored(stack);
        if (ids.isEmpty()) return super.getName(stack);
        List<Component> names = new ArrayList<>();
        for (String id : ids) {
            CursedTechnique t = TechniqueRegistry.get(id);
            // An unregistered id shows as its raw id text.
            names.add(id.equals(HEAVENLY) ? Component.translatable("jjk.heavenly_restriction")
                    : t == null ? Component.literal(id) : t.nameComponent());
        }
        return Component.translatable("item.jjk.technique_orb.filled",
                ComponentUtils.formatList(names, Component.literal(" & ")));
    }

    @Override
    public boolean isFoil(ItemStack stack) { return !stored(stack).isEmpty(); }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                TooltipDisplay display, Consumer<Component> builder, TooltipFlag flag) {
        List<String> ids = stored(stack);
        if (ids.isEmpty()) builder.accept(Component.translatable("item.jjk.technique_orb.empty").withStyle(ChatFormatting.GRAY));
        else builder.accept(Component.translatable("item.jjk.technique_orb.holds").withColor(color(stack)));
    }

    /** Chance a slain {@code dead} yields an orb: unowned boss-tier spirits, outbreak bosses, and an
     *  Ouroboros that was neither owned nor captured. */
    static double dropChance(LivingEntity dead) {
        try {
            if (dead instanceof Ouroboros o)
                return !o.owned() && !o.wasCaptured() ? Config.ORB_END_BOSS.get() : 0;
            // Anything other than a CursedSpirit, or an owned spirit, a puppet or a clone, gets no
            // drop.
            if (!(dead instanceof CursedSpirit cs) || cs.isOwned() || cs.isPuppet() || NpcScripts.isClone(cs)) return 0;
            // Outbreak is tested before boss, so a spirit that is both uses the raid-boss chance.
            if (cs.kind().isOutbreak()) return Config.ORB_RAID_BOSS.get();
            if (cs.kind().isBoss()) return Config.ORB_SPECIAL_GRADE.get();
        } catch (IllegalStateException notLoaded) { /* config not loaded yet */ }
        return 0;
    }

    /** Death roll at LivingDeathEvent: on success an orb goes to the killer's inventory (or the floor). */
    static void onDeath(LivingDeathEvent e) {
        LivingEntity dead = e.getEntity();
        if (!(dead.level() instanceof ServerLevel sl)) return;
        double chance = dropChance(dead);
        // A chance at or below 0 never drops and 1 or more always drops; otherwise a drop needs
        // nextDouble() < chance, so at 0.25 a roll of 0.3 gives nothing.
        if (chance <= 0 || chance < 1 && sl.getRandom().nextDouble() >= chance) return;
        ItemStack orb = new ItemStack(VowItems.TECHNIQUE_ORB.get());
        ServerPlayer killer = KillCredit.player(e.getSource());
        if (killer == null) {
            // No credited killer: fall back to the nearest non-spectator player within 96 blocks.
            Player near = sl.getNearestPlayer(dead, 96);
            killer = near instanceof ServerPlayer sp && !sp.isSpectator() ? sp : null;
        }
        if (killer != null) {
            if (!killer.getInventory().add(orb)) killer.drop(orb, false, net.minecraft.util.Prediction.SERVER_ONLY);
            Fx.sound(sl, killer.position(), SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 0.5f);
            Fx.glow(sl, killer.position().add(0, 1, 0), 0x6A5A80, 0.8f, 10);
        } else {
            // No player at all: the orb appears where the foe died.
            dead.spawnAtLocation(sl, orb);
        }
        JJK.LOGGER.info("[Vows] {} slain (orb chance {}): Technique Orb to {}",
                dead.getName().getString(), chance, killer == null ? "the ground" : killer.getName().getString());
    }
}
