// Stand-in for Mojang's authlib (com.mojang.authlib.GameProfile): only the members this mod calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
