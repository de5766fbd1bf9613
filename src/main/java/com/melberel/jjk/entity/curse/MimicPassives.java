package com.melberel.jjk.entity.curse;

import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.world.Curses;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * <h3>Mimic Passives — curses wearing the face of a villager, a cow, a sheep</h3>
 *
 * A small share of naturally spawned adult villagers, cows, pigs, sheep and chickens are secretly
 * marked as a grade 4 or grade 3 curse. When a player in survival or adventure comes within
 * {@link #REVEAL} blocks and in line of sight, the disguise drops and the curse takes its place.
 */
@EventBusSubscriber(modid = "jjk")
public final class MimicPassives {

    /** One eligible spawn in this many is disguised. */
    public static final int ONE_IN = 120;
    /** Reveal distance in blocks. */
    public static final double REVEAL = 3.5;

    static final String TAG = "jjk_mimic_passive";

    private MimicPassives() {}

    /** The disguises: villagers, cows, pigs, sheep and chickens. */
    static boolean disguise(Entity e) {
        return (e instanceof AbstractVillager)
                || e instanceof Cow
                || e instanceof Pig
                || e instanceof Sheep
                || e instanceof Chicken;
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Fresh spawns only, not entities loaded from disk.
        if (event.loadedFromDisk()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only Mob instances can be marked, since marking needs setPersistenceRequired.
        if (!(event.getEntity() instanceof Mob m) || !disguise(m)) return;
        EntitySpawnReason r = m.getSpawnType();
        // Spawn eggs, breeding, commands and other reasons never produce disguises.
        if (r != EntitySpawnReason.NATURAL
                && r != EntitySpawnReason.CHUNK_GENERATION
                && r != EntitySpawnReason.STRUCTURE) return;
        if (m instanceof Animal a && a.isBaby()) return;                     // babies are never disguised
        // Silent in Peaceful (PeacefulRules).
        if (PeacefulRules.on(level)) return;
        // Checked after every other filter, so each eligible spawn has a 1-in-120 chance.
        if (level.getRandom().nextInt(ONE_IN) != 0) return;

        // The disguised curse is picked from grade 4 or grade 3 kinds only.
        mark(m, Curses.pick(level.getRandom(), Grade.GRADE_4, Grade.GRADE_3));
    }

    /** Mark {@code m} as a disguised {@code kind}. */
    public static void mark(Mob m, SpiritKind kind) {
        m.getPersistentData().putString(TAG, kind.id);
        // Persistent so a marked animal is not despawned and its tag is not lost.
        m.setPersistenceRequired();
        JJK.devLog("[Mimic] a {} at {} is really a {}", m.getType().getDescriptionId(),
                m.blockPosition().toShortString(), kind.id);
    }

    public static boolean disguised(Entity e) {
        return e.getPersistentData().contains(TAG);
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        Guard.accept("MimicPassives.onTick", event, MimicPassives::onTickBody);
    }

    private static void onTickBody(EntityTickEvent.Post event) {
        Entity e = event.getEntity();
        // tickCount modulo 5 spreads checks to every fifth tick per entity; entities out of phase
        // check on different ticks.
        if (e.tickCount % 5 != 0) return;                                    // check every 5 ticks
        if (!(e.level() instanceof ServerLevel level)) return;
        if (!(e instanceof Mob m) || !disguised(m)) return;
        if (PeacefulRules.on(level)) return;                                 // never spring

        // getNearestPlayer finds only the closest player within 3.5 blocks; a nearer spectator or
        // creative player blocks the reveal that tick.
        Player p = level.getNearestPlayer(m, REVEAL);
        if (p == null || p.isSpectator() || p.isCreative()) return;
        // Only if it can actually see you.
        if (!m.hasLineOfSight(p)) return;

        reveal(level, m, p);
    }

    /**
     * Drop the disguise: the curse replaces {@code m} and, if {@code at} is given, targets it.
     * Falls back to a Fly Head if the stored kind is unknown.
     */
    public static CursedSpirit reveal(ServerLevel level, Mob m, Player at) {
        SpiritKind kind = SpiritKind.FLY_HEAD;
        String id = m.getPersistentData().getStringOr(TAG, "");
        // The last matching id wins; an empty or unknown id leaves the Fly Head default.
        for (SpiritKind k : SpiritKind.values()) if (k.id.equals(id)) kind = k;

        // Particle centre is taken before discard, at half the disguise's height.
        Vec3 c = m.position().add(0, m.getBbHeight() * 0.5, 0);
        CursedSpirit cs = ModEntities.spirit(kind).create(level, EntitySpawnReason.TRIGGERED);
        // On failed create the disguise stays in place and stays marked, so it can try again
        // later.
        if (cs == null) return null;
        cs.snapTo(m.getX(), m.getY(), m.getZ(), m.getYRot(), 0f);
        // The disguise is discarded before the curse is added, so both never exist at once.
        m.discard();
        level.addFreshEntity(cs);
        if (at != null) cs.setTarget(at);

        // The reveal: a burst of nether-wart block particles and ink.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.NETHER_WART_BLOCK.defaultBlockState()),
                c.x, c.y, c.z, 40, 0.4, 0.5, 0.4, 0.15);
        level.sendParticles(ParticleTypes.SQUID_INK, c.x, c.y, c.z, 20, 0.3, 0.4, 0.3, 0.05);
        Fx.sound(level, c, SoundEvents.SLIME_SQUISH, 1.6f, 0.5f);
        Fx.sound(level, c, SoundEvents.WARDEN_ROAR, 0.8f, 1.6f);
        // Play the special animation right away.
        cs.triggerAnim("action", "special");
        JJK.devLog("[Mimic] the {} burst out of its disguise at {}", kind.id, m.blockPosition().toShortString());
        return cs;
    }
}
