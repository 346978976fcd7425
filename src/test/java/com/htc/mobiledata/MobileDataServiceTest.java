/*
 * Drives MobileDataService with REQUEST intents built by TestHost.request and run with
 * TestHost.start, then checks what the host recorded: the next alarm pending in AlarmManager, the
 * MOBILEDATA_MODE broadcasts, and the summary row in the global provider's status table. Each test
 * boots first with a BOOT_COMPLETED brief, because the later requests act on the state boot
 * leaves. Tests that look at later broadcasts clear the recorded ones after booting. The helpers
 * filter the recorded broadcasts by action and then by the slot extras they carry, which tells a
 * full announcement apart from a single-setting notice.
 */
package com.htc.mobiledata;

import static com.htc.mobiledata.TestHost.request;
import static com.htc.mobiledata.TestHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * MobileDataService as the system starts it: REQUEST intents (event, brief) reach OnceService,
 * which turns them into requests for the hosted components.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileDataServiceTest {
    /**
     * Action of every mode broadcast; modeBroadcasts keeps only intents with this action, so other
     * broadcasts the service sends are not counted.
     */
    private static final String MODE = "com.htc.intent.action.MOBILEDATA_MODE";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootArmsTheBootTimerAndAnnouncesTheDataModeOnce() {
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        // peekNextScheduledAlarm gives the soonest pending alarm, so this is null once the timer
        // is cancelled and no other alarm is pending.
        ShadowAlarmManager.ScheduledAlarm alarm = bootTimer();
        assertNotNull("BootComponent arms its 30 s timer", alarm);
        // The alarm's PendingIntent is unwrapped to the intent it will fire: a request back to
        // MobileDataService with event 3.
        Intent timeout = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MobileDataService.class.getName(), timeout.getComponent().getClassName());
        assertEquals(3, timeout.getIntExtra("event", 0));
        // Only broadcasts carrying dataPath count as the full announcement; exactly one must have
        // gone out, and it must carry all five slot extras checked below.
        List<Intent> modes = bootAnnouncements();
        assertEquals(1, modes.size());
        for (String slot : new String[] {"dataPath", "dataSetting", "dataSettingMenu", "roamingSetting", "roamSoundSetting"}) {
            assertTrue(slot, modes.get(0).hasExtra(slot));
        }

        // An event number the service does not handle must not send a second full announcement, so
        // the count stays at 1.
        start(request(999));
        assertEquals("the boot request goes out once a boot", 1, bootAnnouncements().size());
    }

    @Test
    public void launcherReadyCancelsTheBootTimerAndTheSystemSetupWizardRearmsIt() {
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(bootTimer());
        // The launcher's item-added brief cancels the pending timer, leaving no scheduled alarm.
        start(request(2).putExtra("brief", "com.htc.launcher.action.ACTION_ITEM_ADDED"));
        assertNull(bootTimer());

        String wizard = "com.htc.intent.action.SETUP_WIZARD_FINISHED";
        // The detail intent names who launched the wizard: with User the timer stays off, and only
        // LaunchedBySystem arms it again.
        start(request(2).putExtra("brief", wizard)
                .putExtra("detail", new Intent().putExtra("SetupWizardLaunchedBy", "User")));
        assertNull("only a wizard the system launched ends the OOBE", bootTimer());
        start(request(2).putExtra("brief", wizard)
                .putExtra("detail", new Intent().putExtra("SetupWizardLaunchedBy", "LaunchedBySystem")));
        assertNotNull(bootTimer());
    }

    @Test
    public void languageChangeNotifiesTheDataSettingMenuOnly() {
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        // Clearing after boot drops the boot announcement, so only what request 7 sends is
        // counted.
        shadowOf(app).clearBroadcastIntents();
        start(request(7));
        List<Intent> modes = modeBroadcasts();
        assertEquals(1, modes.size());
        // This notice names dataSettingMenu alone; slots of the full announcement, such as
        // dataPath and roamingSetting, must be absent.
        assertTrue(modes.get(0).hasExtra("dataSettingMenu"));
        assertFalse(modes.get(0).hasExtra("dataPath"));
        assertFalse(modes.get(0).hasExtra("roamingSetting"));
    }

    @Test
    public void dataConnectionChangeStoresTheSummaryAndAnnouncesTheMenuWhenItChanges() {
        // Data is switched off and the mobile network is disconnected before boot, so request 43
        // has nothing new to summarise.
        MobileDataUtils.setMobileData(app, false);
        mobile(NetworkInfo.State.DISCONNECTED);
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app).clearBroadcastIntents();
        start(request(43));
        assertNull("data off is not stored over nothing", summary());
        // With no summary stored, nothing has changed, so no menu notice goes out either.
        assertEquals(0, modeBroadcasts().size());

        // With data on and the mobile network connected, request 55 stores summary "2"; because
        // that differs from the earlier empty state, exactly one menu notice is sent.
        MobileDataUtils.setMobileData(app, true);
        mobile(NetworkInfo.State.CONNECTED);
        start(request(55));
        assertEquals("connected", "2", summary());
        List<Intent> modes = modeBroadcasts();
        assertEquals(1, modes.size());
        assertTrue(modes.get(0).hasExtra("dataSettingMenu"));
    }

    private void mobile(NetworkInfo.State state) {
        // DetailedState has constants named like State's CONNECTED and DISCONNECTED, so valueOf
        // maps one to the other; State.UNKNOWN has no such DetailedState and would throw
        // IllegalArgumentException.
        NetworkInfo.DetailedState detail = NetworkInfo.DetailedState.valueOf(state.name());
        // Registers the info as the mobile network: available, subtype 0 and the given state.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, true, state));
    }

    /** The data summary stored in the global provider's status table, or null. */
    private String summary() {
        // try-with-resources closes the cursor and skips the close when the query returns null; a
        // null or empty result gives null.
        try (Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.htc.mobiledata.global/status/DATA_SUMMARY_STATUS"), null, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex("data")) : null;
        }
    }

    @Test
    public void malformedAndUnknownEventsPostNothingAndTheServiceStillStops() {
        start(request(2).putExtra("brief", Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app).clearBroadcastIntents();
        // A REQUEST with no event extra at all, addressed straight to the service.
        Intent noEvent = new Intent("com.htc.mobiledata.intent.REQUEST").setClass(app, MobileDataService.class);
        for (Intent intent : new Intent[] {noEvent, request(999)}) {
            // Both the missing event and the unknown event must still end with the service
            // stopping itself; start(...).get() yields the service that was run, and its shadow
            // records stopSelf.
            assertTrue(intent.toString(), shadowOf(start(intent).get()).isStoppedBySelf());
        }
        assertEquals(0, modeBroadcasts().size());
    }

    private ShadowAlarmManager.ScheduledAlarm bootTimer() {
        // Only the soonest alarm is examined, so a second pending alarm would stay hidden behind
        // it.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /** The announcements of every slot; a single setting's change notice names only its own. */
    private List<Intent> bootAnnouncements() {
        // Keeps the recorded order of the mode broadcasts and drops every one that lacks dataPath.
        List<Intent> out = new ArrayList<>();
        for (Intent intent : modeBroadcasts()) {
            if (intent.hasExtra("dataPath")) {
                out.add(intent);
            }
        }
        return out;
    }

    private List<Intent> modeBroadcasts() {
        List<Intent> out = new ArrayList<>();
        // getBroadcastIntents holds every broadcast since the last clearBroadcastIntents, across
        // all requests started so far in the test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (MODE.equals(intent.getAction())) {
                out.add(intent);
            }
        }
        return out;
    }
}
