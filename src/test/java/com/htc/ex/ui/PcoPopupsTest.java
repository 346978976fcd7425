/*
 * Tests start each telecomm popup activity under Robolectric with the REQUEST action and optional
 * extras, then check the dialog or toast it shows and what each answer does. The static helpers
 * form the usual sequence: start builds and runs the activity, shown asserts the latest dialog's
 * texts, and click presses a button. Outcomes are read from the application shadow's queues of
 * started services and activities, and from whether the activity is finishing. Within one test,
 * getNextStartedService and getNextStartedActivity remove the entry they return, so each later
 * check sees only what was queued after it.
 */
package com.htc.ex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import com.htc.ex.TelecommService;
import com.htc.telecomm.parcel.ActiveParcel;

import com.google.common.collect.Multimap;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The telecomm popups, started as the phone process starts them: the command's action and extras. */
@RunWith(RobolectricTestRunner.class)
public class PcoPopupsTest {

    /**
     * Copies the extras into the intent only when a bundle is given; a null bundle leaves the
     * intent with no extras, which the cancelable popup test uses to check the activity closes by
     * itself. setup runs the activity through create, start and resume, and idling the main looper
     * lets any posted dialog show or finish run before the caller asserts.
     */
    static <T extends Activity> ActivityController<T> start(Class<T> cls, Bundle extras) {
        Intent intent = new Intent("com.htc.telecomm.intent.REQUEST");
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Asserts that the most recent dialog is a showing AlertDialog with the given texts. A null
     * title or negative skips that check, for dialogs whose title is not checked or that have one
     * button. The message and positive texts are always compared, so the dialog must have a
     * message view and a positive button, or the cast or getText call throws.
     */
    static AlertDialog shown(String title, String message, String positive, String negative) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        if (title != null) {
            assertEquals(title, shadowOf(dialog).getTitle().toString());
        }
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(positive, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        if (negative != null) {
            assertEquals(negative, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        }
        return dialog;
    }

    /**
     * performClick runs the button's listener; idling the main looper afterward lets work the
     * listener posts, such as a finish or a service start, complete before the caller asserts.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activateSendsActiveParcelToTelecommService() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<DataPostpaidPcoOffActivateDialog> c = start(DataPostpaidPcoOffActivateDialog.class, null);
        AlertDialog dialog = shown("Ready to activate",
                "Your mobile service is ready. Activate it now to start using mobile data.", "Activate", "Don't activate");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Taking the queued start here empties the queue, so the later assertNull proves the
        // negative button started nothing new.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(TelecommService.class.getName(), sent.getComponent().getClassName());
        // The service intent names the request class as the first entry of the RequestClass string
        // array.
        assertEquals(ActiveParcel.class.getName(), sent.getStringArrayExtra("RequestClass")[0]);
        assertTrue(c.get().isFinishing());

        // A second instance covers the negative path; ShadowDialog.getLatestDialog now returns
        // this instance's dialog, not the first.
        ActivityController<DataPostpaidPcoOffActivateDialog> no = start(DataPostpaidPcoOffActivateDialog.class, null);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(no.get().isFinishing());
    }

    @Test
    public void postpaidOffShowsAddServiceAndOkCloses() {
        ActivityController<DataPostpaidPcoOffDialog> c = start(DataPostpaidPcoOffDialog.class, null);
        AlertDialog dialog = shown("Add mobile service", "Mobile data is off because this line has no data plan yet."
                + " Add mobile service to your account to use mobile data.", "OK", null);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void prepaidYesOpensPortalAndNotNowCloses() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<DataPrepaidPcoOffDialog> c = start(DataPrepaidPcoOffDialog.class, null);
        AlertDialog dialog = shown("Add mobile service", "Mobile data is off because your prepaid balance has run out."
                + " Open the prepaid portal to add service?", "Yes", "Not now");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Only the started activity's action is checked, not a target component.
        assertEquals("com.htc.setupwizard.VZW_PREPAID_PORTAL", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(c.get().isFinishing());

        ActivityController<DataPrepaidPcoOffDialog> no = start(DataPrepaidPcoOffDialog.class, null);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(no.get().isFinishing());
    }

    @Test
    public void popupShowsItsTextAndCancelCloses() {
        Bundle extras = new Bundle();
        extras.putString("Popup", "Mobile data is not available");
        ActivityController<CancelablePopupDialog> c = start(CancelablePopupDialog.class, extras);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mobile data is not available", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The popup stays open after it shows; only the cancel below makes the activity finish.
        assertFalse(c.get().isFinishing());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());

        // With no Popup extra the activity finishes at once, without any dialog being cancelled.
        assertTrue(start(CancelablePopupDialog.class, null).get().isFinishing());
    }

    @Test
    public void toastShowsUntilFinishCommand() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        extras.putString("Toast", "Activating mobile service");
        ActivityController<CancelableToast> c = start(CancelableToast.class, extras);
        assertTrue(toastShown());
        assertFalse(c.get().isFinishing());

        // the phone process answers the create report's messenger with the finish command
        List<Intent> reports = shadowOf(app).getBroadcastIntents();
        // The messenger is taken from the last broadcast sent, which the test treats as the
        // toast's create report. A message whose obj is a bundle with ACTIVITY_METHOD set to
        // finish should make the toast activity finish.
        Messenger messenger = reports.get(reports.size() - 1).getParcelableExtra("Messenger");
        Bundle finish = new Bundle();
        finish.putString("ACTIVITY_METHOD", "finish");
        Message m = Message.obtain();
        m.obj = finish;
        try {
            // Messenger.send declares RemoteException; it is rethrown as an AssertionError so the
            // test fails with the cause attached.
            messenger.send(m);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
    }

    /**
     * Whether the toast's view is in the window manager. Robolectric's Toast.makeText gives a toast
     * with no view, so on this host the toast window is the one view added as null.
     */
    static boolean toastShown() {
        try {
            // The views field is private and static in ShadowWindowManagerImpl, so it is read by
            // reflection with a null receiver; a renamed or missing field surfaces as an
            // AssertionError.
            Field views = ShadowWindowManagerImpl.class.getDeclaredField("views");
            views.setAccessible(true);
            return ((Multimap<?, ?>) views.get(null)).values().contains(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
