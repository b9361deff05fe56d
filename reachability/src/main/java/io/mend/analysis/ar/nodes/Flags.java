package io.mend.analysis.ar.nodes;

/**
 * Tests on the int flag words of declarations and types. Bit 4 (extension method) and bit 0x100
 * are taken elsewhere.
 */
public class Flags {
    /**
     * Each bit is tested alone, so a word of 0x3 is both static and an init helper.
     */
    private static final int STATIC = 0x1;
    private static final int NON_CONSTRUCTOR_INSTANCE_INIT_HELPER_METHOD = 0x2;

    private Flags() {
    }

    public static boolean isStatic(int flags) {
        return 0 != (flags & STATIC);
    }

    public static boolean isNonConstructorInstanceInitHelperMethod(int flags) {
        return 0 != (flags & NON_CONSTRUCTOR_INSTANCE_INIT_HELPER_METHOD);
    }
}
