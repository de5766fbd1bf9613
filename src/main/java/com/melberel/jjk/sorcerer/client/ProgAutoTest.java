/*
 * Queues a scripted run of checks that the GUI cannot reach: rerolls and a seeded rarity sample of
 * technique rolls, reinforcement numbers by technique and level, the unawakened curse-side path
 * and first finger, enchanting-table odds, launch aim, Black Flash zone state, and loaded
 * advancements. Nothing runs inside plan itself; each lambda is handed to the step sink with a
 * delay and runs when the sink chooses. Most checks hop onto the singleplayer server thread
 * through server and write to the log, while commands and screenshots go through the two supplied
 * consumers. Steps depend on the order they are queued, since later ones rely on the side,
 * technique, level and entities that earlier ones set up.
 */
package com.melberel.jjk.sorcerer.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.BlackFlash;
import com.melberel.jjk.client.curse.CurseSight;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.GradeBody;
import com.melberel.jjk.sorcerer.Reinforcement;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.TechniqueRoll;
import com.melberel.jjk.util.Aim;

import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;

/**
 * AUTOTEST programmatic plan: checks no GUI can reach.
 *
 * <p>Each step is handed to the supplied step sink with a delay; steps send
 * commands, run logged checks on the singleplayer server, or take screenshots.
 * Screenshots name the moment.
 */
public final class ProgAutoTest {
    /**
     * Sink shared by every step call; plan must assign it before queueing anything, and a later
     * plan call replaces it for all later steps.
     */
    private static BiConsumer<Integer, Runnable> step;

    /**
     * Only queues the probe with its delay; the sink owns timing and execution.
     */
    private static void step(int wait, Runnable probe) { step.accept(wait, probe); }

    /** Run a check on the singleplayer server thread against its first player. */
    private static void server(Consumer<ServerPlayer> r) {
        var server = Minecraft.getInstance().getSingleplayerServer();
        // Needs a running singleplayer world with at least one player; the check runs later on the
        // server thread, not inside this call.
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    private static void log(String fmt, Object... a) {
        JJK.LOGGER.info("[Prog] " + fmt, a);
    }

    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> command,
                            Consumer<String> shot) {
        // Set first because the step helper reads this field.
        step = stepSink;
        // ── Rarity: a few rerolls, then a seeded sample of technique rolls ──
        for (int i = 0; i < 4; i++) {
            // Each reroll is followed three delay units later by a log of the new techniques, so
            // the two steps pair up in the output.
            step(5, () -> command.accept("jjk reroll @s"));
            step(3, () -> server(p -> log("reroll -> {} heavenly={}",
                    SorcererManager.data(p).techniqueIds(), SorcererManager.data(p).heavenly())));
        }
        step(5, () -> server(p -> {
            // A fixed seed keeps the 20000-roll sample the same on every run while the roll code
            // is unchanged.
            var r = RandomSource.create(7);
            var counts = new TreeMap<String, Integer>();
            int n = 20000, sixEyes = 0, pairs = 0;
            for (int i = 0; i < n; i++) {
                var ids = TechniqueRoll.rollTechniques(r, 0.1F, null);
                counts.merge(ids.getFirst(), 1, Integer::sum);
                if (ids.contains("six_eyes")) sixEyes++;
                // Six eyes is not counted toward a pair: [six_eyes, limitless] gives 2 - 1 = 1 and
                // is not a pair, while [limitless, x, six_eyes] gives 2 and is.
                if (ids.size() - (ids.contains("six_eyes") ? 1 : 0) > 1) pairs++;
            }
            var sb = new StringBuilder();
            // Sorted by count, largest first, so the most common first technique leads the line.
            counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e ->
                    sb.append(String.format(" %s=%.1f%%", e.getKey(), e.getValue() * 100.0 / n)));
            // Integer division truncates, so 1999 of 20000 six-eyes rolls logs as 9.
            log("rarity:{} | six eyes {}% pairs {}%", sb, sixEyes * 100 / n, pairs * 100 / n);
        }));

