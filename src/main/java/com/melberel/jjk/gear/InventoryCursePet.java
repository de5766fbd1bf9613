/*
 * A GeckoLib-animated mob that stands in for a tossed Inventory Curse item and can later become an
 * item again. onToss cancels the toss and spawns the pet, carrying a copy of the stack, its bond
 * owner and its dye. mobInteract handles soap, dyes, taming with a finger and the bearer's
 * sneak-use recall, while hurtServer sends a hurt pet home through returnHome. The shared state is
 * the `curse` stack, the `owner` UUID and the synced DYE string. Recall, returnHome and death loot
 * each rebuild an item from them. Whether an owner is set decides which goals run and whether the
 * mob may despawn.
 */
package com.melberel.jjk.gear;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.melberel.jjk.JJK;
import com.melberel.jjk.econ.ProgItems;
import com.melberel.jjk.econ.SoapItem;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModItems;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The Inventory Curse as a pet. Tossing the item lets it loose: it follows its
 * bearer and returns into the item when the bearer sneak-uses it.
 */
public class InventoryCursePet extends PathfinderMob implements GeoEntity {

    /**
     * Looped by the "main" controller, which picks WALK while moving and IDLE otherwise.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("walk");

    /**
     * GeckoLib per-entity animation cache, handed back by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Synced: "" = base dark shadow; otherwise a {@link DyeColor} serialized name. */
    private static final EntityDataAccessor<String> DYE =
            SynchedEntityData.defineId(InventoryCursePet.class, EntityDataSerializers.STRING);

    /** A fed finger tames a wild curse one time in this many. */
    static final int TAME_ONE_IN = 3;

    /** The bound item (bearer, bag and dye). Empty until tossed by a player. */
    private ItemStack curse = ItemStack.EMPTY;
    /** Bearer UUID once it has imprinted; null = wild. */
    @Nullable
    private UUID owner;

    public InventoryCursePet(EntityType<? extends InventoryCursePet> type, Level level) {
        super(type, level);
    }

