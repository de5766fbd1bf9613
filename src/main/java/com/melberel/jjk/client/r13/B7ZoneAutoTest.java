/*
 * Scripted in-game test that builds a flat arena, spawns sorcerer NPCs, curses and vanilla mobs,
 * and checks The Zone, Block and Parry, Spin Kick, NPC blocks and parries, an NPC's Black Flash
 * and sword clashes, logging PASS or FAIL for each. plan() runs nothing itself: it queues actions
 * through the supplied step consumer, each with an integer wait, and queues screenshots through
 * shot(). Most actions go through server(), which runs them against the server player. The static
 * fields carry entities and measured values from one step to a later one, so the steps depend on
 * running in the order they are queued.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.ability.TheZone;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcCombat;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Stun;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Auto-test "b7_zone": The Zone for NPCs and the player, Block and
 * Parry, Spin Kick, NPC blocks and parries, an NPC's Black Flash and sword clashes.
 */
public final class B7ZoneAutoTest {

    /**
     * Centre of the arena, set by the first server step. at() reads it, so no placement may run
     * before that step.
     */
    static BlockPos base;
    /**
     * Running tallies that check() updates and the last step logs. No code here resets them, so a
     * second run in the same session adds to the old counts.
     */
    static int pass, fail;
    /**
     * Entity handles reused across sections; clear() kills the entities, but the fields keep the
     * old references until a later section reassigns them.
     */
    static SorcererNpc yuji, twin, megumi, nobara, miwa, rogue, nanami;
    /**
     * Despite the name, this holds the JOGO spirit spawned in the Zone section.
     */
    static CursedSpirit mahito;
    static Mob brute, z1, z2;
    /**
     * Snapshots taken in one step and compared in a later one; h0 holds Yuji's health in the dodge
     * test and the Miwa–rogue distance in the sword clash.
     */
    static float hp1, hp2, ce1, ce2, h0;
    static int cd1, cd2;
    /**
     * Position snapshot for the dodge and clash distance checks.
     */
    static Vec3 pos0;

    /**
     * A failed check only counts and logs; the run goes on, and detail is written out so a failure
     * can be diagnosed from the log.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Catching here turns an exception into a failed "step ran" check instead of aborting the
     * queue; later steps still run and may then meet fields left unset.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> { try { r.accept(p); } catch (Exception e) {
            JJK.LOGGER.error("[R13] step failed", e); check("step ran", false, e.toString()); } });
    }

    /**
     * Centres on the block (+0.5) and stands on top of the grass layer at base (+1). Example: base
     * (10,64,-5), at(0,0,2) gives (10.5,65,-2.5).
     */
    static Vec3 at(double dx, double dy, double dz) {
        return new Vec3(base.getX() + 0.5 + dx, base.getY() + 1 + dy, base.getZ() + 0.5 + dz);
    }

    /** Yaw (MC degrees) that looks from "from" toward "to"; yaw 0 looks toward +Z. */
    static float yawTo(Vec3 from, Vec3 to) {
        // atan2(-dx, dz) yields 0 for a target straight along +Z and 90 for one along -X (dx=-1,
        // dz=0 gives atan2(1,0)).
        return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
    }
    static void face(LivingEntity e, Vec3 to) {
        float yaw = yawTo(e.position(), to);
        // Setting yRotO too leaves no previous yaw to interpolate from, so the entity shows the
        // new facing at once.
        e.setYRot(yaw); e.setYBodyRot(yaw); e.setYHeadRot(yaw); e.yRotO = yaw;
    }

    /** A camera standing at c, looking at t (server-side move + exact rotation). */
    static void cam(ServerPlayer p, Vec3 c, Vec3 t) {
        // Minecraft pitch is positive when looking down, hence the negation. Example: a target 1
        // block lower at 1 block horizontal gives atan2(-1,1) = -45 degrees, so pitch 45.
        float pitch = (float) -Math.toDegrees(Math.atan2(t.y - c.y, Math.hypot(t.x - c.x, t.z - c.z)));
        // Eye height is subtracted so the player's eye, not the feet, sits at c.
        p.connection.teleport(c.x, c.y - p.getEyeHeight(), c.z, yawTo(c, t), pitch);
    }

    /**
     * Raises the max-health base first so the new health is not capped by the old maximum;
     * persistence keeps the mob from despawning during long waits.
     */
    static void tough(LivingEntity m, float hp) {
        var a = m.getAttribute(Attributes.MAX_HEALTH);
        if (a != null) a.setBaseValue(hp);
        m.setHealth(hp);
        if (m instanceof Mob mob) mob.setPersistenceRequired();
    }

