package com.melberel.jjk.technique.cursemanipulation;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.feel.Feel;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CurseManipulationTechnique extends CursedTechnique {

 static final int PURPLE = 0x6A4A8A, GOLD = 0xC8B070, RIM = 0x9A72C8,
   VOID = 0x0A050E;
 private static final int ASH = 0x6E6678;

 private static final String KEY = "absorbed", SEQ_KEY = "absorbed_seq";

 /** Most absorbed curses kept, and most released curses out at once. */
 private static final int MAX = 24, MAX_OUT = 10;

 /**
  * Curses currently out, per owner, oldest first. Runtime only.
  */
 private static final Map<UUID, List<UUID>> RELEASED = new HashMap<>();

 /** A fixed sound. */
 private static Supplier<SoundEvent> soundOf(SoundEvent e) { return () -> e; }

 /** A sound held by the registry. */
 private static Supplier<SoundEvent> soundOf(Holder<SoundEvent> e) { return e::value; }

 /** A delayed layer. */
 private static Sfx.Layer delayedLayer(Supplier<SoundEvent> s, float volume, float pitch, int delay) {
  return new Sfx.Layer(s, volume, pitch, 0.05f, delay);
 }

 /**
  * Layered sound cues for the technique.
  */
 static final Sfx.Cue SWALLOW = Sfx.cue("curse_swallow",
  Sfx.layer(SoundEvents.GENERIC_EAT, 0.9f, 0.6f),
  Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.4f, 1.3f),
  Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.6f, 0.5f, 1)
 );
 static final Sfx.Cue COMPRESS = Sfx.cue("curse_compress",
  Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.9f, 0.6f),
  Sfx.layer(SoundEvents.BREEZE_INHALE, 0.4f, 0.6f),
  Sfx.layer(SoundEvents.SCULK_BLOCK_SPREAD, 0.6f, 0.7f, 2)
 );
 static final Sfx.Cue SWIRL = Sfx.cue("curse_swirl",
  Sfx.layer(SoundEvents.WIND_CHARGE_THROW, 0.7f, 0.55f),
  Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.7f, 0.5f),
  Sfx.layer(SoundEvents.SCULK_CATALYST_BLOOM, 0.6f, 0.6f, 1)
 );
 static final Sfx.Cue SPILL = Sfx.cue("curse_spill",
  Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.6f, 0.75f),
  Sfx.layer(SoundEvents.EVOKER_PREPARE_SUMMON, 0.4f, 0.8f),
  Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.7f, 0.55f),
  Sfx.layer(SoundEvents.SCULK_BLOCK_SPREAD, 0.5f, 0.8f, 1)
 );
 static final Sfx.Cue UZU_DRAW = Sfx.cue("curse_uzumaki_draw",
  Sfx.layer(SoundEvents.SOUL_ESCAPE, 0.8f, 0.5f),
  Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 0.7f, 0.8f),
  Sfx.layer(SoundEvents.BREEZE_INHALE, 0.4f, 0.5f)
 );
 static final Sfx.Cue UZU_RELEASE = Sfx.cue("curse_uzumaki_release",
  Sfx.layer(SoundEvents.GENERIC_EXPLODE, 1.6f, 0.7f),
  Sfx.layer(SoundEvents.WARDEN_SONIC_BOOM, 0.9f, 0.7f),
  Sfx.layer(SoundEvents.ELDER_GUARDIAN_CURSE, 0.8f, 0.6f),
  Sfx.layer(SoundEvents.BREEZE_WIND_CHARGE_BURST, 1.0f, 0.7f),
  Sfx.layer(SoundEvents.SHIELD_BREAK, 0.6f, 0.6f),
  Sfx.layer(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6f, 0.8f, 3),
  Sfx.layer(SoundEvents.GENERIC_EXPLODE, 0.9f, 0.6f, 6)
 );

 /** The mount sounds live over in CurseMount; these point there. */
 static final Sfx.Cue MOUNT_SURFACE = CurseMount.SURFACE;
 // Same for the capture sounds.
 static final Sfx.Cue CAPTURE_BIND = CaptureSeal.BIND;
 static final Sfx.Cue CAPTURE_STRUGGLE = CaptureSeal.STRUGGLE;
 static final Sfx.Cue CAPTURE_HOLD = CaptureSeal.HOLD;
 static final Sfx.Cue CAPTURE_BREAK = CaptureSeal.BREAK;
 static final Sfx.Cue CAPTURE_ABSORB = CaptureSeal.ABSORB;
 static final Sfx.Cue CAPTURE_SEAL = CaptureBook.SEAL;

 public CurseManipulationTechnique() {
  super("curse_manipulation", "Curse Manipulation");
  description("Capture the curses you beat down, then release them one by one "
   + "to fight for you, or compress them into a spiralling beam.");
  colors(PURPLE, GOLD);

  // -- passive: curse command --
  passive(Passive.of("Curse Command",
    "Wild Grade 4 and Grade 3 curses (Grade 2 too, from Grade 1) "
      + "won't attack you unless you strike them first.")
   .deter(CurseManipulationTechnique::curseCommand));

  weight(5);
  flightFrom(Grade.GRADE_2);

  addMove(Move.tap("release", "Release")
   .desc("A black swirl opens and the top curse of your list (J menu - "
    + "reorder or shuffle it there) climbs out to fight for you; press "
    + "again for the next one, spam it to release them all. Each costs "
    + "cursed energy by its grade, and every curse you keep out costs a "
    + "little every second")
   .unlock(Grade.GRADE_4)
   .cost(0).cooldownSeconds(0.5f)
   .requires((c, aim) -> canRelease(c), "No curses to release")
   .anim("cm_release")
   .onCast(CurseManipulationTechnique::release));

  addMove(Move.tap("recall", "Recall")
   .desc("Take back every curse you have out - they keep their wounds and mend in the book, 1 health every 2 seconds")
   .unlock(Grade.GRADE_4)
   .cost(10).cooldownSeconds(3)
   .anim("cm_recall")
   .onCast(ctx -> {
    // Counts curses recalled from the released list plus those dismissed from the book.
    int n = recallAll(ctx.caster(), ctx.data()) + CaptureBook.dismissAll(ctx.caster());
    ctx.actionBar(n > 0 ? "Recalled " + n + " curse" + (n == 1 ? "" : "s") : "No released curses to recall",
     n > 0 ? GOLD : 0xB0B0B0);
   }));

  addMove(Move.tap("target", "Target")
   .desc("Mark the one you're looking at: every curse you have out - and "
    + "every one you release while the mark holds - goes for it. The mark "
    + "fades when it dies, leaves your reach or you mark another")
   .unlock(Grade.GRADE_4)
   .needsTarget(40f * 4f)
   .cost(5).cooldownSeconds(1)
   .anim("cm_recall")
   .onCast(CurseManipulationTechnique::markTarget));

  addMove(Move.tap("capture", "Capture")
   .desc("Bind a curse in a sealing talisman: it struggles three times "
    + "and may break free. The more hurt it is, the better your odds "
    + "(above half its health, none at all); each grade you're above "
    + "it makes it easier, each grade it's above you harder. Broken "
    + "free, it's enraged. Held, it becomes a Cursed Spirit Orb "
    + "that's reeled in to you - swallow it to add the curse "
    + "to your list (J menu)")
   .unlock(Grade.GRADE_4)
   .needsTarget(40f * 4f)
   .cost(40).cooldownSeconds(6)
   .anim("cm_capture")
   .onCast(CurseMoves::capture));

  addMove(Move.charge("uzumaki", "Maximum: Uzumaki")
   .desc("Charge to compress up to ten of your captured curses (from the "
    + "bottom of your list) into one spiralling dark orb, then release "
    + "it as a devastating beam; more (and stronger) curses, bigger beam. "
    + "Only Grade 2 and weaker curses that aren't out are used, so your "
    + "prized catches are safe")
   .unlock(Grade.SPECIAL)
   .cost(400).cooldownSeconds(60)
   .damage(138, "max")
   .charge(30, 60)
   .chargeAnim("cm_uzumaki_charge")
   .anim("cm_uzumaki")
   .whileCharging(CurseManipulationTechnique::uzumakiCharging)
   .onCast(CurseManipulationTechnique::uzumaki));
 }

 /**
  * Marks the entity the caster is looking at as the target for their
  * curses. Aimed at nothing, nothing happens.
  */
 static void markTarget(MoveContext ctx) {
  LivingEntity t = ctx.target(40f * 4f);
  if (t == null) return;
  Minions.mark(ctx.caster(), t);
  ServerLevel level = ctx.level();
  Vec3 at = t.position().add(0, 0.1, 0);
  float r = Math.max(0.8f, t.getBbWidth() * 1.2f);
  Fx.one(level, Fx.particle(FxKind.RING).color(RIM).to(VOID).size(r * 2.4f, r)
   .life(16).flat(Fx.UP).easeOut().build(), at, Vec3.ZERO);
  Fx.one(level, Fx.particle(FxKind.RING).color(GOLD).to(PURPLE).size(r * 0.6f, r * 1.8f)
   .life(12).flat(Fx.UP).easeOut().flash().build(), at, Vec3.ZERO);
  Fx.line(level, Fx.dust(PURPLE, 0.6f), ctx.hand(true), t.position().add(0, t.getBbHeight() * 0.6, 0), 3, 0.01f);
  Sfx.play(level, t.position(), SWIRL, 0.8f);
 }

 /* -------------------------------- swallowing -------------------------------- */

 @Override
 public void onKill(LivingEntity user, SorcererData data, LivingEntity victim) {
  if (!(victim instanceof CursedSpirit cs)) return;
  // One of ours? Leave it.
  if (user.getUUID().equals(Minions.ownerId(cs))) return;
  if (!(user.level() instanceof ServerLevel level)) return;
  SpiritKind kind = cs.kind();
  // Players don't absorb on kill; they gain curses through capture instead.
  if (user instanceof ServerPlayer) return;
  // A false result means the store was full of stronger curses, so no swallow effect plays.
  if (!store(data, kind)) return;
  // The curse rises out of the body and into the user.
  swallow(user, victim.position().add(0, victim.getBbHeight() * 0.5, 0), kind);
 }

 @Override
 public void tick(LivingEntity user, SorcererData data) {
  CurseDetails.tick(user, data);

  // Everything below is server-side.
  if (user.level().isClientSide()) return;

  CaptureBook.tick(user, data);

  // Players: every 2 seconds, move absorbed curses into the book while it takes them.
  if (user instanceof ServerPlayer && user.tickCount % 40 == 0
   && !absorbed(data).isEmpty()) {
   List<SpiritKind> left = new ArrayList<>(absorbed(data));
   // Moves entries oldest first and stops at the first one the book refuses. Whatever is left
   // stays in the absorbed list for a later pass.
   while (!left.isEmpty() && CaptureBook.storeEntry(user, CaptureBook.describe(left.getFirst())))
    left.removeFirst();
   save(data, left);
  }
 }

 /** Release works on the book's top idle curse; mobs can also use their absorbed list. */
 static boolean canRelease(LivingEntity c) {
  SorcererData d = c.getExistingDataOrNull(ModAttachments.SORCERER);
  if (d == null) return false;
  if (CaptureBook.topIdle(d) != null) return true;
  // For players, only the book counts. Other casters may also draw from the absorbed list.
  return !(c instanceof Player) && !absorbed(d).isEmpty();
 }

 /**
  * Summons the rider's curse mount.
  */
 @org.jetbrains.annotations.Nullable
 public static CursedSpirit summonMount(LivingEntity rider) {
  return CurseMount.summonMount(rider);
 }

 public static void dismissMount(LivingEntity rider) { CurseMount.dismissMount(rider); }

 @Override
 public void onLost(LivingEntity user, SorcererData data) {
  CurseMount.dismissMount(user);
  recallAll(user, data);
  // recallAll already removes the entry. This also clears it when the level wasn't a server level.
  RELEASED.remove(user.getUUID());
 }

 /* ---------------------------- the soul store ---------------------------- */

 /** What a sorcerer has eaten, oldest first. */
 static List<SpiritKind> absorbed(SorcererData data) {
  ListTag list = data.extra().getListOrEmpty(KEY);
  List<SpiritKind> out = new ArrayList<>();
  for (int i = 0; i < list.size(); i++) {
   String name = list.getStringOr(i, "");
   // Names no longer in SpiritKind, or empty ones, are dropped here. The next save() writes them
   // out of the stored list for good.
   try { out.add(SpiritKind.valueOf(name)); }
   catch (IllegalArgumentException ignored) { }
  }
  return out;
 }

 static void save(SorcererData data, List<SpiritKind> kinds) {
  // Keep each surviving entry's catch-seq, matching old entries in order;
  // entries with no match get seq 0.
  List<SpiritKind> old = absorbed(data);
  ListTag oldSeq = data.extra().getListOrEmpty(SEQ_KEY);
  ListTag seqs = new ListTag();
  int j = 0;
  ListTag list = new ListTag();
  for (SpiritKind k : kinds) {
   list.add(StringTag.valueOf(k.name()));
   // Walks the old list with one forward cursor, so each old entry keeps its seq at most once.
   // Example: old [A,B,A] with seqs [5,6,7] saved as [A,A] gives seqs [5,7].
   for (; j < old.size() && old.get(j) != k; j++);
   // j++ moves past the matched entry so a duplicate kind takes the next old seq, not the same
   // one. If no match is left, the entry gets seq 0.
   seqs.add(IntTag.valueOf(j < old.size() ? oldSeq.getIntOr(j++, 0) : 0));
  }
  data.extra().put(KEY, list);
  data.extra().put(SEQ_KEY, seqs);
  data.markExtraChanged();
 }

 /** Catch-seq of the last entry in the absorbed list, or -1 if it's empty. */
 static int newestAbsorbedSeq(SorcererData data) {
  int n = absorbed(data).size();
  // Reads the seq at the same index as the last absorbed entry, so it relies on save() keeping the
  // two lists the same length.
  return n == 0 ? -1 : data.extra().getListOrEmpty(SEQ_KEY).getIntOr(n - 1, 0);
 }

 static boolean store(SorcererData data, SpiritKind kind) {
  List<SpiritKind> list = absorbed(data);
  // When full, the lowest grade entry makes room, the earliest one if grades tie. If even that one
  // outranks the new kind, the catch is refused and the list is left as it was.
  if (list.size() >= MAX) {
   int weakest = 0;
   for (int i = 1; i < list.size(); i++)
    if (list.get(i).grade.ordinal() < list.get(weakest).grade.ordinal()) weakest = i;
   // An equal grade still replaces, so a full list of one grade takes a new catch of that grade in
   // place of its oldest.
   if (list.get(weakest).grade.ordinal() > kind.grade.ordinal()) return false;
   list.remove(weakest);
  }
  list.add(kind);
  save(data, list);
  // save() reset the new entry's seq to 0; stamp it as the most recent catch.
  ListTag seqs = data.extra().getListOrEmpty(SEQ_KEY);
  // Must run after save(), which gives the appended entry seq 0 because no old entry is left past
  // the cursor. The list is never empty here, since an entry was just added.
  if (!seqs.isEmpty()) seqs.set(seqs.size() - 1, IntTag.valueOf(CaptureBook.nextSeq(data)));
  return true;
 }

 /**
  * Up to ten curses for the beam, from the end of the list: below
  * Semi-Grade 1 and not prized.
  */
 private static List<SpiritKind> fuel(List<SpiritKind> list) {
  List<SpiritKind> out = new ArrayList<>();
  // Scans from the end, the newest catches, and stops at MAX_OUT (ten) picks.
  for (int i = list.size() - 1; i >= 0 && out.size() < MAX_OUT; i--) {
   SpiritKind k = list.get(i);
   if (k.grade.atLeast(Grade.SEMI_GRADE_1) || k.isPrized()) continue;
   out.add(k);
  }
  return out;
 }

 /**
  * Up to ten book entries for the beam, from the bottom of the book: not
  * out, of a known kind, below Semi-Grade 1 and not prized.
  */
 private static List<CaptureBook.Entry> fuelEntries(SorcererData d) {
  List<CaptureBook.Entry> es = CaptureBook.list(d);
  List<CaptureBook.Entry> out = new ArrayList<>();
  for (int i = es.size() - 1; i >= 0 && out.size() < MAX_OUT; i--) {
   CaptureBook.Entry e = es.get(i);
   SpiritKind k = kindOf(e);
   if (e.out() || k == null || k.grade.atLeast(Grade.SEMI_GRADE_1) || k.isPrized()) continue;
   out.add(e);
  }
  return out;
 }

 /** A book entry's kind, or null if it names no known kind. */
 @org.jetbrains.annotations.Nullable
 static SpiritKind kindOf(CaptureBook.Entry e) {
  try { return SpiritKind.valueOf(e.kind()); }
  catch (IllegalArgumentException x) { return null; }
 }

 /** The curses Uzumaki would use: from the book for players, the absorbed list otherwise. */
 private static List<SpiritKind> fuelOf(MoveContext ctx) {
  if (!ctx.isPlayer()) return fuel(absorbed(ctx.data()));
  List<SpiritKind> out = new ArrayList<>();
  for (CaptureBook.Entry e : fuelEntries(ctx.data())) out.add(kindOf(e));
  return out;
 }

 /** A small bonus from the given curses, capped at 8. */
 private static float resonance(List<SpiritKind> rest) {
  float r = 0;
  for (SpiritKind k : rest) r += uzuWeight(k);
  // Adds 0.12 per unit of weight, capped at 8. Example: 20 Grade 3 curses weigh 30 in total and
  // give 3.6.
  return Math.min(8f, r * 0.12f);
 }

 /**
  * One curse's strength in the beam, by grade; huge curses count half again.
  */
 private static float uzuWeight(SpiritKind k) {
  float w = switch (k.grade) {
   case GRADE_4, UNGRADED -> 1f;
   case GRADE_3 -> 1.5f;
   case GRADE_2 -> 2.5f;
   case SEMI_GRADE_1 -> 4f;
   case GRADE_1 -> 6f;
   case SPECIAL, SPECIAL_PLUS -> 10f;
  };
  return k.isHuge() ? w * 1.5f : w;
 }

 /* --------------------------------- fx --------------------------------- */

 /** The dark core of an orb. */
 private static FxOptions orbBody(float size, int life) {
  return Fx.particle(FxKind.CORE).color(0x241830).to(VOID).size(size).life(life).hold().dark().build();
 }

 private static FxOptions orbRim(int color, float size, int life) {
  return Fx.particle(FxKind.GLOW).color(color).to(PURPLE).size(size).life(life).hold().build();
 }

 /** A dark ink mote drawn toward the target, shrinking as it goes. */
 private static FxOptions ink(Vec3 target, int life) {
  return Fx.particle(FxKind.MOTE).color(0x2A1A36).to(VOID).size(0.09f, 0.03f).life(life).attract(target).dark().build();
 }

 /** A glowing mote drawn toward the target. */
 private static FxOptions drawn(Vec3 target, int color, int life) {
  return Fx.particle(FxKind.MOTE).color(color).to(RIM).size(0.08f, 0.02f).life(life).attract(target).glowing().build();
 }

 /** Rising, fading soot. */
 static FxOptions ash(float size, int life) {
  return Fx.particle(FxKind.SMOKE).color(ASH).to(0x2A2430).size(size * 0.5f, size)
   .life(life).gravity(-0.02f).drag(0.9f).easeOut().build();
 }

 /** An orb: dark core with a colored rim. */
 private static void orb(ServerLevel level, Vec3 at, int color, float size) {
  Fx.one(level, orbBody(size, 2), at, Vec3.ZERO);
  Fx.one(level, orbRim(color, size * 2.2f, 2), at, Vec3.ZERO);
 }

 /**
  * A swirl with its sound.
  */
 private static void swirl(ServerLevel level, Vec3 center, Vec3 normal, double radius, int life) {
  swirl(level, center, normal, radius, life, true);
 }

 /**
  * @param sound false when the caller plays its own sound
  */
 static void swirl(ServerLevel level, Vec3 center, Vec3 normal, double radius, int life, boolean sound) {
  float r = (float) radius;
  // Dark disc and a rim ring, flat on the normal.
  Fx.one(level, Fx.particle(FxKind.GLOW).color(0x0A050E).to(0x1A0F24)
   .size(0.1f, r * 1.15f).life(life).flat(normal).easeOut().hold().dark().anime(7).build(), center, Vec3.ZERO);
  Fx.one(level, Fx.particle(FxKind.RING).color(RIM).to(ASH)
   .size(r * 0.3f, r * 1.3f).life(life).flat(normal).easeOut().hold().anime(1).build(), center, Vec3.ZERO);
  // Ink drawn in from beyond the rim.
  Fx.ring(level, ink(center, 14), center, normal, radius * 1.5, 16, 0f);
  // A glyph spinning slowly at the center.
  Fx.one(level, Fx.particle(FxKind.GLYPH).color(RIM)
   .size(r * 0.35f).life(life).flat(normal).hold().spin(0.15f).build(), center, Vec3.ZERO);
  if (sound) Sfx.play(level, center, SWIRL, 0.8f + r * 0.1f);
 }

 /** A cursed spirit gathers, shrinks into its orb, and rushes into the user. */
 static void swallow(LivingEntity user, Vec3 from, SpiritKind kind) {
  ServerLevel level = (ServerLevel) user.level();

  // Sparks gather and a ring closes in.
  Fx.gather(level, from, kind.color, 1.3 + kind.width * 0.4, 18, 7);
  Fx.one(level, Fx.particle(FxKind.RING).color(RIM).to(kind.color)
   .size(1.2f + kind.width * 0.4f, 0.1f).life(7).easeIn().build(), from, Vec3.ZERO);

  Fx.one(level, ash(0.9f, 24), from, new Vec3(0, 0.02, 0));
  Sfx.play(level, from, COMPRESS, 1.0f);

  // The orb forms for six ticks, then arcs into the user's mouth.
  Scheduler.repeat(20, i -> {
   // If the user dies, the effect stops. The curse is already stored by then.
   if (!user.isAlive()) return false;

   if (i < 6) {  // While forming
    if (i % 2 == 0) orb(level, from, kind.color, 0.06f + 0.025f * i);
    return true;
   }

   Vec3 mouth = user.getEyePosition().add(0, -0.2, 0);
   // For ticks 6 to 19, t runs from 1/14 up to 1.0. Smoothstep eases the motion and the sine term
   // lifts the arc up to 1.1 blocks at mid-flight.
   double t = (i - 5) / 14.0;
   double e = t * t * (3 - 2 * t);
   Vec3 p = from.lerp(mouth, e).add(0, Math.sin(t * Math.PI) * 1.1, 0);

   orb(level, p, kind.color, kind.isPrized() ? 0.32f : 0.2f);

   // Ash trail every other tick.
   if (i % 2 == 0) Fx.one(level, ash(0.3f, 12), p, Vec3.ZERO);
   if (i == 19) {
    Sfx.play(level, mouth, SWALLOW, 1.0f);
    Fx.one(level, Fx.particle(FxKind.RING).color(RIM).to(PURPLE)
     .size(0.1f, 0.55f).life(7).flat(Fx.UP).easeOut().flash().build(),
     mouth.add(0, -0.25, 0), Vec3.ZERO);
    // Prized catches get a bigger reveal.
    if (kind.isPrized()) prizedCatch(user, mouth, kind);
    if (user instanceof ServerPlayer sp) Fx.kick(sp, kind.isPrized() ? 30 : 12);
   }
   return true;
  });
 }

 /**
  * The reveal for a prized catch: a flare, a ring, embers, an aura pulse
  * and heartbeats.
  */
 private static void prizedCatch(LivingEntity user, Vec3 mouth, SpiritKind kind) {
  ServerLevel level = (ServerLevel) user.level();

  Fx.flare(level, mouth, kind.color, 1.2f, 12);

  Fx.one(level, Fx.particle(FxKind.RING).color(GOLD).to(kind.color)
   .size(0.3f, 2.4f).life(14).flat(Fx.UP).easeOut().build(), user.position().add(0, 0.1, 0), Vec3.ZERO);

  Fx.embers(level, user.position().add(0, user.getBbHeight() * 0.5, 0), kind.color, 10, 1.2);

  Fx.aura(user, PURPLE, 30, 1.2f);

  // Double heartbeat and a bloom.
  Fx.sound(level, mouth, SoundEvents.WARDEN_HEARTBEAT, 1.2f, 0.6f);
  Fx.sound(level, mouth, SoundEvents.SCULK_CATALYST_BLOOM, 1.2f, 0.5f);
  Scheduler.later(8, () -> Fx.sound(level, mouth, SoundEvents.WARDEN_HEARTBEAT, 1.0f, 0.55f));
 }

 /** A released curse appears; the bigger the curse, the bigger the effect. */
 private static void summonFx(ServerLevel level, Vec3 at, SpiritKind kind) {
  double r = kind.width * 0.7 + 0.6;
  Vec3 ground = at.add(0, 0.12, 0);

  // Silent ground swirl; SPILL plays below.
  swirl(level, ground, Fx.UP, r, 22, false);

  // Dark ink jumping up out of it.
  Fx.spawn(level, Fx.particle(FxKind.MOTE).color(0x2A1A36).to(VOID)
    .size(0.1f, 0.02f).life(18).gravity(-0.06f).drag(0.9f).dark().build(),
   ground.add(0, kind.height * 0.4, 0), (int) (10 + 6 * kind.width), kind.width * 0.4, 0.03);

  Fx.one(level, ash(1.2f + kind.width * 0.5f, 30), ground.add(0, 0.4, 0), new Vec3(0, 0.03, 0));

  Fx.glow(level, at.add(0, kind.height * 0.5, 0), kind.color, 0.6f + kind.width * 0.4f, 10);

  Feel.groundKick(level, at.add(0, 0.2, 0), RIM, (float) Math.min(2.0, 0.6 + kind.width * 0.35));
  // A ring of squid ink.
  Fx.ring(level, ParticleTypes.SQUID_INK, ground.add(0, 0.2, 0), Fx.UP, r * 0.6, 6, 0.08f);

  Sfx.play(level, at, SPILL, 1.0f);
 }

 /**
  * One released curse of the given kind at pos, owned by owner. It is set
  * on the target if that is alive and not an ally.
  *
  * @return it, or null if it couldn't be created
  */
 @org.jetbrains.annotations.Nullable
 private static CursedSpirit spawnCurse(LivingEntity owner, SpiritKind kind,
         Vec3 pos, int lifetime, @org.jetbrains.annotations.Nullable LivingEntity target) {
  ServerLevel level = (ServerLevel) owner.level();
  CursedSpirit cs = ModEntities.spirit(kind).create(level, EntitySpawnReason.MOB_SUMMONED);
  if (cs == null) return null;

  // Flyers appear a little higher up.
  Vec3 at = kind.flying ? pos.add(0, 1.5, 0) : pos;
  cs.setPos(at.x, at.y, at.z);
  cs.setYRot(owner.getYRot());
  cs.setOwner(owner);
  cs.setLifetime(lifetime);
  level.addFreshEntity(cs);

  // An ally or dead target is ignored, and the curse picks its own target.
  if (target != null && target.isAlive() && !Aim.isAlly(target, owner))
   cs.setTarget(target);

  summonFx(level, pos, kind);
  cs.entrance(cs.getTarget());
  return cs;
 }

 /** A mob caster's current target, else what the caster is looking at. */
 @org.jetbrains.annotations.Nullable
 private static LivingEntity foe(MoveContext ctx) { return foe(ctx, 40f * 4f); }

 @org.jetbrains.annotations.Nullable
 private static LivingEntity foe(MoveContext ctx, double range) {
  if (ctx.caster() instanceof Mob m && m.getTarget() != null) return m.getTarget();
  return ctx.target(range);
 }

 /** Entities along a long line, checked in 32-block segments, each listed once. */
 static List<LivingEntity> alongFar(ServerLevel level, Vec3 from, Vec3 to,
         double thickness, @org.jetbrains.annotations.Nullable LivingEntity caster) {
  List<LivingEntity> out = new ArrayList<>();
  Set<Integer> seen = new java.util.HashSet<>();
  double len = from.distanceTo(to);
  // Splits the path into segments of at most 32 blocks, at least one. Example: a 100-block beam
  // gives 4 segments of 25 blocks each. The seen set keeps an entity on a segment boundary from
  // being hit twice.
  int n = Math.max(1, (int) Math.ceil(len / 32));
  for (int i = 0; i < n; i++) {
   Vec3 a = from.lerp(to, (double) i / n);
   Vec3 b = from.lerp(to, (double) (i + 1) / n);
   for (LivingEntity e : Aim.along(level, a, b, thickness, caster))
    if (seen.add(e.getId())) out.add(e);
  }
  return out;
 }

 /** Where the i-th of n curses appears: a fan out in front, grounded. */
 private static Vec3 spot(MoveContext ctx, int i, int n) {
  Vec3 look = ctx.look();
  Vec3 f = new Vec3(look.x, 0, look.z);
  // When looking almost straight up or down, the flat look vector is near zero, so the body yaw is
  // used instead.
  if (f.lengthSqr() < 1.0E-4) f = Vec3.directionFromRotation(0, ctx.caster().getYRot());
  f = f.normalize();
  // Spreads n curses evenly over about 162 degrees (0.9 of pi), centred on the facing. Example:
  // with n=3 the angles are -81, 0 and +81 degrees. A single curse goes straight ahead.
  double a = n <= 1 ? 0 : ((double) i / (n - 1) - 0.5) * Math.PI * 0.9;
  Vec3 d = f.yRot((float) a);
  // Odd-numbered spots sit 0.8 blocks further out, so neighbouring curses don't overlap.
  return ground(ctx.level(), ctx.caster().position().add(d.scale(2.5 + (i % 2) * 0.8)));
 }

 /** A grounded point dist blocks ahead of the caster. */
 private static Vec3 ahead(MoveContext ctx, double dist) {
  Vec3 look = ctx.look();
  Vec3 f = new Vec3(look.x, 0, look.z);
  if (f.lengthSqr() < 1.0E-4) f = Vec3.directionFromRotation(0, ctx.caster().getYRot());
  return ground(ctx.level(), ctx.caster().position().add(f.normalize().scale(dist)));
 }

 /** Tracks a released curse; past ten out, the oldest are recalled. */
 private static void track(LivingEntity owner, SorcererData data, CursedSpirit cs) {
  // The list is kept oldest first, so removeFirst below recalls the one released longest ago.
  List<UUID> out = RELEASED.computeIfAbsent(owner.getUUID(), k -> new ArrayList<>());
  ServerLevel level = (ServerLevel) owner.level();

  // Dead, discarded or unloaded ids are pruned before counting, so only living curses count toward
  // the cap.
  out.removeIf(id -> {
   Entity found = level.getEntity(id);
   return !(found instanceof CursedSpirit spirit && spirit.isAlive());
  });
  out.add(cs.getUUID());

  while (out.size() > MAX_OUT) {
   UUID oldest = out.removeFirst();
   // If the store refuses the oldest curse, recallOne leaves it out, yet its id is already dropped
   // here and it is no longer tracked.
   if (level.getEntity(oldest) instanceof CursedSpirit s && s.isAlive())
    recallOne(owner, data, s);
  }
 }

 /* --------------------------------- release --------------------------------- */

 private static void release(MoveContext ctx) {
  LivingEntity caster = ctx.caster();
  SorcererData data = ctx.data();
  LivingEntity foe = foe(ctx);

  // The book comes first: release its top idle curse.
  CaptureBook.Entry top = CaptureBook.topIdle(data);
  if (top != null) {
   boolean ok = CaptureBook.summon(caster, top.id());
   JJK.devLog("[Capture] Release move: top of the list is {} ({}): summoned={}", top.name(), top.id(), ok);
   if (ok) {
    // Send it at the foe.
    LivingEntity mob = CaptureBook.summoned(caster, top.id());
    // Allies and dead foes are never set as targets, the same rule spawnCurse uses.
    if (mob instanceof Mob m && foe != null && foe.isAlive() && !Aim.isAlly(foe, caster))
     m.setTarget(foe);
   }
   return;
  }

  // Players release only from the book. If it has no idle entry, the move does nothing, even with
  // absorbed curses.
  if (caster instanceof ServerPlayer) return;

  List<SpiritKind> list = absorbed(data);
  if (list.isEmpty()) return;

  // Mobs pick by tactics; anyone else releases the newest.
  SpiritKind kind = list.remove(caster instanceof Mob mob
   ? CurseTactics.choose(mob, list, foe)
   : list.size() - 1);
  save(data, list);

  if (caster instanceof Mob mobCaster) CurseTactics.called(mobCaster);

  // Big curses appear on the ground ahead; others close in front.
  Vec3 at = kind.width >= 2
   ? ahead(ctx, 2.5 + kind.width * 0.7)
   : spot(ctx, 0, 1);

  swirl(ctx.level(), at.add(0, 0.12, 0), Fx.UP, kind.width * 0.7 + 0.6, kind.isPrized() ? 22 : 12);

  // Prized curses get a build-up before they appear.
  if (kind.isPrized()) {
   Fx.gather(ctx.level(), at.add(0, 0.5, 0), kind.color, 2.0 + kind.width * 0.5, 24, 10);
   Fx.sound(ctx.level(), at, SoundEvents.WARDEN_HEARTBEAT, 1.5f, 0.5f);
   Fx.shakeNear(ctx.level(), at, 16, 8);
  }

  // Prized curses wait 12 ticks so their build-up can play first. Others wait 5 ticks.
  Scheduler.later(kind.isPrized() ? 12 : 5, () -> {
   if (!caster.isAlive()) {
    // The curse goes back as a new catch with a fresh seq, not its old one.
    store(data, kind); // The caster died: put it back.
    return;
   }
   CursedSpirit cs = spawnCurse(caster, kind, at, 0, foe);

   // It couldn't be created: put it back in the list.
   if (cs == null) {
    store(data, kind);
    return;
   }
   track(caster, data, cs);
  });
 }

 /**
  * Removes every released curse of a dead owner.
  */
 static void loseReleased(LivingEntity dead) {
  // Spirits are discarded, not stored, so a dead owner loses every curse it had out.
  List<UUID> ids = RELEASED.remove(dead.getUUID());
  if (ids == null || !(dead.level() instanceof ServerLevel level)) return;
  for (UUID id : ids) {
   if (level.getEntity(id) instanceof CursedSpirit cs && cs.isAlive()) {
    Fx.spawn(level, ParticleTypes.SQUID_INK,
     cs.position().add(0, cs.getBbHeight() * 0.5, 0), 12, cs.getBbWidth() * 0.5, 0.05);
    cs.discard();
   }
  }
 }

 /** Swallows back every released curse still alive; returns how many were found. */
 private static int recallAll(LivingEntity user, SorcererData data) {
  // The owner's whole entry is removed first, so curses that fail to fit are untracked afterwards.
  List<UUID> ids = RELEASED.remove(user.getUUID());
  if (ids == null || !(user.level() instanceof ServerLevel level)) return 0;

  int n = 0;
  for (UUID id : ids) {
   if (level.getEntity(id) instanceof CursedSpirit cs && cs.isAlive()) {
    recallOne(user, data, cs);
    n++;
   }
  }
  return n;
 }

 /**
  * The curses this owner has out right now.
  */
 static List<CursedSpirit> releasedOut(LivingEntity owner) {
  List<CursedSpirit> out = new ArrayList<>();
  List<UUID> ids = RELEASED.get(owner.getUUID());
  if (ids == null || !(owner.level() instanceof ServerLevel level)) return out;
  for (UUID id : ids)
   if (level.getEntity(id) instanceof CursedSpirit cs && cs.isAlive()) out.add(cs);
  return out;
 }

 /** Swallows a released curse back into the store. If it doesn't fit, it stays out. */
 static void recallOne(LivingEntity user, SorcererData data, CursedSpirit cs) {
  // If the store is full of stronger curses, nothing happens and the spirit stays in the world.
  if (!store(data, cs.kind())) return;

  Vec3 at = cs.position().add(0, cs.getBbHeight() * 0.5, 0);
  swallow(user, at, cs.kind());
  cs.discard();
 }

 /* -------------------------------- Maximum: Uzumaki -------------------------------- */

 /** Where the orb forms: just ahead of the hand. */
 private static Vec3 uzuOrb(MoveContext ctx) {
  return ctx.hand(true).add(ctx.look().scale(0.8));
 }

 /**
  * The charge: an orb gathering ahead of the hand, drawing in the colors
  * of the curses it will use.
  */
 private static void uzumakiCharging(MoveContext ctx) {
  ServerLevel level = ctx.level();
  Vec3 at = uzuOrb(ctx);
  Vec3 look = ctx.look();
  float c = ctx.charge();
  int t = ctx.ticks();

  List<SpiritKind> fuel = fuelOf(ctx);
  float size = 0.12f + 0.3f * c + 0.02f * fuel.size();

  CurseMoves.orb3d(level, at, RIM, size, t);

  // Motes in the colors of the curses being used, purple if none.
  if (t % 3 == 0) {
   // Cycles one fuel color every three ticks.
   int color = fuel.isEmpty() ? PURPLE : fuel.get((t / 3) % fuel.size()).color;
   Fx.ring(level, drawn(at, color, 9), at, look, 1.4 + 1.4 * c, 10, 0f);
  }
  // Ink drawn into the orb, and a closing ring.
  if (t % 5 == 0) {
   Fx.ring(level, ink(at, 8), at, look, 1.0 + c, 8, 0f);
   Fx.one(level, Fx.particle(FxKind.RING).color(RIM).to(PURPLE)
    .size(size * 5f, size * 1.2f).life(6).flat(look).easeIn().build(), at, Vec3.ZERO);
  }

  if (t % 8 == 0) Sfx.play(level, at, UZU_DRAW, 1.0f, 0.8f + c * 0.4f);

  if (t % 20 == 0) Fx.aura(ctx.caster(), PURPLE, 24, 0.5f + c);

  if (t == 30) {
   Fx.flare(level, at, RIM, 0.8f, 8);
   // Shown once, when the charge reaches 30 ticks. It reports the fuel as it stood at that tick.
   ctx.actionBar("Maximum: Uzumaki - " + fuel.size() + " curse" + (fuel.size() == 1 ? "" : "s"), GOLD);
  }
 }

 /* ---- the beam ---- */

 private static void uzumaki(MoveContext ctx) {
  LivingEntity caster = ctx.caster();
  ServerLevel level = ctx.level();
  SorcererData data = ctx.data();

  float s = 0;
  List<SpiritKind> used;
  if (ctx.isPlayer()) {
   // Book curses count less the more hurt they are.
   List<CaptureBook.Entry> es = fuelEntries(data);
   used = new ArrayList<>();
   for (CaptureBook.Entry e : es) {
    used.add(kindOf(e));
    // Book curses count from half weight at 0 hp up to full weight at full hp. Example: a Grade 2
    // at 10 of 20 hp adds 2.5 * 0.75 = 1.875. An entry with no max health counts in full.
    s += uzuWeight(kindOf(e)) * (e.max() > 0 ? 0.5f + 0.5f * Math.min(1f, e.hp() / e.max()) : 1f);
    CaptureBook.consume(caster, e.id());
   }
   // Resonance is read after the fuel entries are consumed, so it counts only the curses still in
   // the book.
   s += resonance(CaptureBook.list(data).stream()
    .map(CurseManipulationTechnique::kindOf).filter(Objects::nonNull).toList());
  } else {
   List<SpiritKind> list = absorbed(data);
   used = fuel(list);
   // List.remove(Object) drops the first matching kind. Duplicates are removed one at a time, so
   // the counts still match.
   for (SpiritKind k : used) list.remove(k);
   if (!used.isEmpty()) save(data, list);
   for (SpiritKind k : used) s += uzuWeight(k);
   // Resonance here is also taken from the curses left after the fuel was removed.
   s += resonance(list);
  }
  // Capping strength at 40 bounds damage at (10 + 160) * scale * power, and radius at 8 * scale.
  s = Math.min(s, 40f);
  float strength = s;

  // The charge scales the beam from 60% to full.
  float charge = ctx.charge();
  float scale = 0.6f + 0.4f * charge;
  float power = ctx.power();

  // Example: with s=10 at full charge, the radius is 2.6, the carve is 50 blocks and the damage is
  // 50 * power.
  double radius = (0.8 + 0.18 * s) * scale;
  double carve = 30 + 2 * s;
  double range = 400.0;
  float dmg = (10f + 4f * s) * scale * power;

  Vec3 look = ctx.look();
  Vec3 from = uzuOrb(ctx);

  Vec3 to = from.add(look.scale(range));
  // Below a strength of 2, no blocks are carved and the beam stops at the first block from the
  // orb.
  if (s >= 2f) {
   Vec3 carveEnd = from.add(look.scale(carve));
   // Carve a tube through the blocks ahead, with explosions along it.
   Destruction.eraseTube(level, from.add(look.scale(radius + 2)), carveEnd, radius * 0.8);
   Destruction.explosionTrail(caster, from.add(look.scale(5)), carveEnd,
    (2f + 0.4f * s * scale) * 0.8f, 3 + (int) (s / 3), 2, false);
   // Past the carved part, the beam stops at the first block.
   BlockHitResult bh = Aim.clip(level, carveEnd, to, caster);
   to = bh.getType() != HitResult.Type.MISS ? bh.getLocation() : Aim.loadedEnd(level, from, to);
  } else {
   BlockHitResult bh = Aim.clip(level, from, to, caster);
   to = bh.getType() != HitResult.Type.MISS ? bh.getLocation() : Aim.loadedEnd(level, from, to);
  }

  Vec3 end = to;
  double len = from.distanceTo(end);
  // Dense ink for the first 64 blocks, sparser beyond.
  Vec3 near = len > 64 ? from.add(look.scale(64)) : end;
  Vec3 eye = ctx.eye();

  // At least one slot is needed so the modulo by colors.length never divides by zero. With no
  // curses used, the beam is purple.
  int[] colors = new int[Math.max(1, used.size())];
  for (int i = 0; i < colors.length; i++)
   colors[i] = used.isEmpty() ? PURPLE : used.get(i).color;
  Set<Integer> hit = new java.util.HashSet<>();
  DamageSource src = ModDamage.source(level, ModDamage.TECHNIQUE, caster, caster);
  float w = (float) Math.min(2.2, 0.35 + radius * 0.5);

  Fx.flash(level, from, RIM, 1.2f + 0.12f * s, 8);
  Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0xFFFFFF).to(RIM)
   .size(0.3f, (float) (2.5 + radius * 2)).life(10).flat(look).easeOut().flash().build(), from.add(look.scale(1.2)), Vec3.ZERO);
  Sfx.play(level, from, UZU_RELEASE, 1.5f + s * 0.08f);
  ServerPlayer sp = ctx.player();
  if (sp != null) {
   Fx.hitStop(sp, 3, 60);
   Fx.speedLines(sp, RIM, 0.5f, 14);
   Fx.chroma(sp, 10, 60);
  }

  // Channelled beam: the first hit on an entity deals full damage,
  // later ticks only a small part.
  FxOptions inkLine = Fx.particle(FxKind.MOTE).color(0x2A1A36).to(VOID)
   .size(0.12f + 0.04f * (float) radius, 0.02f).life(14).drag(0.9f).dark().build();

  Scheduler.repeat(8, step -> {
   // Beam body
   if (step % 2 == 0) Fx.beam(level, from, end, RIM, w, 3);
   Fx.line(level, inkLine, from, near, 2, 0.02f);
   if (near != end && step % 4 == 0) Fx.line(level, inkLine, near, end, 1, 0.02f);

   // Spiral around the axis, cycling through the curses' colors.
   int pick = step % colors.length;
   Fx.spiral(level, Fx.glowDust(colors[pick], 1.5f), from, end,
    radius * (0.6 + 0.4 * pick / colors.length), (int) Math.min(len, 160));

   // Hits are traced from the eye, not the orb, so targets right in front of the caster are
   // covered too.
   for (LivingEntity victim : alongFar(level, eye, end, radius, caster)) {
    Hits.noFrames(victim);
    // An entity takes full damage on its first tick in the beam and 4% on each later tick. Hit
    // frames are cleared so every tick lands.
    Aim.hurt(victim, src, hit.add(victim.getId()) ? dmg : dmg * 0.04f);
    if (step == 0) Aim.knockFrom(victim, from, 0.8 + strength * 0.06, 0.4);
   }

   if (step == 1) Fx.impact(level, end, look, PURPLE, Math.min(3.2f, 1 + strength / 5f));
   return true;
  });

  // After the channel: ash along the path and embers at the end.
  Scheduler.later(9, () -> {
   Fx.line(level, ash(0.9f + (float) radius * 0.4f, 50),
    from.add(look.scale(2)), len > 128 ? from.add(look.scale(128)) : end, 1, 0.01f);
   for (int c : colors) Fx.embers(level, end, c, 4, 1.5 + radius);
  });

  ctx.actionBar(used.isEmpty() ? "Uzumaki - no curses to compress"
   : "Maximum: Uzumaki - " + used.size() + " curses compressed", GOLD);
 }

 /* --------------------------------- common --------------------------------- */

 /** The surface below a point (searched from 4 blocks above), or the point itself if none is found. */
 private static Vec3 ground(ServerLevel level, Vec3 at) {
  // Searches down from 4 blocks above, up to 12 blocks. The result stands on top of the surface
  // block.
  BlockPos top = Destruction.surface(level, BlockPos.containing(at.x, at.y + 4, at.z), 12);
  return top == null ? at : new Vec3(at.x, top.getY() + 1, at.z);
 }

 /* ------------------------------ passive: curse command ------------------------------ */

 /**
  * Wild weak curses hold off the user unless the user hurt them. Owned
  * curses are left alone.
  */
 private static boolean curseCommand(LivingEntity user, SorcererData d, Mob mob) {
  if (!(mob instanceof CursedSpirit cs)) return false;
  // Any curse with an owner tag is skipped, whoever the owner is.
  if (!mob.getPersistentData().getStringOr("jjk_owner", "").isEmpty()) return false;

  Grade g = cs.kind().grade;
  // Grade 2 curses are held off only when the user is Grade 1 or higher.
  boolean weak = g == Grade.GRADE_4 || g == Grade.GRADE_3
   || (g == Grade.GRADE_2 && d.grade().atLeast(Grade.GRADE_1));
  // Once the user has struck this curse, it is free to attack again.
  if (!weak || mob.getLastHurtByMob() == user) return false;

  // The trace is rate-limited to once every 200 ticks per curse. The deterrence itself applies on
  // every call.
  if (Passive.ready(user, "curse_cmd:" + mob.getId())) {
   Passive.cooldown(user, "curse_cmd:" + mob.getId(), 200);
   Passive.trace(user, "curse command holds off " + mob.getName().getString());
  }
  return true;
 }
}
