/*
 * Lists the looks a domain shell can take; byId maps an ordinal back to a look, falling back to
 * FLAT.
 */
package com.melberel.jjk.domain;

public enum ShellLook {
  FLAT,
  END_PORTAL,
  END_GATEWAY,
  COSMOS,
  VOID,
  BLOOD_SKY,
  SHADER_KALEIDO,
  SHADER_TUNNEL,
  SHADER_GRID,
  INK_DEPTHS,
  WOMB_VOID,
  ROPE_FIELD,
  CRATER,
  MEADOW,
  HORIZON,
  VOID_NET,
  PARLOUR,
  NIGHT,
  EVENT_HORIZON;

  public static ShellLook byId(int id) {
    ShellLook[] v = values();
    return id >= 0 && id < v.length ? v[id] : FLAT;
  }
}
