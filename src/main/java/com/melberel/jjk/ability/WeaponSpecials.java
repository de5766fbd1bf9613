/*
 * Turns a main-hand right-click with one of six special weapons into that weapon's move on the
 * server. Each move returns a cooldown in ticks, and use() applies it, or answers FAIL when the
 * value is zero. The spear throw is the stateful path. It summons an item display and drives it
 * tick by tick from a scheduled repeat. The per-user THROWING set and the thrown flag in the
 * stack's custom model data are shared with tidy, throwing and npcThrowSpear. finishThrow clears
 * both. Clients learn of whips and thrown spears through FxPayload packets sent to players within
 * 96 blocks.
 */
package com.melberel.jjk.ability;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Bespoke weapon specials — each natural weapon's move as its own thing: the
 * spear that leaves your hand and flies, the katana's soul-cut, the chain's
 * lash, the rope's bind, Playful Cloud's whirl and the Dragon Bone's release.
 */
public final class WeaponSpecials {

    /**
     * These hold the effect ids used by whip and throwSpear. Those methods pass 217 and 218 as
     * literals, so editing these constants alone does not change what is sent.
     */
    public static final int P_CHAIN_WHIP = 217;
    public static final int P_SPEAR_CHAIN = 218;

    private WeaponSpecials() {
    }

    /** Sends the chain-whip effect from the holder to the given end point to nearby clients. */
    public static void whip(LivingEntity holder, Vec3 end, boolean lash) {
        // Nothing is sent from the client side. The lash flag travels as the x component of the
        // second vector (1 or 0), and the holder's entity id lets clients anchor the chain start.
        if (holder.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersNear(level, null,
                    holder.getX(), holder.getY(), holder.getZ(), 96,
                    new FxPayload(217, ParticleTypes.CRIT, end,
                            new Vec3(lash ? 1 : 0, 0, 0), 0f, holder.getId(), 0f));
        }
    }

    /**
     * Each move returns a cooldown in ticks. A value of 0 or less means the move did not happen,
     * for example there was no target or the throw failed. That yields FAIL with no cooldown and
     * no swing. On the client nothing runs and SUCCESS is returned.
     */
    public static InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Off-hand use and stacks still on cooldown are rejected before any dispatch.
        if (hand != InteractionHand.MAIN_HAND || player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer sp) {
            int cooldown;
            if (stack.is(Gear.INVERTED_SPEAR.get())) {
                cooldown = throwSpear(serverLevel, sp, stack);
            } else if (stack.is(Gear.PLAYFUL_CLOUD.get())) {
                cooldown = whirl(serverLevel, sp);
            } else if (stack.is(Gear.SPLIT_SOUL_KATANA.get())) {
                cooldown = soulCleave(serverLevel, sp);
            } else if (stack.is(Gear.CHAIN.get())) {
                cooldown = lash(serverLevel, sp);
            } else if (stack.is(Gear.DRAGON_BONE.get())) {
                cooldown = release(serverLevel, sp);
            } else if (stack.is(Gear.BLACK_ROPE.get())) {
                cooldown = bind(serverLevel, sp, stack);
            } else {
                return InteractionResult.PASS;
            }
            if (cooldown <= 0) return InteractionResult.FAIL;
            sp.getCooldowns().addCooldown(stack, cooldown);
            sp.swing(hand, SwingAnimation.DEFAULT, true);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * This attribute value is the base that every move scales, for example 0.9 of it for a spear
     * hit and 0.5 for a lash.
     */
    private static float attackDamage(LivingEntity o) {
        return (float) o.getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    /** Weapon damage from the player, clearing the target's invulnerability frames first. */
    private static boolean blow(ServerPlayer sp, LivingEntity target, float damage) {
        Hits.noFrames(target);
        return Aim.melee(sp, target, damage);
    }

    /**
     * Any attacker's blow: players hit as a melee attack; others deal mob-attack
     * damage, clearing the target's invulnerability frames first.
     */
    private static boolean blow(LivingEntity attacker, LivingEntity target, float damage) {
        if (attacker instanceof ServerPlayer sp) return blow(sp, target, damage);
        Hits.noFrames(target);
        return Aim.hurt(target, attacker.damageSources().mobAttack(attacker), damage);
    }

    /**
     * Holds the UUIDs of entities whose spear is in flight. throwSpear adds one only after its
     * display is found, and finishThrow is the only place that removes it. This blocks a second
     * throw and makes tidy skip the player.
     */
    private static final Set<UUID> THROWING = new HashSet<>();
    /** Prefix of the tag carried by a thrown spear display. */
    private static final String SPEAR_TAG = "jjk_thrown_spear";
    /** Base throw speed in blocks per tick. */
    static final double SPEAR_SPEED = 2.1;
    /** Downward speed added to the travelling spear each tick. */
    static final double SPEAR_DROP = 0.07;

    /** Whether the stack is a spear flagged as thrown through its custom model data. */
    public static boolean thrown(ItemStack stack) {
        // The flag is the first boolean of custom model data. Non-spear stacks are never reported
        // as thrown.
        CustomModelData data = stack.get(DataComponents.CUSTOM_MODEL_DATA);
        return Gear.isSpear(stack) && data != null && Boolean.TRUE.equals(data.getBoolean(0));
    }

    /**
     * Setting the flag replaces the whole component with one holding a single true boolean.
     * Clearing it removes the component outright.
     */
    private static void setThrown(ItemStack stack, boolean thrown) {
        if (thrown) stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of(), List.of(true),
                        List.of(), List.of()));
        else stack.remove(DataComponents.CUSTOM_MODEL_DATA);
    }