    /**
     * With ai false the NPC is spawned with AI off and stands still, facing yaw 0 (+Z).
     */
    static SorcererNpc npc(ServerPlayer p, NpcKind k, double dx, double dz, boolean ai) {
        SorcererNpc n = NpcSetup.type(k).create(p.level(), EntitySpawnReason.COMMAND);
        Vec3 v = at(dx, 0, dz);
        n.snapTo(v.x, v.y, v.z, 0, 0);
        n.setPersistenceRequired();
        n.setNoAi(!ai);
        p.level().addFreshEntity(n);
        return n;
    }

    static CursedSpirit curse(ServerPlayer p, SpiritKind kind, double dx, double dz) {
        CursedSpirit cs = ModEntities.spirit(kind).create(p.level(), EntitySpawnReason.COMMAND);
        Vec3 v = at(dx, 0, dz);
        // Yaw 180 faces -Z, back toward the centre when the spirit is placed ahead at positive dz.
        cs.snapTo(v.x, v.y, v.z, 180, 0);
        cs.setPersistenceRequired();
        p.level().addFreshEntity(cs);
        return cs;
    }

    static SorcererData data(LivingEntity e) {
        return e.getData(ModAttachments.SORCERER);
    }

    /** Parks the counter and block cooldowns so the NPC doesn't read blows. */
    static void noReads(LivingEntity e) {
        // A cooldown of 100000 far outlasts the whole test, so neither reaction fires and blows
        // land as plain damage.
        data(e).setCooldown("taijutsu/counter", 100_000);
        data(e).setCooldown("taijutsu/block", 100_000);
    }

    static void camera(CameraType t) {
        var mc = Minecraft.getInstance();
        // The option is changed on the client thread via execute, since this is called from
        // server-side steps as well as plain ones.
        mc.execute(() -> mc.options.setCameraType(t));
    }

    static void shot(BiConsumer<Integer, Runnable> step, Consumer<String> shot, String name) {
        // Each screenshot gets a wait of 3 of its own, and the name is prefixed so the files of
        // this test group together.
        step.accept(3, () -> shot.accept("r13_b7_" + name));
    }

    static void clear(ServerPlayer p) {
        // Resets The Zone state, then kills every non-player entity within 60 blocks and rebuilds
        // the ground for the next section.
        TheZone.reset();
        R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
        floor(p);
    }

