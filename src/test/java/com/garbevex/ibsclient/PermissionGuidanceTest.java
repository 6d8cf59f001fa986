/*
 * Checks that the permission helper that PermissionHelperFactory builds for a manufacturer walks
 * its guidance steps in a fixed order. onMaker overwrites the static Build.MANUFACTURER, builds a
 * plain Activity and then asks the factory for a helper, so the factory sees the chosen name. Each
 * requestPermission call is then checked through the latest dialog and the intent its settings
 * button starts. Between calls the test changes power-save and notification state on the shadows,
 * which changes which step is the first open one.
 */
package com.garbevex.ibsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.garbevex.ibsclient.permission.AbsPermission;
import com.garbevex.ibsclient.permission.PermissionHelperFactory;
import com.garbevex.ibsclient.permission.RequestPermissionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Vendor guidance: each call asks for the first open step, through its own prompt. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGuidanceTest {
    /**
     * Set by onMaker; asks reads the activities this Activity starts.
     */
    private Activity activity;
    private AbsPermission helper;

    /** One call: the prompt shown has this title, and its button opens this screen. */
    private void asks(String title, String action) {
        helper.requestPermission();
        // The cast fails the test if the latest dialog is not the guidance prompt.
        RequestPermissionDialog dialog = (RequestPermissionDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, dialog.mTitleView.getText().toString());
        // getNextStartedActivity removes the intent from the queue, so the next asks call sees
        // only the intent its own click started.
        dialog.mSettingsView.performClick();
        assertEquals(action, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Read when the test instance is built, before any onMaker call, so restoreMaker can put back
     * the real value.
     */
    private final String maker = Build.MANUFACTURER;

    private void onMaker(String name) {
        // Must come before the factory call, which chooses the helper by this name.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", name);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = PermissionHelperFactory.createPermissionHelper(activity);
    }

    @After
    public void restoreMaker() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
    }

    @Test
    public void xiaomiWithNothingDoneAsksEachStepInTurn() {
        onMaker("Xiaomi");
        PowerManager power = activity.getSystemService(PowerManager.class);
        NotificationManager notices = activity.getSystemService(NotificationManager.class);
        // Power save on and notifications off keep those two steps open for the first calls.
        shadowOf(power).setIsPowerSaveMode(true);
        shadowOf(notices).setNotificationsEnabled(false);

        asks("请设置自启动", "miui.intent.action.OP_AUTO_START");
        asks("省电模式设置", Settings.ACTION_SETTINGS);
        // With power save off, the next call moves past that step to the battery whitelist.
        shadowOf(power).setIsPowerSaveMode(false);
        asks("请设置电池优化白名单", Intent.ACTION_MAIN);
        asks("请允许通知", Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // With every setting done, the final call has no step left to ask for.
        shadowOf(notices).setNotificationsEnabled(true);
        helper.requestPermission();
        // No dialog is left open: in particular no empty one that nothing can close.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void huaweiAsksForAutoStartThroughItsOwnScreen() {
        onMaker("HUAWEI");
        asks("请设置自启动", "huawei.intent.action.HSM_BOOTAPP_MANAGER");
    }
}