    /** Clears a stale thrown flag from the held and hotbar spears. */
    public static void tidy(ServerPlayer player) {
        // Leave the stacks alone while this player's spear is still in flight.
        if (THROWING.contains(player.getUUID())) return;
        // Only the two hands and the hotbar slots are checked; other inventory slots keep any flag
        // they carry.
        for (ItemStack s : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (thrown(s)) setThrown(s, false);
        }
        Inventory inv = player.getInventory();
        for (int i = 0; i < Inventory.getSelectionSize(); i++) {
            if (thrown(inv.getItem(i))) setThrown(inv.getItem(i), false);
        }
    }

    /**
     * Throws the Inverted Spear of Heaven: the spear becomes a travelling display
     * flying along the look direction, drops under gravity, carries a fraction of
     * the wielder's attack damage, then flies back to their hand, dragging a
     * caught target along.
     */
    private static int throwSpear(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // A successful throw costs 40 ticks. A refused throw returns 0, so use() answers FAIL.
        return throwSpear(level, player, stack, player.getLookAngle()) ? 40 : 0;
    }

    public static boolean throwing(LivingEntity who) {
        return THROWING.contains(who.getUUID());
    }

    /** An NPC's throw: aims at the target's chest, leading its movement and the spear's drop. */
    public static boolean npcThrowSpear(Mob npc, LivingEntity target) {
        ItemStack stack = npc.getMainHandItem();
        // A non-spear, a client-side level or a spear already in flight refuses the throw.
        if (!Gear.isSpear(stack) || !(npc.level() instanceof ServerLevel level) || throwing(npc)) return false;
        Vec3 from = npc.getEyePosition();
        Vec3 chest = target.position().add(0, target.getBbHeight() * 0.6, 0);
        // t is the flight time in ticks at base speed, ignoring drag. For example, a chest 21
        // blocks away gives t = 10.
        double t = chest.distanceTo(from) / SPEAR_SPEED;
        Vec3 vel = target instanceof ServerPlayer tp ? tp.getKnownMovement() : target.getDeltaMovement();
        // The aim point moves ahead by the target's velocity times t and rises by the summed
        // per-tick drop. With t = 10 that is 0.07 × 10 × 11 / 2 = 3.85 blocks above the chest.
        Vec3 lead = chest.add(vel.scale(t)).add(0, SPEAR_DROP * t * (t + 1) * 0.5, 0);
        Vec3 dir = lead.subtract(from);
        // A lead point practically at the eye has no usable direction.
        if (dir.lengthSqr() <= 1.0E-4) return false;
        return throwSpear(level, npc, stack, dir.normalize());
    }

