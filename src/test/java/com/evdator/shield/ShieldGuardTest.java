/*
 * Exercises ShieldGuard under Robolectric by rewriting the app's APK, the device state and the
 * embedded digests, then asserting which hits reach the event listener and whether the process was
 * killed. start() writes a zip with an optional policy and entries, points sourceDir at it, drops
 * the cached policy and reruns the startup check, while ShadowNativeBridge's static fields set
 * what each native call returns. A class-wide security manager turns System.exit into a
 * SecurityException, so an ending shows both as that exception and through
 * ShadowProcess.wasKilled. After each test, reflection wipes ShieldGuard's statics and the shadow
 * is reset, so tests don't depend on their order.
 */
package com.evdator.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSigningInfo;

/** Each test runs after Robolectric has started ShieldApplication from the manifest and app.apk. */
@RunWith(RobolectricTestRunner.class)
public class ShieldGuardTest {

    /**
     * Holds the APKs written by start(); each call makes a new file, and all of them are removed
     * after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application Robolectric built for this test; start() changes its
     * ApplicationInfo.sourceDir so that the next check reads the test's zip.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each listener call appends "type level" here and its message to messages, so the two lists
     * stay index-aligned and tests can compare whole sequences of hits.
     */
    private final List<String> hits = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    /** System.exit throws instead of ending the test JVM. */
    @BeforeClass
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check does nothing, so process exit is the only thing the
            // manager changes.
            @Override public void checkPermission(Permission perm) { }

