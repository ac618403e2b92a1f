package com.evdator.shield;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libshield.so, the app's native library, which can't run here: a Robolectric shadow
 * of NativeBridge (registered in robolectric.properties). The simulated device's state and the
 * digests the build side would embed are static fields; the defaults are a clean device with
 * nothing embedded (blobs of zeros, so ShieldGuard treats those checks as not configured). A test
 * or run sets them, and reset() restores the defaults.
 */
@Implements(value = NativeBridge.class, isInAndroidSdk = false)
public class ShadowNativeBridge {

    public static boolean debugged, root, emulator, hookFramework, inlineHook, multiRun,
            memoryDumpTools, fartUnpack, sandhook, magisk;
    /** What parsing the APK file yields, in the certs layout; null: the same as the system's. */
    public static byte[] parsedCerts;
    public static byte[] sigDigests, resourceDigests, fileDigests;
    /** The package and features embedded for app binding; a null package: nothing embedded. */
    public static String boundPackage, boundFeatures;
    /** The last result handed to reportSoIntegrityResult, null before any. */
    public static Boolean soIntegrityResult;

    static {
        reset();
    }

    public static void reset() {
        debugged = root = emulator = hookFramework = inlineHook = multiRun = false;
        memoryDumpTools = fartUnpack = sandhook = magisk = false;
        parsedCerts = null;
        sigDigests = new byte[8 + 4 * 32];
        resourceDigests = new byte[64];
        fileDigests = new byte[8];
        boundPackage = boundFeatures = null;
        soIntegrityResult = null;
    }

    @Implementation
    protected static boolean isDebugged() {
        return debugged;
    }

    @Implementation
    protected static boolean checkRoot() {
        return root;
    }

    @Implementation
    protected static boolean checkEmulator() {
        return emulator;
    }

    @Implementation
    protected static boolean checkHookFramework() {
        return hookFramework;
    }

    @Implementation
    protected static boolean checkInlineHook() {
        return inlineHook;
    }

    @Implementation
    protected static boolean checkMultiRun() {
        return multiRun;
    }

    @Implementation
    protected static boolean checkMemoryDumpTools() {
        return memoryDumpTools;
    }

    @Implementation
    protected static boolean checkFartUnpack() {
        return fartUnpack;
    }

    @Implementation
    protected static boolean checkSandhook() {
        return sandhook;
    }

    @Implementation
    protected static boolean checkMagisk() {
        return magisk;
    }

    @Implementation
    protected static boolean compareSystemVsParsedSignature(String apkPath, byte[] certs) {
        return parsedCerts == null || Arrays.equals(parsedCerts, certs);
    }

    @Implementation
    protected static byte[] getExpectedSigDigests() {
        return sigDigests;
    }

    @Implementation
    protected static byte[] getExpectedResourceDigests() {
        return resourceDigests;
    }

    @Implementation
    protected static byte[] getExpectedFileDigests() {
        return fileDigests;
    }

    @Implementation
    protected static boolean verifyAppBinding(String pkg, String apkPath, String features) {
        return boundPackage == null || (boundPackage.equals(pkg) && boundFeatures.equals(features));
    }

    @Implementation
    protected static void reportSoIntegrityResult(boolean match) {
        soIntegrityResult = match;
    }
}