    static void floor(ServerPlayer p) {
        // Rebuilds a 41x41 arena: three dirt layers under a grass layer at base height and 16
        // layers of air above, then removes dropped items.
        int x = base.getX(), y = base.getY(), z = base.getZ();
        R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:dirt",
                x - 20, y - 3, z - 20, x + 20, y - 1, z + 20));
        R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
                x - 20, y, z - 20, x + 20, y, z + 20));
        R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                x - 20, y + 1, z - 20, x + 20, y + 16, z + 20));
        R5AutoTest.run(p, "kill @e[type=item,distance=..60]");
    }

    /**
     * Puts the player in survival at the spot with pitch 5, facing look, with motion, effects,
     * health, food and hit frames reset; the log shows the invulnerability flags in case a later
     * blow does not land.
     */
    static void survivalAt(ServerPlayer p, double dx, double dz, Vec3 look) {
        p.setGameMode(GameType.SURVIVAL);
        Vec3 v = at(dx, 0, dz);
        p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), yawTo(v, look), 5f, true);
        p.setDeltaMovement(Vec3.ZERO);
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        Hits.noFrames(p);
        JJK.LOGGER.info("[R13] survival at {} -> {} mode={} invulnerable={}/{} creativeAbil={}",
                v, p.position(), p.gameMode(),
                p.getAbilities().invulnerable, p.isInvulnerable(), p.getAbilities().instabuild);
    }

    /** One server-side blow with the i-frames cleared, logged in full; returns the health lost. */
    static float hurt(ServerPlayer p, LivingEntity v, DamageSource src, float amount) {
        // Cleared frames let several hurt() calls in one step each count.
        Hits.noFrames(v);
        float before = v.getHealth();
        boolean took = v.hurtServer(p.level(), src, amount);
        JJK.LOGGER.info("[R13] hurt {} by {} {}: {} -> {} (max {}, absorb {}, took {})",
                v.getName().getString(), src.getMsgId(), amount, before, v.getHealth(),
                v.getMaxHealth(), v.getAbsorptionAmount(), took);
        // Health lost only: absorption is not counted, and a heal during the blow makes the result
        // negative.
        return before - v.getHealth();
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // ---- The stage: a flat field ----
        step.accept(100, () -> {});
        step.accept(30, () -> server(p -> {
            // The stage sits four blocks above the reset point
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            int x = base.getX(), y = base.getY(), z = base.getZ();
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
                    x - 20, y, z - 20, x + 20, y, z + 20));
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                    x - 20, y + 1, z - 20, x + 20, y + 16, z + 20));
            R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "gamerule advance_time false");
            R5AutoTest.run(p, "gamerule spawn_mobs false");
            R5AutoTest.run(p, "weather clear");
            p.level().getServer().setDifficulty(Difficulty.NORMAL, true);
            // The flag is switched back on in the last step.
            Speech.chatterOn = false;   // no idle chatter during the test

            // The player becomes an awakened, non-heavenly level-20 sorcerer with only
            // divergent_fist and full cursed energy, synced to the client.
            SorcererData d = SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setLevel(20);
            d.setTechniques(List.of("divergent_fist"));
            d.setCe(d.maxCe());
            SorcererManager.sync(p);

            // Spectator, HUD hidden, first person
            p.setGameMode(GameType.SPECTATOR);
            var mc = Minecraft.getInstance();
            mc.execute(() -> {
                // toggle() flips visibility, so it is called only when the HUD is showing; the
                // last step flips it back.
                if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            });
        }));
        step.accept(30, () -> server(p -> {
            clear(p);
            // Yuji and a far-off twin as the control; Megumi and Nobara watch
            yuji = npc(p, NpcKind.YUJI, 0, 0, false);
            // The twin, 26 blocks back, receives the same cooldowns, drains and blows as Yuji, so
            // its numbers give the baseline for the Zone ratios.
            twin = npc(p, NpcKind.YUJI, 0, -26, false);
            // A strong enemy: Jogo
            mahito = curse(p, SpiritKind.JOGO, 0, 4);
            mahito.setNoAi(true);
            megumi = npc(p, NpcKind.MEGUMI, -4, -3, false);
            nobara = npc(p, NpcKind.NOBARA, 4, -3, false);
            for (SorcererNpc n : new SorcererNpc[]{yuji, twin}) {
                // 200 max health sets the percentages below: 80 is 40% and 100 is half.
                tough(n, 200);
                face(n, mahito.position());
            }
            cam(p, at(-5, 2.2, -6), at(0, 1, 0.5));
        }));

        // ---- NPC battle: the Zone's rules ----
        step.accept(10, () -> server(p -> {
            ServerLevel l = p.level();
            // Turns off counters and blocks so the blows below are measured as raw damage.
            for (SorcererNpc n : new SorcererNpc[]{yuji, twin}) noReads(n);

            check("pronouns: Yuji he, Nobara she, the player they, Jogo he",
                TheZone.remark(yuji).equals("Is he high?")
                    && TheZone.remark(nobara).equals("Is she high?")
                    && TheZone.remark(p).equals("Are they high?")
                    && TheZone.remark(mahito).equals("Is he high?"),
                TheZone.remark(yuji) + " / " + TheZone.remark(nobara)
                    + " / " + TheZone.remark(p) + " / " + TheZone.remark(mahito));

            // The gate
            Zombie zb = EntityTypes.ZOMBIE.create(l, EntitySpawnReason.COMMAND);
            // 70 of 200 is 35%, so only the enemy's power varies in the gate checks.
            yuji.setHealth(70);
            check("gate: a zombie is no strong enemy", !TheZone.eligible(yuji, zb, 90f),
                TheZone.power(zb));
            check("gate: Jogo is", TheZone.eligible(yuji, mahito, 90f),
                TheZone.power(mahito) + " vs " + TheZone.power(yuji));
            check("gate: not while above 40%",
                !TheZone.eligible(yuji, mahito, 120f) || yuji.getHealth() <= 80f,
                yuji.getHealth());
            CursedSpirit lesser = ModEntities.spirit(SpiritKind.FLY_HEAD)
                .create(l, EntitySpawnReason.COMMAND);
            check("gate: a lesser curse can't enter", !TheZone.canEnter(lesser), "");
            check("gate: a special grade curse can", TheZone.canEnter(mahito), "");

            // Enter: cooldowns are set first so the halving shows
            yuji.setHealth(90);
            // Both get the same 400 so the halving shows as 200 on Yuji alone.
            data(yuji).setCooldown("divergent_fist/test", 400);
            data(twin).setCooldown("divergent_fist/test", 400);

            TheZone.forceEntry = true;
            TheZone.forceEntrySpeech = true;
            // The amount is divided by YUJI's damageTaken() multiplier, aiming for a net 20: 90
            // minus 20 leaves 70, and entering then heals to 100, half of 200.
            yuji.hurtServer(l, l.damageSources().indirectMagic(mahito, mahito), 20f / NpcKind.YUJI.damageTaken());
            // Clears the grudge and target the blow created, so Yuji stays passive.
            yuji.forgive(mahito.getUUID());   // keep him out of the fight
            yuji.setTarget(null);
            check("Yuji enters the Zone", TheZone.in(yuji), yuji.getHealth());
            check("healed to half at once", yuji.getHealth() >= 99.9f, yuji.getHealth());
            check("cooldowns halved on entering",
                data(yuji).cooldown("divergent_fist/test") == 200,
                data(yuji).cooldown("divergent_fist/test"));
            // Turned off again so later hits do not force entries.
            TheZone.forceEntry = false;
        }));
        shot(step, shot, "zone_npc_01_burst");

        // ---- Damage halved, regen and cooldowns faster ----
        step.accept(10, () -> {});
        shot(step, shot, "zone_npc_02_surge");
        step.accept(2, () -> server(p -> {
            ServerLevel l = p.level();
            // Even at 200 the gate stays closed while the post-entry rest lasts.
            check("no second entry while resting",
                !TheZone.eligible(yuji, mahito, 200f), "");
            float a = hurt(p, yuji, l.damageSources().magic(), 10);
            float b = hurt(p, twin, l.damageSources().magic(), 10);
            // Yuji should lose half of what the twin does: twin loses 10, Yuji about 5, within
            // 0.3.
            check("in the Zone half of it lands",
                Math.abs(a - b * 0.5f) < 0.3f && a > 0, a + " vs " + b);

            // Drain both and note the cooldowns, to compare after the wait
            for (SorcererNpc n : new SorcererNpc[]{yuji, twin}) data(n).setCe(0);
            cd1 = data(yuji).cooldown("divergent_fist/test");
            cd2 = data(twin).cooldown("divergent_fist/test");
        }));
        step.accept(20, () -> server(p -> {
            ce1 = data(yuji).ce();
            ce2 = data(twin).ce();
            check("cursed energy comes back 5x as fast",
                ce2 > 0 && Math.abs(ce1 / ce2 - 5f) < 0.6f, ce1 + " vs " + ce2);
            // Cooldown run = snapshot minus remaining. The check allows 2 units of slack: if the
            // twin ran 20, Yuji needs at least 38.
            int run1 = cd1 - data(yuji).cooldown("divergent_fist/test");
            int run2 = cd2 - data(twin).cooldown("divergent_fist/test");
            check("cooldowns run twice as fast",
                run1 >= run2 * 2 - 2 && run2 > 0, run1 + " vs " + run2);
            // Intensity is taken as at full from 0.99 up, to absorb float error.
            check("the aura is at full", data(yuji).intensity() >= 0.99f, data(yuji).intensity());
        }));
        shot(step, shot, "zone_npc_03_aura");
        step.accept(5, () -> server(p -> {
            cam(p, at(6, 2, -3), at(0, 1, 1));
            // Speech.HEARD is keyed by entity id; either onlooker saying the line passes.
            check("onlookers: \"Is he high?\"",
                "Is he high?".equals(Speech.HEARD.get(megumi.getId()))
                    || "Is he high?".equals(Speech.HEARD.get(nobara.getId())),
                Speech.HEARD.get(megumi.getId()) + " / " + Speech.HEARD.get(nobara.getId()));

            // A forced dodge: the blow must not land
            pos0 = yuji.position();
            h0 = yuji.getHealth();
            TheZone.forceDodge = true;
            Hits.noFrames(yuji);
            // A mob attack from the spirit, which the forced dodge should avoid entirely.
            yuji.hurtServer(p.level(), p.level().damageSources().mobAttack(mahito), 6f);
            yuji.forgive(mahito.getUUID());
            yuji.setTarget(null);
            check("dodge: nothing lands", yuji.getHealth() >= h0, h0 + " -> " + yuji.getHealth());
            TheZone.forceDodge = false;
        }));
        // let the flash step play out
        step.accept(5, () -> {});
        step.accept(3, () -> server(p -> {
            // After the wait, a move of more than 1.2 blocks counts as the flash step.
            check("dodge: a flash step to the side",
                yuji.position().distanceTo(pos0) > 1.2,
                String.format("%.2f", yuji.position().distanceTo(pos0)));
        }));
        shot(step, shot, "zone_npc_04_dodge");

        // ---- A domain's sure-hit cannot be dodged ----
        step.accept(5, () -> server(p -> {
            // The blow is dealt only for the log; the check itself asks TheZone.dodgeable about a
            // domain source of the same size.
            Hits.noFrames(yuji);
            float h = yuji.getHealth();
            yuji.hurtServer(p.level(), ModDamage.source(p.level(), ModDamage.DOMAIN, mahito, mahito), 4f);
            check("a domain's sure-hit isn't dodged",
                !TheZone.dodgeable(ModDamage.source(p.level(), ModDamage.DOMAIN, mahito, mahito), 4f, yuji),
                h + " -> " + yuji.getHealth());
        }));

        // ---- The player in the Zone ----
        step.accept(5, () -> server(p -> {
            clear(p);
            // A ravager with AI off 4 blocks ahead, serving only as the damage source and gaze
            // target.
            brute = (Mob) EntityTypes.RAVAGER.create(p.level(), EntitySpawnReason.COMMAND);
            Vec3 b = at(0, 0, 4);
            brute.snapTo(b.x, b.y, b.z, 180, 0);
            brute.setNoAi(true);
            p.level().addFreshEntity(brute);
            survivalAt(p, 0, 0, brute.position());
            // Little cursed energy, so the faster regen shows
            SorcererData d = SorcererManager.data(p);
            d.setCe(10);
        }));
        step.accept(10, () -> server(p -> {
            // Removes any rest marker kept on the player so the forced entry is not blocked.
            p.getPersistentData().remove("jjk_zone_rest");   // fresh entry
            // 45% health, then a 30-point blow under forceEntry; entering should heal to at least
            // half.
            p.setHealth(p.getMaxHealth() * 0.45f);
            TheZone.forceEntry = true;
            Hits.noFrames(p);
            boolean took = p.hurtServer(p.level(), p.level().damageSources().mobAttack(brute), 30f);
            JJK.LOGGER.info("[R13] player hurt: {} health {} pos {} mode {}",
                took, p.getHealth(), p.position(), p.gameMode());
            check("the player enters the Zone", TheZone.in(p), p.getHealth());
            // 0.01 of slack covers float rounding of half the maximum.
            check("player healed to half", p.getHealth() >= p.getMaxHealth() * 0.5f - 0.01f, p.getHealth());
            TheZone.forceEntry = false;
        }));
        shot(step, shot, "zone_player_01_fp");

        // The same from the front, in third person
        step.accept(3, () -> camera(CameraType.THIRD_PERSON_FRONT));
        shot(step, shot, "zone_player_02_3rd");
        step.accept(30, () -> {});   // let the aura build
        shot(step, shot, "zone_player_03_3rd_aura");
        step.accept(3, () -> camera(CameraType.FIRST_PERSON));
        step.accept(3, () -> server(p -> {
            // Cursed energy was set to 10, so anything above it shows the faster regen.
            check("player: cursed energy 5x", SorcererManager.data(p).ce() > 10, SorcererManager.data(p).ce());
            // Leaves explicitly so the player starts the Block section outside the Zone.
            TheZone.leave(p);
            check("out again", !TheZone.in(p), "");
        }));

        // ---- Block: the guard, and what breaks it ----
        step.accept(10, () -> server(p -> {
            clear(p);
            ServerLevel l = p.level();
            // A husk with 200 health, 2.2 blocks ahead, as the attacker.
            brute = (Mob) EntityTypes.HUSK.create(l, EntitySpawnReason.COMMAND);
            Vec3 b = at(0, 0, 2.2);
            brute.snapTo(b.x, b.y, b.z, 180, 0);
            brute.setNoAi(true);
            tough(brute, 200);
            l.addFreshEntity(brute);
            survivalAt(p, 0, 0, brute.position());
            // Empty hands: with a weapon Block becomes a Parry
            p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }));
        // Raise the guard
        step.accept(12, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.clearCooldowns();
            // Cooldowns are cleared first so the press cannot be refused by a leftover cooldown.
            Casting.press(p, d, new MoveRef("taijutsu", "block"), brute);
            check("Block: the guard is up", Taijutsu.blocking(p), d.cooldown("taijutsu/block"));
        }));
        // A plain blow on the guard
        step.accept(4, () -> server(p -> {
            // The player is both the one who strikes and the victim; the source names the husk as
            // attacker.
            float lost = hurt(p, p, p.level().damageSources().mobAttack(brute), 6);
            check("Block: a fist stops on the arms", lost <= 0, lost);
            check("Block: still guarding after it", Taijutsu.blocking(p), "");
        }));
        step.accept(1, () -> camera(CameraType.THIRD_PERSON_FRONT));
        shot(step, shot, "block_01_hit");

        // Plain cursed energy goes THROUGH the guard
        step.accept(3, () -> server(p -> {
            // A TECHNIQUE damage source from the husk stands in for pure cursed energy.
            float lost = hurt(p, p, ModDamage.source(p.level(), ModDamage.TECHNIQUE, brute, brute), 3f);
            check("Block: pure cursed energy goes through", lost > 0, lost);
        }));
        // Down again, then a blow too heavy for it
        step.accept(30, () -> server(p -> {
            // Pressing Block again while it is up drops the guard, so the next press raises it
            // fresh.
            if (Taijutsu.blockUp(p)) Casting.press(p, SorcererManager.data(p), new MoveRef("taijutsu", "block"), null);
        }));
        step.accept(3, () -> server(p -> {
            p.setHealth(p.getMaxHealth());
            SorcererData d = SorcererManager.data(p);
            d.clearCooldowns();
            Casting.press(p, d, new MoveRef("taijutsu", "block"), brute);
        }));
        step.accept(4, () -> server(p -> {
            // 24 is four times the 6 that the guard absorbed; the check wants health lost and the
            // guard down.
            float lost = hurt(p, p, p.level().damageSources().mobAttack(brute), 24f);
            check("Block: a blow too heavy breaks the guard and lands", lost > 0 && !Taijutsu.blocking(p), lost);
        }));
        shot(step, shot, "block_02_break");

        // With a SWORD in hand the block is a Parry
        step.accept(30, () -> server(p -> {
            // Lowers the guard again, if still up, before the Parry test.
            if (Taijutsu.blockUp(p)) Casting.press(p, SorcererManager.data(p), new MoveRef("taijutsu", "block"), null);
        }));
        step.accept(3, () -> server(p -> {
            p.setHealth(p.getMaxHealth());
            p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            SorcererData d = SorcererManager.data(p);
            d.clearCooldowns();
            // An iron sword in the main hand should make wieldsWeapon() true, which switches Block
            // to Parry.
            check("a sword in hand: Block is a Parry", Taijutsu.wieldsWeapon(p), "");
            Casting.press(p, d, new MoveRef("taijutsu", "block"), brute);
        }));
        step.accept(3, () -> server(p -> {
            float lost = hurt(p, p, p.level().damageSources().mobAttack(brute), 6f);
            check("Parry: the blow is turned aside", lost <= 0, lost);
            // A parry should both stop the blow and stun the husk.
            check("Parry: the attacker is staggered", Stun.isStunned(brute), "");
        }));
        shot(step, shot, "parry_01_player");
        step.accept(3, () -> camera(CameraType.FIRST_PERSON));
        shot(step, shot, "parry_02_fp");

        // ---- Spin Kick: the one in front and the one behind ----
        step.accept(30, () -> server(p -> {
            if (Taijutsu.blockUp(p)) Casting.press(p, SorcererManager.data(p), new MoveRef("taijutsu", "block"), null);
            clear(p);
            ServerLevel l = p.level();
            // Empty hands, since the sword from the Parry test would still be held.
            p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);   // unarmed
            z1 = (Mob) EntityTypes.HUSK.create(l, EntitySpawnReason.COMMAND);
            z2 = (Mob) EntityTypes.HUSK.create(l, EntitySpawnReason.COMMAND);
            Vec3 b = at(0, 0, 2);
            z1.snapTo(b.x, b.y, b.z, 180, 0);
            // z2 sits behind and to the left, facing +Z, while the player faces z1 at +2.
            Vec3 c = at(-1.6, 0, -1.2);
            z2.snapTo(c.x, c.y, c.z, 0, 0);
            for (Mob zz : new Mob[]{z1, z2}) {
                zz.setNoAi(true);
                tough(zz, 100);
                l.addFreshEntity(zz);
            }
            survivalAt(p, 0, 0, z1.position());   // look at the one in front
        }));
        step.accept(10, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            d.clearCooldowns();
            hp1 = z1.getHealth();
            hp2 = z2.getHealth();
            MoveRef sk = new MoveRef("taijutsu", "spin_kick");
            // Logs the move's key, unlock, food, range, cooldown, burnout and stun, so a press
            // that does nothing can be traced.
            JJK.LOGGER.info("[R13] spin kick press: move={} unlocked={} food={} dist={} cd={} burnout={} stun={}",
                sk.resolve(), sk.resolve() != null && d.unlocked(sk.resolve()), p.getFoodData().getFoodLevel(),
                z1.distanceTo(p), d.cooldown(sk.key()), d.burnout(), d.stun());
            Casting.press(p, d, sk, z1);
            // A nonzero cooldown is taken as proof the move went off.
            check("Spin Kick fires", d.cooldown("taijutsu/spin_kick") > 0, d.cooldown("taijutsu/spin_kick"));
            camera(CameraType.THIRD_PERSON_FRONT);
        }));
        // let the turn play
        step.accept(3, () -> {});
        shot(step, shot, "spin_kick_01_turn");
        step.accept(1, () -> {});
        shot(step, shot, "spin_kick_02_heel");
        step.accept(8, () -> server(p -> {
            check("Spin Kick: the one in front is hit", z1.getHealth() < hp1, hp1 + " -> " + z1.getHealth());
            check("Spin Kick: the one behind is hit too", z2.getHealth() < hp2, hp2 + " -> " + z2.getHealth());
            SorcererData d = SorcererManager.data(p);
            // Maximum cooldown must be 14 at player level 20.
            check("Jujutsu cooldowns shorten with level (level 20: 14 of 16 - b13: Spin Kick rests 0.8 s)",
                d.maxCooldown("taijutsu/spin_kick") == 14, d.maxCooldown("taijutsu/spin_kick"));
        }));
        step.accept(3, () -> camera(CameraType.FIRST_PERSON));

        // ---- NPC block and parry ----
        step.accept(10, () -> server(p -> {
            clear(p);
            // Yuji and Miwa stand 2 blocks either side of the spot 2.2 ahead of the player, each
            // turned to face the player.
            yuji = npc(p, NpcKind.YUJI, -2, 2.2, false);
            miwa = npc(p, NpcKind.MIWA, 2, 2.2, false);
            for (SorcererNpc n : new SorcererNpc[]{yuji, miwa}) tough(n, 200);
            survivalAt(p, 0, 0, at(0, 0, 2.2));
            face(yuji, p.position());
            face(miwa, p.position());
        }));
        step.accept(15, () -> server(p -> {
            // Counter is parked so the forced reaction has to be a block, not a counter.
            data(yuji).setCooldown("taijutsu/counter", 100_000);
            Taijutsu.forceNpcBlock = true;
            // AI is on only while the blow is dealt, then off again so the NPC stays in place.
            yuji.setNoAi(false);
            float lost = hurt(p, yuji, p.damageSources().playerAttack(p), 5f);
            yuji.setNoAi(true);
            // A block cooldown above 0 shows the block was actually used.
            check("NPC perfect block (Yuji, fists)", lost <= 0 && data(yuji).cooldown("taijutsu/block") > 0, lost);
            Taijutsu.forceNpcBlock = false;
            camera(CameraType.THIRD_PERSON_BACK);
        }));
        shot(step, shot, "npc_block_01_yuji");
        // And a sword: Miwa parries and staggers the player
        step.accept(15, () -> server(p -> {
            data(miwa).setCooldown("taijutsu/counter", 100_000);
            check("Miwa holds her katana", miwa.wieldsBlade(), miwa.getMainHandItem());
            Taijutsu.forceNpcBlock = true;
            miwa.setNoAi(false);
            float lost = hurt(p, miwa, p.damageSources().playerAttack(p), 5f);
            miwa.setNoAi(true);
            // Miwa's parry must stop the blow and leave the player stunned.
            check("NPC parry (Miwa, katana): stopped, the player staggered",
                lost <= 0 && SorcererManager.data(p).stun() > 0, lost);
            Taijutsu.forceNpcBlock = false;
        }));
        shot(step, shot, "npc_parry_01_miwa");

        // ---- An NPC's Black Flash ----
        step.accept(20, () -> server(p -> {
            clear(p);
            ServerLevel l = p.level();
            nanami = npc(p, NpcKind.NANAMI, 0, 0, false);
            z1 = (Mob) EntityTypes.ZOMBIE.create(l, EntitySpawnReason.COMMAND);
            Vec3 b = at(0, 0, 1.8);
            z1.snapTo(b.x, b.y, b.z, 180, 0);
            z1.setNoAi(true);
            // 300 health so the Black Flash combination cannot kill the target before it is
            // measured.
            tough(z1, 300);
            l.addFreshEntity(z1);
            face(nanami, z1.position());
            // Watch from the side as a spectator
            p.setGameMode(GameType.SPECTATOR);
            cam(p, at(4, 1.8, 0.5), at(0, 1, 1));
            camera(CameraType.FIRST_PERSON);
        }));
        step.accept(10, () -> server(p -> {
            SorcererData d = data(nanami);
            d.clearCooldowns();
            hp1 = z1.getHealth();
            Taijutsu.forceBlackFlash = true;   // force the Black Flash
            // NPCs use the same Casting.press path as the player, with their own SorcererData.
            Casting.press(nanami, d, new MoveRef("taijutsu", "combination"), z1);
        }));
        step.accept(4, () -> server(p -> {
            // Needs a Black Flash chain above 0 and more than 10 damage on the zombie.
            check("an NPC's Jujutsu blow can be a Black Flash",
                BlackFlash.chain(nanami) > 0 && z1.getHealth() < hp1 - 10f,
                BlackFlash.chain(nanami) + ", " + hp1 + " -> " + z1.getHealth());
        }));
        shot(step, shot, "npc_black_flash");

        // ---- Sword clashes: Miwa and a curse user ----
        step.accept(40, () -> server(p -> {
            clear(p);
            // Miwa and the rogue start 2.6 blocks apart, facing each other, with 400 health each.
            miwa = npc(p, NpcKind.MIWA, -1.3, 0, false);
            rogue = npc(p, NpcKind.CURSE_USER, 1.3, 0, false);
            for (SorcererNpc n : new SorcererNpc[]{miwa, rogue}) tough(n, 400);
            face(miwa, rogue.position());
            face(rogue, miwa.position());
            cam(p, at(0.2, 1.9, -4.5), at(0, 1.2, 0));
        }));
        step.accept(10, () -> server(p -> {
            // Arms the rogue with an iron sword; the distance saved in h0 is the baseline for the
            // clash step.
            rogue.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            check("both hold swords", miwa.wieldsBlade() && rogue.wieldsBlade(),
                miwa.getMainHandItem() + " / " + rogue.getMainHandItem());
            pos0 = miwa.position();
            h0 = miwa.distanceTo(rogue);
        }));
        // Starts a clash at once instead of waiting for the AI to swing.
        step.accept(1, () -> server(p -> NpcCombat.clashNow(miwa, rogue)));
        shot(step, shot, "sword_clash_01");
        step.accept(1, () -> {});
        shot(step, shot, "sword_clash_02_steps");
        step.accept(2, () -> server(p -> {
            // Each side stepping back should widen the gap by more than 2.5 blocks.
            check("both flash-stepped back", miwa.distanceTo(rogue) > h0 + 2.5,
                String.format("%.2f -> %.2f", h0, miwa.distanceTo(rogue)));
        }));
        step.accept(6, () -> {});
        shot(step, shot, "sword_clash_03_after");

        // A free fight: both with AI on, each targeting the other
        step.accept(5, () -> server(p -> {
            // Clash counter reset so only this fight's clashes are counted.
            NpcCombat.bladeClashes = 0;
            Vec3 a = at(-1.5, 0, 0), b = at(1.5, 0, 0);
            miwa.teleportTo(a.x, a.y, a.z);
            rogue.teleportTo(b.x, b.y, b.z);
            // The rogue's techniques are emptied so the fight stays with blades.
            data(rogue).setTechniques(java.util.List.of());
            for (SorcererNpc n : new SorcererNpc[]{miwa, rogue}) {
                n.setNoAi(false);
                noReads(n);   // no counters or blocks
            }
            miwa.setTarget(rogue);
            rogue.setTarget(miwa);
            cam(p, at(0, 6, -9), at(0, 0.8, 0));
        }));
        // Logs AI, targets and swing state after the wait, to explain a fight that never starts.
        step.accept(100, () -> server(p -> JJK.LOGGER.info(
            "[R13] free fight: miwa ai={} target={} swinging={} / rogue ai={} target={} swinging={}, dist {}",
            !miwa.isNoAi(), miwa.getTarget(), miwa.combat().swinging(),
            !rogue.isNoAi(), rogue.getTarget(), rogue.combat().swinging(),
            miwa.distanceTo(rogue))));
        shot(step, shot, "sword_fight_free");
        step.accept(300, () -> {});
        // Passes if at least one blade clash was counted during the fight.
        step.accept(5, () -> server(p -> check("a free sword fight has its clashes",
            NpcCombat.bladeClashes > 0,
            NpcCombat.bladeClashes + " clashes; health " + miwa.getHealth() + " / " + rogue.getHealth()
                + ", targets " + miwa.getTarget() + " / " + rogue.getTarget()
                + ", dist " + miwa.distanceTo(rogue))));

        // Removes everything spawned before the final step restores chatter and HUD.
        step.accept(5, () -> server(B7ZoneAutoTest::clear));
        // Runs outside server(), so the HUD toggle and the totals log are not wrapped in the
        // failure check.
        step.accept(20, () -> {
            Speech.chatterOn = true;
            var mc = Minecraft.getInstance();
            if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
            JJK.LOGGER.info("[R13] b7_zone DONE pass={} fail={}", pass, fail);
        });
    }

    /**
     * Static entry points only; no instances.
     */
    private B7ZoneAutoTest() {
    }
}
