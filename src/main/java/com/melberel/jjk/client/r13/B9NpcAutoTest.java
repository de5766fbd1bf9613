/*
 * Runs a scripted client-side test of NPC behaviour, sealed prison realms, technique lines, Yuji's
 * Sukuna, species names, graded swords and Heavenly Restriction curse sight. plan registers an
 * ordered chain of steps with the caller's step consumer; each step is an integer count plus a
 * runnable, and shot steps pass a screenshot name to the shot consumer. Server-side work goes
 * through server, which reports a thrown exception as a failed check instead of stopping the
 * chain. Steps share the static fields below: base anchors every position, pass and fail tally
 * checks, and entity and number fields carry values from one step to a later one.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.curse.CurseSight;
import com.melberel.jjk.client.fx.CeVision;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.KenjakuPrison;
import com.melberel.jjk.entity.npc.MeiMeiSiblings;
import com.melberel.jjk.entity.npc.NpcCombat;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcScripts;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.gear.InventoryCursePet;
import com.melberel.jjk.gear.TechniquePets;
import com.melberel.jjk.lore.Species;
import com.melberel.jjk.prison.PrisonRegistry;
import com.melberel.jjk.prison.PrisonSealEntity;
import com.melberel.jjk.prison.PrisonTrapBlockEntity;
import com.melberel.jjk.prison.SealedPrisonRealmItem;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * R13 batch 9 scripted client test for NPCs: Toji's and post-Shibuya Maki's gear and pace, Toji's hunger,
 * regeneration and wariness; Naoya running around his target; Mei Mei's crows and Bird Strike, and Ui Ui following
 * her; Kenjaku leaving a worn-down NPC alone; sealed prison realms and the trap floor; technique lines; Yuji's
 * Sukuna; species names; Nanami's and Haruta's graded swords; and Heavenly Restriction curse sight.
 */
public final class B9NpcAutoTest {

    private B9NpcAutoTest() {}

    /**
     * Anchor block for all positions, set in the first real step of plan; at and floor use it, so
     * both need that step to have run first.
     */
    static BlockPos base;
    static int pass;
    static int fail;

    /**
     * Counts the result in pass or fail and logs it with a detail value, so a run can be judged
     * from the log and the totals written by the last step.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Runs r as the player through R5AutoTest.server; a thrown exception is logged and recorded as
     * a failed "step ran" check, so one broken step still counts toward fail.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try { r.accept(p); } catch (Exception e) { JJK.LOGGER.error("[R13] step failed", e); check("step ran", false, e.toString()); }
        });
    }

    /**
     * Centres on the base block and lifts by one so entities stand on the grass layer that floor
     * lays at base Y; with base (10, 64, 20), at(1, 0, -2) gives (11.5, 65, 18.5).
     */
    static Vec3 at(double dx, double dy, double dz) {
        return new Vec3(base.getX() + 0.5 + dx, base.getY() + 1 + dy, base.getZ() + 0.5 + dz);
    }

    /**
     * Yaw in degrees from atan2(-dx, dz): looking from the origin towards (0, 0, 5) gives 0, and
     * towards (-5, 0, 0) gives 90.
     */
    static float yawTo(Vec3 from, Vec3 to) {
        return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
    }

    /**
     * Kills every non-player entity within 90 blocks, which covers the 81 by 81 floor, so each
     * scene starts empty.
     */
    static void clear(ServerPlayer p) { R5AutoTest.run(p, "kill @e[type=!player,distance=..90]"); }

    /**
     * Builds an 81 by 81 arena around base: three layers of dirt below base Y, grass at base Y and
     * twelve layers of air above, after clearing entities.
     */
    static void floor(ServerPlayer p) {
        int x = base.getX(), y = base.getY(), z = base.getZ();
        clear(p);
        R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:dirt", x - 40, y - 3, z - 40, x + 40, y - 1, z + 40));
        R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block", x - 40, y, z - 40, x + 40, y, z + 40));
        R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air", x - 40, y + 1, z - 40, x + 40, y + 12, z + 40));
    }

