// Stand-in for GeckoLib (com.geckolib.constant.dataticket.DataTicket): only the members this mod calls.
package com.geckolib.constant.dataticket;

public class DataTicket<T> {
}
