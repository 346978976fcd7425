/*
 * Robolectric tests that drive TelecommProvider through a ContentResolver on the TC URIs. They
 * cover the PCO summary, the pcopoa answer flow, encrypted packet storage, the log export served
 * through a one-use query parameter, the status fields and their change notifications, OTA rows,
 * the observer listing and the refusal of foreign callers. setUp writes a properties file that
 * turns PCO on and points htc.config.file at it; tearDown clears that property and the calling
 * uid. The helpers values, row and phoneRequests build inputs and read results. storePacket writes
 * one encrypted packet that two tests reuse.
 */
package com.htc.telecomm.pco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.htc.apputil2.DbTable;
import com.htc.apputil2.KeyStoreCrypto;
import com.htc.apputil2.ProviderSession;
import com.htc.telecomm.HtcDefinition.PROVIDER_FIELD_STATUS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * The PCO tables as the manifest's TelecommProvider ("com.htc.telecomm") and TelecommGlobalProvider
 * ("com.htc.telecomm.global") serve them.
 */
@RunWith(RobolectricTestRunner.class)
public class PcoProvidersTest {
    static final String TC = "content://com.htc.telecomm/";
    static final String GLOBAL = "content://com.htc.telecomm.global/";

    Application app;
    ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // the carrier turns PCO on
        File config = File.createTempFile("pco", ".properties");
        try (FileWriter w = new FileWriter(config)) {
            w.write("Android_Telephony.support_pco=true\n");
        }
        // Set before the resolver is used, so the provider reads PCO support from this file.
        System.setProperty("htc.config.file", config.getPath());
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() {
        ShadowBinder.reset();
        System.clearProperty("htc.config.file");
    }

