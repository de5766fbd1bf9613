/*
 * Named visual presets for domains. Each constant fixes a serialized key, an accent colour, an
 * outside colour, a sky zenith and horizon colour, and the shell looks seen from outside and
 * inside. DomainSpec's constructor falls back to these fields whenever the builder leaves a colour
 * negative or a look null. DomainPalettes.forStyle and Metronome.forStyle also take a style to
 * supply a default palette and metronome.
 */
package com.melberel.jjk.domain;

import net.minecraft.util.StringRepresentable;

public enum DomainStyle implements StringRepresentable {

    /**
     * The only preset whose shell looks are END_PORTAL; every other constant uses FLAT on both
     * sides.
     */
    VOID("void", 0xE8F4FF,
            0x05060C,
            0x000000, 0x000000,
            ShellLook.END_PORTAL, ShellLook.END_PORTAL),

    SHRINE("shrine", 0xD4182B,
            0xC8102E,
            0x2A0004, 0x9E0F1E,
            ShellLook.FLAT, ShellLook.FLAT),

    ABYSS("abyss", 0x7A2BD6,
            0x330072,
            0x0A0318, 0x2E0E5A,
            ShellLook.FLAT, ShellLook.FLAT),

    SANCTUM("sanctum", 0xFFC93C,
            0xFFC72C,
            0x050A18, 0x22375A,
            ShellLook.FLAT, ShellLook.FLAT),

    VERDANT("verdant", 0x3FD46A,
            0x00A651,
            0x6CCB95, 0xE6F6CF,
            ShellLook.FLAT, ShellLook.FLAT),

    TIDE("tide", 0x2F8CFF,
            0x0085CA,
            0x1C78E6, 0xBDEBFF,
            ShellLook.FLAT, ShellLook.FLAT),

    VOLCANO("volcano", 0xFF6A1A,
            0xFE5000,
            0x2A0802, 0xFF6A12,
            ShellLook.FLAT, ShellLook.FLAT),

    SHADOW("shadow", 0x2A2238,
            0x1E1A34,
            0x040208, 0x2A1846,
            ShellLook.FLAT, ShellLook.FLAT),

    SWORDS("swords", 0xE0D8F0,
            0xF4A7BF,
            0xEFA9C4, 0xFFE4EE,
            ShellLook.FLAT, ShellLook.FLAT),

    SOUL("soul", 0x7FB0D8,
            0x8FA6BA,
            0x9AAFC4, 0xDCE4EE,
            ShellLook.FLAT, ShellLook.FLAT),

    BLOOD("blood", 0x9A1020,
            0x97122B,
            0x1A0205, 0x6A0A14,
            ShellLook.FLAT, ShellLook.FLAT);

    private final String name;
    public final int color;
    public final int outside;
    public final int skyTop;
    public final int horizon;
    public final ShellLook outsideLook;
    public final ShellLook insideLook;

    /**
     * The argument order is name, accent colour, outside colour, sky top, horizon, outside look,
     * inside look; every constant above follows this order.
     */
    DomainStyle(String name, int color, int outside, int skyTop, int horizon, ShellLook outsideLook, ShellLook insideLook) {
        this.name = name;
        this.color = color;
        this.outside = outside;
        this.skyTop = skyTop;
        this.horizon = horizon;
        this.outsideLook = outsideLook;
        this.insideLook = insideLook;
    }

    /**
     * This is the lowercase key given to each constant, not name(), so serialized forms stay
     * lowercase.
     */
    @Override
    public String getSerializedName() { return name; }
}
