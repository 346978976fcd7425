/*
 * Runs OMA Client Provisioning pushes through the receiver, handler, notification and dialog
 * activity under Robolectric, then checks the fake carriers table and the omacp records. Each push
 * pairs the body of the built-in test push with a hand-made header. Its MAC is an HMAC-SHA1 of
 * that body, keyed with the IMSI's semi-octets for network-PIN security or with the PIN text for
 * user-PIN security. Background decoding is awaited by polling the main looper and the handler's
 * log. The last test instead relays the push through MobileDataService and follows each service
 * start it asks for.
 */
package com.htc.omacp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.htc.mobiledata.MobileDataService;
import com.htc.mobiledata.R;
import com.htc.mobiledata.TestHost;
import com.htc.omacp.customization.CustomizationParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** OMA Client Provisioning pushes, from the WAP push broadcast to the installed APNs. */
@RunWith(RobolectricTestRunner.class)
public class OmaCpTest {
    /**
     * Its first five digits, 26201, become the SIM operator in insertSim and match the
     * customization file name in the customization tests.
     */
    private static final String IMSI = "262019876543210";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private CarriersProvider carriers;

    @Before
    public void setUp() {
        // Log lines are also copied to stdout; the decode counters read ShadowLog's captured
        // entries.
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // Registered under the telephony authority so the code under test writes its APNs here.
        carriers = Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
        // Clears the cached customization and the config-file property so no test sees an earlier
        // test's operator settings.
        CustomizationParser.config = null;
        System.clearProperty("htc.config.file");
    }

    /** The body of the built-in test push, taken from its broadcast. */
    private byte[] sampleBody() {
        WbxmlTestActivity.sendTestWbxmlPush(app, null);
        // Only the first broadcast is taken, so this must run before any other broadcast in the
        // test.
        return shadowOf(app).getBroadcastIntents().get(0).getByteArrayExtra("data");
    }

