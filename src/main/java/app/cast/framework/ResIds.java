/*
 * Holds one layout resource identifier as a compile-time int constant.
 */
package app.cast.framework;

public final class ResIds {

    public static final int layoutId = 2130969064;
}
