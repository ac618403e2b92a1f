/*
 * Enforces a runtime-protection and anti-repackaging policy that is read from a JSON asset inside
 * the app's own APK. Startup and periodic checks call native detection primitives and Java-side
 * probes, map each hit to a ThreatType and a severity Level, log it and forward it to an optional
 * listener. For L3 or L4 the process is ended, optionally after a dialog on the foreground
 * activity. checkAtStartup must run first because it stores the base Context that checkNow, touch
 * sampling, mock-location and hijack reporting read. The Policy is parsed once and cached in a
 * static field that every path shares, and startPeriodicScan adds one background thread that keeps
 * rescheduling its own tasks.
 */
package com.evdator.shield;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RASP + 防二次打包的策略执行层。
 *
 * native 仅做底层检测原语，扫描周期、响应等级、检测项开启/关闭等由 Java 层从
 * APK 内 assets/shield_policy.json 读取并执行。
 *
 * 命中响应默认静默（L1/L2），仅 L3+ 才结束进程。
 */
public final class ShieldGuard {

    /**
     * Single log tag used both for every hit reported and for the process-kill message.
     */
    private static final String TAG = "EvdatorShield";

    /** 最多比对的签名者摘要个数 */
    private static final int SIGDGST_MAX_CERTS = 4;

    /**
     * Volatile so a listener set from any thread is visible to the scan thread; report copies it
     * into a local before the null check.
     */
    private static volatile ShieldEventListener sListener;
    /**
     * Assigned only by checkAtStartup, so it is null before that call and the public entry points
     * return early while it is null.
     */
    private static Context sBase;
    /**
     * Null until the first policy() call; respond reads it directly and goes straight to killing
     * the process if it is still null.
     */
    private static Policy sPolicy;
    private static Handler sScanHandler;
    /**
     * Non-null once scanning has started; startPeriodicScan uses it to refuse a second start.
     */
    private static HandlerThread sScanThread;
    private ShieldGuard() {}

    /**
     * Called on whichever thread found the hit: the startup caller, the scan thread, or the UI
     * thread for touch and lifecycle events. Exceptions thrown here are swallowed by report.
     */
    public interface ShieldEventListener {
        void onThreatDetected(ThreatType threatType, Level level, String message);
    }

    /**
     * Not every value comes from detect(): mock location, touch timing, hijack, signature,
     * installer, digest, file, so and binding results are reported by their own methods.
     */
    public enum ThreatType {
        ANTI_DEBUG, ROOT, EMULATOR, HOOK_FRAMEWORK, INLINE_HOOK,
        MULTI_RUN, MEMORY_DUMP_TOOL, SIGNATURE, RESOURCE_DIGEST,
        INSTALLER_SOURCE,
        VPN_PROXY, DUAL_APP, FART_UNPACK,
        SANDHOOK, MOCK_LOCATION, HOTFIX_FRAMEWORK, MAGISK,
        AUTO_CLICK,
        AGGREGATE_ENV,
        HIJACK_SUSPECTED,
        FILE_INTEGRITY,
        SO_INTEGRITY,
        APP_BINDING
    }

    /** L1~L2 仅上报，L3~L4 结束进程（可先弹提示） */
    public enum Level {
        /**
         * Declaration order matters, because runChecks compares ordinal() to pick the most severe
         * hit of a batch.
         */
        L1, L2, L3, L4;

        /**
         * Null or unrecognised text falls back to L1; for example " l3 " is trimmed and
         * upper-cased to L3, while "L5" throws inside valueOf and returns L1.
         */
        static Level parse(String s) {
            if (s == null) return L1;
            try {
                // Locale.ROOT keeps upper-casing independent of the device locale, so the enum
                // names always match.
                return Level.valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return L1;
            }
        }
    }

    /**
     * Setting null turns off callbacks, but hits are still written to the log.
     */
    public static void setEventListener(ShieldEventListener listener) {
        sListener = listener;
    }

    /** 策略模型（assets/shield_policy.json 的内存形式） */
    static final class Policy {
        /**
         * These defaults stay in force when the asset is missing or fails to parse; parsePolicy
         * overwrites them one field at a time.
         */
        boolean raspEnabled = true;
        /**
         * Seconds between periodic RASP runs; startPeriodicScan raises anything below 1 to 1.
         */
        int periodicScanIntervalSeconds = 45;
        /**
         * Keyed by the same strings as STARTUP_KEYS and the other key arrays; a missing key is
         * treated as disabled.
         */
        final Map<String, ItemPolicy> raspChecks = new HashMap<>();
        /**
         * A new ItemPolicy is disabled at L1 until readItem fills it in.
         */
        ItemPolicy signatureCheck = new ItemPolicy();
        boolean installerCheckEnabled = true;
        boolean installerReportOnly = true;
        final List<String> installerAllowlist = new ArrayList<>();
        ItemPolicy resourceDigestCheck = new ItemPolicy();
        boolean crossCheckWithSystemEnabled = true;
        boolean enableOnlineVerification = false;
        boolean deleteDecryptedZipAfterLoad = false;
        boolean showPromptBeforeAction = false;
        String promptMessage = "检测到异常运行环境";
        /**
         * Seconds before the prompt closes itself and the process ends; values below 1 are raised
         * to 1.
         */
        int promptAutoDismissSeconds = 3;
        ItemPolicy hijackGuard = new ItemPolicy();
        boolean secureLogSuppressDebug = false;
        /**
         * Order matters: entry i is checked against expected digest slot i in checkFileIntegrity.
         */
        final List<String> protectedFiles = new ArrayList<>();
        String protectedFilesLevel = "L1";
        boolean sharedPreferencesEncryptionEnabled = false;
        boolean sharedPreferencesEncryptKeys = false;
        boolean objectboxFieldEncryptionEnabled = false;
        ItemPolicy selfIntegrityCheck = new ItemPolicy();
        boolean appBindingEnabled = false;
        final List<String> appBindingCustomFeatures = new ArrayList<>();
    }

    /**
     * The level is kept as raw text and parsed at each use, so invalid text behaves as L1.
     */
    static final class ItemPolicy {
        boolean enabled;
        String level = "L1";
    }

