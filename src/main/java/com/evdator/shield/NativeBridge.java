package com.evdator.shield;

/**
 * libshield.so 的 Java 绑定：底层检测原语与构建侧嵌入的期望摘要。
 */
final class NativeBridge {

    static {
        System.loadLibrary("shield");
    }

    private NativeBridge() {}

    static native boolean isDebugged();

    static native boolean checkRoot();

    static native boolean checkEmulator();

    static native boolean checkHookFramework();

    static native boolean checkInlineHook();

    static native boolean checkMultiRun();

    static native boolean checkMemoryDumpTools();

    static native boolean checkFartUnpack();

    static native boolean checkSandhook();

    static native boolean checkMagisk();

    /** certs: u32 LE count, then per cert a u32 LE length and its bytes. */
    static native boolean compareSystemVsParsedSignature(String apkPath, byte[] certs);

    /** Byte 0: signer count (0 = not configured); SHA-256 digest i at 8 + i*32. */
    static native byte[] getExpectedSigDigests();

    /** Bytes 0..31: AndroidManifest.xml SHA-256, 32..63: resources.arsc; all zero = not configured. */
    static native byte[] getExpectedResourceDigests();

    /** Byte 0: file count (0 = not configured); digest i at 8 + i*32. */
    static native byte[] getExpectedFileDigests();

    static native boolean verifyAppBinding(String pkg, String apkPath, String features);

    static native void reportSoIntegrityResult(boolean match);
}
