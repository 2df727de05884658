/*
 * Returns a class's internal name and a field name as ldc constants.
 */
package com.tihyo.legends.handlers;

public class ASMClientMethods {

    public static String[] rendererNames() {
        return new String[] { "net/minecraft/client/renderer/EntityRenderer", "entityRenderer" };
    }
}