    /**
     * Pairs alternate key and value. A Long is stored as a long and any other value is cast to
     * String, so an Integer throws ClassCastException, and an odd count throws
     * ArrayIndexOutOfBoundsException. Example: values("ind", 3L) puts the long 3 under "ind".
     */
    static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Long) v.put((String) pairs[i], (Long) value);
            else v.put((String) pairs[i], (String) value);
        }
        return v;
    }

    /**
     * Reads the first row only, failing the test if the cursor is null or empty. The cursor is
     * closed, so callers must not reuse it; the strings come back in the order of the columns
     * asked for.
     */
    static String[] row(Cursor c, String... columns) {
        assertNotNull(c);
        assertTrue(c.moveToFirst());
        String[] out = new String[columns.length];
        for (int i = 0; i < columns.length; i++) out[i] = c.getString(c.getColumnIndexOrThrow(columns[i]));
        c.close();
        return out;
    }

    /**
     * Keeps only the broadcasts addressed to the phone package, in the order they were recorded.
     */
    List<Intent> phoneRequests() {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.phone".equals(i.getPackage())) out.add(i);
        }
        return out;
    }

    @Test
    public void pcoAnswersSummaryOfLatestPco() {
        // A single PCO3 row for the ims PDN; the summary reports it with state "idle".
        resolver.insert(Uri.parse(TC + "pco"), values("pco", "PCO3", "pdn", "ims", "priority", 1L, "time", 5000L));
        String[] r = row(resolver.query(Uri.parse(TC + "pco"), null, null, null, null), "pco", "pdn", "state");
        assertArrayEquals(new String[] { "PCO3", "ims", "idle" }, r);
    }

    @Test
    public void pcopoaAnswersGoToPasswordCheckAndActivation() {
        Uri poa = Uri.parse(TC + "pcopoa");
        // The time is taken from the clock so that the waiting row counts as current.
        long now = System.currentTimeMillis();
        // Inserted as the default caller, this row puts the flow into the waiting state.
        resolver.insert(poa, values("state", "waiting", "time", now));
        // the setup wizard (another uid) answers the SSN prompt
        resolver.insert(poa, values("uid", 10099L, "state", "POA", "subState", "SSN", "detail", "UI"));
        assertArrayEquals(new String[] { "POA", "SSN", "checking" },
                row(resolver.query(poa, null, null, null, null), "state", "subState", "detail"));
        List<Intent> sent = phoneRequests();
        // Exactly two phone requests so far; the first carries the answer's state, sub-state and
        // detail as string data.
        assertEquals(2, sent.size());
        assertEquals("com.htc.intent.action.SERVICE_REQUEST", sent.get(0).getAction());
        assertArrayEquals(new String[] { "POA", "SSN", "UI" }, sent.get(0).getStringArrayExtra("data"));

        // now + 1 makes this row later than the waiting row, so it becomes the current state.
        resolver.insert(poa, values("state", "POA", "subState", "new", "detail", "UI", "time", now + 1));
        resolver.insert(poa, values("uid", 10099L, "state", "POA", "subState", "new", "detail", "requesting"));
        sent = phoneRequests();
        // Answering "requesting" to the "new" sub-state sends the user-activate action as the
        // latest phone request.
        assertEquals("com.htc.intent.action.PCO_USER_ACTIVATE", sent.get(sent.size() - 1).getAction());

        // an answer that fits no current state is kept without a time and changes nothing
        resolver.insert(poa, values("uid", 10099L, "state", "POA", "subState", "billing", "detail", "UI"));
        // The detail read back is still the one from the previous answer.
        assertEquals("requesting", row(resolver.query(poa, null, null, null, null), "detail")[0]);
    }

    /** Stores a packet as PcoPacket.copyAndInsert does: gzipped, encrypted with "keySym1". */
    KeyStoreCrypto storePacket(String requestId, byte[] packet) throws Exception {
        // The packet is gzipped before it is encrypted, so readers must decrypt first and then
        // gunzip.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(packet);
        }
        // Reuses the saved "keySym1" key when create finds one; otherwise it builds a key and
        // saves it, so later calls in the same test get the same key.
        KeyStoreCrypto key = KeyStoreCrypto.create("keySym1", app, true);
        if (key == null) {
            key = new KeyStoreCrypto("keySym1", app, true);
            assertTrue(key.save());
        }
        PcoPacket p = new PcoPacket();
        p.requestId = requestId;
        p.subService = "ValidateCustomer";
        p.packet = gz.toByteArray();
        // A fixed date keeps the stored row the same on every run.
        p.date = new Date(1450000000000L);
        // buildContentValues encrypts the fields with the given key before the insert.
        ContentValues v = new DbTable(PcoPacket.class, "test").buildContentValues(key, p, null);
        assertNotNull(resolver.insert(Uri.parse(TC + "pcoPackets"), v));
        return key;
    }

    @Test
    public void pcoPacketsKeepsPacketsEncrypted() throws Exception {
        byte[] packet = "<ValidateCustomerResponse/>".getBytes();
        KeyStoreCrypto key = storePacket("req-1", packet);
        // A plain query returns the blob exactly as stored, without any decryption.
        Cursor raw = resolver.query(Uri.parse(TC + "pcoPackets"), null, null, null, null);
        assertTrue(raw.moveToFirst());
        assertFalse(new String(raw.getBlob(raw.getColumnIndexOrThrow("packet"))).contains("ValidateCustomer"));
        raw.close();

        // Reading through DbTable with the same key decrypts the row back into a PcoPacket.
        ProviderSession session = new ProviderSession(app, "com.htc.telecomm", Boolean.FALSE);
        LinkedList read = new DbTable(PcoPacket.class, "test").queryCursor(session, "pcoPackets", key, null, null, null, null, null);
        assertEquals(1, read.size());
        assertEquals("req-1", ((PcoPacket) read.getFirst()).requestId);
        // Gunzipping the decrypted packet must give back the original bytes.
        assertArrayEquals(packet, new GZIPInputStream(new ByteArrayInputStream(((PcoPacket) read.getFirst()).packet)).readAllBytes());
    }

    @Test
    public void pcoExtractLogSharesZipBehindTicket() throws Exception {
        storePacket("req-1", "<packet/>".getBytes());
        // Inserting a title starts a chooser activity instead of storing a row.
        resolver.insert(Uri.parse(TC + "pcoExtractLog"), values("setTitle", "Send PCO log"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The stream Uri sits inside the chooser's EXTRA_INTENT, and its query parameter selects
        // the export.
        Uri ticket = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(ticket.getQueryParameter("ticket"));

        // The export's display name starts with "PCO_log_".
        assertTrue(row(resolver.query(ticket, null, null, null, null), "_display_name")[0].startsWith("PCO_log_"));
        AssetFileDescriptor fd = resolver.openTypedAssetFileDescriptor(ticket, "application/zip", null);
        // the host's pipe is one file shared by both ends: wait for the zip writer, then rewind
        for (int i = 0; i < 100 && fd.getParcelFileDescriptor().getStatSize() <= 0; i++) Thread.sleep(100);
        FileInputStream in = fd.createInputStream();
        in.getChannel().position(0);
        ZipInputStream zip = new ZipInputStream(in);
        assertTrue(zip.getNextEntry().getName().endsWith(".txt"));
        // The entry holds "<packet/>" unzipped, so the export decrypts and gunzips the stored
        // packet.
        assertEquals("<packet/>", new String(zip.readAllBytes()));

        // Swapping in a value that was never issued makes the query return null rather than throw.
        Uri unknown = ticket.buildUpon().clearQuery().appendQueryParameter("ticket", "00ff").build();
        assertNull(resolver.query(unknown, null, null, null, null));
    }

    @Test
    public void statusTablesHoldEveryFieldAndNotify() {
        final List<Uri> changed = new ArrayList<>();
        // Descendants are observed, so a change to any status/<field> URI counts.
        resolver.registerContentObserver(Uri.parse(TC + "status"), true, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override public void onChange(boolean self, Uri uri) { changed.add(uri); }
        });
        // Every status field is written and then read back, with the field name as the failure
        // message.
        for (PROVIDER_FIELD_STATUS field : PROVIDER_FIELD_STATUS.values()) {
            Uri uri = Uri.parse(TC + "status/" + field.name());
            resolver.insert(uri, values("data", "v-" + field.ordinal()));
            assertEquals(field.name(), "v-" + field.ordinal(), row(resolver.query(uri, null, null, null, null), "data")[0]);
        }
        // Runs the observer's handler so that onChange has been called before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(changed.isEmpty());
    }

    @Test
    public void otaRowsStoredAndLatestAnswered() {
        Uri ota = Uri.parse(TC + "ota");
        resolver.insert(ota, values("ind", 3L, "time", 1000L));
        resolver.insert(ota, values("ind", 8L, "time", 2000L));
        // The expected row is the second insert, which is both the later one inserted and the one
        // with the larger time.
        assertArrayEquals(new String[] { "8", "2000" }, row(resolver.query(ota, null, null, null, null), "ind", "time"));
    }

    @Test
    public void observerListNamesTheSubscriptionUri() {
        // The listing for uid 1001 names the subscription URI split into scheme, authority and
        // path.
        String[] r = row(resolver.query(Uri.parse(TC + "observer?uid=1001"), null, null, null, null), "scheme", "authority", "path");
        assertArrayEquals(new String[] { "content", "telephony", "/siminfo" }, r);
    }

    @Test
    public void refusedCallersGetSecurityException() {
        // another app, not signed like the phone
        ShadowBinder.setCallingUid(10123);
        for (String path : new String[] { "status/PCO_SING_IN_SCREEN", "pco" }) {
            try {
                resolver.query(Uri.parse(TC + path), null, null, null, null);
                // fail throws an AssertionError, which this catch does not take, so an answer
                // fails the test.
                fail(path + " answered a stranger");
            } catch (SecurityException expected) {
            }
        }
    }
}
