// Stand-in for GeckoLib (com.geckolib.constant.DataTickets): only the members this mod calls.
package com.geckolib.constant;

public class DataTickets {
}
