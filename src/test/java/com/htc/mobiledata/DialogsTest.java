/*
 * Tests call each dialog class's static show method, or a dialog chosen by a factory from
 * configuration, then run the activity that call started and inspect the AlertDialog it shows. The
 * private helpers split the flow. shown takes the next started activity intent, checks it is
 * declared, builds that activity and returns its dialog. click presses a button and drains the
 * main looper. answer takes the next started service intent and checks its target and event number
 * before returning the detail bundle. The htc.config.file system property is cleared after each
 * test so no configuration carries into the next one.
 */
package com.htc.mobiledata;

import static com.htc.mobiledata.TestHost.checkBox;
import static com.htc.mobiledata.TestHost.configure;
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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.mobiledata.dialog.BlockDataConfirmUi;
import com.htc.mobiledata.dialog.DataErrorNotificationDialog;
import com.htc.mobiledata.dialog.MobileOnOffDialog;
import com.htc.mobiledata.dialog.RoamingChargeWarningDialog;
import com.htc.mobiledata.dialog.RoamingWarningDialog;
import com.htc.mobiledata.dialog.SrLteDialog;
import com.htc.mobiledata.dialog.TelcelClearCodeWarningDialog;
import com.htc.mobiledata.dialog.bootwarning.BootWarningDialogFactory;
import com.htc.mobiledata.dialog.roamingwarning.RoamingWarningDialogFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The warning dialogs as the service opens them: each shows its text and buttons, and a button
 * sends its answer as the REQUEST started for MobileDataService.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * The Robolectric application, whose shadow records the activities and services started by the
     * code under test.
     */
    Application app;
    /**
     * Holds the activity built by the latest shown call and is replaced on each call, so
     * isFinishing checks refer to the most recent dialog.
     */
    ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void clearConfig() {
        System.clearProperty("htc.config.file");
    }

    /** Runs the dialog activity the last show call started and returns the dialog it shows. */
    private AlertDialog shown() throws Exception {
        Intent start = shadowOf(app).getNextStartedActivity();
        assertNotNull("no dialog started", start);
        // The class named by the intent's component is loaded and narrowed to Activity; asSubclass
        // throws ClassCastException if the started component is not an activity.
        Class<? extends Activity> type = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        // resolveActivity returns null unless the activity is declared in the manifest, so a
        // dialog activity left out of it fails here with a clear message.
        assertNotNull("not declared", app.getPackageManager().resolveActivity(start, 0));
        controller = Robolectric.buildActivity(type, start).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast assumes the latest dialog is an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Reads the button's label before clicking, so a caller can check the label and press the
     * button in one step.
     */
    private static String click(AlertDialog dialog, int which) {
        String text = dialog.getButton(which).getText().toString();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /**
     * Removes the next started service intent and checks that it targets MobileDataService with
     * the expected event extra, which reads as 0 when missing. Returns the detail bundle, or an
     * empty bundle when none was sent, so callers can read values with defaults. For example,
     * answer(12) after pressing No returns a detail whose result is false.
     */
    private Bundle answer(int event) {
        Intent request = shadowOf(app).getNextStartedService();
        assertNotNull("event " + event, request);
        assertEquals("com.htc.mobiledata.MobileDataService", request.getComponent().getClassName());
        assertEquals(event, request.getIntExtra("event", 0));
        Bundle detail = request.getParcelableExtra("detail");
        return detail == null ? new Bundle() : detail;
    }

    @Test
    public void blockDataAnswersWithItsSequenceAndDontShow() throws Exception {
        // The second argument comes back below as the brief extra of the answer.
        assertTrue(BlockDataConfirmUi.showBlockDataDialog(app, "7", null));
        AlertDialog dialog = shown();
        assertEquals("Notification", title(dialog));
        assertEquals("No Wi-Fi network is available. Use mobile data instead?", message(dialog));
        CheckBox dontShow = checkBox(shadowOf(dialog).getView());
        assertEquals("Do not show this again", dontShow.getText().toString());
        // Ticking the box before pressing Yes makes the answer carry dontShow true.
        dontShow.performClick();
        assertEquals("Yes", click(dialog, DialogInterface.BUTTON_POSITIVE));
        // Reads the request directly rather than through answer, because the brief string extra is
        // also checked.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(12, request.getIntExtra("event", 0));
        assertEquals("7", request.getStringExtra("brief"));
        Bundle detail = request.getParcelableExtra("detail");
        assertTrue(detail.getBoolean("result"));
        assertTrue(detail.getBoolean("dontShow"));
        assertTrue(controller.get().isFinishing());

        assertTrue(BlockDataConfirmUi.showBlockDataDialog(app, "8", null));
        AlertDialog next = shown();
        assertEquals("No", click(next, DialogInterface.BUTTON_NEGATIVE));
        Bundle refused = answer(12);
        // Reading with a default of true proves result was sent as false rather than left out.
        assertFalse(refused.getBoolean("result", true));
        assertFalse("untouched box sends nothing", refused.containsKey("dontShow"));
    }

    @Test
    public void dataErrorAndMipErrorMessages() throws Exception {
        assertTrue(DataErrorNotificationDialog.showErrorMessage(app, "Data error 33"));
        AlertDialog error = shown();
        assertEquals("Warning", title(error));
        assertEquals("Data error 33", message(error));
        assertEquals("OK", click(error, DialogInterface.BUTTON_POSITIVE));
        // Only confirms that OK starts the service with event 5; the detail is not checked.
        answer(5);

        assertTrue(DataErrorNotificationDialog.showMipError(app, 67, "bad password"));
        AlertDialog mip = shown();
        assertEquals("Mobile IP error", title(mip));
        assertEquals("Mobile IP error code 67: bad password", message(mip));
        assertEquals("Dismiss", click(mip, DialogInterface.BUTTON_POSITIVE));
        // Dismiss on the mobile IP error starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mobileOnOffRoamingVolteAndAppRequests() throws Exception {
        // The 2 comes back in the answer as roamingSetting.
        assertTrue(MobileOnOffDialog.showRoamingDialog(app, 0, 2));
        AlertDialog roaming = shown();
        assertEquals("Data roaming", title(roaming));
        assertEquals("Turning on data roaming may cause significant roaming charges.", message(roaming));
        click(roaming, DialogInterface.BUTTON_POSITIVE);
        Bundle on = answer(22);
        assertTrue(on.getBoolean("result"));
        assertEquals(2, on.getInt("roamingSetting"));

        assertTrue(MobileOnOffDialog.showVolteDialog(app, true));
        AlertDialog volte = shown();
        assertEquals("Turning off mobile data stops data services and Advanced Calling.", message(volte));
        click(volte, DialogInterface.BUTTON_POSITIVE);
        // The default of true shows the positive button on this dialog sends result false under
        // event 22.
        assertFalse(answer(22).getBoolean("result", true));

        assertTrue(MobileOnOffDialog.showAppBlockedDialog(app, "com.example.app"));
        AlertDialog blocked = shown();
        assertEquals("com.example.app wants to turn on mobile data.", message(blocked));
        assertEquals("Allow", click(blocked, DialogInterface.BUTTON_POSITIVE));
        answer(21);
    }

    @Test
    public void roamingWarningAndNoticeSendTheRoamingFlags() throws Exception {
        // The answer echoes these arguments: phoneType 2, internationalRoaming true,
        // nationalRoaming false and slot 1.
        assertTrue(RoamingWarningDialog.showRoamingWarning(app, 2, true, false, 1L));
        AlertDialog warning = shown();
        assertEquals("Roaming warning", title(warning));
        click(warning, DialogInterface.BUTTON_POSITIVE);
        Bundle answer = answer(23);
        assertTrue(answer.getBoolean("result"));
        assertTrue(answer.getBoolean("internationalRoaming"));
        // The default of true proves nationalRoaming was sent as false rather than left out.
        assertFalse(answer.getBoolean("nationalRoaming", true));
        assertEquals(2, answer.getInt("phoneType"));
        assertEquals(1L, answer.getLong("slot"));

        // The notice answers under the same event 23 as the warning, with result true after OK.
        assertTrue(RoamingWarningDialog.showRoamingNotice(app, 1, true, null, null));
        AlertDialog notice = shown();
        assertEquals("OK", click(notice, DialogInterface.BUTTON_POSITIVE));
        assertTrue(answer(23).getBoolean("result"));
    }

    @Test
    public void informationDialogsOnlyClose() throws Exception {
        assertTrue(RoamingChargeWarningDialog.showRoamingChargeWarning(app));
        AlertDialog charge = shown();
        assertEquals("Data roaming is on. Roaming charges may apply.", message(charge));
        click(charge, DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());

        assertTrue(SrLteDialog.showSrLteDialog(app));
        AlertDialog srlte = shown();
        // The SrLte dialog is left unclicked; the next shown call builds a new activity and
        // replaces controller.
        assertEquals("Mobile data is paused during a voice call on this network.", message(srlte));

        assertTrue(TelcelClearCodeWarningDialog.showErrorDialog(app, 29));
        // The code passed in ends the message between dashes, and codes 29 and 33 give different
        // causes.
        assertEquals("Mobile data could not connect: authentication failed. -29-", message(shown()));
        assertTrue(TelcelClearCodeWarningDialog.showErrorDialog(app, 33));
        AlertDialog noSubscription = shown();
        assertEquals("Mobile data could not connect: no data subscription. -33-", message(noSubscription));
        click(noSubscription, DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        // None of these information dialogs started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootWarningFollowsTheCarrierType() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("dataOn", false);
        params.put("dontShowAgain", false);
        // With no configuration the factory returns no dialog at all.
        assertNull("no type, no generic feature", new BootWarningDialogFactory().create());

        configure("HtcMobileData.BootUpWarningDialogType=1\n");
        // dontShowAgain is false here, so a dialog is started; the same params with it set to true
        // start nothing at the end of this test.
        new BootWarningDialogFactory().create().showIfNeeded(app, params);
        AlertDialog vzw = shown();
        assertEquals("Mobile data is off", title(vzw));

        configure("phone.featureDataWaringBootUp=true\n");
        new BootWarningDialogFactory().create().showIfNeeded(app, params);
        AlertDialog generic = shown();
        assertEquals("Warning", title(generic));
        assertEquals("Mobile data is on. Data charges may apply. See data plans for rates.", message(generic));
        checkBox(shadowOf(generic).getView()).performClick();
        click(generic, DialogInterface.BUTTON_POSITIVE);
        // The box ticked before OK is sent back as dontShow true under event 19.
        assertTrue("don't show again is kept", answer(19).getBoolean("dontShow"));

        params.put("dontShowAgain", true);
        new BootWarningDialogFactory().create().showIfNeeded(app, params);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void roamingAreaChangeFollowsTheCarrierType() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("dataOn", true);
        params.put("roamingOn", false);
        params.put("roamingOption", 1);
        // Without configuration the factory returns no dialog.
        assertNull(new RoamingWarningDialogFactory().createDialog());

        configure("HtcMobileData.RoamingAreaChangeWarningType=5\n");
        assertTrue(new RoamingWarningDialogFactory().createDialog().show(app, params));
        AlertDialog ct = shown();
        assertEquals("You are roaming. Data roaming charges may apply.", message(ct));

        configure("HtcMobileData.RoamingAreaChangeWarningType=3\n");
        assertTrue(new RoamingWarningDialogFactory().createDialog().show(app, params));
        AlertDialog tmous = shown();
        assertEquals("You are roaming. Turn on data roaming?", message(tmous));
        assertEquals("Yes", click(tmous, DialogInterface.BUTTON_POSITIVE));
        // Pressing Yes answers under event 23 with internationalRoaming true.
        assertTrue(answer(23).getBoolean("internationalRoaming"));

        configure("phone.featureGlobalRoamingOptions=true\n");
        assertTrue(new RoamingWarningDialogFactory().createDialog().show(app, params));
        AlertDialog vzw = shown();
        assertEquals("Data roaming", title(vzw));
        // This dialog's custom view is a panel whose first child holds the message and whose third
        // child is the list of roaming options.
        ViewGroup panel = (ViewGroup) shadowOf(vzw).getView();
        assertEquals("You are outside your home network. Roaming charges may apply. Choose how to use data roaming.",
                ((TextView) panel.getChildAt(0)).getText().toString());
        ListView options = (ListView) panel.getChildAt(2);
        // The checked position starts at 1, matching roamingOption 1 in params.
        assertEquals(1, options.getCheckedItemPosition());
        shadowOf(options).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping position 1 answers under event 27 with result 2, so the value sent differs from
        // the list position.
        assertEquals(2, answer(27).getInt("result"));
    }
}