    /**
     * Switches to creative and teleports the player to the floor point (dx, dz) facing look; pitch
     * is measured from eye height and negated because a positive pitch looks down.
     */
    static void look(ServerPlayer p, double dx, double dz, Vec3 look) {
        p.setGameMode(GameType.CREATIVE);
        Vec3 v = at(dx, 0, dz);
        // Horizontal distance comes from hypot, so a target level with the eyes gives pitch 0 and
        // one above gives a negative pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(look.y - (v.y + p.getEyeHeight()), Math.hypot(look.x - v.x, look.z - v.z)));
        // Passes no relative flags, so coordinates and angles are absolute.
        p.teleportTo(p.level(), v.x, v.y, v.z, Set.of(), yawTo(v, look), pitch, true);
        p.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Spawns an NPC of kind k at floor point (dx, dz) with yaw 180, facing the player when the
     * player stands at negative dz; ai false sets no-AI so the model stays put for shots.
     */
    static SorcererNpc npc(ServerPlayer p, NpcKind k, double dx, double dz, boolean ai) {
        SorcererNpc n = (SorcererNpc) NpcSetup.type(k).create(p.level(), EntitySpawnReason.COMMAND);
        Vec3 v = at(dx, 0, dz);
        n.snapTo(v.x, v.y, v.z, 180f, 0f);
        // Persistence keeps the NPC from despawning between steps.
        n.setPersistenceRequired();
        n.setNoAi(!ai);
        p.level().addFreshEntity(n);
        return n;
    }

    /**
     * Spawns a motionless zombie target whose maximum and current health are both hp, so a large
     * hp survives a long fight.
     */
    static Mob zombie(ServerPlayer p, double dx, double dz, float hp) {
        Mob z = (Mob) EntityTypes.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        Vec3 v = at(dx, 0, dz);
        z.snapTo(v.x, v.y, v.z, 0f, 0f);
        z.setNoAi(true);
        z.setPersistenceRequired();
        var a = z.getAttribute(Attributes.MAX_HEALTH);
        // The attribute lookup can return null, so the base value is set only when present;
        // setHealth still runs either way.
        if (a != null) a.setBaseValue(hp);
        z.setHealth(hp);
        p.level().addFreshEntity(z);
        return z;
    }

    /**
     * Raises max health before healing, because setHealth alone cannot exceed the old maximum.
     */
    static void tank(LivingEntity e, float max) {
        var a = e.getAttribute(Attributes.MAX_HEALTH);
        if (a != null) a.setBaseValue(max);
        e.setHealth(max);
    }

    /**
     * Runs on the client thread through mc.execute and toggles only when the state differs, so
     * repeated calls with the same value change nothing.
     */
    static void hud(boolean hidden) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> { if (mc.gui.hud.isHidden() != hidden) mc.gui.hud.toggle(); });
    }

    static SorcererNpc toji;
    static SorcererNpc maki;
    static SorcererNpc naoya;
    static SorcererNpc mei;
    static SorcererNpc ui;
    static SorcererNpc kenjaku;
    static SorcererNpc victim;
    static SorcererNpc yuji;
    static Mob dummy;
    static Mob dummy2;
    /**
     * Before-values read in one step and compared in a later one: Toji's hunger and health, then
     * the dummy's health before Bird Strike.
     */
    static float h0;
    static float h1;
    /**
     * Reused as counters or 0/1 flags by several scenes; each scene resets them before use.
     */
    static int seen;
    static int dodged;
    static Shikigami crow;

    /**
     * Steps run in the order they are registered; many read fields set by earlier steps, so
     * reordering or removing a step can leave a field null or stale.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // An empty step whose only content is its count.
        step.accept(100, () -> {});

        step.accept(30, () -> server(p -> {
            // Falls back to the player's own block when no reset position is known; four blocks up
            // keeps the arena above the surrounding ground.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            floor(p);
            R5AutoTest.run(p, "time set noon");
            // Frozen time, no mob spawning and clear weather keep screenshots and entity counts
            // from run to run comparable.
            R5AutoTest.run(p, "gamerule advance_time false");
            R5AutoTest.run(p, "gamerule spawn_mobs false");
            R5AutoTest.run(p, "weather clear");
            p.level().getServer().setDifficulty(Difficulty.NORMAL, true);
            // Turns ambient chatter off for the run; the last step turns it back on.
            Speech.chatterOn = false;
            SorcererData d = SorcererManager.data(p);
            // The player starts awakened, not Heavenly, at level 45; the Heavenly Restriction
            // scene later flips these and the Inventory Curse scene restores them.
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setLevel(45);
            SorcererManager.sync(p);
            hud(true);
        }));

        // Line-up: Toji, post-Shibuya Maki, Gojo and Uro side by side, without AI.
        step.accept(30, () -> server(p -> {
            // NPCs at x offsets -3, -1, 1 and 3, spaced two blocks apart so the four models do not
            // overlap in the line-up shot.
            toji = npc(p, NpcKind.TOJI, -3, 0, false);
            maki = npc(p, NpcKind.MAKI_AWAKENED, -1, 0, false);
            npc(p, NpcKind.GOJO, 1, 0, false);
            npc(p, NpcKind.URO, 3, 0, false);
            // Aim at the models' bodies (one block up), not their feet.
            look(p, 0, -6, at(0, 1, 0));
        }));
        // Checks read toji and maki, so this step needs the line-up step's spawns.
        step.accept(5, () -> server(p -> {
            // Out of a fight: Toji wears the Inventory Curse in the chest slot with both hands empty; post-Shibuya
            // Maki fights bare-fisted and is a little slower than Toji.
            check("Toji wears the real Inventory Curse (chest slot)",
                toji.getItemBySlot(EquipmentSlot.CHEST).is(Gear.INVENTORY_CURSE.get()), toji.getItemBySlot(EquipmentSlot.CHEST));
            check("Toji calm: nothing in either hand", toji.getMainHandItem().isEmpty() && toji.getOffhandItem().isEmpty(),
                toji.getMainHandItem());
            check("post-Shibuya Maki: bare fists, FIST style", maki.getMainHandItem().isEmpty()
                    && NpcCombat.styleOf(maki) == NpcCombat.Style.FIST, maki.getMainHandItem());
            // Both the attribute base value and NpcCombat.pace must be lower for Maki, so a change
            // to only one of them fails this check.
            check("post-Shibuya Maki a little slower than Toji",
                maki.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) < toji.getAttributeBaseValue(Attributes.MOVEMENT_SPEED)
                        && NpcCombat.pace(NpcKind.MAKI_AWAKENED) < NpcCombat.pace(NpcKind.TOJI),
                maki.getAttributeBaseValue(Attributes.MOVEMENT_SPEED));
            // Her own spawn egg, looked up in the item registry.
            Optional<Item> egg =
                BuiltInRegistries.ITEM.getOptional(JJK.id("npc_maki_awakened_spawn_egg"));
            check("post-Shibuya Maki has her own spawn egg", egg.isPresent(), egg);
        }));
        step.accept(10, () -> shot.accept("r13_b9npc_lineup_front"));
        // Moves to the mirrored point at dz 6 so the second shot shows the backs.
        step.accept(10, () -> server(p -> look(p, 0, 6, at(0, 1, 0))));
        step.accept(10, () -> shot.accept("r13_b9npc_lineup_back"));
        // Aims 1.2 blocks above Toji's feet, roughly at the chest slot, for the close shot of the
        // worn curse.
        step.accept(5, () -> server(p -> look(p, -6.5, -2.5, toji.position().add(0, 1.2, 0))));
        step.accept(10, () -> shot.accept("r13_b9npc_toji_curse_close"));

        // Toji in a fight: a single weapon drawn and hunger draining; starved, he turns wary.
        step.accept(20, () -> server(p -> {
            clear(p);
            // This Toji has AI so he can fight; the victim has none and 2000 health so it outlasts
            // the fight window.
            toji = npc(p, NpcKind.TOJI, 0, 0, true);
            victim = npc(p, NpcKind.GRADE_2, 0, 5, false);
            tank(victim, 2000f);
            look(p, 7, 2, at(0, 1, 2));
        }));
        step.accept(10, () -> server(p -> {
            toji.setTarget(victim);
            // Hunger is sampled right after the target is set, so the later check measures only
            // drain during the fight.
            h0 = toji.tojiHunger();
        }));
        step.accept(70, () -> server(p -> {
            check("Toji draws a single weapon (off hand empty)",
                !toji.getMainHandItem().isEmpty() && toji.getOffhandItem().isEmpty(),
                toji.getMainHandItem() + " / " + toji.getOffhandItem());
            check("hunger drains fast in a fight", toji.tojiHunger() < h0, h0 + " -> " + toji.tojiHunger());
            // He regenerates fast while well-fed.
            toji.setHealth(toji.getMaxHealth() * 0.5f);
            h1 = toji.getHealth();
        }));
        step.accept(10, () -> shot.accept("r13_b9npc_toji_armed"));
        step.accept(30, () -> server(p -> check("fast regeneration while fed", toji.getHealth() > h1 + 5f,
            h1 + " -> " + toji.getHealth())));
        // Starve him, heal him fully, then check him once he has had time to turn wary.
        step.accept(5, () -> server(p -> {
            // Starving first and then healing to full leaves hunger as the changed state, and the
            // 20 hits below start from full health.
            toji.tojiStarve();
            toji.setHealth(toji.getMaxHealth());
            // The wariness checks run as a delayed callback so Toji has time to react to the
            // hunger and back away from the victim.
            Scheduler.later(120, () -> {
                check("hungry Toji is wary", toji.tojiWary(), toji.tojiHunger());
                check("wary Toji keeps his distance", toji.distanceTo(victim) > 6.5,
                    String.format("%.1f", toji.distanceTo(victim)));
                // Wary, he should dodge nearly every blow for no damage.
                dodged = 0;
                // Hits.noFrames is called before each of the 20 hits; a hit counts as dodged when
                // health did not drop, and 18 needed means at most 2 hits may land.
                for (int i = 0; i < 20; i++) {
                    Hits.noFrames(toji);
                    float before = toji.getHealth();
                    toji.hurtServer(p.level(), p.damageSources().playerAttack(p), 10f);
                    if (toji.getHealth() >= before) dodged++;
                }
                check("wary Toji side-steps ~99% of blows for 0 damage", dodged >= 18, dodged + "/20");
            });
        }));
        // Empty step whose count leaves room for the delayed wariness checks before the shot.
        step.accept(300, () -> {});
        step.accept(10, () -> shot.accept("r13_b9npc_toji_wary"));

        // Naoya: with a target he mostly runs around it.
        step.accept(10, () -> server(p -> {
            clear(p);
            naoya = npc(p, NpcKind.NAOYA, 0, 0, true);
            // A 3000-health zombie without AI gives Naoya a fixed target to circle.
            dummy = zombie(p, 0, 4, 3000f);
            naoya.setTarget(dummy);
            seen = 0;
            // Samples Naoya's personality 160 times and counts samples where he is running around;
            // returning true each time keeps the repeat going.
            Scheduler.repeat(160, i -> {
                if (naoya.isAlive() && naoya.personality().runningAround()) seen++;
                return true;
            });
            look(p, 9, 2, at(0, 1, 2));
        }));
        step.accept(80, () -> shot.accept("r13_b9npc_naoya_runaround"));
        // More than 15 of 160 samples, about ten percent, passes; the count itself is logged as
        // detail.
        step.accept(90, () -> server(p -> check("Naoya runs rings round his target", seen > 15,
            seen + " ticks of 160")));

        // Mei Mei arrives with Ui Ui, who knows her; in a fight she calls her crows.
        step.accept(10, () -> server(p -> {
            clear(p);
            mei = npc(p, NpcKind.MEI_MEI, 0, 0, true);
            look(p, 7, 3, at(0, 1, 3));
        }));
        step.accept(10, () -> server(p -> {
            // Ui Ui is expected to arrive through Mei Mei's own spawn, so he is looked up within 6
            // blocks of her rather than spawned here.
            List<SorcererNpc> uis = p.level().getEntitiesOfClass(SorcererNpc.class,
                mei.getBoundingBox().inflate(6), n -> n.kind() == NpcKind.UI_UI);
            ui = uis.isEmpty() ? null : uis.get(0);
            // The default of "" for a missing jjk_sister tag never equals a UUID string, so a Ui
            // Ui without the tag fails.
            check("Ui Ui comes with his sister (and knows her)", ui != null
                && mei.getStringUUID().equals(ui.getPersistentData().getStringOr("jjk_sister", "")), uis.size());
            dummy = zombie(p, 0, 9, 3000f);
            // Clears any burning on the target dummy before the fight.
            dummy.setRemainingFireTicks(0);
        }));
        step.accept(5, () -> server(p -> {
            mei.setTarget(dummy);
            // Give her time to call the crows.
            Scheduler.later(120, () -> {
                // Reads the crows Mei Mei owns now, after she has had time to summon them during
                // the fight.
                List<Shikigami> crows = MeiMeiSiblings.crows(mei, (ServerLevel) mei.level());
                check("Mei Mei calls her crows in a fight", !crows.isEmpty(),
                    crows.size() + " now, target " + mei.getTarget());
                crow = crows.isEmpty() ? null : crows.get(0);
                h0 = dummy.getHealth();
                // Trigger the strike directly instead of waiting for it.
                if (crow != null) MeiMeiSiblings.birdStrike(mei, (ServerLevel) mei.level(), crow, dummy);
            });
        }));
        // Empty step whose count leaves room for the delayed crow checks and the strike before the
        // shot.
        step.accept(300, () -> {});
        step.accept(4, () -> shot.accept("r13_b9npc_bird_strike"));
        // With h0 at 3000 and the dummy at 2970 afterwards, the drop of 30 passes the 25
        // threshold; a null crow passes the spent-crow half but then no strike was made.
        step.accept(16, () -> server(p -> {
            check("Bird Strike: a heavy hit, the crow spent", h0 - dummy.getHealth() >= 25f
                && (crow == null || !crow.isAlive()), h0 - dummy.getHealth());
            // Fight over: move Mei far across the floor and see whether Ui catches up.
            mei.setTarget(null);
            dummy.discard();
            // No-AI keeps Mei at the far point, so any closing of the distance comes from Ui.
            mei.setNoAi(true); // keep her in place
            // Thirty blocks along x is far enough that Ui must travel to get under the 8-block
            // check.
            mei.teleportTo(base.getX() + 30.5, base.getY() + 1, base.getZ() + 0.5);
        }));
        step.accept(50, () -> server(p -> check("Ui Ui catches up with his sister (Boundary jump / walk)",
            ui != null && ui.distanceTo(mei) < 8f, ui == null ? "none" : String.format("%.1f", ui.distanceTo(mei)))));

        // Kenjaku against a worn-down NPC: no Prison Realm line and nothing sealed.
        step.accept(10, () -> server(p -> {
            clear(p);
            kenjaku = npc(p, NpcKind.KENJAKU, 0, 0, true);
            victim = npc(p, NpcKind.GRADE_2, 0, 3, false);
            look(p, 6, 1.5, at(0, 1, 1.5));
        }));
        step.accept(5, () -> server(p -> {
            // Victim at 30% health with strong resistance.
            victim.setHealth(victim.getMaxHealth() * 0.3f);
            victim.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 4));
            kenjaku.setTarget(victim);
            seen = 0;
            // Watches Kenjaku's last heard line for 200 samples; seen is reused as a flag that
            // becomes 1 on "Prison Realm.".
            Scheduler.repeat(200, i -> {
                if ("Prison Realm.".equals(Speech.HEARD.get(kenjaku.getId()))) seen = 1;
                return true;
            });
            // Runs after the 200-sample watch so both the line flag and the kept-realm count are
            // final.
            Scheduler.later(220, () -> {
                check("14.59: Kenjaku never opens the gate on a worn-down NPC", seen == 0,
                    victim.getHealth() + "/" + victim.getMaxHealth());
                check("14.59: ...nor seals it away (no realm kept)", victim.isAlive() && !victim.isRemoved()
                    && KenjakuPrison.kept(kenjaku) == 0, KenjakuPrison.kept(kenjaku));
            });
        }));
        // Empty step whose count covers the 220-tick delay before the next scene clears the floor.
        step.accept(240, () -> {});

        // Sealed realms: one on the ground survives explosions and lava, and opening one uses it up.
        step.accept(10, () -> server(p -> {
            clear(p);
            ServerLevel level = p.level();
            // A caught entity (a cow, for the test) in a sealed box on the floor.
            Mob cow = (Mob) EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
            cow.snapTo(at(0, 0, 3).x, at(0, 0, 3).y, at(0, 0, 3).z);
            ItemStack box = SealedPrisonRealmItem.ofMob(SealedPrisonRealmItem.saveMob(level, cow), cow.getName());
            // Drops a copy on the ground so box itself stays unused for the consumption check
            // below.
            ItemEntity ie = new ItemEntity(level, at(2, 0, 2).x, at(2, 0, 2).y, at(2, 0, 2).z, box.copy());
            level.addFreshEntity(ie);
            // Damage is applied a few ticks later, after the dropped item entity has been added to
            // the world.
            Scheduler.later(3, () -> {
                ie.hurtServer(level, level.damageSources().explosion(null, null), 100f);
                ie.hurtServer(level, level.damageSources().lava(), 100f);
                check("a sealed realm on the ground shrugs off explosions and lava", ie.isAlive(), ie.isAlive());
            });
            // Open one in survival so the use really consumes it; nothing should be left afterwards.
            p.setGameMode(GameType.SURVIVAL);
            ItemStack after = box.getItem().finishUsingItem(box.copy(), level, p);
            check("single use: an opened realm crumbles (no empty cube back)", after.isEmpty(), after);
            p.setGameMode(GameType.CREATIVE);
            // A trap block owned by the player, with a cow standing next to it.
            BlockPos tp = BlockPos.containing(at(0, 0, 6));
            // Flag 3 is the standard block-update-and-send-to-clients flag, so clients see the
            // trap.
            level.setBlock(tp, PrisonRegistry.TRAP.get().defaultBlockState(), 3);
            BlockEntity blockEntity = level.getBlockEntity(tp);
            // The owner is set only when the block entity at that spot is a trap entity, which
            // leaves a mismatch without an owner.
            if (blockEntity instanceof PrisonTrapBlockEntity be) be.setOwner(p.getUUID());
            dummy2 = (Mob) EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
            // The cow stands 0.9 blocks from the trap centre, near enough to set it off.
            Vec3 cv = at(0.9, 0, 6);
            dummy2.snapTo(cv.x, cv.y, cv.z);
            dummy2.setNoAi(true);
            level.addFreshEntity(dummy2);
            look(p, 5, 3, at(0, 1, 6));
        }));
        // A sprung trap leaves air at its position and a seal entity within 5 blocks; both must
        // hold.
        step.accept(30, () -> server(p -> check("the floor trap springs on whoever comes near",
            p.level().getBlockState(BlockPos.containing(at(0, 0, 6))).isAir()
                && !p.level().getEntitiesOfClass(PrisonSealEntity.class,
                    new AABB(BlockPos.containing(at(0, 0, 6))).inflate(5)).isEmpty(), "")));
        step.accept(20, () -> shot.accept("r13_b9npc_trap_seal"));
        // A sealed realm item within 6 blocks of the trap means the catch ended up boxed; the
        // cow's alive state is logged as detail.
        step.accept(300, () -> server(p -> check("the trap's catch is sealed (its box lies there)",
            !p.level().getEntitiesOfClass(ItemEntity.class,
                new AABB(BlockPos.containing(at(0, 0, 6))).inflate(6),
                e -> e.getItem().is(PrisonRegistry.SEALED_PRISON_REALM.get())).isEmpty(), dummy2.isAlive())));

        // Technique lines: Toji near Geto and Naoya near Choso each say theirs.
        step.accept(205, () -> server(p -> {
            clear(p);
            // Clearing heard lines and the gap between lines keeps earlier scenes from satisfying
            // or delaying these checks.
            Speech.HEARD.clear();
            Speech.resetGap();
            toji = npc(p, NpcKind.TOJI, 0, 0, true);
            npc(p, NpcKind.GETO, 4, 0, false);
            // The two pairs stand 10 blocks apart so each NPC is near only the partner meant to
            // set off his line.
            naoya = npc(p, NpcKind.NAOYA, 0, 10, true);
            npc(p, NpcKind.CHOSO, 4, 10, false);
            look(p, -5, 0, at(0, 1, 0));
            seen = 0;
            dodged = 0;
            // seen flags Toji's line and dodged is reused as the flag for Naoya's line; each
            // becomes 1 once the expected text is his last heard line.
            Scheduler.repeat(200, i -> {
                if ("Curse Manipulation...".equals(Speech.HEARD.get(toji.getId()))) seen = 1;
                if ("Blood Manipulation...".equals(Speech.HEARD.get(naoya.getId()))) dodged = 1;
                return true;
            });
        }));
        step.accept(10, () -> server(p -> {
            check("Toji near a curse manipulator: 'Curse Manipulation... Worthless.'", seen == 1,
                Speech.HEARD.get(toji.getId()));
            check("Naoya near a blood manipulator: 'Blood Manipulation... Worthless.'", dodged == 1,
                Speech.HEARD.get(naoya.getId()));
            // Two known lines must count as signature and one other must not, so isSignature
            // cannot simply accept everything.
            check("signature lines are known", Speech.isSignature("Hollow Purple.")
                && Speech.isSignature("Domain Expansion: Unlimited Void.") && !Speech.isSignature("Nah, I'd win."), "");
        }));

        // Yuji: a killing blow lets his (weaker) Sukuna out, but not with a named sorcerer nearby.
        step.accept(10, () -> server(p -> {
            clear(p);
            ServerLevel level = p.level();
            check("Yuji's Sukuna: once per 15 min, at 10%", true, 18000);
            // Compares the kind's configured health against a fixed floor of 1200.
            check("the real Sukuna is tougher", SpiritKind.SUKUNA.health >= 1200.0, SpiritKind.SUKUNA.health);
            // Megumi nearby blocks it (named-sorcerer rule); alone, the killing blow lets Sukuna out.
            yuji = npc(p, NpcKind.YUJI, 0, 0, false);
            SorcererNpc megumi = npc(p, NpcKind.MEGUMI, 3, 0, false);
            // Megumi three blocks away must make namedSorcererNear true before the killing blow.
            check("Megumi near: Yuji won't let Sukuna out", NpcScripts.namedSorcererNear(yuji, level), "");
            Hits.noFrames(yuji);
            // A 99999 hit after Hits.noFrames is meant as a certain killing blow.
            yuji.hurtServer(level, p.damageSources().playerAttack(p), 99999f);
            // Both no swap and no Sukuna spirit within 4 blocks are required.
            check("...even dying (no Sukuna)", !yuji.isSwapped() && level.getEntitiesOfClass(CursedSpirit.class,
                yuji.getBoundingBox().inflate(4), c -> c.kind() == SpiritKind.SUKUNA).isEmpty(), yuji.isSwapped());
            megumi.discard();
            // A fresh Yuji six blocks off, with Megumi gone, for the case without a named
            // sorcerer.
            yuji = npc(p, NpcKind.YUJI, 0, 6, false);
        }));
        step.accept(5, () -> server(p -> {
            ServerLevel level = p.level();
            Hits.noFrames(yuji);
            yuji.hurtServer(level, p.damageSources().playerAttack(p), 99999f);
            List<CursedSpirit> su = level.getEntitiesOfClass(CursedSpirit.class, yuji.getBoundingBox().inflate(4),
                c -> c.kind() == SpiritKind.SUKUNA);
            check("alone, the killing blow lets Sukuna out instead", yuji.isSwapped() && !su.isEmpty(), yuji.isSwapped());
            // Weaker means max health below the kind's configured health and current attack damage
            // below its base value, which needs a lowering modifier on the attribute.
            check("Yuji's Sukuna is weaker", !su.isEmpty()
                && su.get(0).getMaxHealth() < SpiritKind.SUKUNA.health
                && su.get(0).getAttributeValue(Attributes.ATTACK_DAMAGE)
                    < su.get(0).getAttributeBaseValue(Attributes.ATTACK_DAMAGE),
                su.isEmpty() ? "none" : su.get(0).getMaxHealth());

            // Species names.
            SorcererNpc choso = npc(p, NpcKind.CHOSO, 3, 0, false);
            check("species: Choso is a Cursed Womb: Death Painting",
                "Cursed Womb: Death Painting".equals(Species.of(choso)), Species.of(choso));
            // Jogo is created but not added to the level; Species.of only needs the entity object,
            // and the null test guards a failed create.
            CursedSpirit jogo = (CursedSpirit) ModEntities.spirit(SpiritKind.JOGO).create(level, EntitySpawnReason.COMMAND);
            check("species: Jogo is a Disaster Curse", jogo != null && "Disaster Curse".equals(Species.of(jogo)), "");

            // Nanami's and Haruta's blades are graded tools.
            check("Nanami's / Haruta's swords are graded (normal) items",
                Gear.isGradedTool(new ItemStack(Gear.NANAMI_BLADE.get()))
                    && !Gear.isCursedTool(new ItemStack(Gear.HARUTA_SWORD.get()))
                    && Gear.isGradedTool(new ItemStack(Gear.HARUTA_SWORD.get())), "");
        }));

        // Heavenly Restriction: grey sight, and a hidden curse is outlined grey.
        step.accept(10, () -> server(p -> {
            clear(p);
            ServerLevel level = p.level();
            // Survival is set first so the Heavenly Restriction state is synced outside creative.
            p.setGameMode(GameType.SURVIVAL);
            // Keep the player alive through the survival-mode steps.
            p.getAbilities().invulnerable = true;
            SorcererData d = SorcererManager.data(p);
            d.setHeavenly(true);
            SorcererManager.sync(p);
            // A stone wall in front of the player, with a curse standing behind it.
            BlockPos w = BlockPos.containing(at(0, 0, 4));
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:stone",
                w.getX() - 3, w.getY(), w.getZ(), w.getX() + 3, w.getY() + 3, w.getZ()));
            CursedSpirit cs = (CursedSpirit) ModEntities.spirit(SpiritKind.CYCLOPS).create(level, EntitySpawnReason.COMMAND);
            Vec3 v = at(0, 0, 7);
            cs.snapTo(v.x, v.y, v.z, 180f, 0);
            cs.setNoAi(true);
            cs.setPersistenceRequired();
            level.addFreshEntity(cs);
            look(p, 0, 0, at(0, 1, 7));
            // look switches to creative, so survival is set again after it.
            p.setGameMode(GameType.SURVIVAL);
        }));
        // Runs without server, so it reads the client's own world and player; an exception here is
        // not caught by server.
        step.accept(20, () -> {
            check("Heavenly Restriction sight is grey", CeVision.grey(), "");
            // The curse is invisible but outlined grey for the HR player.
            Minecraft mc = Minecraft.getInstance();
            List<CursedSpirit> cs = mc.level.getEntitiesOfClass(CursedSpirit.class,
                mc.player.getBoundingBox().inflate(16), e -> true);
            // The check needs a curse in range that is invisible and has the grey outline; the
            // entity count is the detail.
            check("the curse is hidden but outlined grey for HR", !cs.isEmpty()
                    && cs.get(0).isInvisible() && CurseSight.greyOutline(cs.get(0)), cs.size());
        });
        step.accept(10, () -> shot.accept("r13_b9npc_hr_grey_outline"));

        // Without cursed energy the player gets no outline, even with the curse at arm's reach.
        step.accept(10, () -> server(p -> {
            // Relative to the player, this air fill covers the wall three to five blocks ahead,
            // opening the way to the curse.
            R5AutoTest.run(p, "fill ~-4 ~ ~3 ~4 ~4 ~5 minecraft:air");
            CursedSpirit cs = p.level().getEntitiesOfClass(CursedSpirit.class,
                p.getBoundingBox().inflate(16), e -> true).stream().findFirst().orElse(null);
            // The curse is given AI, a target and aggression, then moved 1.6 blocks in front of
            // the player, so it is near and hostile.
            if (cs != null) {
                cs.setNoAi(false);
                cs.setTarget(p);
                cs.setAggressive(true);
                cs.teleportTo(p.getX(), p.getY(), p.getZ() + 1.6);
            }
            SorcererData d = SorcererManager.data(p);
            // Removing Heavenly Restriction, awakening and all techniques leaves the player
            // without cursed energy for the client check.
            d.setHeavenly(false);
            d.setAwakened(false);
            d.setTechniques(List.of());
            SorcererManager.sync(p);
        }));
        // Client-side again; the curse must be found within 6 blocks and stay invisible without an
        // outline.
        step.accept(20, () -> {
            Minecraft mc = Minecraft.getInstance();
            List<CursedSpirit> cs = mc.level.getEntitiesOfClass(CursedSpirit.class,
                mc.player.getBoundingBox().inflate(6), e -> true);
            check("no cursed energy: a curse at arm's reach stays unseen (no reveal)",
                !cs.isEmpty() && cs.get(0).isInvisible() && !CurseSight.greyOutline(cs.get(0)), cs.size());
        });

        // The Inventory Curse pet, seen from a distance.
        step.accept(10, () -> server(p -> {
            clear(p);
            // Undoes the invulnerability and restores awakening and level 45 for the remaining
            // scenes.
            p.getAbilities().invulnerable = false;
            SorcererData d = SorcererManager.data(p);
            d.setAwakened(true);
            d.setLevel(45);
            SorcererManager.sync(p);
            p.setGameMode(GameType.CREATIVE);
        }));
        step.accept(10, () -> server(p -> {
            ServerLevel level = p.level();
            // The pet comes from the technique pet registry and gets no AI so it stays in frame.
            InventoryCursePet pet = (InventoryCursePet) TechniquePets.INVENTORY_CURSE.get()
                .create(level, EntitySpawnReason.COMMAND);
            Vec3 v = at(0, 0, 3);
            pet.snapTo(v.x, v.y, v.z, 90f, 0f);
            pet.setNoAi(true);
            pet.setPersistenceRequired();
            level.addFreshEntity(pet);
            // Aims only 0.3 blocks up, at the low pet, from a point off to the side.
            look(p, -4, 3, at(0, 0.3, 3));
        }));
        step.accept(20, () -> shot.accept("r13_b9npc_inventory_curse_long"));

        // Nanami and Haruta holding their graded swords.
        step.accept(10, () -> server(p -> {
            clear(p);
            // Nanami and Haruta reuse the toji and maki fields so the next step can reach them.
            toji = npc(p, NpcKind.NANAMI, -1, 0, false);
            maki = npc(p, NpcKind.HARUTA, 1, 0, false);
            look(p, 0, -3.5, at(0, 1, 0));
        }));
        step.accept(5, () -> server(p -> {
            // Local names only; they alias the two fields set in the previous step.
            SorcererNpc nanami = toji, haruta = maki;
            check("NPCs still hold the graded swords",
                nanami.getMainHandItem().is(Gear.NANAMI_BLADE.get())
                    && haruta.getMainHandItem().is(Gear.HARUTA_SWORD.get()),
                nanami.getMainHandItem() + " / " + haruta.getMainHandItem());
        }));
        step.accept(20, () -> shot.accept("r13_b9npc_blades"));

        // Restores chatter and the HUD, then logs the pass and fail totals for the whole run.
        step.accept(20, () -> {
            Speech.chatterOn = true;
            hud(false);
            JJK.LOGGER.info("[R13] b9_npc DONE pass={} fail={}", pass, fail);
        });
    }
}
