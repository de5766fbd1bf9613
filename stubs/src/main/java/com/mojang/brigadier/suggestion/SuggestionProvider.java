// Stand-in for Brigadier (com.mojang.brigadier.suggestion.SuggestionProvider): only the members this mod calls.
package com.mojang.brigadier.suggestion;

public class SuggestionProvider<T> {
}
