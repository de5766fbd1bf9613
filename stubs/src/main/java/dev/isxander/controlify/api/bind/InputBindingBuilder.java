// Stand-in for Controlify (dev.isxander.controlify.api.bind.InputBindingBuilder): only the members this mod calls.
package dev.isxander.controlify.api.bind;

import dev.isxander.controlify.bindings.BindContext;
import dev.isxander.controlify.bindings.input.ButtonInput;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Describes a controller binding. */
public interface InputBindingBuilder {
	InputBindingBuilder id(String namespace, String path);

	InputBindingBuilder name(Component name);

	InputBindingBuilder description(Component description);

	InputBindingBuilder category(Component category);

	InputBindingBuilder allowedContexts(BindContext... contexts);

	InputBindingBuilder keyEmulation(KeyMapping keyMapping);

	InputBindingBuilder radialCandidate(Identifier icon);

	InputBindingBuilder defaultInput(ButtonInput input);
}
