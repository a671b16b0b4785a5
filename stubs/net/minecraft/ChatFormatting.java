/*
 * Stand-in for Minecraft's ChatFormatting: only the removal of section-sign formatting codes.
 */
package net.minecraft;

public enum ChatFormatting {
    ;

    public static String stripFormatting(String text) {
        return text == null ? null : text.replaceAll("(?i)§[0-9a-fk-or]", "");
    }
}
