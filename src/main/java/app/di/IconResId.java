/*
 * Holds a fixed integer in a public static field that other code can read or overwrite.
 */
package app.di;

public final class IconResId {

  public static int value = 2131231169;
}