    /** 懒加载并缓存策略 */
    static Policy policy(Context base) {
        // A failed parse still produces a default Policy, and that is cached too, so the asset is
        // read again only while sPolicy is null.
        if (sPolicy == null) sPolicy = readPolicy(base);
        return sPolicy;
    }

    /**
     * Returns null until checkAtStartup has run.
     */
    static Context currentContext() {
        return sBase;
    }

    // ---- 启动期 ----

    static void checkAtStartup(Context base) {
        // Stored before any check runs because detectVpnOrProxy and detectAutoClickTool read sBase
        // rather than a parameter.
        sBase = base;
        Policy p = policy(base);
        // Only the RASP batch depends on raspEnabled; each anti-repack check below tests its own
        // flag. If one step responds at L3 or L4, the process ends and the later steps do not run.
        if (p.raspEnabled) runChecks(p, STARTUP_KEYS);
        checkSignature(base, p);
        checkSignatureCrossCheck(base, p);
        checkInstaller(base, p);
        checkFileIntegrity(base, p);
        checkAppBinding(base, p);
        checkSoIntegrity(base, p);
    }

    /** 周期探测：RASP 检测项按策略间隔执行，资源摘要每 5 分钟校验一次 */
    static void startPeriodicScan(Context base) {
        Policy p = policy(base);
        // Nothing to schedule when both the RASP scan and the resource digest check are off.
        if (!p.raspEnabled && !p.resourceDigestCheck.enabled) return;
        // Makes repeated calls no-ops, so only one scan thread and one set of tasks ever exist.
        if (sScanThread != null) return;
        sScanThread = new HandlerThread("EvdatorShieldScan");
        sScanThread.start();
        // Both tasks post to this one looper, so they never run at the same time.
        sScanHandler = new Handler(sScanThread.getLooper());
        if (p.raspEnabled) {
            // For example, 45 gives 45000 ms, and 0 or a negative value gives 1000 ms.
            final long intervalMs = Math.max(1, p.periodicScanIntervalSeconds) * 1000L;
            sScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Catching Throwable keeps one failing run from cancelling the rescheduling
                    // below.
                    try {
                        runChecks(p, PERIODIC_KEYS);
                        checkSignature(base, p);
                        checkSignatureCrossCheck(base, p);
                    } catch (Throwable ignored) { }
                    // Rescheduled only after the run ends, so the real spacing is the interval
                    // plus the time the checks take.
                    sScanHandler.postDelayed(this, intervalMs);
                }
            }, intervalMs);
        }
        if (p.resourceDigestCheck.enabled) {
            // The first resource digest check runs five minutes after the scan starts, not at
            // once.
            sScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkResourceDigest(base, p);
                    } catch (Throwable ignored) { }
                    sScanHandler.postDelayed(this, 5 * 60 * 1000L);
                }
            }, 5 * 60 * 1000L);
        }
    }

    /**
     * Returns true when startup has not run or RASP is off, and otherwise the result of a full
     * batch, which can itself end the process at L3 or L4.
     */
    public static boolean checkNow() {
        Context base = sBase;
        if (base == null) return true;
        Policy p = policy(base);
        if (!p.raspEnabled) return true;
        return runChecks(p, ALL_RASP_KEYS);
    }

    /**
     * Has no aggregateEnv, so the aggregate verdict can never fire from the startup batch.
     */
    private static final String[] STARTUP_KEYS = {
            "antiDebug", "root", "emulator", "hookFramework",
            "multiRun", "dualApp", "hotfixFramework", "magisk"
    };

    /**
     * Also has no aggregateEnv; periodic runs report single hits only.
     */
    private static final String[] PERIODIC_KEYS = {
            "antiDebug", "hookFramework", "inlineHook", "memoryDumpTool",
            "vpnProxy", "fartUnpack", "sandhook", "autoClick"
    };

    /**
     * The only key set with aggregateEnv, so the aggregate verdict comes only from checkNow;
     * mockLocation is left out because checkMockLocation handles it.
     */
    private static final String[] ALL_RASP_KEYS = {
            "antiDebug", "root", "emulator", "hookFramework", "inlineHook",
            "multiRun", "memoryDumpTool", "vpnProxy", "dualApp",
            "fartUnpack", "sandhook",
            "hotfixFramework", "magisk", "autoClick", "aggregateEnv"
    };

    /**
     * Two or more distinct enabled hits in one batch, for example root and emulator, produce the
     * extra aggregate report.
     */
    private static final int AGGREGATE_ENV_THRESHOLD = 2;

    private static final String[] HOTFIX_FRAMEWORK_CLASSES = {
            "com.tencent.tinker.loader.TinkerLoader",
            "com.taobao.sophix.SophixManager",
            "com.meituan.robust.PatchManager"
    };

    private static final String[] AUTO_CLICK_PACKAGES = {
            "cn.aige.autotouch",
            "com.qqmi.dianjingzhushou",
            "com.netease.uu.keymapping"
    };

    /**
     * Needles must be lower case because only the haystack is lower-cased before matching.
     */
    private static final String[] AUTO_CLICK_ACCESSIBILITY_NEEDLES = {
            "autotouch", "autoclick", "keymapping", "anzhuo", "jianpanjingling"
    };

    /**
     * Runs detect for each enabled key in the batch, reports every hit at its own level and tracks
     * the highest one, then adds the aggregate verdict. It calls respond at most once, with that
     * highest level. Returns true only when nothing was reported.
     */
    private static boolean runChecks(Policy p, String[] keys) {
        boolean clean = true;
        Level maxLevel = null;
        int threatCount = 0;
        for (String key : keys) {
            // Skipped here because detect has no case for it and threatTypeOf would throw on it;
            // it is judged after the loop from the hit count.
            if ("aggregateEnv".equals(key)) continue;
            ItemPolicy ip = p.raspChecks.get(key);
            // A disabled or missing item never calls its detector, so its native probe does not
            // run.
            if (ip == null || !ip.enabled) continue;
            if (!detect(key)) continue;
            threatCount++;
            Level lvl = Level.parse(ip.level);
            report(threatTypeOf(key), lvl, key + " 命中");
            // For example, hits at L2 then L3 then L1 leave maxLevel at L3.
            if (maxLevel == null || lvl.ordinal() > maxLevel.ordinal()) maxLevel = lvl;
            clean = false;
        }
        ItemPolicy agg = p.raspChecks.get("aggregateEnv");
        // The aggregate is judged only when the batch lists it, so the same policy gives different
        // results for checkNow and the startup or periodic batches.
        if (agg != null && agg.enabled && arrayContains(keys, "aggregateEnv")
                && threatCount >= AGGREGATE_ENV_THRESHOLD) {
            Level lvl = Level.parse(agg.level);
            report(ThreatType.AGGREGATE_ENV, lvl,
                    "终端环境汇总判定命中，本批次 " + threatCount + " 个维度异常");
            if (maxLevel == null || lvl.ordinal() > maxLevel.ordinal()) maxLevel = lvl;
            clean = false;
        }
        // A batch whose hits are all L1 or L2 is only reported; it still returns false.
        if (maxLevel == Level.L3 || maxLevel == Level.L4) respond(maxLevel);
        return clean;
    }

    private static boolean arrayContains(String[] arr, String value) {
        for (String s : arr) if (s.equals(value)) return true;
        return false;
    }

    /**
     * Maps a check key to a native primitive or a Java probe; an unknown key counts as no hit.
     */
    private static boolean detect(String key) {
        switch (key) {
            case "antiDebug":
                return NativeBridge.isDebugged();
            case "root":
                return NativeBridge.checkRoot();
            case "emulator":
                return NativeBridge.checkEmulator();
            case "hookFramework":
                return NativeBridge.checkHookFramework();
            case "inlineHook":
                return NativeBridge.checkInlineHook();
            case "multiRun":
                return NativeBridge.checkMultiRun();
            case "memoryDumpTool":
                return NativeBridge.checkMemoryDumpTools();
            case "vpnProxy":
                return detectVpnOrProxy();
            case "dualApp":
                // Counts a hit if the native multi-run check fires or the app runs under a
                // non-primary Android user.
                return NativeBridge.checkMultiRun() || isSecondaryUserProfile();
            case "fartUnpack":
                return NativeBridge.checkFartUnpack();
            case "sandhook":
                return NativeBridge.checkSandhook();
            case "hotfixFramework":
                return detectHotfixFramework();
            case "magisk":
                return NativeBridge.checkMagisk();
            case "autoClick":
                return detectAutoClickTool();
            default:
                return false;
        }
    }

    /**
     * Throws for any key without a mapping, aggregateEnv included, so callers must pass only keys
     * that detect handles.
     */
    private static ThreatType threatTypeOf(String key) {
        switch (key) {
            case "antiDebug":
                return ThreatType.ANTI_DEBUG;
            case "root":
                return ThreatType.ROOT;
            case "emulator":
                return ThreatType.EMULATOR;
            case "hookFramework":
                return ThreatType.HOOK_FRAMEWORK;
            case "inlineHook":
                return ThreatType.INLINE_HOOK;
            case "multiRun":
                return ThreatType.MULTI_RUN;
            case "memoryDumpTool":
                return ThreatType.MEMORY_DUMP_TOOL;
            case "vpnProxy":
                return ThreatType.VPN_PROXY;
            case "dualApp":
                return ThreatType.DUAL_APP;
            case "fartUnpack":
                return ThreatType.FART_UNPACK;
            case "sandhook":
                return ThreatType.SANDHOOK;
            case "hotfixFramework":
                return ThreatType.HOTFIX_FRAMEWORK;
            case "magisk":
                return ThreatType.MAGISK;
            case "autoClick":
                return ThreatType.AUTO_CLICK;
            default:
                throw new IllegalArgumentException(key);
        }
    }

    /**
     * Reports a VPN when the active network has the VPN transport, and otherwise falls back to the
     * JVM http.proxyHost property.
     */
    private static boolean detectVpnOrProxy() {
        Context base = sBase;
        if (base != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager)
                        base.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    Network active = cm.getActiveNetwork();
                    NetworkCapabilities caps = active != null
                            ? cm.getNetworkCapabilities(active) : null;
                    // Only the active network is checked; a VPN on any other network is not seen
                    // here.
                    if (caps != null && caps.hasTransport(
                            NetworkCapabilities.TRANSPORT_VPN)) {
                        return true;
                    }
                }
            } catch (Throwable ignored) { }
        }
        // Reached even when there is no Context or the connectivity query failed, so the proxy
        // test always runs in those cases.
        String proxyHost = System.getProperty("http.proxyHost");
        return proxyHost != null && !proxyHost.isEmpty();
    }

    private static boolean isSecondaryUserProfile() {
        try {
            int uid = android.os.Process.myUid();
            // Android uids are userId * 100000 + appId, so uid 1010123 gives user 10; any user
            // other than 0, such as a work profile, counts as a hit.
            int userId = uid / 100000;
            return userId != 0;
        } catch (Throwable ignored) { }
        return false;
    }

    private static boolean detectHotfixFramework() {
        for (String cls : HOTFIX_FRAMEWORK_CLASSES) {
            try {
                // initialize=false loads the class without running its static initialiser; any
                // Throwable means the class is absent, and the first class found ends the search.
                Class.forName(cls, false, ShieldGuard.class.getClassLoader());
                return true;
            } catch (Throwable ignored) { }
        }
        return false;
    }

    /**
     * Checks the enabled accessibility service ids for the needle words first, then tries each
     * listed package; either one is enough for a hit.
     */
    private static boolean detectAutoClickTool() {
        Context base = sBase;
        if (base == null) return false;
        try {
            AccessibilityManager am =
                    (AccessibilityManager) base.getSystemService(
                            Context.ACCESSIBILITY_SERVICE);
            if (am != null) {
                for (AccessibilityServiceInfo info
                        : am.getEnabledAccessibilityServiceList(
                        AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                    String id = info.getId();
                    if (id != null && stringHasAnyIgnoreCase(id, AUTO_CLICK_ACCESSIBILITY_NEEDLES)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) { }
        // Runs even when the accessibility lookup threw, since that failure is caught just above.
        PackageManager pm = base.getPackageManager();
        for (String pkg : AUTO_CLICK_PACKAGES) {
            try {
                // getPackageInfo throws when the package is not installed or visible, which the
                // catch turns into a miss.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (Throwable ignored) { }
        }
        return false;
    }

    /**
     * Case-insensitive substring match: "Com.Foo.AutoClickService" lower-cases to a string that
     * contains "autoclick".
     */
    private static boolean stringHasAnyIgnoreCase(String haystack, String[] needles) {
        String lower = haystack.toLowerCase(Locale.ROOT);
        for (String need : needles) {
            if (lower.contains(need)) return true;
        }
        return false;
    }

    /**
     * Does nothing before startup or when hijackGuard is off; the parsed default keeps it enabled
     * at L1 when the asset says nothing.
     */
    static void reportHijackSuspicion(String message) {
        Context base = sBase;
        if (base == null) return;
        Policy p = policy(base);
        if (!p.hijackGuard.enabled) return;
        Level lvl = Level.parse(p.hijackGuard.level);
        report(ThreatType.HIJACK_SUSPECTED, lvl, message);
        if (lvl == Level.L3 || lvl == Level.L4) respond(lvl);
    }

    /**
     * Meant to be called with each location fix; it uses the mockLocation item, which no key array
     * contains.
     */
    public static void checkMockLocation(Location location) {
        if (location == null) return;
        Context base = sBase;
        if (base == null) return;
        Policy p = policy(base);
        ItemPolicy ip = p.raspChecks.get("mockLocation");
        if (ip == null || !ip.enabled) return;
        if (!location.isFromMockProvider()) return;
        Level lvl = Level.parse(ip.level);
        report(ThreatType.MOCK_LOCATION, lvl, "Location.isFromMockProvider()=true");
        if (lvl == Level.L3 || lvl == Level.L4) respond(lvl);
    }

    /**
     * Ring buffer of the last 20 touch timestamps, shared by all callers of recordTouchEvent.
     */
    private static final int TOUCH_SAMPLE_SIZE = 20;
    /**
     * A standard deviation below 3 ms between touches is treated as machine-like timing.
     */
    private static final long TOUCH_INTERVAL_STDDEV_THRESHOLD_MS = 3L;
    private static final long[] sTouchTimestamps = new long[TOUCH_SAMPLE_SIZE];
    private static int sTouchCount = 0;

    /**
     * Synchronized because the ring buffer and counter are shared state; each call overwrites slot
     * sTouchCount % 20.
     */
    public static synchronized void recordTouchEvent(long eventTimeMs) {
        Context base = sBase;
        if (base == null) return;
        sTouchTimestamps[sTouchCount % TOUCH_SAMPLE_SIZE] = eventTimeMs;
        sTouchCount++;
        // Gives no verdict until 20 samples exist; after that every new event re-evaluates the
        // full window.
        if (sTouchCount < TOUCH_SAMPLE_SIZE) return;
        long[] intervals = new long[TOUCH_SAMPLE_SIZE - 1];
        long[] snapshot = sTouchTimestamps.clone();
        // The ring is rotated once it wraps, so sorting by value puts the samples back in time
        // order for rising timestamps.
        Arrays.sort(snapshot);
        // Twenty sorted samples give 19 gaps between neighbours.
        for (int i = 1; i < snapshot.length; i++) {
            intervals[i - 1] = snapshot[i] - snapshot[i - 1];
        }
        double mean = 0;
        for (long v : intervals) mean += v;
        mean /= intervals.length;
        double variance = 0;
        for (long v : intervals) {
            double d = v - mean;
            variance += d * d;
        }
        // Population variance, dividing by the 19 gaps rather than 18.
        variance /= intervals.length;
        double stddev = Math.sqrt(variance);
        // Taps exactly 100 ms apart give mean 100 and stddev 0, which is a hit; mean > 0 excludes
        // a window of identical timestamps.
        if (stddev < TOUCH_INTERVAL_STDDEV_THRESHOLD_MS && mean > 0) {
            Policy p = policy(base);
            ItemPolicy ip = p.raspChecks.get("autoClick");
            // The same autoClick item gates this timing check and the package and accessibility
            // probe in detect.
            if (ip == null || !ip.enabled) return;
            Level lvl = Level.parse(ip.level);
            report(ThreatType.AUTO_CLICK, lvl,
                    "触摸间隔标准差=" + stddev + "ms，疑似自动化工具");
            if (lvl == Level.L3 || lvl == Level.L4) respond(lvl);
        }
    }

    // ---- 防二次打包：签名校验 ----

    private static void checkSignature(Context base, Policy p) {
        // Shares its enabled flag and level with checkSignatureCrossCheck.
        if (!p.signatureCheck.enabled) return;
        if (signatureMatches(base)) return;
        Level lvl = Level.parse(p.signatureCheck.level);
        report(ThreatType.SIGNATURE, lvl, "签名证书摘要不匹配");
        if (lvl == Level.L3 || lvl == Level.L4) respond(lvl);
    }

    // ---- 防二次打包：签名双源交叉比对（系统 API vs 文件独立解析） ----

    private static void checkSignatureCrossCheck(Context base, Policy p) {
        // Needs both the signature check and the cross-check flag on.
        if (!p.signatureCheck.enabled || !p.crossCheckWithSystemEnabled) return;
        try {
            // Sends raw certificate bytes, not digests, so the native side can compare them with
            // what it parses itself.
            List<byte[]> certs = currentCertDigestsRaw(base);
            byte[] flat = concatCertsForNative(certs);
            String apkPath = base.getApplicationInfo().sourceDir;
            // The native side compares the certificates the framework reports with its own parse
            // of the APK at sourceDir.
            boolean match = NativeBridge.compareSystemVsParsedSignature(apkPath, flat);
            if (match) return;
            Level lvl = Level.parse(p.signatureCheck.level);
            report(ThreatType.SIGNATURE, lvl, "系统签名与文件独立解析结果不一致");
            if (lvl == Level.L3 || lvl == Level.L4) respond(lvl);
        } catch (Exception ignored) { }
    }

    /**
     * Same lookup as currentCertDigests but returns the encoded certificates unhashed.
     */
    private static List<byte[]> currentCertDigestsRaw(Context base) throws Exception {
        PackageManager pm = base.getPackageManager();
        String pkg = base.getPackageName();
        List<byte[]> raw = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            // Current APK content signers, not the rotation history.
            Signature[] signers = pi.signingInfo.getApkContentsSigners();
            for (Signature s : signers) {
                raw.add(s.toByteArray());
            }
        } else {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            Signature[] sigs = pi.signatures;
            for (Signature s : sigs) {
                raw.add(s.toByteArray());
            }
        }
        return raw;
    }

    /**
     * Layout is a u32 count, then for each certificate a u32 length and its bytes; one 3-byte cert
     * gives 01 00 00 00 03 00 00 00 followed by the 3 bytes.
     */
    private static byte[] concatCertsForNative(List<byte[]> certs) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeU32LE(bos, certs.size());
        for (byte[] cert : certs) {
            writeU32LE(bos, cert.length);
            bos.write(cert);
        }
        return bos.toByteArray();
    }

    /**
     * Little-endian, low byte first: 0x01020304 is written as 04 03 02 01.
     */
    private static void writeU32LE(ByteArrayOutputStream bos, int value) {
        bos.write(value & 0xFF);
        bos.write((value >> 8) & 0xFF);
        bos.write((value >> 16) & 0xFF);
        bos.write((value >> 24) & 0xFF);
    }

    // ---- 上报 / 响应 ----

    private static void report(ThreatType threat, Level level, String detail) {
        // Logged whether or not a listener is set.
        Log.w(TAG, "RASP 命中: " + threat + " level=" + level + " " + detail);
        ShieldEventListener l = sListener;
        if (l == null) return;
        try {
            // Listener exceptions are swallowed so they cannot stop the check or the response that
            // follows.
            l.onThreatDetected(threat, level, detail);
        } catch (Throwable ignored) { }
    }

    /**
     * Kills at once when there is no cached policy, the prompt is off, no activity is resumed, or
     * that activity is finishing; otherwise the prompt path kills later.
     */
    private static void respond(final Level level) {
        final Policy p = sPolicy;
        final Activity activity = currentForegroundActivity();
        if (p == null || !p.showPromptBeforeAction || activity == null
                || activity.isFinishing()) {
            doRespond(level);
            return;
        }
        // Only the first caller shows a prompt; later L3 or L4 hits return without killing,
        // because the pending prompt will end the process. The flag is never reset.
        if (!sPromptPending.compareAndSet(false, true)) {
            return;
        }
        showPromptThenRespond(activity, level, p);
    }

    /**
     * killProcess normally does not return; System.exit(1) runs if it does.
     */
    private static void doRespond(Level level) {
        Log.w(TAG, "触发 " + level + " 响应，终止进程");
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    // ---- 命中提示 ----

    private static final AtomicBoolean sPromptPending = new AtomicBoolean(false);
    /**
     * Holds the resumed activity weakly so tracking does not keep a destroyed activity alive.
     */
    private static final AtomicReference<WeakReference<Activity>> sForegroundActivity =
            new AtomicReference<>();

    /**
     * Must be called for prompts and hijack checks to work; without it no activity is ever
     * tracked, respond kills at once, and onActivityStopped never runs.
     */
    static void registerLifecycleTracking(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // The most recently resumed activity becomes the prompt target.
                sForegroundActivity.set(new WeakReference<>(activity));
            }

            @Override
            public void onActivityPaused(Activity activity) {
                WeakReference<Activity> ref = sForegroundActivity.get();
                // Clears only when the paused activity is still the tracked one, so a late pause
                // of A does not erase B after B resumed.
                if (ref != null && ref.get() == activity) {
                    sForegroundActivity.set(null);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) {
                // No activity of the app came to the front after this one, and it is neither
                // finishing nor recreated for a configuration change: another window took over.
                if (currentForegroundActivity() == null && !activity.isFinishing()
                        && !activity.isChangingConfigurations()) {
                    // Goes through the hijackGuard policy item, so at L3 or L4 this can end the
                    // process.
                    reportHijackSuspicion("疑似界面劫持: " + activity.getClass().getName());
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    /**
     * Null when nothing is resumed or the activity was garbage-collected.
     */
    private static Activity currentForegroundActivity() {
        WeakReference<Activity> ref = sForegroundActivity.get();
        return ref != null ? ref.get() : null;
    }

    /**
     * Builds the dialog on the UI thread; it cannot be cancelled, and the process ends on the
     * button press or on the timeout. Any failure while building or showing it kills at once.
     */
    private static void showPromptThenRespond(final Activity activity,
                                              final Level level,
                                              final Policy p) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setMessage(p.promptMessage)
                            .setCancelable(false)
                            .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    doRespond(level);
                                }
                            })
                            .create();
                    dialog.show();
                    // The timeout runs on the main looper; for example 3 gives 3000 ms and 0 gives
                    // 1000 ms.
                    new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Acts only while the dialog is still shown.
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                                doRespond(level);
                            }
                        }
                    }, Math.max(1, p.promptAutoDismissSeconds) * 1000L);
                } catch (Throwable t) {
                    doRespond(level);
                }
            }
        });
    }

    /**
     * Expected block layout: byte 0 is the signer count and digests start at offset 8, 32 bytes
     * each, so count 2 reads bytes 8 to 40 and 40 to 72.
     */
    private static boolean signatureMatches(Context base) {
        try {
            byte[] expected = NativeBridge.getExpectedSigDigests();
            int count = expected[0] & 0xFF;
            if (count == 0) return true; // 协议未启用

            // Capped at 4, so at most four expected digests are ever compared.
            count = Math.min(count, SIGDGST_MAX_CERTS);
            List<byte[]> expectedDigests = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int off = 8 + i * 32;
                expectedDigests.add(Arrays.copyOfRange(expected, off, off + 32));
            }

            List<byte[]> current = currentCertDigests(base);
            // An extra or missing signer fails; after that, each current digest must equal one of
            // the expected ones.
            if (current.size() != expectedDigests.size()) return false;
            for (byte[] c : current) {
                boolean found = false;
                for (byte[] e : expectedDigests) {
                    if (Arrays.equals(c, e)) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        } catch (Exception e) {
            // Any exception, including an expected block too short to read, counts as a mismatch
            // and is reported.
            return false;
        }
    }

    /**
     * SHA-256 of each encoded signer certificate, in the order the framework returns them.
     */
    static List<byte[]> currentCertDigests(Context base) throws Exception {
        PackageManager pm = base.getPackageManager();
        String pkg = base.getPackageName();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        List<byte[]> digests = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            // 取 APK 内容签名者证书，而非签名轮换历史
            Signature[] signers = pi.signingInfo.getApkContentsSigners();
            for (Signature s : signers) {
                digests.add(sha.digest(s.toByteArray()));
            }
        } else {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            Signature[] sigs = pi.signatures;
            for (Signature s : sigs) {
                digests.add(sha.digest(s.toByteArray()));
            }
        }
        return digests;
    }

    // ---- 防二次打包：安装来源校验 ----

    private static void checkInstaller(Context base, Policy p) {
        // The installer is looked up before the allowlist test, but an empty allowlist then passes
        // any installer.
        if (!p.installerCheckEnabled) return;
        String installer = installerPackageName(base);
        if (p.installerAllowlist.isEmpty()) return;
        // A null installer, from a failed lookup or no recorded installer, fails whenever the
        // allowlist is non-empty.
        boolean allowed = installer != null && p.installerAllowlist.contains(installer);
        if (allowed) return;
        // Always reported at L1; when reportOnly is false it then responds at L3 whatever the
        // level text.
        report(ThreatType.INSTALLER_SOURCE, Level.L1, "安装来源=" + installer);
        if (!p.installerReportOnly) respond(Level.L3);
    }

    /**
     * Uses getInstallSourceInfo on API 30 and above and getInstallerPackageName before that; any
     * exception yields null.
     */
    private static String installerPackageName(Context base) {
        try {
            PackageManager pm = base.getPackageManager();
            String pkg = base.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = pm.getInstallSourceInfo(pkg);
                return info.getInstallingPackageName();
            }
            return pm.getInstallerPackageName(pkg);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- 防二次打包：资源/Manifest 摘要校验 ----

    private static void checkResourceDigest(Context base, Policy p) {
        // Expects 64 bytes: SHA-256 of AndroidManifest.xml in bytes 0 to 32 and of resources.arsc
        // in bytes 32 to 64. Returns without checking when every byte of the block is zero.
        try {
            byte[] expected = NativeBridge.getExpectedResourceDigests();
            boolean enabled = false;
            for (byte b : expected) if (b != 0) { enabled = true; break; }
            if (!enabled) return;
            String apkPath = base.getApplicationInfo().sourceDir;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (ZipFile zip = new ZipFile(apkPath)) {
                byte[] manifestDigest = digestEntry(zip, "AndroidManifest.xml", md);
                byte[] resourcesDigest = digestEntry(zip, "resources.arsc", md);
                byte[] expManifest = Arrays.copyOfRange(expected, 0, 32);
                byte[] expResources = Arrays.copyOfRange(expected, 32, 64);
                // Both digests must match; either one differing is reported.
                if (Arrays.equals(manifestDigest, expManifest)
                        && Arrays.equals(resourcesDigest, expResources)) {
                    return;
                }
            }
            Level lvl = Level.parse(p.resourceDigestCheck.level);
            report(ThreatType.RESOURCE_DIGEST, lvl, "Manifest/resources.arsc 摘要不匹配");
            if (lvl == Level.L3 || lvl == Level.L4) respond(lvl);
        } catch (Exception ignored) { }
    }

    /**
     * Resets the shared MessageDigest first, because one instance is reused for both entries; a
     * missing entry yields 32 zero bytes instead of a hash.
     */
    private static byte[] digestEntry(ZipFile zip, String name, MessageDigest md) throws Exception {
        md.reset();
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) return new byte[32];
        try (InputStream is = zip.getInputStream(entry)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
        }
        return md.digest();
    }

    // ---- 防二次打包：受保护文件完整性校验（文件清单哈希） ----

    private static void checkFileIntegrity(Context base, Policy p) {
        // Skipped when the policy lists no protected files, before the native block is read.
        if (p.protectedFiles.isEmpty()) return;
        try {
            byte[] expected = NativeBridge.getExpectedFileDigests();
            // Expected block: byte 0 is the count and slot i is 32 bytes at offset 8 + i * 32.
            int count = expected[0] & 0xFF;
            if (count == 0) return;
            // Each file digest also covers the first signer's SHA-256, so re-signing the APK
            // changes every expected digest.
            byte[] signerHash = KeyDerivation.firstSignerSha256(base);
            String apkPath = base.getApplicationInfo().sourceDir;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            boolean match = true;
            try (ZipFile zip = new ZipFile(apkPath)) {
                // Checks only min(list size, count) files; with 3 listed files and count 2, the
                // third is never checked.
                for (int i = 0; i < p.protectedFiles.size() && i < count; i++) {
                    String name = p.protectedFiles.get(i);
                    ZipEntry entry = zip.getEntry(name);
                    md.reset();
                    if (entry != null) {
                        try (InputStream is = zip.getInputStream(entry)) {
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = is.read(buf)) > 0) md.update(buf, 0, n);
                        }
                    }
                    // Digest input is the file bytes, then the UTF-8 name, then the signer hash.
                    md.update(name.getBytes("UTF-8"));
                    md.update(signerHash);
                    // A missing entry counts as 32 zero bytes; the md.reset() at the top of the
                    // next pass clears the unused state.
                    byte[] actual = entry != null ? md.digest() : new byte[32];
                    int off = 8 + i * 32;
                    byte[] exp = Arrays.copyOfRange(expected, off, off + 32);
                    // Stops at the first mismatching file.
                    if (!Arrays.equals(actual, exp)) {
                        match = false;
                        break;
                    }
                }
            }
            if (match) return;
            Level lvl = Level.parse(p.protectedFilesLevel);
            report(ThreatType.FILE_INTEGRITY, lvl, "受保护文件清单摘要不匹配");
            if (lvl == Level.L3 || lvl == Level.L4) respond(lvl);
        } catch (Exception ignored) { }
    }

    // ---- 防二次打包：APP 特征绑定校验 ----

    private static void checkAppBinding(Context base, Policy p) {
        // Joins the features with '|', so ["a","b"] becomes "a|b" and an empty list becomes "". A
        // failure is reported at a fixed L1 and never triggers a response.
        if (!p.appBindingEnabled) return;
        try {
            StringBuilder features = new StringBuilder();
            for (int i = 0; i < p.appBindingCustomFeatures.size(); i++) {
                if (i > 0) features.append('|');
                features.append(p.appBindingCustomFeatures.get(i));
            }
            String apkPath = base.getApplicationInfo().sourceDir;
            boolean ok = NativeBridge.verifyAppBinding(
                    base.getPackageName(), apkPath, features.toString());
            if (!ok) {
                report(ThreatType.APP_BINDING, Level.L1, "App 特征绑定校验失败");
            }
        } catch (Exception ignored) { }
    }

    // ---- 防二次打包：so 自身完整性校验（默认关闭） ----
    //
    // 从 APK 取按 Build.SUPPORTED_ABIS 优先级首个存在的 lib/<ABI>/libshield.so，
    // 在其中查找尾块魔数 "VNTS_SOINTGR_V1\0"(16)：魔数后第 1 字节为启用标记，
    // 魔数起偏移 24 处 32 字节为期望摘要；将该区段置零后对整个 so 做 SHA-256 比对。

    private static final byte[] SOINTEGRITY_MAGIC = new byte[]{
            'V', 'N', 'T', 'S', '_', 'S', 'O', 'I', 'N', 'T', 'G', 'R', '_', 'V', '1', 0
    };

    /**
     * Picks the first ABI, in the device's SUPPORTED_ABIS order, that the APK contains
     * libshield.so for; null when none or when the APK cannot be opened.
     */
    private static String pickLoadedAbi(Context base) {
        try {
            String apkPath = base.getApplicationInfo().sourceDir;
            try (ZipFile zip = new ZipFile(apkPath)) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    if (zip.getEntry("lib/" + abi + "/libshield.so") != null) return abi;
                }
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Naive byte search returning the first match index or -1; a needle longer than the haystack
     * returns -1 at once.
     */
    private static int indexOf(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /**
     * Reports mismatches only and never calls respond; the native side is told the result whenever
     * the marker is found and enabled.
     */
    private static void checkSoIntegrity(Context base, Policy p) {
        if (!p.selfIntegrityCheck.enabled) return;
        String abi = pickLoadedAbi(base);
        if (abi == null) return;
        try {
            String apkPath = base.getApplicationInfo().sourceDir;
            boolean match;
            try (ZipFile zip = new ZipFile(apkPath)) {
                ZipEntry entry = zip.getEntry("lib/" + abi + "/libshield.so");
                if (entry == null) return;
                byte[] soBytes;
                try (InputStream is = zip.getInputStream(entry)) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream(
                            (int) entry.getSize());
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
                    soBytes = buf.toByteArray();
                }

                int mi = indexOf(soBytes, SOINTEGRITY_MAGIC);
                if (mi < 0) return;
                // The byte right after the 16-byte magic is the enable flag; zero skips the check
                // without telling the native side.
                if (soBytes[mi + 16] == 0) return;
                byte[] expectedDigest = Arrays.copyOfRange(soBytes, mi + 24, mi + 56);
                // Zeroes the stored digest before hashing, since it cannot be part of its own
                // input; if the region runs past the end of the file, fill throws and the check
                // ends quietly.
                Arrays.fill(soBytes, mi + 24, mi + 56, (byte) 0);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] actual = md.digest(soBytes);
                match = Arrays.equals(actual, expectedDigest);
            }
            // The result is passed to native code whether or not it matched.
            NativeBridge.reportSoIntegrityResult(match);
            if (!match) {
                Level lvl = Level.parse(p.selfIntegrityCheck.level);
                report(ThreatType.SO_INTEGRITY, lvl, "so 自身完整性校验失败");
            }
        } catch (Exception ignored) { }
    }

    // ---- 策略解析（assets/shield_policy.json） ----

    private static Policy readPolicy(Context base) {
        // Any failure, including a missing asset, returns the defaults, which policy() then
        // caches.
        Policy p = new Policy();
        try {
            String apkPath = base.getApplicationInfo().sourceDir;
            try (ZipFile zip = new ZipFile(apkPath)) {
                ZipEntry entry = zip.getEntry("assets/shield_policy.json");
                if (entry == null) return p;
                try (InputStream is = zip.getInputStream(entry)) {
                    // Sized from the entry size, so an unknown size of -1 throws and defaults are
                    // used; a short read leaves zero bytes at the end, which can make the JSON
                    // parse fail.
                    byte[] data = new byte[(int) entry.getSize()];
                    int off = 0;
                    while (off < data.length) {
                        int n = is.read(data, off, data.length - off);
                        if (n <= 0) break;
                        off += n;
                    }
                    JSONObject json = new JSONObject(new String(data, "UTF-8"));
                    parsePolicy(json, p);
                }
            }
        } catch (Exception ignored) { }
        return p;
    }

    /**
     * Each section is optional; a missing section or key keeps the matching default.
     */
    private static void parsePolicy(JSONObject json, Policy p) {
        JSONObject rasp = json.optJSONObject("rasp");
        JSONObject checks = rasp != null ? rasp.optJSONObject("checks") : null;
        // RASP counts as enabled when the rasp section is missing or has no enabled key.
        p.raspEnabled = rasp == null || rasp.optBoolean("enabled", true);
        p.periodicScanIntervalSeconds = rasp != null
                ? rasp.optInt("periodicScanIntervalSeconds", p.periodicScanIntervalSeconds)
                : p.periodicScanIntervalSeconds;

        boolean legacyAntiDebug = json.optBoolean("enableAntiDebug", false);
        String legacyOnDetect = json.optString("onDetectResponse", "exit");
        // The legacy top-level keys set the antiDebug defaults: onDetectResponse "exit", also the
        // default, gives L3, and any other value gives L1. antiDebug stays off unless the legacy
        // flag or its own item enables it.
        Level defaultLevel = "exit".equals(legacyOnDetect) ? Level.L3 : Level.L1;
        p.raspChecks.put("antiDebug", readItem(checks != null ? checks.optJSONObject("antiDebug") : null,
                legacyAntiDebug, defaultLevel.name()));

        // Every other RASP key, aggregateEnv and mockLocation included, defaults to enabled at L1
        // when its item is missing.
        for (String key : new String[]{"root", "emulator", "hookFramework", "inlineHook",
                "multiRun", "memoryDumpTool", "vpnProxy", "dualApp", "fartUnpack", "sandhook",
                "mockLocation", "hotfixFramework", "magisk", "autoClick", "aggregateEnv"}) {
            p.raspChecks.put(key, readItem(checks != null ? checks.optJSONObject(key) : null,
                    true, "L1"));
        }

        JSONObject antiRepack = json.optJSONObject("antiRepack");
        JSONObject sigCheck = antiRepack != null ? antiRepack.optJSONObject("signatureCheck") : null;
        // Defaults to the legacy enableSignatureCheck flag (false when absent) at level L3.
        p.signatureCheck = readItem(sigCheck, json.optBoolean("enableSignatureCheck", false), "L3");

        JSONObject installerCheck = antiRepack != null ? antiRepack.optJSONObject("installerCheck") : null;
        // Without an installerCheck section the check is on but report-only.
        p.installerCheckEnabled = installerCheck == null || installerCheck.optBoolean("enabled", true);
        p.installerReportOnly = installerCheck == null || installerCheck.optBoolean("reportOnly", true);
        if (installerCheck != null) {
            JSONArray allow = installerCheck.optJSONArray("allowlist");
            if (allow != null) {
                for (int i = 0; i < allow.length(); i++) p.installerAllowlist.add(allow.optString(i));
            }
        }

        // Off by default, with L3 used once it is enabled.
        p.resourceDigestCheck = readItem(antiRepack != null
                ? antiRepack.optJSONObject("resourceDigestCheck") : null, false, "L3");

        JSONObject sigVerify = json.optJSONObject("signatureVerification");
        // The system cross-check defaults to on when the section or key is missing.
        p.crossCheckWithSystemEnabled = sigVerify == null
                || sigVerify.optBoolean("enableCrossCheckWithSystem", true);
        p.enableOnlineVerification = sigVerify != null
                && sigVerify.optBoolean("enableOnlineVerification", false);

        JSONObject memoryProtection = json.optJSONObject("memoryProtection");
        p.deleteDecryptedZipAfterLoad = memoryProtection != null
                && memoryProtection.optBoolean("deleteDecryptedZipAfterLoad", false);

        JSONObject response = json.optJSONObject("response");
        // The prompt is off unless the response section turns it on.
        p.showPromptBeforeAction = response != null
                && response.optBoolean("showPromptBeforeAction", false);
        p.promptMessage = response != null
                ? response.optString("promptMessage", p.promptMessage) : p.promptMessage;
        p.promptAutoDismissSeconds = response != null
                ? response.optInt("promptAutoDismissSeconds", p.promptAutoDismissSeconds)
                : p.promptAutoDismissSeconds;

        JSONObject dataProtection = json.optJSONObject("dataProtection");
        // The hijack guard defaults to enabled at L1.
        p.hijackGuard = readItem(dataProtection != null
                ? dataProtection.optJSONObject("hijackGuard") : null, true, "L1");
        JSONObject secureLog = dataProtection != null
                ? dataProtection.optJSONObject("secureLog") : null;
        p.secureLogSuppressDebug = secureLog != null && secureLog.optBoolean("enabled", false);

        JSONObject fileProtection = json.optJSONObject("fileProtection");
        if (fileProtection != null) {
            JSONArray pf = fileProtection.optJSONArray("protectedFiles");
            if (pf != null) {
                for (int i = 0; i < pf.length(); i++) p.protectedFiles.add(pf.optString(i));
            }
            // Kept as text and parsed by Level.parse when checkFileIntegrity reports.
            p.protectedFilesLevel = fileProtection.optString("protectedFilesLevel",
                    p.protectedFilesLevel);
            JSONObject lp = fileProtection.optJSONObject("localDataProtection");
            JSONObject sp = lp != null ? lp.optJSONObject("sharedPreferences") : null;
            p.sharedPreferencesEncryptionEnabled = sp != null && sp.optBoolean("enabled", false);
            p.sharedPreferencesEncryptKeys = sp != null && sp.optBoolean("encryptKeys", false);
            JSONObject ob = lp != null ? lp.optJSONObject("objectboxFieldEncryption") : null;
            p.objectboxFieldEncryptionEnabled = ob != null && ob.optBoolean("enabled", false);
        }

        JSONObject soHardening = json.optJSONObject("soHardening");
        JSONObject selfIntegrity = soHardening != null
                ? soHardening.optJSONObject("selfIntegrityCheck") : null;
        // Off by default at L1.
        p.selfIntegrityCheck = readItem(selfIntegrity, false, "L1");
        JSONObject appBinding = soHardening != null ? soHardening.optJSONObject("appBinding") : null;
        p.appBindingEnabled = appBinding != null && appBinding.optBoolean("enabled", false);
        if (appBinding != null) {
            JSONArray custom = appBinding.optJSONArray("customFeatures");
            if (custom != null) {
                for (int i = 0; i < custom.length(); i++) {
                    p.appBindingCustomFeatures.add(custom.optString(i));
                }
            }
        }
    }

    /**
     * An absent object and absent fields fall back to the same defaults; for example
     * {"level":"L4"} with defaultEnabled true yields enabled at L4.
     */
    private static ItemPolicy readItem(JSONObject obj, boolean defaultEnabled, String defaultLevel) {
        ItemPolicy item = new ItemPolicy();
        item.enabled = obj != null ? obj.optBoolean("enabled", defaultEnabled) : defaultEnabled;
        item.level = obj != null ? obj.optString("level", defaultLevel) : defaultLevel;
        return item;
    }
}
