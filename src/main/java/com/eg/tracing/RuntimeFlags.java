/*
 * Keeps one static boolean, false until setEnabled changes it, shared by all callers.
 */
package com.eg.tracing;

/**
 * Holds a global on/off flag.
 * */
public class RuntimeFlags {

    private static boolean enabled = false;
    
    public static boolean isEnabled() {
        return enabled;
    }
    
    public static void setEnabled(boolean en) {
        enabled = en;
    }
}
