/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package jp.belbetia.cc2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.belbetia.cc2.permission.C2D_MESSAGE";
    }
}
