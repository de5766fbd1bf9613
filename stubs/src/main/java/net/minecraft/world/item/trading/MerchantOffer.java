// Stand-in for Minecraft (net.minecraft.world.item.trading.MerchantOffer): only the members this mod calls.
package net.minecraft.world.item.trading;

public class MerchantOffer {
}
