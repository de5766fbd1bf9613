/*
 * Adds Jade tooltip lines for JJK entities and blocks, split between server and client. Server
 * data providers write the owner name, a captured flag, armor values and a floor's original block
 * id into a CompoundTag under jjk_ keys. Client component providers read those keys back to add
 * owner, captured, defence and "restores" lines, alongside grade, species and technique lines
 * taken from the client-side entity. A ray trace callback removes cursed spirits the viewer cannot
 * currently see as Jade's target. The shared static helpers build the styled lines and format the
 * numbers.
 */
package com.melberel.jjk.compat.jade;

import com.melberel.jjk.JJK;
import com.melberel.jjk.block.DomainBarrierBlock;
import com.melberel.jjk.block.DomainFloorBlock;
import com.melberel.jjk.block.DomainFloorBlockEntity;
import com.melberel.jjk.block.DomainSealBlock;
import com.melberel.jjk.client.curse.CurseSight;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.lore.Species;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.ShownGrade;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Block;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade integration: grade, species, technique, owner and defence lines for JJK mobs, tooltips for
 * domain blocks, and generic described-block tooltips for jjk blocks. Owner, capture state, armor and
 * the floor's original block come from server data.
 */
@WailaPlugin("jjk")
public class JjkJadePlugin implements IWailaPlugin {

    /**
     * Jade identifies each client provider by these ids.
     */
    static final Identifier SPIRIT = JJK.id("curse");
    static final Identifier NPC = JJK.id("sorcerer_npc");
    static final Identifier SHIKIGAMI = JJK.id("shikigami");
    static final Identifier DOMAIN_BLOCK = JJK.id("domain_block");

    @Override
    public void register(IWailaCommonRegistration reg) {
        // One server provider serves all three entity kinds; it fills the tag that the owner and
        // defence helpers later read.
        reg.registerEntityDataProvider(EntityData.INSTANCE, CursedSpirit.class);
        reg.registerEntityDataProvider(EntityData.INSTANCE, SorcererNpc.class);
        reg.registerEntityDataProvider(EntityData.INSTANCE, Shikigami.class);
        reg.registerBlockDataProvider(FloorData.INSTANCE, DomainFloorBlockEntity.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration reg) {
        reg.registerEntityComponent(SpiritTip.INSTANCE, CursedSpirit.class);
        reg.registerEntityComponent(NpcTip.INSTANCE, SorcererNpc.class);
        reg.registerEntityComponent(ShikigamiTip.INSTANCE, Shikigami.class);
        // BlockTip is registered on the three domain block classes, so its key mapping only has to
        // tell them apart.
        reg.registerBlockComponent(BlockTip.INSTANCE, DomainFloorBlock.class);
        reg.registerBlockComponent(BlockTip.INSTANCE, DomainBarrierBlock.class);
        reg.registerBlockComponent(BlockTip.INSTANCE, DomainSealBlock.class);
        // Registered on Block itself, so it runs for every targeted block and filters by namespace
        // on its own.
        reg.registerBlockComponent(DescribedBlock.INSTANCE, Block.class);
        // A cursed spirit the client can't currently see is dropped as Jade's target.
        reg.addRayTraceCallback((hit, accessor, original) -> {
            // Returning null clears the target, so no tooltip appears for a spirit hidden on this
            // client; every other accessor passes through unchanged.
            if (accessor instanceof EntityAccessor ea
                    && ea.getEntity() instanceof CursedSpirit cs
                    && cs.level().isClientSide() && CurseSight.hidden(cs)) return null;
            return accessor;
        });
    }

    enum EntityData implements IServerDataProvider<EntityAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, EntityAccessor accessor) {
            var entity = accessor.getEntity();
            // Shikigami report their owner directly; any other entity is resolved through
            // Minions.owner.
            LivingEntity owner = entity instanceof Shikigami s ? s.owner() : Minions.owner(entity);
            if (owner != null) {
                data.putString("jjk_owner", owner.getDisplayName().getString());
                boolean manipulator = owner.hasData(ModAttachments.SORCERER)
                        && owner.getData(ModAttachments.SORCERER).hasTechnique("curse_manipulation");
                // Captured is true only when the entity is a cursed spirit and its owner has the
                // curse_manipulation technique; owned spirits of other owners are shown as plain
                // owner.
                data.putBoolean("jjk_captured", entity instanceof CursedSpirit && manipulator);
            }
            // Defence, read straight from the entity's attributes so every mob — vanilla and
            // JJK — reports its armor + toughness the same way.
            if (entity instanceof LivingEntity le) {
                // Written for every living entity, so the client's defence line can rely on
                // jjk_armor being present when the entity has attributes.
                data.putDouble("jjk_armor", le.getAttributeValue(Attributes.ARMOR));
                data.putDouble("jjk_tough", le.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
            }
        }

        @Override
        public Identifier getUid() {
            return JJK.id("entity_data");
        }
    }

