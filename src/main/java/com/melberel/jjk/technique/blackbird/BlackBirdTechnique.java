/*
 * Defines the crow technique: the constructor names it, sets its colour pair, attaches a passive
 * that reacts when the user is hurt, and registers five moves whose handlers live in Crows and
 * CrowLink. Two damage hooks key off CrowLink.linked. While a server player sees through a crow,
 * the first positive hit ends the link and grows by half, and melee hits that player deals are
 * zeroed. Losing the technique closes any link and scatters the crows. The sound cues are
 * package-private, so other classes in this package can play them.
 */
package com.melberel.jjk.technique.blackbird;

import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.util.Aim;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Black Bird Manipulation - control crows with your energy to fight and see for you. */
public class BlackBirdTechnique extends CursedTechnique {

    public static final String ID = "black_bird_manipulation";

    /**
     * Move ids, each registered by exactly one addMove call below. STRIKE and EYES are also joined
     * into the compound keys that follow.
     */
    public static final String CROWS = "crows";
    public static final String STRIKE = "bird_strike";
    public static final String WATCH = "crow_watch";
    public static final String EYES = "crows_eye";
    public static final String SWARM = "murder_of_crows";
    /**
     * Technique id, a slash, then the move id, giving "black_bird_manipulation/crows_eye" for
     * EYES_KEY.
     */
    public static final String EYES_KEY = ID + "/" + EYES;
    public static final String STRIKE_KEY = ID + "/" + STRIKE;

    /**
     * Feather-black and cold steel-blue - ink, wet iron, and the slick rainbow of a crow's wing.
     */
    public static final int CROW = 0x34488C;

    /**
     * Second colour, passed after CROW to colors(...) in the constructor.
     */
    public static final int SILVER = 0xD0D6E0;

    public BlackBirdTechnique() {
        super(ID, "Black Bird Manipulation");
        description("Control crows with your cursed energy: they fight for you, see for you, and"
                + " - bound by a vow on their lives - strike for you.");
        colors(CROW, SILVER);

        weight(0);

        // The passive does nothing on cast; its only hook is onHurt, which hands each hurt event
        // to Crows.guard.
        passive(Passive.of("Black Birds",
                        "Crows keep watch over you: when something hurts you, one dives out of the sky to"
                        + " peck at it for a moment. More often as you grow.")
                .onHurt(Crows::guard));

        // Only the stats are declared here; summoning, circling and pecking all happen in
        // Crows.call.
        addMove(Move.tap(CROWS, "Crows")
                .desc("Summon your crows - ordinary birds bound to your cursed energy. They circle"
                        + " over you and peck at whatever you fight; Bird Strike and Murder of Crows"
                        + " spend them. More crows as you grow (3 to 6), each out for 45 s.")
                .unlock(Grade.GRADE_4)
                .cost(14.0F)
                .cooldownSeconds(4.0F)
                .damage(2.5F, "per peck")
                .anim("bb_call")
                .releaseDelay(-1)
                .onCast(Crows::call));

        // The description says a crow is called if none is out and that a linked crow dives
        // instead; both choices are made inside Crows.birdStrike.
        addMove(Move.tap(STRIKE, "Bird Strike")
                .desc("Release one of your crows at the one you're looking at: a binding vow on its"
                        + " life pours every bit of its cursed energy into one dive - a heavy blow it"
                        + " doesn't survive. Calls a crow if none is out. While you see through a crow,"
                        + " that crow dives.")
                .unlock(Grade.GRADE_3)
                .cost(40.0F)
                .cooldownSeconds(8.0F)
                .damage(16.0F)
                .anim("bb_strike")
                .releaseDelay(-1)
                .onCast(Crows::birdStrike));

        // The requires check refuses any caster that is not a Player, with the given reason as the
        // message.
        addMove(Move.tap(WATCH, "Crow Watch")
                .desc("Send scouts out in every direction: everything alive they see is marked for you"
                        + " through walls for a while (farther and longer as you grow).")
                .unlock(Grade.GRADE_3)
                .cost(18.0F)
                .cooldownSeconds(25.0F)
                .anim("bb_watch")
                .releaseDelay(-1)
                .requires(c -> c instanceof Player, "Only you can read what your crows see")
                .onCast(Crows::watch));

        // A toggle, not a tap: CrowLink.toggle runs on each press and CrowLink.upkeep runs while
        // it is on. The requires check passes for a ServerPlayer, or for any Player when evaluated
        // on the client side.
        addMove(Move.toggle(EYES, "Crow's Eye")
                .desc("Summon a crow and see through its eyes: you fly it (look to steer, forward to"
                        + " fly, jump to climb, sneak to dive, sprint for speed) while your body stands"
                        + " still and defenceless - a hit snaps you back and lands harder. Bird Strike"
                        + " sends this crow; press again to open your own eyes.")
                .unlock(Grade.GRADE_3)
                .cost(15.0F)
                .upkeep(0.08F)
                .cooldownSeconds(4.0F)
                .anim("bb_link")
                .releaseDelay(-1)
                .requires(c -> c instanceof ServerPlayer
                                || (c.level().isClientSide() && c instanceof Player),
                        "Only a player can see through a crow")
                .onToggle(CrowLink::toggle)
                .whileActive(CrowLink::upkeep));

        // Holding calls Crows.gather through whileCharging, and release calls Crows.swarm through
        // onCast.
        addMove(Move.charge(SWARM, "Murder of Crows")
                .desc("Hold to gather a flock, then release the swarm onto where you're looking: a"
                        + " storm of crows engulfs everything there, pecking, blinding and buffeting it"
                        + " for a few seconds. Bigger the longer you hold.")
                .unlock(Grade.GRADE_2)
                .cost(60.0F)
                .cooldownSeconds(16.0F)
                .damage(4.0F, "x6")
                .charge(10, 40)
                .slowWhileCharging(0.4F)
                .chargeAnim("bb_swarm_charge")
                .anim("bb_swarm")
                .releaseDelay(-1)
                .whileCharging(Crows::gather)
                .onCast(Crows::swarm));
    }

