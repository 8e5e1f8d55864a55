/*
 * Holds one custom cloud-to-device message permission name as a string constant.
 */
package com.fyber.mediation.chartboost;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gv.discoanimalsmatch3party.C2D_MESSAGE";
    }
}
