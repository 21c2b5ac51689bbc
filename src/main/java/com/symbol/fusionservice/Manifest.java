/*
 * Holds permission name constants for access, change and private use, so code can check or request
 * them without repeating the strings.
 */
package com.symbol.fusionservice;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String FUSION_ACCESS="com.symbol.permission.FUSION_ACCESS";
        public static final String FUSION_CHANGE="com.symbol.permission.FUSION_CHANGE";
        public static final String FUSION_PRIVATE="com.symbol.permission.FUSION_PRIVATE";
    }
}
