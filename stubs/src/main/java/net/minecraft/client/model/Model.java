// Stand-in for Minecraft (net.minecraft.client.model.Model): only the members this mod calls.
package net.minecraft.client.model;

public class Model<T> {
}