    /**
     * Runs for every incoming hit. It only changes the amount when the user is a server player
     * currently linked to a crow.
     */
    @Override
    public float modifyIncomingDamage(LivingEntity user, SorcererData data, DamageSource source, float amount) {
        // The amount > 0 guard means zero or negative damage neither breaks the link nor is
        // scaled.
        if (amount > 0 && user instanceof ServerPlayer sp && CrowLink.linked(sp)) {
            // Seeing through a crow leaves you open: the first hit snaps you out of it, and lands harder.
            CrowLink.end(sp, true);
            // The link is ended before the scaled value is returned, so only one hit takes the
            // penalty. An 8-damage hit becomes 12.
            return amount * 1.5F;
        }

        // Unlinked users, non-player users and non-positive amounts pass through unchanged.
        return amount;
    }

    /** While seeing through a crow your hands are empty: melee hits deal no damage. */
    @Override
    public float modifyOutgoingDamage(LivingEntity user, SorcererData data, LivingEntity target, DamageSource source, float amount) {
        // Only damage that Aim.isMelee classifies as melee is zeroed. Other damage from a linked
        // player, and all damage from unlinked users, is returned as given.
        return user instanceof ServerPlayer sp && CrowLink.linked(sp) && Aim.isMelee(source) ? 0 : amount;
    }

    /**
     * Cleans up both kinds of crow state when the technique goes away.
     */
    @Override
    public void onLost(LivingEntity user, SorcererData data) {
        if (user instanceof ServerPlayer sp) {
            // Passes false where the hurt path passes true, so losing the technique ends the link
            // without the hit-triggered handling.
            CrowLink.end(sp, false);
        }
        // Runs for every user, not only server players, since crows are not tied to a link.
        Crows.scatter(user);
    }

    /* Crow sound cues, layered from parrot, bat and phantom sounds. */
    static final Sfx.Cue CAW = Sfx.cue("crow_caw", Sfx.layer(SoundEvents.PARROT_AMBIENT, 0.9f, 0.5f), Sfx.layer(SoundEvents.PARROT_AMBIENT, 0.55f, 0.46f, 4));
    static final Sfx.Cue FLAP = Sfx.cue("crow_flap", Sfx.layer(SoundEvents.PARROT_FLY, 0.7f, 0.8f), Sfx.layer(SoundEvents.PHANTOM_FLAP, 0.25f, 1.7f));
    static final Sfx.Cue TAKE_OFF = Sfx.cue("crow_take_off", Sfx.layer(SoundEvents.PARROT_FLY, 1.0f, 0.7f), Sfx.layer(SoundEvents.BAT_TAKEOFF, 0.5f, 0.6f), Sfx.layer(SoundEvents.PARROT_AMBIENT, 0.6f, 0.5f, 3), Sfx.layer(SoundEvents.PARROT_FLY, 0.8f, 0.9f, 5));
    static final Sfx.Cue DIVE = Sfx.cue("crow_dive", Sfx.layer(SoundEvents.WARDEN_SONIC_CHARGE, 0.35f, 1.9f), Sfx.layer(SoundEvents.PHANTOM_SWOOP, 1.0f, 1.3f), Sfx.layer(SoundEvents.ELYTRA_FLYING, 0.25f, 1.8f, 2));
    static final Sfx.Cue IMPACT = Sfx.cue("crow_impact", Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.6f), Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.8f, 1.35f), Sfx.layer(SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.5f), Sfx.layer(SoundEvents.PARROT_DEATH, 0.7f, 0.55f, 1));
    static final Sfx.Cue PECK = Sfx.cue("crow_peck", Sfx.layer(SoundEvents.PARROT_HURT, 0.45f, 1.5f), Sfx.layer(SoundEvents.PLAYER_ATTACK_CRIT, 0.25f, 1.6f));
    /**
     * SWARM_ROAR stacks five layers, the most of any cue here.
     */
    static final Sfx.Cue SWARM_ROAR = Sfx.cue("crow_swarm", Sfx.layer(SoundEvents.BAT_LOOP, 1.0f, 0.55f), Sfx.layer(SoundEvents.PARROT_FLY, 1.0f, 0.6f), Sfx.layer(SoundEvents.PARROT_AMBIENT, 0.9f, 0.5f, 2), Sfx.layer(SoundEvents.PARROT_FLY, 1.0f, 0.75f, 4), Sfx.layer(SoundEvents.PARROT_AMBIENT, 0.8f, 0.45f, 7));
}
