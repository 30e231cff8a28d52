/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package ir.cyrenex.khatm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ir.cyrenex.khatm.permission.C2D_MESSAGE";
    }
}
