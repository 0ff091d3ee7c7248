package com.fendator.capacitor;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.companyapp.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "custom";
    public static final int VERSION_CODE = 2024052125;
    public static final String VERSION_NAME = "2024.2.159203418";
}