    private void insertSim(String imsi) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId(imsi);
        // Five digits here, not six as in the SIM state tests, so the operator is 26201.
        shadowOf(tm).setSimOperator(imsi.substring(0, 5));
    }

    /** Semi-octets of the IMSI with its parity digit, the NETWPIN key. */
    private static byte[] networkPin(String imsi) {
        // An odd length gets a leading 9, and an even length gets a leading 1 and a trailing F, so
        // the digit count is always even; the 15-digit IMSI gives 16 digits and 8 key bytes.
        String digits = imsi.length() % 2 == 1 ? "9" + imsi : "1" + imsi + "F";
        byte[] key = new byte[digits.length() / 2];
        for (int i = 0; i < key.length; i++) {
            // Each byte takes its two digits swapped, with the second digit as the high nibble:
            // the pair 9,2 becomes 0x29.
            key[i] = (byte) Integer.parseInt("" + digits.charAt(2 * i + 1) + digits.charAt(2 * i), 16);
        }
        return key;
    }

    private static String mac(byte[] key, byte[] body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body)) {
            // Upper-case hex, two characters per byte, so the 20-byte HMAC-SHA1 becomes 40
            // characters.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Content-Type: application/vnd.wap.connectivity-wbxml; SEC=sec; MAC=mac */
    private static byte[] header(int sec, String mac) {
        // The length byte counts the four bytes after it, the MAC text and a closing zero, which
        // gives 4 + 40 + 1 = 45 for an HMAC. The security value is ORed with 0x80, so 0 gives 0x80
        // and 1 gives 0x81.
        byte[] head = {0x1F, (byte) (4 + mac.length() + 1), (byte) 0xB6, (byte) 0x91,
                (byte) (0x80 | sec), (byte) 0x92};
        // copyOf leaves the last byte zero, and that byte ends the MAC text.
        byte[] out = Arrays.copyOf(head, head.length + mac.length() + 1);
        System.arraycopy(mac.getBytes(), 0, out, head.length, mac.length());
        return out;
    }

    private void push(byte[] header, byte[] body) {
        Intent intent = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        intent.setType("application/vnd.wap.connectivity-wbxml");
        intent.putExtra("header", header);
        intent.putExtra("data", body);
        forward(intent);
    }

    /** Hands a WAP push to the OMA CP receiver the way the mobile-data service forwards it. */
    private void forward(Intent push) {
        // Only the type and the two byte-array extras are copied onto an explicit broadcast to
        // OmaCPPushReceiver.
        Intent intent = new Intent("com.htc.mobiledata.intent.WAP_PUSH_RECEIVED")
                .setClass(app, OmaCPPushReceiver.class).setType(push.getType())
                .putExtra("header", push.getByteArrayExtra("header"))
                .putExtra("data", push.getByteArrayExtra("data"));
        app.sendBroadcast(intent);
    }

    private static <T> T await(Supplier<T> found) throws InterruptedException {
        // Up to 200 rounds of draining the main looper and sleeping 25 ms, about 5 s of real time,
        // before giving up with null.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(25);
        }
        return null;
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first posted notification is looked at.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    private Integer nextDialog() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Each call takes one started activity off the queue; the result is 0 when the intent has
        // no dialog type.
        return started == null ? null : started.getIntExtra("DIALOG_TYPE", 0);
    }

    private String apns() {
        StringBuilder out = new StringBuilder();
        // Read straight from the provider with a null URI, which its query ignores; rows come in
        // _id order, with columns joined by | and one line per row.
        try (Cursor c = carriers.query(null, new String[] {"_id", "type", "apn", "proxy", "port",
                "mmsc", "mmsproxy", "mmsport", "authtype", "user", "password"}, null, null, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    out.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    /** The number of decode runs that have ended so far. */
    private static int decodesEnded() {
        int ended = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OmaCpHandler")) {
            // Each finished decode logs this exact message, so the count tells a new run apart
            // from earlier ones.
            ended += "decode process 100".equals(item.msg) ? 1 : 0;
        }
        return ended;
    }

    private void awaitDecodeEnd(int before) throws InterruptedException {
        // The count is taken before the push, so only a decode ending afterwards ends the wait.
        assertNotNull(await(() -> decodesEnded() > before ? Boolean.TRUE : null));
    }

    /** Opens the dialog that the notification starts and answers it. */
    private AlertDialog openNotifiedDialog(int expectedType) throws InterruptedException {
        Notification notification = await(this::notification);
        assertNotNull(notification);
        // The dialog activity is started from the notification's own saved intent, after checking
        // that it asks for the expected dialog type.
        Intent dialogIntent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(expectedType, dialogIntent.getIntExtra("DIALOG_TYPE", 0));
        Robolectric.buildActivity(OmaCpDialogActivity.class, dialogIntent).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The last dialog type that the handler opens after an answer. */
    private int awaitOutcome() throws InterruptedException {
        Integer shown;
        do {
            shown = await(this::nextDialog);
        } while (shown != null && shown != 3 && shown != 4);
        assertNotNull(shown);
        return shown;
    }

    private int storedRecords(String imsi) {
        // Counting a SIM's rows in the omacp table shows whether a push was kept, consumed or
        // discarded.
        try (Cursor c = new OmaCpDatabaseHelper(app).getReadableDatabase()
                .query("omacp", null, "IMSI = ?", new String[] {imsi}, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void networkPinPushInstallsBrowserAndMmsApnOnConfirm() throws Exception {
        byte[] body = sampleBody();
        insertSim(IMSI);
        // Security 0 with the MAC keyed by the current SIM's IMSI, so the network-PIN check passes
        // and the push waits for the user.
        push(header(0, mac(networkPin(IMSI), body)), body);

        // Type 5 is the dialog the notification opens for this push; confirming it installs the
        // settings.
        openNotifiedDialog(5).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(3, awaitOutcome());
        // A single APN row serving both default and mms traffic, built from the sample body.
        assertEquals("1|default,mms|internet.t-mobile|||http://mms.t-mobile.de/servlets/mms"
                + "|172.028.023.131|8008|1|t-mobile|tm\n", apns());
        // The new row, id 1, is also made the preferred APN.
        assertEquals("1", carriers.preferredApn);
        // The stored record is gone once the push is installed.
        assertEquals(0, storedRecords(IMSI));
    }

    @Test
    public void networkPinPushWithWrongMacIsDropped() throws Exception {
        byte[] body = sampleBody();
        insertSim(IMSI);
        int before = decodesEnded();
        // The MAC is keyed with a different IMSI, so the check fails for the inserted SIM.
        push(header(0, mac(networkPin("262010000000001"), body)), body);

        awaitDecodeEnd(before);
        assertEquals(0, storedRecords(IMSI));
        // The push is dropped with no record, no notification and no APN.
        assertEquals(null, notification());
        assertEquals("", apns());
    }

    private AlertDialog userPinDialog(String pin) throws Exception {
        byte[] body = sampleBody();
        insertSim(IMSI);
        // Security 1 keys the MAC with the PIN text, and type 2 is the dialog that asks for the
        // PIN.
        push(header(1, mac(pin.getBytes(), body)), body);
        return openNotifiedDialog(2);
    }

    private void answerPin(AlertDialog dialog, String pin) {
        ((EditText) dialog.findViewById(R.id.userpin_edit)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void userPinInstallsOnlyWithTheRightPin() throws Exception {
        answerPin(userPinDialog("1234"), "1234");
        assertEquals(3, awaitOutcome());
        // Splitting on newlines gives one entry per row, so exactly one APN is installed.
        assertEquals(1, apns().split("\n").length);
    }

    @Test
    public void wrongOrEmptyUserPinFails() throws Exception {
        answerPin(userPinDialog("1234"), "4321");
        assertEquals(4, awaitOutcome());

        // A second push in the same test: an empty PIN fails just like a wrong one, and neither
        // installs an APN.
        answerPin(userPinDialog("1234"), "");
        assertEquals(4, awaitOutcome());
        assertEquals("", apns());
    }

    @Test
    public void bootDropsOtherSimsRecordsAndRenotifiesTheStoredOne() throws Exception {
        byte[] body = sampleBody();
        String other = "262010000000001";
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pushes from two SIMs in turn, with the current one last; notifications are cleared so
        // each wait sees the new one.
        for (String imsi : new String[] {other, IMSI}) {
            insertSim(imsi);
            push(header(0, mac(networkPin(imsi), body)), body);
            assertNotNull(await(this::notification));
            nm.cancelAll();
        }
        // The record of the SIM no longer inserted is still kept before boot.
        assertEquals(1, storedRecords(other));

        // Booting with the second SIM in place removes the other SIM's record and posts the
        // notification again for the remaining one.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertNotNull(await(this::notification));
        assertEquals(0, storedRecords(other));
        assertEquals(1, storedRecords(IMSI));
    }

    @Test
    public void operatorCustomizationTurnsNetworkPinOff() throws Exception {
        File dir = temp.newFolder("CID");
        Files.write(new File(dir, "26201.xml").toPath(), ("<customization><module name=\"OMACP\">"
                + "<item name=\"NETWPIN\">no</item><item name=\"USERPIN\">yes</item>"
                + "<item name=\"USERNETWPIN\">no</item><item name=\"USERPINMAC\">no</item>"
                + "</module></customization>").getBytes());
        // cidPath is static and not public, so reflection points it at the temp folder's URI,
        // where the file is named after the operator 26201.
        Field cid = CustomizationParser.class.getDeclaredField("cidPath");
        cid.setAccessible(true);
        cid.set(null, dir.toURI().toString());
        // Cleared so the next read parses the new file instead of using a cached config.
        CustomizationParser.config = null;
        byte[] body = sampleBody();
        insertSim(IMSI);
        int before = decodesEnded();

        push(header(0, mac(networkPin(IMSI), body)), body);

        awaitDecodeEnd(before);
        // The config read back holds the file's no at index 0, showing the file was parsed.
        assertEquals("no", new CustomizationParser(app).getConfig().getValue(0));
        // With network PIN switched off, the correctly keyed push is neither stored nor notified.
        assertEquals(0, storedRecords(IMSI));
        assertEquals(null, notification());
    }

    @Test
    public void operatorCustomizationListingOneKeyKeepsTheOthersAtTheirDefaults() throws Exception {
        File dir = temp.newFolder("CID");
        // Only NETWPIN is listed, yet the user-PIN push below still installs, so the keys left out
        // keep values that allow it.
        Files.write(new File(dir, "26201.xml").toPath(), ("<customization><module name=\"OMACP\">"
                + "<item name=\"NETWPIN\">no</item></module></customization>").getBytes());
        Field cid = CustomizationParser.class.getDeclaredField("cidPath");
        cid.setAccessible(true);
        cid.set(null, dir.toURI().toString());
        CustomizationParser.config = null;

        answerPin(userPinDialog("1234"), "1234");

        assertEquals(3, awaitOutcome());
        assertEquals(1, apns().split("\n").length);
    }

    @Test
    public void testActivitySendsItsPushAndItIsDecoded() throws Exception {
        insertSim(IMSI);
        int before = decodesEnded();
        // The activity broadcasts its own push during setup, and that push is then forwarded like
        // a real one.
        Robolectric.buildActivity(WbxmlTestActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.provider.Telephony.WAP_PUSH_RECEIVED", sent.getAction());
        forward(sent);

        awaitDecodeEnd(before);
        // The activity's MAC does not match this SIM, so the handler logs a failed NETWPIN check
        // for security type 0.
        assertNotNull(ShadowLog.getLogsForTag("OmaCpHandler").stream()
                .filter(item -> item.msg.equals("Security type : 0 <- NETWPIN incorrect"))
                .findFirst().orElse(null));
    }

    /**
     * Kept across runService calls so later starts reach the same service until it stops itself.
     */
    private ServiceController<MobileDataService> service;

    /** Starts MobileDataService with the intent as the system would, then with each start it asks for. */
    private void runService(Intent intent) throws InterruptedException {
        // Start ids count up from 1; the loop ends when no further service start appears, or after
        // 99 starts.
        for (int id = 1; id < 100 && intent != null; id++) {
            // A service that stopped itself is built again, as the system would create it anew for
            // a new start.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(MobileDataService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, id);
            intent = null;
            // Up to 50 rounds of 10 ms wait for the service, or anything it posted, to start a
            // service again.
            for (int i = 0; i < 50 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                intent = shadowOf(app).getNextStartedService();
            }
        }
    }

    @Test
    @Config(shadows = IccCardShadow.class)
    public void pushRelayedByTheMobileDataProviderIsDecodedOnceBootIsDone() throws Exception {
        // Turns on OMA CP support in the host configuration the service reads.
        TestHost.configure("HtcMobileData.SupportOmaCP=1");
        byte[] body = sampleBody();
        insertSim(IMSI);
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .buildSubscriptionInfo());
        ContentValues push = new ContentValues();
        push.put("mimeType", "application/vnd.wap.connectivity-wbxml");
        push.put("header", header(0, mac(networkPin(IMSI), body)));
        push.put("data", body);

        // The phone hands the WAP push to the mobile-data provider, which relays it to the
        // service (event 51); the service waits for the boot to end.
        ShadowBinder.setCallingUid(Process.PHONE_UID);
        // The URI path carries the WAP push action, and the values carry the push itself.
        app.getContentResolver().insert(
                Uri.parse("content://com.htc.mobiledata/intent/android.provider.Telephony.WAP_PUSH_RECEIVED"), push);
        // Reset right after the insert, so only that call runs as the phone's uid.
        ShadowBinder.reset();
        shadowOf(Looper.getMainLooper()).idle();
        // The relayed push starts the service, and runService follows each start it asks for until
        // none come.
        runService(shadowOf(app).getNextStartedService());
        // No notification yet: the push is held while the service waits for boot to end.
        assertEquals(null, notification());
        // After the request from TestHost.request(3), the held push is decoded, a notification
        // appears and one record is stored.
        runService(TestHost.request(3));

        assertNotNull(await(this::notification));
        assertEquals(1, storedRecords(IMSI));
    }
}
