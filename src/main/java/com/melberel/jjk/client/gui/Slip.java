/*
 * Immutable record pairing display fields with a VowTerm.
 */
package com.melberel.jjk.client.gui;

import com.melberel.jjk.vow.VowTerm;

record Slip(String name, int color, String kind, String desc, VowTerm term) {}