    /**
     * High health and armour make the pet hard to kill. TEMPT_RANGE sets how far away the finger
     * TemptGoal notices a player.
     */
    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 250.0)
                .add(Attributes.ARMOR, 16.0)
                .add(Attributes.ARMOR_TOUGHNESS, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.TEMPT_RANGE, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts as the base shadow until onToss or a save load sets a dye.
        builder.define(DYE, "");
    }

    /** Current dye serialized name, or "" for the base dark shadow. */
    public String dye() {
        // Read from synced entity data, so client and server see the same value.
        return entityData.get(DYE);
    }

    void setDye(@Nullable String dye) {
        // Both null and purple are stored as "", so purple shows as the base shadow. The bound
        // item, when one is held, receives the argument unchanged.
        entityData.set(DYE, dye == null || dye.equals(DyeColor.PURPLE.getSerializedName()) ? "" : dye);
        if (!curse.isEmpty()) CurseBond.setDye(curse, dye);
    }

    @Override
    protected void registerGoals() {
        // FollowOwner at priority 1 claims MOVE and LOOK, so it preempts the later movement and
        // look goals while it runs.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new FollowOwner());
        // Tempting only applies to wild curses; once an owner is set, canUse is always false.
        goalSelector.addGoal(2, new TemptGoal(this, 0.6, s -> s.is(ModItems.SUKUNA_FINGER.get()), true) {
            @Override public boolean canUse() { return isWild() && super.canUse(); }
        });
        // a wild curse shies from players unless they hold a finger
        goalSelector.addGoal(3, new AvoidEntityGoal<>(this, Player.class, 10.0F, 0.9, 1.35,
                e -> isWild() && e instanceof Player pl && !pl.isSpectator() && !pl.isCreative()
                        && !pl.isHolding(ModItems.SUKUNA_FINGER.get())));
        // Not gated on wildness, so tamed pets still watch nearby players.
        goalSelector.addGoal(2, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(3, new RandomLookAroundGoal(this));
        // Only wild curses wander; a tamed one stays put unless FollowOwner moves it.
        goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.6) {
            @Override public boolean canUse() { return isWild() && super.canUse(); }
        });
    }

    public boolean isWild() {
        return owner == null;
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        return isWild(); // only wild curses despawn
    }

    @Nullable
    public Player ownerPlayer() {
        // Null when there is no owner or the owner is not among this level's players, for example
        // offline or in another dimension.
        return owner == null ? null : level().getPlayerByUUID(owner);
    }

    /**
     * Server side: a tossed Inventory Curse item turns into the pet.
     */
    public static void onToss(ItemTossEvent event) {
        ItemEntity it = event.getEntity();
        if (!it.getItem().is(Gear.INVENTORY_CURSE.get())) return;
        if (!(it.level() instanceof ServerLevel level)) return;
        // Create runs before the event is cancelled, so a failed create lets the item drop
        // normally.
        InventoryCursePet pet = TechniquePets.INVENTORY_CURSE.get().create(level, EntitySpawnReason.TRIGGERED);
        if (pet == null) return;
        event.setCanceled(true); // the curse comes out as a body, not a falling item
        // The pet keeps its own copy, independent of the tossed ItemEntity.
        pet.curse = it.getItem().copy();
        UUID bound = CurseBond.owner(pet.curse);
        // An existing bond wins; otherwise the tossing player becomes the owner, and the copy is
        // bound to them.
        pet.owner = bound != null ? bound : event.getPlayer().getUUID();
        if (bound == null) CurseBond.bind(pet.curse, event.getPlayer());
        String dye = CurseBond.dye(pet.curse);
        // Set directly instead of through setDye, so the dye is neither converted nor written back
        // to the item.
        pet.entityData.set(DYE, dye == null ? "" : dye);
        pet.setPersistenceRequired(); // bound curses never despawn
        // Placed where the item would have been, facing the thrower's yaw with zero pitch.
        pet.snapTo(it.getX(), it.getY(), it.getZ(), event.getPlayer().getYRot(), 0);
        level.addFreshEntity(pet);
        Fx.spawn(level, ParticleTypes.SQUID_INK, pet.position().add(0, 0.4, 0), 12, 0.4, 0.03);
        Fx.sound(level, pet.position(), SoundEvents.SLIME_SQUISH, 1f, 0.6f);
        pet.triggerAnim("action", "happy");
        JJK.devLog("[CursePet] {} let the Inventory Curse loose", event.getPlayer().getName().getString());
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // soap cleans the shadow back to its dark base
        if (held.is(ProgItems.SOAP.get()) && !dye().isEmpty() && level() instanceof ServerLevel level) {
            setDye(null);
            SoapItem.lather(level, this);
            // Damages the soap in whichever hand was used.
            held.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND
                    ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            return InteractionResult.SUCCESS_SERVER;
        }
        // a dye tints the curse
        if (held.getItem() instanceof DyeItem
                && level() instanceof ServerLevel serverLevel) {
            DyeColor c = held.get(DataComponents.DYE);
            // A dye item without a DYE component gets vanilla handling.
            if (c == null) return super.mobInteract(player, hand);
            setDye(c.getSerializedName());
            held.consume(1, player);
            Fx.spawn(serverLevel, ParticleTypes.SQUID_INK, position().add(0, 0.5, 0), 6, 0.3, 0.02);
            Fx.sound(serverLevel, position(), SoundEvents.DYE_USE, 1f, 1f);
            triggerAnim("action", "happy");
            return InteractionResult.SUCCESS_SERVER;
        }
        // a Sukuna finger may tame a wild curse
        if (isWild() && held.is(ModItems.SUKUNA_FINGER.get())) {
            if (level() instanceof ServerLevel serverLevel) {
                held.consume(1, player);
                Fx.sound(serverLevel, position(), SoundEvents.GENERIC_EAT.value(), 1f, 0.7f);
                triggerAnim("action", "open");
                // nextInt(3) yields 0, 1 or 2 and only 0 tames, so each finger has a one-in-three
                // chance. The finger is consumed either way.
                if (getRandom().nextInt(TAME_ONE_IN) == 0) tame(player);
                else Fx.spawn(serverLevel, ParticleTypes.SMOKE, position().add(0, 0.6, 0), 7, 0.25, 0.02);
            }
            // SUCCESS on both sides, so the client also treats the click as handled.
            return InteractionResult.SUCCESS;
        }
        // the bearer sneak-uses the curse to take it back as an item
        if (hand == InteractionHand.MAIN_HAND && player.isSecondaryUseActive()
                && owner != null && owner.equals(player.getUUID())) {
            if (level() instanceof ServerLevel serverLevel && player instanceof ServerPlayer sp) {
                // A pet that never held a stack, such as a tamed wild one, yields a fresh
                // Inventory Curse.
                ItemStack back = curse.isEmpty() ? new ItemStack(Gear.INVENTORY_CURSE.get()) : curse.copy();
                CurseBond.bind(back, sp);
                String dye = dye();
                // The "" base shadow is passed to the item as null.
                CurseBond.setDye(back, dye.isEmpty() ? null : dye);
                // With a full inventory, the item is dropped at the player instead.
                if (!sp.getInventory().add(back)) sp.drop(back, false, Prediction.SERVER_ONLY);
                Fx.sound(serverLevel, position(), SoundEvents.SLIME_SQUISH_SMALL, 1f, 0.8f);
                Fx.spawn(serverLevel, ParticleTypes.SQUID_INK, position().add(0, 0.4, 0), 10, 0.3, 0.03);
                // Discarding rather than killing skips dropCustomDeathLoot, so the item is not
                // duplicated.
                discard();
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    public void tame(Player p) {
        // Setting owner flips isWild, which disables tempting, avoiding, strolling and despawning
        // and lets FollowOwner run.
        owner = p.getUUID();
        setPersistenceRequired();
        getNavigation().stop();
        if (level() instanceof ServerLevel level) {
            Fx.spawn(level, ParticleTypes.HEART, position().add(0, 0.8, 0), 5, 0.3, 0.02);
        }
        triggerAnim("action", "happy");
        JJK.devLog("[CursePet] {} tamed a wild Inventory Curse", p.getName().getString());
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Attacks by the owner are refused before any damage. A wild pet has a null owner, so
        // equals is false and it takes damage normally.
        if (source.getEntity() != null && source.getEntity().getUUID().equals(owner)) return false;
        boolean hurt = super.hurtServer(level, source, amount);
        // Only a hit that landed and left the pet alive, with the owner in the same level within
        // 48 blocks, sends it home; a lethal hit goes through death loot instead.
        if (hurt && isAlive() && ownerPlayer() instanceof ServerPlayer sp
                && sp.level() == level && distanceTo(sp) < 48.0F) {
            returnHome(sp); // a hurt curse flies back to a nearby bearer
        }
        return hurt;
    }

    /** Turns back into the bound item and flies home to the bearer. */
    public void returnHome(ServerPlayer sp) {
        // Rebuilds the item the same way as the sneak-use recall, bound to this player and
        // carrying the current dye.
        ItemStack back = curse.isEmpty() ? new ItemStack(Gear.INVENTORY_CURSE.get()) : curse.copy();
        CurseBond.bind(back, sp);
        String dye = dye();
        CurseBond.setDye(back, dye.isEmpty() ? null : dye);
        // flyHome receives the stack with a start point 0.4 above the pet.
        CurseBond.flyHome(
                sp, back, (ServerLevel) level(), position().add(0, 0.4, 0));
        // Discarded, so no death loot is dropped.
        discard();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // drop the item itself, unbound and emptied
        ItemStack self = curse.isEmpty() ? new ItemStack(Gear.INVENTORY_CURSE.get()) : curse.copy();
        // Unbound so that whoever picks it up can bind it anew.
        CurseBond.unbind(self);
        // Stripping the container keeps the contents from existing both inside the item and on the
        // ground.
        self.remove(DataComponents.CONTAINER); // the contents drop separately below
        spawnAtLocation(level, self);
        if (curse.isEmpty()) return; // no stored contents to drop
        // The stored contents are copied into a nine-slot list, and each non-empty slot is dropped
        // separately.
        NonNullList<ItemStack> list = NonNullList.withSize(9, ItemStack.EMPTY);
        curse.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .copyInto(list);
        for (ItemStack s : list) if (!s.isEmpty()) spawnAtLocation(level, s);
    }

    @Override
    public boolean isPushable() {
        // Other entities cannot shove the pet.
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only present values are written; readAdditionalSaveData supplies the empty defaults when
        // keys are missing.
        if (!curse.isEmpty()) output.store("curse", ItemStack.CODEC, curse);
        if (owner != null) output.putString("owner", owner.toString());
        if (!dye().isEmpty()) output.putString("dye", dye());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        curse = input.read("curse", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        String o = input.getStringOr("owner", "");
        // A malformed owner string leaves the curse wild instead of failing the load.
        try { owner = o.isEmpty() ? null : UUID.fromString(o); }
        catch (IllegalArgumentException e) { owner = null; }
        // Persistence is not necessarily saved with the pet, so a bound pet gets it again on load.
        if (owner != null) setPersistenceRequired(); // a bound curse never despawns
        // Written straight to synced data, so no item write-back happens during loading.
        entityData.set(DYE, input.getStringOr("dye", ""));
    }

    /** Bound curses follow their bearer, teleporting when left far behind. */
    final class FollowOwner extends Goal {

        /**
         * Ticks left until the next path request.
         */
        private int repath;

        FollowOwner() {
            // Claiming MOVE and LOOK blocks lower-priority goals that use them while following.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            Player p = ownerPlayer();
            // 9.0 is 3 squared, so following starts beyond 3 blocks.
            return p != null && !p.isSpectator() && distanceToSqr(p) > 9.0; // > 3 blocks
        }

        @Override
        public boolean canContinueToUse() {
            Player p = ownerPlayer();
            // 4.0 is 2 squared, so once started it keeps going until within 2 blocks. The gap
            // stops the goal from flickering on and off at one distance. Spectator owners are not
            // rechecked here.
            return p != null && distanceToSqr(p) > 4.0;
        }

        @Override
        public void tick() {
            Player p = ownerPlayer();
            if (p == null) return;
            getLookControl().setLookAt(p, 10.0F, getMaxHeadXRot());
            // 256.0 is 16 squared, so the pet teleports when more than 16 blocks behind.
            if (distanceToSqr(p) > 256.0) { // > 16 blocks away: teleport to the bearer
                teleportTo(p.getX(), p.getY(), p.getZ());
                getNavigation().stop();
                triggerAnim("action", "happy");
                return;
            }
            // After start sets repath to 0, the first tick decrements it to -1 and paths at once.
            // It then re-paths every 10 ticks at speed 1.2.
            if (--repath <= 0) {
                repath = 10;
                getNavigation().moveTo(p, 1.2);
            }
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Needed so the repath countdown counts real game ticks.
            return true;
        }

        @Override
        public void stop() {
            // Clears any remaining path so the pet halts once close enough.
            getNavigation().stop();
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 5-tick transition blends between walk and idle.
        controllers.add(new AnimationController<>("main", 5, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // Stops by default and only plays "open" or "happy" when triggerAnim names them.
        controllers.add(new AnimationController<>("action", 2, state -> PlayState.STOP)
                .triggerableAnim("open", RawAnimation.begin().thenPlay("open"))
                .triggerableAnim("happy", RawAnimation.begin().thenPlay("happy")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
