// Stand-in for Distant Horizons (com.seibel.distanthorizons.api.DhApi): only the members this mod calls.
package com.seibel.distanthorizons.api;

public class DhApi {
	public static class Delayed {
	}
}
