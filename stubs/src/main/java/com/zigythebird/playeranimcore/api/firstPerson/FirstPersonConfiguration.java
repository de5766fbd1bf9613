// Stand-in for the player animation library (com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration): only the members this mod calls.
package com.zigythebird.playeranimcore.api.firstPerson;

public class FirstPersonConfiguration {
}