    private static boolean throwSpear(ServerLevel level, LivingEntity user, ItemStack stack,
                                      Vec3 look) {
        if (THROWING.contains(user.getUUID())) return false;
        Vec3 eye = user.getEyePosition();
        // The spear starts 0.8 blocks ahead of the eye and 0.2 blocks lower, so it appears at hand
        // height.
        Vec3 start = eye.add(look.scale(0.8)).add(0, -0.2, 0);
        // The tag embeds the user's UUID so the lookup below finds this user's display and not
        // another thrower's.
        String tag = SPEAR_TAG + "_" + user.getUUID();
        // Locale.ROOT keeps decimal points as dots, which the command parser needs.
        // teleport_duration lets clients interpolate each per-tick snap over 2 ticks.
        String cmd = String.format(Locale.ROOT,
                "summon item_display %.4f %.4f %.4f {Tags:[\"%s\"],item_display:\"none\","
                        + "teleport_duration:2,item:{id:\"jjk:inverted_spear_of_heaven\",count:1},"
                        + "transformation:{left_rotation:[0.70711f,0f,0f,0.70711f],"
                        + "right_rotation:[0f,0f,0f,1f],translation:[0f,0f,-0.25f],"
                        + "scale:[0.9f,0.9f,0.9f]}}",
                start.x, start.y, start.z, tag);
        // If the command throws, the error is logged at debug level and the throw reports failure,
        // leaving no state set.
        try {
            level.getServer().getCommands().performPrefixedCommand(
                    level.getServer().createCommandSourceStack().withLevel(level)
                            .withSuppressedOutput(), cmd);
        } catch (Exception e) {
            JJK.LOGGER.debug("spear throw failed", e);
            return false;
        }
        // The display is found by its tag within one block of the spawn point. If none is found,
        // the throw fails before THROWING or the flag is touched.
        List<Display.ItemDisplay> found = level.getEntitiesOfClass(Display.ItemDisplay.class,
                new AABB(start, start).inflate(1.0),
                e -> e.entityTags().contains(tag));
        if (found.isEmpty()) return false;
        Display.ItemDisplay spear = found.getFirst();
        // Nearby clients get the thrower and the spear display to link them.
        PacketDistributor.sendToPlayersNear(level, null,
                user.getX(), user.getY(), user.getZ(), 96,
                new FxPayload(218, ParticleTypes.CRIT,
                        new Vec3(spear.getId(), 0, 0), Vec3.ZERO, 0f, user.getId(), 0f));
        THROWING.add(user.getUUID());
        setThrown(stack, true);
        if (user instanceof ServerPlayer sp) Anim.play(sp, "spear_throw");
        else if (user instanceof SorcererNpc npc) npc.castAnim("throw", false);
        Fx.sound(level, start, SoundEvents.TRIDENT_THROW.value(), 1.0f, 0.8f);
        Fx.sound(level, start, SoundEvents.CHAIN_PLACE, 0.8f, 1.3f);
        // Single-element arrays let the tick lambda change velocity, phase and the pulled target
        // between calls.
        Vec3[] vel = {look.scale(SPEAR_SPEED)};
        boolean[] returning = {false};
        LivingEntity[] pulled = {null};
        // The lambda runs for up to 60 ticks with t as the tick count. It returns true to
        // continue, and every exit through finishThrow returns false.
        Scheduler.repeat(60, t -> {
            Vec3 handAnchor = Aim.hand(user, true);
            Vec3 pos = spear.position();
            // Death, removal, a level change of the user or loss of the display ends the throw
            // early, so THROWING and the flag are still cleared.
            if (!user.isAlive() || user.isRemoved() || user.level() != level
                    || !spear.isAlive()) {
                return finishThrow(user, stack, spear);
            }
            if (!returning[0]) {
                Vec3 next = pos.add(vel[0]);
                // The outbound step is clipped against block colliders, so the spear stops at the
                // first block face.
                BlockHitResult hit = level.clip(new ClipContext(pos, next,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
                Vec3 to = hit.getType() == HitResult.Type.MISS ? next : hit.getLocation();
                LivingEntity tip = null;
                // The swept segment has radius 0.45. The first living entity that is neither the
                // user nor an ally becomes the victim.
                for (LivingEntity hitEnt : Aim.along(level, pos, to, 0.45, user)) {
                    if (hitEnt != user && !Aim.isAlly(hitEnt, user)) {
                        tip = hitEnt;
                        break;
                    }
                }
                if (tip != null) {
                    // For example, an attack damage of 10 makes the spear hit for 9.
                    boolean connected = blow(user, tip, attackDamage(user) * 0.9f);
                    Fx.impact(level, tip.position().add(0, tip.getBbHeight() * 0.6, 0),
                            vel[0].normalize(), 0xB8B8C0, 0.8f);
                    Fx.sound(level, tip.position(), SoundEvents.TRIDENT_HIT, 1.0f, 0.8f);
                    // A target that dodged a missed blow is not dragged. The spear still turns
                    // back empty.
                    if (connected || !HeavenlyDodge.dodged(tip)) pulled[0] = tip;
                    returning[0] = true;
                } else if (hit.getType() != HitResult.Type.MISS) {
                    move(spear, to, vel[0]);
                    Fx.sound(level, to, SoundEvents.TRIDENT_HIT_GROUND, 1.0f, 0.9f);
                    Fx.spawn(level, ParticleTypes.CRIT, to, 6, 0.1, 0.2);
                    returning[0] = true;
                } else {
                    move(spear, to, vel[0]);
                    // Outside a hit, speed decays by 1.5% per tick and falls by SPEAR_DROP. After
                    // the first tick the velocity is 2.1 × 0.985 = 2.0685 along the look
                    // direction, plus 0.07 downward.
                    vel[0] = vel[0].scale(0.985).add(0, -SPEAR_DROP, 0);
                    // The spear turns back once it is more than 26 blocks from the hand or after
                    // tick 30.
                    if (to.distanceTo(handAnchor) > 26.0 || t > 30) returning[0] = true;
                }
                if (returning[0]) {
                    Fx.sound(level, spear.position(), SoundEvents.CHAIN_HIT, 1.0f, 0.7f);
                }
                return true;
            }
            Vec3 toHand = handAnchor.subtract(pos);
            double d = toHand.length();
            // Within 1.2 blocks the spear counts as caught. On the repeat's last tick the throw
            // ends wherever the spear is.
            if (d < 1.2 || t >= 59) return finishThrow(user, stack, spear);
            // The return moves at most 2.4 blocks per tick. The reversed step keeps the spear
            // pointing away from the hand.
            Vec3 step = toHand.normalize().scale(Math.min(d, 2.4));
            move(spear, pos.add(step), step.scale(-1));
            if (pulled[0] != null && pulled[0].isAlive() && pulled[0].level() == level) {
                Vec3 toUser = user.position().subtract(pulled[0].position());
                double dist = toUser.length();
                // The pull strength is 0.25 + 0.18 × distance, capped at 1.5. At 5 blocks that is
                // 1.15, and at 10 blocks it is capped at 1.5. There is a small lift of 0.18 on the
                // ground and 0.04 in the air.
                if (dist > 2.2) Aim.push(pulled[0], toUser.normalize()
                        .scale(Math.min(1.5, 0.25 + dist * 0.18))
                        .add(0, pulled[0].onGround() ? 0.18 : 0.04, 0));
                else {
                    // Within 2.2 blocks the target keeps 20% of its motion and is released, so it
                    // is not pulled into the user.
                    Aim.push(pulled[0], pulled[0].getDeltaMovement().scale(0.2));
                    pulled[0] = null;
                }
            }
            return true;
        });
        return true;
    }

    /** Snaps the travelling spear to a point, aimed along its velocity. */
    private static void move(Display.ItemDisplay spear, Vec3 to, Vec3 vel) {
        // Yaw follows the game's convention from the horizontal velocity. The floored horizontal
        // length lets straight-up or straight-down motion give a pitch of about ±90 degrees.
        double horiz = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        float yaw = (float) Math.toDegrees(Math.atan2(-vel.x, vel.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(vel.y, Math.max(1.0e-4, horiz)));
        spear.snapTo(to.x, to.y, to.z, yaw, pitch);
    }

    /**
     * Clears the shared state, flag and display together. It returns false so that returning its
     * result stops the repeat.
     */
    private static boolean finishThrow(LivingEntity user, ItemStack stack, Display.ItemDisplay spear) {
        THROWING.remove(user.getUUID());
        setThrown(stack, false);
        spear.discard();
        if (user.isAlive() && user.level() instanceof ServerLevel level) {
            Fx.sound(level, user.position(), SoundEvents.CHAIN_PLACE, 0.9f, 0.9f);
        }
        return false;
    }

    /** Playful Cloud whirl: a spinning sweep that damages and knocks foes back and up. */
    private static int whirl(ServerLevel level, ServerPlayer player) {
        // The sweep is centred one block above the feet with a radius of 3.6. The cooldown is 60
        // even when nothing is hit.
        Vec3 c = player.position().add(0, 1, 0);
        float dmg = attackDamage(player) * 0.8f;
        for (LivingEntity e : Aim.around(level, c, 3.6, player)) {
            if (Aim.isAlly(e, player)) continue;
            blow(player, e, dmg);
            Aim.knockFrom(e, player.position(), 1.0, 0.3);
        }
        Fx.ring(level, ParticleTypes.SWEEP_ATTACK, c, Fx.UP, 2.4, 10, 0);
        Fx.ring(level, Fx.dust(0x8A6A3A, 0.7f), c, Fx.UP, 3.2, 24, 0.02f);
        Fx.sound(level, c, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2f, 0.7f);
        Fx.sound(level, c, SoundEvents.CHAIN_HIT, 1.0f, 0.6f);
        return 60;
    }

    /** Split Soul Katana: a dash to the foe, then a soul-cut a moment later. */
    private static int soulCleave(ServerLevel level, ServerPlayer player) {
        // With no target within 7 blocks, or an allied one, nothing happens and use() returns FAIL
        // with no cooldown.
        LivingEntity target = Aim.entity(player, 7);
        if (target == null || Aim.isAlly(target, player)) return 0;
        Vec3 d = target.position().subtract(player.position());
        // The dash is horizontal with a strength of 0.3 × distance, capped at 1.6. A foe 4 blocks
        // away gives 1.2.
        Aim.push(player, new Vec3(d.x, 0, d.z).normalize().scale(Math.min(1.6, d.length() * 0.3))
                .add(0, 0.1, 0));
        // The cut lands 3 ticks later, only if the target is still alive and within 4.5 blocks. It
        // bypasses blow and uses soul damage of 5 + 0.35 × attack, so an attack of 10 gives 8.5.
        // The 100-tick cooldown applies whether or not it lands.
        Scheduler.later(3, () -> {
            if (!target.isAlive() || target.distanceTo(player) > 4.5) return;
            Hits.noFrames(target);
            Aim.hurt(target, ModDamage.source(level, ModDamage.SOUL, player, player),
                    5 + attackDamage(player) * 0.35f);
            Vec3 mid = target.position().add(0, target.getBbHeight() * 0.55, 0);
            Fx.slash(level, mid, player.getLookAngle(), 30, 0x9FE8FF, 1.1f, 6);
            Fx.spawn(level, ParticleTypes.SOUL, mid, 10, 0.3, 0.05);
            Fx.sound(level, mid, SoundEvents.SOUL_ESCAPE.value(), 1.2f, 0.8f);
        });
        Fx.sound(level, player.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.4f);
        return 100;
    }

    /** Chain: lash out at the foe, hitting and dragging them towards the wielder. */
    private static int lash(ServerLevel level, ServerPlayer player) {
        // The whip is drawn and 60 ticks are charged even without a target: the tip then goes to
        // the aimed point 14 blocks out, and allies are never struck.
        LivingEntity target = Aim.entity(player, 14);
        Vec3 hand = Aim.hand(player, true);
        Vec3 tip = target != null ? target.position().add(0, target.getBbHeight() * 0.6, 0)
                : Aim.point(player, 14);
        Fx.sound(level, hand, SoundEvents.CHAIN_PLACE, 1.2f, 0.6f);
        if (target != null && !Aim.isAlly(target, player)) {
            blow(player, target, attackDamage(player) * 0.5f);
            Vec3 toMe = player.position().subtract(target.position());
            // The pull is 0.22 × distance, capped at 1.8, plus 0.3 upward. For example, 8 blocks
            // gives 1.76.
            Aim.push(target, toMe.normalize().scale(Math.min(1.8, toMe.length() * 0.22))
                    .add(0, 0.3, 0));
            Fx.sound(level, tip, SoundEvents.CHAIN_HIT, 1.2f, 0.7f);
        }
        whip(player, tip, true);
        return 60;
    }

    /** Dragon Bone: unleash the stored charge as a forward blast of force. */
    private static int release(ServerLevel level, ServerPlayer player) {
        // Charge is read from persistent data. At 1 or less the move fizzles with a 10-tick
        // cooldown and the charge is kept.
        float charge = player.getPersistentData().getFloatOr("jjk_dragon_bone", 0f);
        if (charge <= 1f) {
            Fx.sound(level, player.position(), SoundEvents.ANVIL_PLACE, 0.4f, 1.6f);
            return 10;
        }
        // Charge is zeroed before the damage loop, so each release spends it once. Damage is 0.6 ×
        // charge, for example 12 for a charge of 20.
        player.getPersistentData().putFloat("jjk_dragon_bone", 0);
        // The look vector is flattened, so the blast centre sits 2.2 blocks ahead at a fixed
        // height whatever the pitch.
        Vec3 look = player.getLookAngle().multiply(1, 0, 1).normalize();
        Vec3 impact = player.position().add(look.scale(2.2)).add(0, 0.6, 0);
        for (LivingEntity e : Aim.around(level, impact, 2.6, player)) {
            if (Aim.isAlly(e, player)) continue;
            Hits.noFrames(e);
            Aim.hurt(e, player.damageSources().playerAttack(player), charge * 0.6f);
            Aim.knockFrom(e, player.position(), 1.3, 0.4);
        }
        Fx.cracks(level, Fx.dust(0xE0B060, 1.0f), player.position().add(look.scale(1.5)),
                3.0, 6);
        Fx.spawn(level, ParticleTypes.EXPLOSION, impact, 2, 0.6, 0);
        Fx.sound(level, impact, SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
        Fx.shakeNear(level, impact, 8, 6);
        return 80;
    }

    /** Black Rope: a quick bind that severs the target and slows them. */
    private static int bind(ServerLevel level, ServerPlayer player, ItemStack stack) {
        // The bind reaches only 5 blocks and fails without cooldown on no target or an ally.
        // Slowness lasts 40 ticks at amplifier 2. Durability drops by 2 only for damageable
        // stacks, and the cooldown is 120.
        LivingEntity target = Aim.entity(player, 5);
        if (target == null || Aim.isAlly(target, player)) return 0;
        CursedWeapons.severNow(target, 20);
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2));
        Fx.line(level, Fx.dust(0x2A2A2E, 0.6f), Aim.hand(player, true),
                target.position().add(0, target.getBbHeight() * 0.5, 0), 4, 0);
        Fx.ring(level, Fx.dust(0x3A3A40, 0.6f), target.position().add(0, target.getBbHeight() * 0.5, 0),
                Fx.UP, target.getBbWidth() * 0.8, 16, 0);
        Fx.sound(level, target.position(), SoundEvents.WOOL_BREAK, 1.0f, 0.6f);
        if (stack.isDamageableItem()) stack.hurtAndBreak(2, player, EquipmentSlot.MAINHAND);
        return 120;
    }
}
