/*
 * Immutable row data with an optional, nullable how-to text.
 */
package com.melberel.jjk.client.gui;

import org.jetbrains.annotations.Nullable;

record Row(String icon, String title, boolean done, String status, @Nullable String howTo) {
    public @Nullable String howTo() { return howTo; }
}