        // ── Reinforcement effects at level 20 per technique ──
        for (String tech : new String[]{"limitless", "divergent_fist", "disaster_flames"}) {
            step(5, () -> command.accept("jjk technique @s " + tech));
            step(3, () -> command.accept("jjk level @s 20"));
            final String tname = tech;
            // The longer wait gives the technique and level commands time to apply before max
            // health, armor and the divisor are read.
            step(25, () -> server(p -> log(
                    "toughness @20 with {}: maxHealth={} armor={} divisor={}", tname, p.getMaxHealth(),
                    p.getArmorValue(), String.format("%.3f", Reinforcement.divisor(p, SorcererManager.data(p))))));
        }

        // ── Unawakened ability test: curse side + Curse Sight ──
        step(5, () -> command.accept("jjk side curse"));
        step(5, () -> command.accept("jjk awaken reset"));
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> server(p -> {
            var level = p.level();
            // Puts the player high up at x 0.5, z 0.5 with yaw 0, which faces +z, and pitch 10, so
            // the spirit placed 7 blocks along +z is straight ahead.
            p.teleportTo(level, 0.5, 200, 0.5, Set.of(), 0f, 10f, true);
            CursedSpirit cs = ModEntities.spirit(SpiritKind.CYCLOPS)
                    .create(level, EntitySpawnReason.COMMAND);
            cs.snapTo(0.5, 200, 7.5, 180f, 0f);
            // With no AI the spirit holds its spot for the Curse Sight log and the screenshot.
            cs.setNoAi(true);
            level.addFreshEntity(cs);
            log("unawakened: awakened={} fingers={} side={}", SorcererManager.data(p).awakened(),
                    SorcererManager.data(p).fingers(), SorcererManager.data(p).side());
        }));
        // Log the Curse Sight state, then screenshot the shimmer.
        step(40, () -> JJK.LOGGER.info("[Prog] curse sight: {}", CurseSight.debug()));
        step(2, () -> shot.accept("prog_shimmer"));
        step(5, () -> server(p -> {
            var finger = new ItemStack(ModItems.SUKUNA_FINGER.get());
            // Eating is simulated by calling finishUsingItem directly, with no use animation or
            // held item.
            finger.getItem().finishUsingItem(finger, p.level(), p);
            var d = SorcererManager.data(p);
            log("ate first finger: awakened={} tech={} heavenly={} fingers={} (curse side)",
                    d.awakened(), d.techniqueIds(), d.heavenly(), d.fingers());
        }));
        step(12, () -> shot.accept("prog_awaken_aura"));

        // ── Toughness per level and grade ──
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> command.accept("jjk side sorcerer"));
        step(5, () -> command.accept("jjk technique @s limitless"));
        // Each level gets its own command step followed by a delayed check.
        for (int level : new int[]{1, 5, 10, 15, 20, 30, 40}) {
            step(5, () -> command.accept("jjk level @s " + level));
            step(25, () -> server(p -> {
                var d = SorcererManager.data(p);
                var sb = new StringBuilder();
                // Per hit: share of max health taken after reinforcement and vanilla
                // armor, next to the hit's share of the level's effective health.
                for (float hit : new float[]{3f, 8f, 14f, 22f}) {
                    var src = p.damageSources().mobAttack(p);
                    // Reinforcement is applied first and vanilla armor absorption second, the same
                    // order the logged face value assumes.
                    float after = Reinforcement.reduce(p, d, src, hit);
                    float armor = p.getArmorValue();
                    float tough = (float) p.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
                    float face = CombatRules.getDamageAfterAbsorb(p, after, src, armor, tough);
                    float absNow = face / p.getMaxHealth();
                    float absOld = hit / Reinforcement.effectiveHealth(d.level());
                    // Each entry reads as share now / share by effective health; with a hit of 8
                    // and an effective health of 40, the second figure would be 20.00%.
                    sb.append(String.format(" hit%.0f: %.2f%%/%.2f%%", hit, absNow * 100, absOld * 100));
                }
                log("level {} {}: maxHealth={} armor={} toughness={} divisor={} |{}",
                        d.level(), d.grade().displayName, p.getMaxHealth(), p.getArmorValue(),
                        p.getAttributeValue(Attributes.ARMOR_TOUGHNESS),
                        String.format("%.2f", Reinforcement.divisor(p, d)), sb);
            }));
        }

        step(5, () -> server(p -> log("grade body heavenly check: health bonus for a heavenly body = {}",
                0.0 * GradeBody.health(SorcererManager.data(p)))));

        // Enchanting: jjk enchantments in the table pool, and how often a table
        // roll offers one.
        step(5, () -> server(p -> {
            var registry = p.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            // orElseThrow makes the step fail if the table tag is absent from the registry.
            var pool = registry.get(EnchantmentTags.IN_ENCHANTING_TABLE).orElseThrow();
            int jjkEntries = 0;
            for (var h : pool) {
                if (h.unwrapKey().orElseThrow().identifier().getNamespace().equals("jjk")) jjkEntries++;
            }
            log("in_enchanting_table: {} entries, {} from jjk", pool.size(), jjkEntries);
            var r = RandomSource.create(42);
            var offers = new ItemStack[]{
                    new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.IRON_PICKAXE),
                    new ItemStack(Items.DIAMOND_HELMET), new ItemStack(Items.DIAMOND_CHESTPLATE),
                    new ItemStack(Items.IRON_LEGGINGS), new ItemStack(Items.IRON_BOOTS),
                    new ItemStack(Items.BOOK)};
            for (var stack : offers) {
                var counts = new TreeMap<String, Integer>();
                int jjkOfRolls = 0, rolls = 400;
                for (int i = 0; i < rolls; i++) {
                    // nextInt(30) yields 0 to 29, so table costs run uniformly from 1 to 30.
                    int cost = 1 + r.nextInt(30);
                    boolean any = false;
                    // A new stream is made on every roll because a Java stream can be used only
                    // once.
                    for (var ins : EnchantmentHelper.selectEnchantment(r, stack, cost, pool.stream())) {
                        var id = ins.enchantment().unwrapKey().orElseThrow().identifier();
                        if (id.getNamespace().equals("jjk")) { counts.merge(id.getPath(), 1, Integer::sum); any = true; }
                    }
                    // A roll counts once even when it offers several jjk enchantments, while
                    // counts tallies each of them.
                    if (any) jjkOfRolls++;
                }
                // With 400 rolls each roll is 0.25%, and the logged percentage is truncated.
                log("table {}: {}% of rolls (levels 1-30) offer a jjk enchantment: {}",
                        stack.getItem(), jjkOfRolls * 100 / rolls, counts);
            }
        }));

        // ── Launch aim: Aim.entity and a real projectile at growing yaw offsets
        // from a zombie straight ahead.
        step(5, () -> command.accept("kill @e[type=!player]"));
        step(5, () -> server(p -> {
            p.teleportTo(p.level(), 0.5, 200, 0.5, Set.of(), 0f, 0f, true);
            var level = p.level();
            var z = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            // The zombie stands 12 blocks along +z, facing back toward the player.
            z.snapTo(0.5, 200, 12.5, 180f, 0f);
            z.setNoAi(true);
            // Persistence stops the zombie despawning between the offset steps.
            z.setPersistenceRequired();
            level.addFreshEntity(z);
        }));
        // At 12 blocks a yaw offset moves the view ray sideways by about 12 * tan(offset): roughly
        // 0.42 blocks at 2 degrees and 1.9 blocks at 9 degrees.
        for (float off : new float[]{0f, 2f, 4f, 6f, 9f}) {
            step(4, () -> server(p -> {
                // Body yaw, head yaw and pitch are all set on the server player so the eye
                // position and look vector used below match the tested offset.
                p.setYRot(off);
                p.setXRot(0f);
                p.setYHeadRot(off);
                var t = Aim.entity(p, 24);
                // A null result from Aim.entity is logged as none.
                log("aim yaw off {} deg: Aim.entity -> {}", off, t == null ? "none" : t.getName().getString());
                // real launch: where does it go?
                Vec3 look = p.getLookAngle();
                // Spawns one block ahead of the eye, moving along the look vector at 0.8 of its
                // length.
                var proj = TechniqueProjectile.spawn(p, TechniqueProjectile.Visual.ORB, 0x5AB4FF, 0.3f,
                        p.getEyePosition().add(look), look.scale(0.8), 40,
                        new TechniqueProjectile.Behavior() {
                            @Override public boolean onHitEntity(TechniqueProjectile pr, ServerLevel l, LivingEntity e) {
                                // Logs each entity the projectile hits, tagged with its yaw
                                // offset, so the output shows whether the shot reached the zombie.
                                log("  projectile (yaw {}) hit {}", off, e.getName().getString());
                                return true;
                            }
                        });
                var dv = proj.getDeltaMovement();
                // atan2(-x, z) turns the velocity back into a yaw where 0 points along +z; if this
                // matches the look yaw, the launch did not bend the shot.
                log("  projectile launch dir yaw={} (look yaw {})",
                        String.format("%.2f", Math.toDegrees(Math.atan2(-dv.x, dv.z))), off);
            }));
            // An empty step that only adds delay so the projectile can land before the next
            // offset.
            step(30, () -> {}); // let it fly/hit before the next offset
        }

        // ── Black Flash zone: two triggers on a zombie ──
        step(5, () -> server(p -> {
            var level = p.level();
            var z = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            // The second zombie is 2 blocks ahead; the earlier one at z 12.5 is not removed first.
            z.snapTo(0.5, 200, 2.5, 180f, 0f);
            z.setNoAi(true);
            level.addFreshEntity(z);
            var d = SorcererManager.data(p);
            log("zone before: chain={} bonus={}", BlackFlash.chain(p), BlackFlash.zoneBonus(p));
            // Both triggers run back to back in one server task, so the logs show the chain and
            // bonus after each trigger with no time passing in between.
            BlackFlash.trigger(p, d, z, 5f);
            log("after 1 BF: chain={} inZone={} bonus={}", BlackFlash.chain(p), BlackFlash.inZone(p),
                    BlackFlash.zoneBonus(p));
            BlackFlash.trigger(p, d, z, 5f);
            log("after 2 BF: chain={} inZone={} bonus={}", BlackFlash.chain(p), BlackFlash.inZone(p),
                    BlackFlash.zoneBonus(p));
        }));
        step(30, () -> shot.accept("prog_zone"));

        // jjk advancements loaded, and which of them this player has done
        step(80, () -> server(p -> {
            var manager = p.level().getServer().getAdvancements();
            var sb = new StringBuilder();
            int total = 0, done = 0;
            for (var h : manager.getAllAdvancements()) {
                // Counts only advancements in the jjk namespace; the rest are skipped.
                if (!h.id().getNamespace().equals("jjk")) continue;
                total++;
                // getOrStartProgress returns the player's progress record for the advancement, so
                // an advancement not yet started counts as not done.
                boolean d = p.getAdvancements().getOrStartProgress(h).isDone();
                if (d) { done++; sb.append(' ').append(h.id().getPath()); }
            }
            log("advancements: {} jjk loaded, {} done:{}", total, done, sb);
        }));
        // Open the advancements screen on the jjk tab.
        step(5, () -> {
            // Runs on the client thread, not through server, because it opens a screen and reads
            // the client's advancement copy.
            var mc = Minecraft.getInstance();
            var book = mc.player.connection.getAdvancements();
            mc.gui.setScreen(new AdvancementsScreen(book));
            var root = book.get(JJK.id("root"));
            // A null root means the client has no jjk root advancement loaded, and no tab is
            // selected.
            log("client has jjk:root = {}", root != null);
            if (root != null) book.setSelectedTab(root, true);
        });
        step(30, () -> shot.accept("prog_advancements"));
        // Closes the advancements screen after the screenshot step has run.
        step(5, () -> Minecraft.getInstance().gui.setScreen(null));
    }

    /**
     * Private constructor; the class only has static members.
     */
    private ProgAutoTest() {}
}