    enum FloorData implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override
        public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            // Nothing is written when the floor has no original block, which leaves the client's
            // jjk_original lookup empty.
            if (accessor.getBlockEntity() instanceof DomainFloorBlockEntity be && be.original() != null) {
                data.putString("jjk_original", BuiltInRegistries.BLOCK.getKey(be.original().getBlock()).toString());
            }
        }

        @Override
        public Identifier getUid() {
            return JJK.id("floor_data");
        }
    }

    enum SpiritTip implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tip, EntityAccessor accessor, IPluginConfig config) {
            if (!(accessor.getEntity() instanceof CursedSpirit cs)) return;
            // Counts filled tooltips for JadeDebug.state().
            JadeDebug.filled++;
            SpiritKind kind = cs.kind();
            tip.add(grade(kind.grade));
            species(tip, cs);
            // Spirit kinds without a technique get no technique line.
            if (kind.technique != null) tip.add(line("technique", techniqueName(kind.technique)));
            owner(tip, accessor);
            defence(tip, accessor);
        }

        @Override
        public Identifier getUid() {
            return SPIRIT;
        }
    }

    enum NpcTip implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tip, EntityAccessor accessor, IPluginConfig config) {
            if (!(accessor.getEntity() instanceof SorcererNpc npc)) return;
            JadeDebug.filled++;
            NpcKind kind = npc.kind();
            tip.add(grade(kind.animeGrade()));
            species(tip, npc);
            // A heavenly kind shows the heavenly line instead of any technique line; otherwise all
            // technique names are joined into one line, e.g. "A, B".
            if (kind.heavenly) tip.add(Component.translatable("jade.jjk.heavenly").withStyle(ChatFormatting.GOLD));
            else if (!kind.techniques.isEmpty()) {
                List<String> names = new ArrayList<>();
                for (String t : kind.techniques) names.add(techniqueName(t));
                tip.add(line("technique", String.join(", ", names)));
            }
            owner(tip, accessor);
            defence(tip, accessor);
        }

        @Override
        public Identifier getUid() {
            return NPC;
        }
    }

    enum ShikigamiTip implements IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tip, EntityAccessor accessor, IPluginConfig config) {
            Grade shown = ShownGrade.of(accessor.getEntity());
            // ShownGrade may return null, in which case no grade line is shown.
            if (shown != null) tip.add(grade(shown));
            // an owned shikigami gets its owner line, an unowned one reads "wild"
            if (!owner(tip, accessor)) tip.add(Component.translatable("jade.jjk.wild").withStyle(ChatFormatting.GRAY));
            defence(tip, accessor);
        }

        @Override
        public Identifier getUid() {
            return SHIKIGAMI;
        }
    }

    enum BlockTip implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tip, BlockAccessor accessor, IPluginConfig config) {
            Block b = accessor.getBlock();
            // Any block that is neither a floor nor a seal falls through to "barrier".
            String key = b instanceof DomainFloorBlock ? "floor"
                    : (b instanceof DomainSealBlock ? "seal" : "barrier");
            tip.add(Component.translatable("jade.jjk.domain_" + key).withStyle(ChatFormatting.GRAY));
            // the floor block entity's original block comes from server data — absent for other blocks
            String original = accessor.getServerData().getStringOr("jjk_original", "");
            if (!original.isEmpty()) {
                // The id is the registry key string written by FloorData, so it parses back to the
                // same block.
                Block o = BuiltInRegistries.BLOCK.getValue(Identifier.parse(original));
                tip.add(line("restores", o.getName().getString()));
            }
        }

        @Override
        public Identifier getUid() {
            return DOMAIN_BLOCK;
        }
    }

    /** Generic jjk-block tooltips from the `jade.jjk.block.<path>` translation keys,
     *  shown only when such a key exists. Other mods' blocks are skipped. */
    enum DescribedBlock implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tip, BlockAccessor accessor, IPluginConfig config) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(accessor.getBlock());
            // Blocks outside the jjk namespace get no line here.
            if (!"jjk".equals(id.getNamespace())) return;
            String key = "jade.jjk.block." + id.getPath();
            // Blocks without a matching translation key are skipped, so no raw key text is shown.
            if (Language.getInstance().has(key)) {
                tip.add(Component.translatable(key).withStyle(ChatFormatting.GRAY));
            }
        }

        @Override
        public Identifier getUid() {
            return JJK.id("block_info");
        }
    }

    private static void species(ITooltip tip, Entity e) {
        MutableComponent sp = Species.name(e);
        // Entities Species cannot name get no species line.
        if (sp != null) tip.add(sp.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    /**
     * The grade's name is tinted with the grade's own colour inside the gray grade template.
     */
    private static Component grade(Grade grade) {
        return Component.translatable("jade.jjk.grade", grade.nameComponent().withColor(grade.color));
    }

    /**
     * The value is drawn white inside a gray translated template chosen by key.
     */
    private static MutableComponent line(String key, String value) {
        return Component.translatable("jade.jjk." + key, Component.literal(value).withStyle(ChatFormatting.WHITE))
                .withStyle(ChatFormatting.GRAY);
    }

    private static String techniqueName(String id) {
        CursedTechnique t = TechniqueRegistry.get(id);
        // Unregistered technique ids are shown as the raw id.
        return t != null ? t.displayName() : id;
    }

    /** Adds the owner (or captured) line; returns false when the entity has no owner. */
    private static boolean owner(ITooltip tip, EntityAccessor accessor) {
        CompoundTag data = accessor.getServerData();
        String owner = data.getStringOr("jjk_owner", "");
        // An empty string counts as "no owner", matching the default returned when the key is
        // absent.
        if (owner.isEmpty()) return false;
        tip.add(line(data.getBooleanOr("jjk_captured", false) ? "captured" : "owner", owner));
        return true;
    }

    /** Armor + toughness line from the synced attributes, only when details are shown
     *  and the data is present. */
    private static void defence(ITooltip tip, EntityAccessor accessor) {
        CompoundTag data = accessor.getServerData();
        // Shown only in Jade's detailed mode, and only for entities whose server data carried the
        // armor key.
        if (!accessor.showDetails() || !data.contains("jjk_armor")) return;
        tip.add(Component.translatable("jade.jjk.defence",
                fmt(data.getDoubleOr("jjk_armor", 0)), fmt(data.getDoubleOr("jjk_tough", 0)))
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    private static String fmt(double v) {
        // Whole numbers print without decimals and others with one: 5.0 becomes "5" and 2.5 stays
        // "2.5".
        return v == Math.rint(v) ? String.valueOf((int) v) : String.format("%.1f", v);
    }

}
