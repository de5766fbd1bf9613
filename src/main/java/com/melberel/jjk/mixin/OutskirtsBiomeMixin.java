package com.melberel.jjk.mixin;

import com.mojang.datafixers.util.Pair;
import com.melberel.jjk.world.Outskirts;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.OverworldBiomeBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** The Outskirts are carved into the vanilla overworld: the biome function is wrapped so the
 *  Outskirts claims its slice of the parameter space, with the generator's stock as the rest. */
@Mixin(OverworldBiomeBuilder.class)
public abstract class OutskirtsBiomeMixin {

    /**
     * require = 0 lets world generation go on with stock biomes if the target is absent.
     */
    @ModifyVariable(method = "addBiomes", at = @At("HEAD"), argsOnly = true, require = 0)
    private Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> jjk$outskirts(
            Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> out) {
        // Wraps the sink, so every biome entry vanilla emits passes through claim before being
        // added.
        return pair -> {
            ResourceKey<Biome> to = Outskirts.claim(pair.getFirst(), pair.getSecond());
            // The original pair is passed on when claim keeps the biome, so only claimed slices
            // get a new pair.
            out.accept(to == pair.getSecond() ? pair : Pair.of(pair.getFirst(), to));
        };
    }
}
