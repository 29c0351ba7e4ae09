/*
 * Tests the EASPolicyController singleton. Before each test its static instance is cleared by
 * reflection; accounts are then inserted through the content resolver and policies saved. The
 * checks cover the stored per-account policy item rows, the broadcast carrying the merged,
 * stricter values, how a new controller reloads policies from storage, and that getPolicyValue
 * reports values only while a device admin is active.
 */
package com.android.exchange.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EASPolicy;
import com.android.emailcommon.provider.PolicyItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EASPolicyControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetController() throws Exception {
        // Clearing the private static field makes the next getInstance build a new controller, so
        // loaded policies don't carry over between tests and a reload from storage can be
        // observed.
        Field instance = EASPolicyController.class.getDeclaredField("Instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private long account(String address) {
        Account account = new Account();
        account.mEmailAddress = address;
        // The new account's row id is the last path segment of the returned Uri.
        Uri uri = context.getContentResolver().insert(Account.CONTENT_URI, account.toContentValues());
        return Long.parseLong(uri.getLastPathSegment());
    }

    private EASPolicy policy(int minLength, boolean camera) {
        EASPolicy policy = new EASPolicy();
        policy.mMinDevicePasswordLength = minLength;
        policy.mAllowCamera = camera;
        return policy;
    }

    /** The account's stored items: key to row id and value. */
    private HashMap<String, String[]> rows(long accountId) {
        HashMap<String, String[]> rows = new HashMap<String, String[]>();
        Cursor c = context.getContentResolver().query(PolicyItem.CONTENT_URI,
                PolicyItem.CONTENT_PROJECTION, "accountId=?",
                new String[] { String.valueOf(accountId) }, null);
        while (c.moveToNext()) {
            // Uses the projection positions the javadoc describes: key at 1, row id at 0, value at
            // 2.
            rows.put(c.getString(1), new String[] { c.getString(0), c.getString(2) });
        }
        c.close();
        return rows;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Returns only the most recent broadcast, after checking its action is the policy
        // broadcast.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.android.exchange.policy.broadcast", intent.getAction());
        return intent;
    }

    @Test
    public void saveInsertsEveryItemThenUpdatesOnlyChangedOnes() {
        long id = account("a@example.com");
        EASPolicyController controller = EASPolicyController.getInstance(context);
        controller.SaveOrUpdatePolicy(id, policy(4, true));
        HashMap<String, String[]> inserted = rows(id);
        // The first save writes one row per policy key, 42 in all, including fields left at their
        // defaults.
        assertEquals(42, inserted.size());
        assertEquals("4", inserted.get(EASPolicy.MIN_DEVICE_PASSWORD_LENGTH)[1]);
        assertEquals("1", inserted.get(EASPolicy.ALLOW_CAMERA)[1]);
        // The signed SMIME algorithm, left unset, is stored as "-1".
        assertEquals("-1", inserted.get(EASPolicy.REQUIRE_SIGNED_SMIME_ALGORITHM)[1]);

        // an unchanged item is not written again, so this row keeps its marker
        ContentValues marker = new ContentValues();
        marker.put("value", "marker");
        // Item rows are addressed by key, underscore and account id rather than by row id.
        context.getContentResolver().update(Uri.parse(PolicyItem.CONTENT_URI + "/"
                + EASPolicy.ALLOW_WIFI + "_" + id), marker, null, null);

        controller.SaveOrUpdatePolicy(id, policy(8, false));
        HashMap<String, String[]> updated = rows(id);
        assertEquals(42, updated.size());
        assertEquals("8", updated.get(EASPolicy.MIN_DEVICE_PASSWORD_LENGTH)[1]);
        assertEquals("0", updated.get(EASPolicy.ALLOW_CAMERA)[1]);
        // The marker survives because the wifi value is the same in both policies, so that row was
        // not written again.
        assertEquals("marker", updated.get(EASPolicy.ALLOW_WIFI)[1]);
        // A changed item is updated in place and keeps its row id.
        assertEquals(inserted.get(EASPolicy.ALLOW_CAMERA)[0], updated.get(EASPolicy.ALLOW_CAMERA)[0]);

        Intent intent = lastBroadcast();
        assertEquals(8, intent.getIntExtra(EASPolicy.MIN_DEVICE_PASSWORD_LENGTH, 0));
        assertFalse(intent.getBooleanExtra(EASPolicy.ALLOW_CAMERA, true));
        // An unchanged key such as ALLOW_WIFI is left out of the broadcast.
        assertFalse(intent.hasExtra(EASPolicy.ALLOW_WIFI));
    }

    @Test
    public void freshControllerLoadsKnownAccountsAndMergesStricter() {
        long first = account("a@example.com");
        long second = account("b@example.com");
        EASPolicyController.getInstance(context).SaveOrUpdatePolicy(first, policy(4, true));
        EASPolicyController.getInstance(context).SaveOrUpdatePolicy(second, policy(6, false));
        EASPolicy orphan = policy(12, true);
        // An id with no account row: the policy is saved, but a new controller is expected not to
        // load it.
        EASPolicyController.getInstance(context).SaveOrUpdatePolicy(second + 7, orphan);

        forgetControllerQuietly();
        EASPolicyController fresh = EASPolicyController.getInstance(context);
        // each account keeps its own policy; the merge is a copy
        assertEquals(first, fresh.getAccountPolicy(first).AccountId);
        assertEquals(4, fresh.getAccountPolicy(first).mMinDevicePasswordLength);
        // Wifi, left at its default when saved, reloads as true.
        assertTrue(fresh.getAccountPolicy(second).mAllowWifi);
        assertEquals(6, fresh.getAccountPolicy(second).mMinDevicePasswordLength);
        assertNull(fresh.getAccountPolicy(second + 7));
        // The merge takes the larger minimum length, 6 over 4, and allows the camera only if every
        // account does, so true and false give false.
        assertEquals(6, fresh.getPolicy().mMinDevicePasswordLength);
        assertFalse(fresh.getPolicy().mAllowCamera);
        assertTrue(fresh.getPolicy().mAllowWifi);
    }

    @Test
    public void mergeBroadcastsChangesAndLeavesEachAccountItsOwnPolicy() {
        long ann = account("ann@example.com");
        long bo = account("bo@example.com");
        EASPolicyController controller = EASPolicyController.getInstance(context);
        EASPolicy annPolicy = policy(4, true);
        annPolicy.mDevicePasswordHistory = 2;
        annPolicy.mMaxInactivityTimeDeviceLock = 600;
        controller.SaveOrUpdatePolicy(ann, annPolicy);
        EASPolicy boPolicy = policy(9, false);
        boPolicy.mDevicePasswordHistory = 5;
        boPolicy.mMaxInactivityTimeDeviceLock = 300;
        controller.SaveOrUpdatePolicy(bo, boPolicy);
        // After the second save the broadcast holds the merge of both accounts: length 9, camera
        // off.
        Intent intent = lastBroadcast();
        assertEquals(9, intent.getIntExtra(EASPolicy.MIN_DEVICE_PASSWORD_LENGTH, 0));
        assertFalse(intent.getBooleanExtra(EASPolicy.ALLOW_CAMERA, true));
        // the longer history and the shorter lock time are the stricter ones
        assertEquals(5, intent.getIntExtra(EASPolicy.DEVICE_PASSWORD_HISTORY, 0));
        assertEquals(300, intent.getIntExtra(EASPolicy.MAX_INACTIVITY_TIME_DEVICE_LOCK, 0));
        // Merging doesn't change the first account's own policy: it keeps length 4 and camera
        // allowed.
        assertEquals(4, controller.getAccountPolicy(ann).mMinDevicePasswordLength);
        assertTrue(controller.getAccountPolicy(ann).mAllowCamera);

        controller.SaveOrUpdatePolicy(ann, policy(9, false));
        controller.reloadPolicy();
        // After saving new values and calling reloadPolicy, the account returns the values just
        // saved.
        assertEquals(9, controller.getAccountPolicy(ann).mMinDevicePasswordLength);
        assertFalse(controller.getAccountPolicy(ann).mAllowCamera);
    }

    /**
     * Wraps the checked reflection exceptions so callers need no throws clause.
     */
    private void forgetControllerQuietly() {
        try {
            forgetController();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void unsignedInstallExtrasTravelTogether() {
        long id = account("a@example.com");
        EASPolicyController controller = EASPolicyController.getInstance(context);
        // Saving the default policy first means the next save changes only the unsigned
        // applications flag.
        controller.SaveOrUpdatePolicy(id, new EASPolicy());
        EASPolicy noApps = new EASPolicy();
        noApps.mAllowUnsignedApplications = false;
        controller.SaveOrUpdatePolicy(id, noApps);
        Intent intent = lastBroadcast();
        assertFalse(intent.getBooleanExtra(EASPolicy.ALLOW_UNSIGNED_APPLICATIONS, true));
        // Turning off unsigned applications also puts the unsigned installation packages extra, as
        // true, into the broadcast, though that field didn't change.
        assertTrue(intent.getBooleanExtra(EASPolicy.ALLOW_UNSIGNED_INSTALLATION_PACKAGES, false));
    }

    @Test
    public void policyValueNeedsActiveAdmin() {
        long id = account("a@example.com");
        EASPolicyController controller = EASPolicyController.getInstance(context);
        controller.SaveOrUpdatePolicy(id, policy(9, true));
        // With no active device admin getPolicyValue returns 0, even though the saved minimum
        // length is 9.
        assertEquals(0, controller.getPolicyValue(EASPolicy.MIN_DEVICE_PASSWORD_LENGTH));

        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Any component registered as active admin in the shadow is enough for values to be
        // reported.
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, "Admin"));
        assertEquals(9, controller.getPolicyValue(EASPolicy.MIN_DEVICE_PASSWORD_LENGTH));
        // Boolean keys come back as Boolean values.
        assertEquals(true, controller.getPolicyValue(EASPolicy.ALLOW_CAMERA));
        assertEquals(9, controller.getAccountPolicy(id).mMinDevicePasswordLength);
        // An account id with no saved policy gives null.
        assertNull(controller.getAccountPolicy(id + 1));
    }
}