            @Override public void checkExit(int status) {
                // The status travels in the message; assertThrows(SecurityException.class, ...) is
                // how a test observes that ShieldGuard ended the process.
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterClass
    public static void releaseExit() {
        // Takes the trap away once all of this class's tests are done.
        System.setSecurityManager(null);
    }

    @Before
    public void listen() {
        // Registered only after the application's own start, so hits from that start reach only
        // the log (the first test reads its INSTALLER_SOURCE hit from ShadowLog) and hits holds
        // only those from later calls.
        ShieldGuard.setEventListener((t, l, msg) -> {
            hits.add(t + " " + l);
            messages.add(msg);
        });
    }

    /** Clears ShieldGuard's statics, so that the next test's app start runs as on a new process. */
    @After
    public void resetGuard() throws Exception {
        // These statics go back to null as if ShieldGuard had just loaded, so the next test's app
        // start finds no listener, context, cached policy or scan thread from this test.
        for (String f : new String[]{"sListener", "sBase", "sPolicy", "sScanHandler", "sScanThread"}) {
            field(f).set(null, null);
        }
        ((AtomicReference<?>) field("sForegroundActivity").get(null)).set(null);
        ((AtomicBoolean) field("sPromptPending").get(null)).set(false);
        // The touch counter returns to 0, and the shadow returns to a clean device with nothing
        // embedded, which is the baseline every test starts from.
        field("sTouchCount").set(null, 0);
        ShadowNativeBridge.reset();
    }

    /**
     * Finds a private static of ShieldGuard by name and opens it for reflection; a renamed field
     * fails with NoSuchFieldException.
     */
    private static Field field(String name) throws Exception {
        Field f = ShieldGuard.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Points sourceDir at an APK with this policy (none if null) and entries, then starts again. */
    private void start(String policy, Object... entries) throws Exception {
        File apk = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Without a policy the zip has no shield_policy.json, and the second test shows that
            // this yields the default values. Policies are written with single-quoted JSON
            // strings.
            if (policy != null) put(zip, "assets/shield_policy.json", policy.getBytes("UTF-8"));
            // entries alternate an entry name (String) and its contents (byte[]); an odd count
            // throws ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
            for (int i = 0; i < entries.length; i += 2) put(zip, (String) entries[i], (byte[]) entries[i + 1]);
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        // Without this reset, policy(app) would keep returning the previous policy instead of
        // reading the new sourceDir.
        field("sPolicy").set(null, null);
        // Runs synchronously: hits are in the lists when it returns, and a hit that ends the
        // process throws the trap's SecurityException out of start().
        ShieldGuard.checkAtStartup(app);
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static boolean ended() {
        // Robolectric records a kill instead of performing it, and the record stays until
        // clearKilledProcesses.
        return ShadowProcess.wasKilled(Process.myPid());
    }

    private static byte[] sha256(byte[]... parts) throws Exception {
        // Hashes the parts as one stream in order; for example, sha256(data, name, certDigest) is
        // the digest of those bytes placed end to end.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    /** A blob of count at byte 0 and the digests from offset 8. */
    private static byte[] blob(byte[]... digests) {
        // Follows the layout that NativeBridge documents: count in byte 0, bytes 1 to 7 zero, and
        // digest i at 8 + i*32. Two digests give 72 bytes with b[0] = 2 and the second digest at
        // offset 40.
        byte[] b = new byte[8 + digests.length * 32];
        b[0] = (byte) digests.length;
        for (int i = 0; i < digests.length; i++) System.arraycopy(digests[i], 0, b, 8 + i * 32, 32);
        return b;
    }

    private void signWith(byte[] cert) {
        // Makes the package manager report these bytes as the app's one signature, so the expected
        // signer digest in a test is sha256(cert).
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{new Signature(cert)});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = info;
    }

    private static Looper scanLooper() throws Exception {
        // The thread that onCreate's startPeriodicScan created; idling its looper in virtual time
        // runs scans without real waiting.
        return ((HandlerThread) field("sScanThread").get(null)).getLooper();
    }

    @Test
    public void appStartChecksWithShippedPolicyAndTracksActivities() {
        assertTrue(app instanceof ShieldApplication);
        // No installer here, and the shipped allowlist names one: the startup check logged it.
        assertTrue(ShadowLog.getLogsForTag("EvdatorShield").get(0).msg.startsWith("RASP 命中: INSTALLER_SOURCE level=L1"));
        // The activity stops while unfinished and with no other activity of the app in front,
        // which counts as a suspected hijack at L1.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertEquals(List.of("HIJACK_SUSPECTED L1"), hits);
    }

    @Test
    public void policyFromApkWithDefaultsAndLegacyKeys() throws Exception {
        // The policy shipped in app.apk sets hookFramework to L2.
        assertEquals("L2", ShieldGuard.policy(app).raspChecks.get("hookFramework").level);

        // With no policy file: no RASP checks, signature check off, installer check on but
        // report-only, and a scan every 45 seconds.
        start(null);
        ShieldGuard.Policy p = ShieldGuard.policy(app);
        assertTrue(p.raspChecks.isEmpty());
        assertFalse(p.signatureCheck.enabled);
        assertTrue(p.installerCheckEnabled && p.installerReportOnly);
        assertEquals(45, p.periodicScanIntervalSeconds);

        // Legacy flat keys map onto the nested form: enableAntiDebug turns antiDebug on at L3 and
        // also turns on mockLocation, and enableSignatureCheck gives the signature check L3.
        start("{'enableAntiDebug': true, 'enableSignatureCheck': true}");
        p = ShieldGuard.policy(app);
        assertTrue(p.raspChecks.get("antiDebug").enabled);
        assertEquals("L3", p.raspChecks.get("antiDebug").level);
        assertTrue(p.raspChecks.get("mockLocation").enabled);
        assertEquals("L3", p.signatureCheck.level);
        // onDetectResponse 'log' leaves antiDebug off but sets its level to L1.
        start("{'onDetectResponse': 'log'}");
        assertFalse(ShieldGuard.policy(app).raspChecks.get("antiDebug").enabled);
        assertEquals("L1", ShieldGuard.policy(app).raspChecks.get("antiDebug").level);

        // parse trims and ignores case; unknown names and null both fall back to L1.
        assertEquals(ShieldGuard.Level.L3, ShieldGuard.Level.parse(" l3 "));
        assertEquals(ShieldGuard.Level.L1, ShieldGuard.Level.parse("L9"));
        assertEquals(ShieldGuard.Level.L1, ShieldGuard.Level.parse(null));
    }

    @Test
    public void startupReportsEachStartupHitAtItsLevelWithoutAggregate() throws Exception {
        // inlineHook is set but gives no hit at startup, although checkNow reports it later. Two
        // startup hits produce no AGGREGATE_ENV, and root's L2 doesn't end the process.
        ShadowNativeBridge.root = ShadowNativeBridge.emulator = ShadowNativeBridge.inlineHook = true;
        start("{'rasp': {'checks': {'root': {'level': 'L2'}}}}");
        assertEquals(List.of("ROOT L2", "EMULATOR L1"), hits);
        assertFalse(ended());
    }

    @Test
    public void periodicScanRunsPeriodicKeysAndSignatureThenResourceDigest() throws Exception {
        // root is set but absent from the periodic hits while hookFramework is present. Parsed
        // certs {1} are compared with the framed system form {1,0,0,0, 1,0,0,0, 1}, so the
        // signature comparison fails.
        ShadowNativeBridge.hookFramework = ShadowNativeBridge.root = true;
        signWith(new byte[]{1});
        ShadowNativeBridge.parsedCerts = new byte[]{1};
        // Nothing runs at 44 seconds; the first scan comes at 45 seconds, one interval after
        // start.
        shadowOf(scanLooper()).idleFor(Duration.ofSeconds(44));
        assertTrue(hits.isEmpty());
        shadowOf(scanLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("HOOK_FRAMEWORK L2", "SIGNATURE L3"), hits);
        // SIGNATURE at L3 ends the process, yet the scan thread keeps running: 45 more seconds
        // repeat the same two hits, for four in total.
        assertTrue(ended());
        shadowOf(scanLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals(4, hits.size());

        ShadowNativeBridge.hookFramework = false;
        ShadowNativeBridge.parsedCerts = null;
        // A non-zero first byte makes the resource digests configured. 44 + 1 + 45 + 210 = 300
        // seconds, the same five minutes the next test idles for the resource check, and
        // RESOURCE_DIGEST is the only new hit.
        ShadowNativeBridge.resourceDigests[0] = 1;
        shadowOf(scanLooper()).idleFor(Duration.ofSeconds(210));
        assertEquals("RESOURCE_DIGEST L1", hits.get(4));
    }

    @Test
    public void resourceDigestCoversManifestAndResources() throws Exception {
        byte[] manifest;
        try (ZipFile apk = new ZipFile(app.getApplicationInfo().sourceDir)) {
            // Reads the manifest bytes exactly as stored in the APK, which is what the embedded
            // digest must match.
            manifest = apk.getInputStream(apk.getEntry("AndroidManifest.xml")).readAllBytes();
        }
        // app.apk has no resources.arsc, which compares as 32 zero bytes.
        System.arraycopy(sha256(manifest), 0, ShadowNativeBridge.resourceDigests, 0, 32);
        // With the manifest half matching and the arsc half zero, five minutes of scans give no
        // hit.
        shadowOf(scanLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(hits.isEmpty());
        // One changed byte in the resources.arsc half is enough for an L1 hit.
        ShadowNativeBridge.resourceDigests[63] = 1;
        shadowOf(scanLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(List.of("RESOURCE_DIGEST L1"), hits);
    }

    @Test
    public void checkNowRunsAllKeysAndAggregatesFromTwoHits() throws Exception {
        start("{'rasp': {'checks': {'aggregateEnv': {'level': 'L2'}}}}");
        // checkNow returns true while nothing hits and false once any hit is reported.
        assertTrue(ShieldGuard.checkNow());
        ShadowNativeBridge.inlineHook = true;
        // A single hit gives no aggregate; the inline hook check, skipped at startup, is among the
        // keys checkNow runs.
        assertFalse(ShieldGuard.checkNow());
        assertEquals(List.of("INLINE_HOOK L1"), hits);
        ShadowNativeBridge.root = true;
        hits.clear();
        ShieldGuard.checkNow();
        // Two hits in one batch add AGGREGATE_ENV at its configured L2 after the individual hits;
        // L2 still doesn't end the process.
        assertEquals(List.of("ROOT L1", "INLINE_HOOK L1", "AGGREGATE_ENV L2"), hits);
        assertFalse(ended());

        field("sBase").set(null, null);
        // With no base context stored, checkNow reports nothing and returns true, even though root
        // and inline hook are still set.
        assertTrue(ShieldGuard.checkNow());
    }

    @Test
    public void listenerGetsEachHitEvenWhenItThrows() throws Exception {
        start("{}");
        ShieldGuard.setEventListener((t, l, msg) -> {
            hits.add(t + " " + l + " " + msg);
            // The throw doesn't stop the batch: all three hits, including the aggregate that
            // counts two dimensions, still reach this listener.
            throw new IllegalStateException();
        });
        ShadowNativeBridge.root = ShadowNativeBridge.magisk = true;
        assertFalse(ShieldGuard.checkNow());
        assertEquals(List.of("ROOT L1 root 命中", "MAGISK L1 magisk 命中",
                "AGGREGATE_ENV L1 终端环境汇总判定命中，本批次 2 个维度异常"), hits);
    }

    @Test
    public void highLevelHitEndsProcessAfterPromptWhenAsked() throws Exception {
        start("{'rasp': {'checks': {'root': {'level': 'L3'}}},"
                + " 'response': {'showPromptBeforeAction': true, 'promptMessage': 'bye'}}");
        // Brings an activity to the foreground before the hit, so the prompt has a screen to
        // appear on.
        Robolectric.buildActivity(Activity.class).setup();
        ShadowNativeBridge.root = true;
        ShieldGuard.checkNow();
        assertEquals("bye", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(ended());
        // The prompt shows first, and exit comes only after the main looper runs for 3 seconds;
        // the trap's exception escapes from idleFor.
        assertThrows(SecurityException.class,
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)));
        assertTrue(ended());

        // Clears the recorded kill so the next assertion proves a new one: L4 ends the process
        // inside start(), with no prompt configured.
        ShadowProcess.clearKilledProcesses();
        assertThrows(SecurityException.class, () -> start("{'rasp': {'checks': {'root': {'level': 'L4'}}}}"));
        assertTrue(ended());
    }

    @Test
    public void signatureMatchesExpectedDigestsAndParsedApk() throws Exception {
        byte[] cert = {7, 7, 7};
        signWith(cert);
        String policy = "{'antiRepack': {'signatureCheck': {'enabled': true, 'level': 'L2'}}}";
        start(policy);
        assertTrue(hits.isEmpty()); // count 0: not configured

        ShadowNativeBridge.sigDigests = blob(sha256(cert));
        // u32 LE count, then each cert's u32 LE length and bytes
        ShadowNativeBridge.parsedCerts = new byte[]{1, 0, 0, 0, 3, 0, 0, 0, 7, 7, 7};
        start(policy);
        // One configured digest equals sha256(cert), and the parsed bytes frame count 1, length 3
        // and {7,7,7}, the same as the system's cert, so there is no hit.
        assertTrue(hits.isEmpty());

        ShadowNativeBridge.sigDigests = blob(sha256(cert), sha256(cert));
        // Two digests against one signer fail the digest check, and a last parsed byte of 8 fails
        // the comparison, so both report at L2 with the digest check first.
        ShadowNativeBridge.parsedCerts = new byte[]{1, 0, 0, 0, 3, 0, 0, 0, 7, 7, 8};
        start(policy);
        assertEquals(List.of("SIGNATURE L2", "SIGNATURE L2"), hits);
        assertEquals(List.of("签名证书摘要不匹配", "系统签名与文件独立解析结果不一致"), messages);
    }

    @Test
    public void installerOutsideAllowlistReportsOrEnds() throws Exception {
        String allow = "{'antiRepack': {'installerCheck': {'allowlist': ['com.android.vending']";
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
        start(allow + "}}}");
        // The installer named by the allowlist gives no hit.
        assertTrue(hits.isEmpty());

        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.other.store");
        start(allow + "}}}");
        // An installer outside the allowlist is only reported by default, at L1; reportOnly false
        // makes the same case end the process inside start().
        assertEquals(List.of("INSTALLER_SOURCE L1"), hits);
        assertFalse(ended());
        assertThrows(SecurityException.class, () -> start(allow + ", 'reportOnly': false}}}"));
        assertTrue(ended());
    }

    @Test
    public void protectedFilesDigestIncludesNameAndSigner() throws Exception {
        byte[] cert = {5, 6};
        signWith(cert);
        byte[] data = {1, 2, 3};
        String policy = "{'fileProtection': {'protectedFiles': ['assets/a.bin'], 'protectedFilesLevel': 'L2'}}";
        // The expected digest covers the contents, then the entry name in UTF-8, then the signer's
        // SHA-256, so the same bytes under another name or cert would not match.
        ShadowNativeBridge.fileDigests = blob(sha256(data, "assets/a.bin".getBytes("UTF-8"), sha256(cert)));
        start(policy, "assets/a.bin", data);
        assertTrue(hits.isEmpty());

        start(policy, "assets/a.bin", new byte[]{1, 2, 4});
        // Changing one content byte gives a hit at protectedFilesLevel L2.
        assertEquals(List.of("FILE_INTEGRITY L2"), hits);
    }

    @Test
    public void appBindingHandsJoinedFeaturesAndReportsAtL1() throws Exception {
        String policy = "{'soHardening': {'appBinding': {'enabled': true, 'customFeatures': ['a', 'b']}}}";
        ShadowNativeBridge.boundPackage = app.getPackageName();
        // customFeatures reach verifyAppBinding joined with '|', so ['a', 'b'] matches "a|b".
        ShadowNativeBridge.boundFeatures = "a|b";
        start(policy);
        assertTrue(hits.isEmpty());
        ShadowNativeBridge.boundFeatures = "a";
        start(policy);
        // With no level configured, a binding mismatch is reported at L1.
        assertEquals(List.of("APP_BINDING L1"), hits);
    }

    @Test
    public void soIntegrityHashesWithDigestFieldZeroed() throws Exception {
        String policy = "{'soHardening': {'selfIntegrityCheck': {'enabled': true, 'level': 'L2'}}}";
        // The library is placed under lib/<first supported ABI>/, the entry the integrity check
        // reads.
        String lib = "lib/" + Build.SUPPORTED_ABIS[0] + "/libshield.so";
        byte[] so = new byte[200];
        // The 16-byte marker at offset 100 places a flag at 116 (marker + 16) and a 32-byte digest
        // at 124 (marker + 24).
        System.arraycopy("VNTS_SOINTGR_V1\0".getBytes("US-ASCII"), 0, so, 100, 16);
        start(policy, lib, so.clone());
        assertNull(ShadowNativeBridge.soIntegrityResult); // flag 0: not checked

        so[116] = 1;
        // The stored digest is taken while bytes 124 to 155 are still zero, so a match requires
        // the check to hash the file with that field zeroed.
        System.arraycopy(sha256(so), 0, so, 124, 32);
        start(policy, lib, so.clone());
        assertTrue(ShadowNativeBridge.soIntegrityResult);
        assertTrue(hits.isEmpty());

        // Changing the last byte after the digest was stored makes the recomputed hash differ:
        // false is handed to reportSoIntegrityResult, and the hit comes at L2.
        so[199] = 9;
        start(policy, lib, so);
        assertFalse(ShadowNativeBridge.soIntegrityResult);
        assertEquals(List.of("SO_INTEGRITY L2"), hits);
    }

    @Test
    public void mockLocationHitsOnlyFromMockProvider() {
        Location location = new Location("gps");
        // Only the mock flag matters: a location from the gps provider gives no hit, while the
        // same location marked mock gives an L1 hit.
        ShieldGuard.checkMockLocation(location);
        assertTrue(hits.isEmpty());
        location.setMock(true);
        ShieldGuard.checkMockLocation(location);
        assertEquals(List.of("MOCK_LOCATION L1"), hits);
    }

    @Test
    public void evenlySpacedTapsCountAsAutoClick() {
        // Timestamps 1000, 1110, 1180, 1330, 1360 give gaps of 110, 70, 150 and 30 that keep
        // widening, so there is no hit. Taps exactly 100 ms apart are flagged within the next 20.
        for (int i = 0; i < 20; i++) ShieldGuard.recordTouchEvent(1000 + i * (i % 2 == 0 ? 90L : 110L));
        assertTrue(hits.isEmpty());
        for (int i = 0; i < 20; i++) ShieldGuard.recordTouchEvent(5000 + i * 100L);
        assertEquals("AUTO_CLICK L1", hits.get(0));
    }

    @Test
    public void hijackGuardReportsOnlyWhenAnotherAppTakesTheScreen() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The first activity stops only after another activity of the app has come up, so losing
        // the screen to the app itself is not reported.
        first.stop();
        Configuration rotated = new Configuration(app.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The stop caused by this configuration change is not reported.
        second.configurationChange(rotated);
        // A finishing activity's stop is not reported either.
        second.get().finish();
        second.pause().stop();
        assertTrue(hits.isEmpty());

        // An unfinished activity stops with none of the app's activities in front, so it is
        // reported and the message names its class.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertEquals(List.of("HIJACK_SUSPECTED L1"), hits);
        assertTrue(messages.get(0).contains(Activity.class.getName()));
    }
}
