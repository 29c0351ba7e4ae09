/*
 * Keeps the device policy for Exchange accounts. It loads each account's stored policy rows,
 * merges them into one effective policy that takes the stricter setting wherever two accounts
 * differ, writes per-account changes back to the email provider and broadcasts which settings
 * changed. On construction, initPolicyProcess fills mAccountPolicys (account id to policy) and
 * produces the effective policy kept in mPolicy. SaveOrUpdatePolicy and reloadPolicy rebuild the
 * effective policy and pass it to invokePolicyChangeEvent. That method calls ComparePolicy, which
 * builds the change intent and also replaces mPolicy. All changes to mAccountPolicys and mPolicy
 * happen while holding the mAccountPolicys monitor.
 */
package com.android.exchange.provider;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EASPolicy;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.PolicyItem;
import com.android.exchange.Exchange;
import com.android.exchange.SecurityPolicyDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Singleton shared through the two getInstance overloads. mAccountPolicys serves as both the
 * per-account cache and the lock for every read-modify-write of the cache and of mPolicy.
 * getPolicy and the getAccountPolicyItem helpers read mPolicy without that lock.
 */
public class EASPolicyController {
    /**
     * Created by whichever getInstance overload runs first. After that, both overloads return this
     * same object, and the context passed to the later call is ignored.
     */
    private static EASPolicyController Instance = null;

    /**
     * The merged effective policy. It is set directly during construction and later only inside
     * ComparePolicy. It is never null after construction, because initPolicyProcess always returns
     * a policy.
     */
    private EASPolicy mPolicy = null;
    
    /**
     * Maps an account id to that account's own policy object. The map's monitor also guards
     * mPolicy updates, so it must exist before initPolicy runs.
     */
    private HashMap<Long, EASPolicy> mAccountPolicys = null;
    
    /**
     * Action string of every broadcast sent by invokePolicyChangeEvent, whether or not the intent
     * carries changed settings.
     */
    final String BROADCAST = "com.android.exchange.policy.broadcast";
    
    /**
     * Non-null only while the context constructor runs. Every method that needs a context falls
     * back to Exchange.getEASApplicationContext() when this is null.
     */
    private Context mContext = null;
    
    /**
     * With no context given, every provider query during loading goes through the application
     * context from Exchange.
     */
    private EASPolicyController(){
        // Must be created before initPolicy, which locks on this map and clears it.
        mAccountPolicys = new HashMap<Long, EASPolicy>();
        initPolicy();
    }
    
    /**
     * Uses the caller's context only for the first load of accounts and policy rows.
     */
    private EASPolicyController(Context context){
        mContext = context;
        mAccountPolicys = new HashMap<Long, EASPolicy>();
        initPolicy();
        // Once the context is cleared, the instance keeps no reference to the caller's context.
        // From then on every method resolves the application context instead.
        mContext = null;
    }
    
    /**
     * Unlike reloadPolicy, this stores the loaded policy straight into mPolicy and sends no
     * broadcast. The first load therefore has no earlier policy to compare against.
     */
    private void initPolicy(){
        synchronized (mAccountPolicys) {
            mPolicy = initPolicyProcess();
        }
    }
    
    
    /**
     * Rebuilds mAccountPolicys from the PolicyItem table and returns the effective policy. It
     * returns a default EASPolicy when no known account has rows, the single account's own object
     * when exactly one does, and a merged copy otherwise. Rows whose account id is missing from
     * the Account table are skipped, so orphaned rows never reach the cache.
     */
    private EASPolicy initPolicyProcess() {
        // Clearing first drops accounts that were in the cache but no longer have rows.
        mAccountPolicys.clear();

        // Default returned when no row belongs to a known account.
        EASPolicy Policy = new EASPolicy();

        Context context = mContext;
        if (context == null) {
            context = Exchange.getEASApplicationContext();
        }

        // Sorting by account keeps each account's rows contiguous. The loop below starts a new
        // policy only when the id changes, so unsorted rows would create a second policy for the
        // same account and overwrite the first in the map.
        String orderBy = "accountId";
        Cursor cursor = null;
        ArrayList<EASPolicy> policys = new ArrayList<EASPolicy>();

        // An account id of 0 equals this starting value, so rows carrying it never open a policy
        // of their own.
        long currentAccountId = 0;
        EASPolicy policy = null;
        // Used only as a set of existing account ids; its values are all null.
        HashMap<Long, String> accountTab = getAllAccount();

        try {
            cursor = context.getContentResolver().query(PolicyItem.CONTENT_URI,
                    PolicyItem.CONTENT_PROJECTION, null, null, orderBy);
            while (cursor.moveToNext()) {
                // columns: 1 = key, 2 = value, 3 = account id
                String key = cursor.getString(1);
                String value = cursor.getString(2);
                long accountId = cursor.getLong(3);

                // Example: rows (5,k1), (5,k2), (9,k1), where account 5 exists and 9 does not. The
                // first row opens the policy for 5, and the second fills it. The third row
                // switches the current id to 9, and no policy is created for it.
                if (accountId != currentAccountId) {
                    currentAccountId = accountId;
                    if (accountTab.containsKey(currentAccountId)) {
                        policy = new EASPolicy();
                        policy.AccountId = currentAccountId;
                        policys.add(policy);
                        mAccountPolicys.put(currentAccountId, policy);
                    }
                }

                // This repeats the membership test, so rows of an unknown account are dropped.
                // Without the check they would be written into the previous account's policy,
                // which the variable still references.
                if (accountTab.containsKey(currentAccountId)) {
                    policy.fillPolicyData(key, value);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // With several accounts the merged result is a new policy; each account's map entry stays
        // its own.
        if(policys.size() > 1){
            Policy = rebuildePolicys(policys);
        }else if(policys.size() == 1){
            // With one account, the effective policy is the same object as its map entry, not a
            // copy.
            Policy = policys.get(0);
        }

        // Never null: it is either the default, the single account's policy, or a merged clone of
        // a non-empty list.
        return Policy;
    }
    
    /**
     * Only the call that creates the instance uses its context argument.
     */
    public static synchronized EASPolicyController getInstance(Context context) {
        if (Instance == null) {
            Instance = new EASPolicyController(context);
        }
        return Instance;
    }
    
    /**
     * Creates the instance with no context when it does not exist yet. Loading then uses the
     * application context.
     */
    public static synchronized EASPolicyController getInstance() {
        if (Instance == null) {
            Instance = new EASPolicyController();
        }
        return Instance;
    }
    
    /**
     * Re-reads the database under the lock and broadcasts the difference from the current mPolicy.
     * It passes account id 0, so the broadcast never gets the new-account marker. mPolicy is
     * replaced inside ComparePolicy, not here.
     */
    public void reloadPolicy(){
        synchronized (mAccountPolicys) {
            EASPolicy Policy = initPolicyProcess();
            invokePolicyChangeEvent(0, Policy);
        }        
    }
    
    /**
     * Returns the live effective policy without locking. Callers can see it swapped out by a
     * concurrent save or reload.
     */
    public EASPolicy getPolicy(){        
        return mPolicy;
    }
    
    /**
     * Stores one account's policy and republishes the effective policy. For a cached account, only
     * the changed items are written to the database; for an uncached account, every item is
     * inserted. Either way, the map then holds the caller's object, and a broadcast follows.
     */
    public void SaveOrUpdatePolicy(long AccountId, EASPolicy policy){
        EASPolicy Policy = null;
        synchronized (mAccountPolicys) { 
            // Whether the account is cached decides update versus insert. An account whose rows
            // exist in the database but not in the cache takes the insert path.
            if(mAccountPolicys.containsKey(AccountId)){
                EASPolicy oldPolicy = mAccountPolicys.get(AccountId);
                // Called before put, so the cached policy is still the old value to compare
                // against.
                updatePolicyToDB(AccountId, policy, oldPolicy);
                // The map now references the caller's object, so later changes the caller makes to
                // it show up in the cache.
                mAccountPolicys.put(AccountId, policy);
            }else{
                insertPolicyToDB(AccountId, policy);
                mAccountPolicys.put(AccountId, policy);
            }
            
            // The map cannot be empty right after a put, so one of these two branches always
            // assigns Policy.
            if (mAccountPolicys.size() == 1) {
                Policy = mAccountPolicys.get(AccountId);
            } else if (mAccountPolicys.size() > 1) {
                // unified policy
                Policy = rebuildePolicys(mAccountPolicys.values());               
            }
            // Sent under the lock, as reloadPolicy does, since it reads and replaces mPolicy.
            invokePolicyChangeEvent(AccountId, Policy);
        }
    }
    
    /**
     * Looks up one setting by key. When a context is available and SecurityPolicyDelegate reports
     * the app is not an active admin, the value comes from a freshly built default EASPolicy, not
     * from the stored one. The stored mPolicy is consulted only when the app is an active admin or
     * no context can be found.
     */
    public Object getPolicyValue(String key) {
        Context context = mContext;
        if (context == null) {
            context = Exchange.getEASApplicationContext();
        }
        Object obj;
        if (context != null) {
            if (!SecurityPolicyDelegate.isActiveAdmin(context)) {
                EASPolicy policy = new EASPolicy();
                obj = policy.getPolicyData(key);
            } else {
                obj = mPolicy.getPolicyData(key);
            }
        } else {
            obj = mPolicy.getPolicyData(key);
        }
        return obj;
    }
    
    /**
     * Returns the live cached object for the account, or null when the account has no cached
     * policy.
     */
    public EASPolicy getAccountPolicy(long AccountId) {
        EASPolicy policy = null;
        synchronized (mAccountPolicys) {
            if (mAccountPolicys.containsKey(AccountId)) {
                policy = mAccountPolicys.get(AccountId);
            }
        }
        return policy;
    }

    /**
     * Reads from the merged effective policy, not from any single account's policy.
     */
    public boolean getAccountPolicyItemAllowConsumerEmail() {
        EASPolicy policy = getPolicy();

        return policy.mAllowConsumerEmail;
    }

    /**
     * Like the consumer email getter, this reads the merged effective policy, without locking.
     */
    public boolean getAccountPolicyItemAllowPOPIMAP() {
        EASPolicy policy = getPolicy();

        return policy.mAllowPOPIMAPEmail;
    }
    
    /**
     * Collects every account id from the Account table into the keys of a map. initPolicyProcess
     * uses it to ignore policy rows of deleted accounts.
     */
    private HashMap<Long, String> getAllAccount() {
        Context context = mContext;
        if (context == null) {
            context = Exchange.getEASApplicationContext();
        }

        HashMap<Long, String> accountTab = new HashMap<Long, String>();

        Cursor c = null;
        try {
            c = context.getContentResolver().query(Account.CONTENT_URI, Account.ID_PROJECTION,
                    null, null, null);
            while (c.moveToNext()) {
                // Column 0 of the id projection is the account id, and only the key matters here.
                accountTab.put(c.getLong(0), null);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return accountTab;
    }
    
    /**
     * Builds the change intent by comparing newPolicy with the current mPolicy, fills in required
     * companion extras, then always sends one broadcast. ComparePolicy also installs newPolicy as
     * mPolicy, so this method must not be called without the map lock. Both callers hold it.
     */
    private void invokePolicyChangeEvent(long AccountID, EASPolicy newPolicy) {
        // compare changes
        Intent intent = ComparePolicy(newPolicy, mPolicy);
        
        // getExtras() returns null when no setting changed. A fresh intent with the same action is
        // used so the checks below work on a known empty intent.
        if(intent == null || intent.getExtras() == null || intent.getExtras().size() <= 0 ){
            intent = new Intent(BROADCAST);            
            Log.d("Email", "invoke Policy Change Event Empty");
        }
        
        // The two unsigned-software settings always travel together. For example, if only
        // ALLOW_UNSIGNED_APPLICATIONS changed, the current value of
        // ALLOW_UNSIGNED_INSTALLATION_PACKAGES is added from newPolicy so receivers see both.
        if(intent.hasExtra(EASPolicy.ALLOW_UNSIGNED_APPLICATIONS) && !intent.hasExtra(EASPolicy.ALLOW_UNSIGNED_INSTALLATION_PACKAGES)){
            intent.putExtra(EASPolicy.ALLOW_UNSIGNED_INSTALLATION_PACKAGES, newPolicy.mAllowUnsignedInstallationPackages);
        }else if(!intent.hasExtra(EASPolicy.ALLOW_UNSIGNED_APPLICATIONS) && intent.hasExtra(EASPolicy.ALLOW_UNSIGNED_INSTALLATION_PACKAGES)){
            intent.putExtra(EASPolicy.ALLOW_UNSIGNED_APPLICATIONS, newPolicy.mAllowUnsignedApplications);
        }

        Context context = mContext;
        if (context == null) {
            context = Exchange.getEASApplicationContext();
        }
        
        // new account add
        if(AccountID != 0 && (intent.getExtras() == null || intent.getExtras().size() <= 0)){
            intent.putExtra("temp", "new account");
        }

        // Sent even when nothing changed, so listeners are notified on every save and reload.
        context.sendBroadcast(intent);
        Log.d("Email", "invoke Policy Change Event");        
    }
    
    /**
     * Gathers notification settings for an account: display name, ringtone and vibrate flags. When
     * no stored account exists, a generic account is used, and its vibrate flags are derived from
     * the current ringer mode.
     */
    private void policiesChanged(long accountId) {
        Context context = mContext;
        if (context == null) {
            context = Exchange.getEASApplicationContext();
        }
        Account account = Account.restoreAccountWithId(context, accountId);
        if (account == null) {
            // No stored account, so use a generic one
            account = new Account();
            account.setDisplayName("Exchange");

            AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            // True for any ringer mode other than normal, meaning silent or vibrate.
            boolean vibrateWhenSilent = (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);

            if (vibrateWhenSilent) {
                // vibrate always / vibrate when silent flags
                account.mFlags |= 2;
                account.mFlags |= 0x40;
            }
        }

        String contentTitle = "";
        String contentText = account.getDisplayName();
        String ringtoneStr = account.getRingtone();
        Uri ringTone = (ringtoneStr == null) ? null : Uri.parse(ringtoneStr);
        // Flag 2 alone turns vibration on, whatever the ringer mode.
        boolean vibrate = (account.mFlags & 2) != 0;
        // Flag 0x40 turns vibration on only when combined with the ringer check further down.
        boolean vibrateWhenSilent = (account.mFlags & 0x40) != 0;

        Intent intent = null;
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = null;
        n.setLatestEventInfo(context, contentTitle, contentText, pending);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean vibrateWhenRinging = audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;

        n.sound = ringTone;
        // Vibrates when flag 2 is set, or when flag 0x40 is set and the ringer is in vibrate mode.
        // Example: with only 0x40 set, vibration is on in vibrate mode and off in silent mode.
        if (vibrate || (vibrateWhenSilent && vibrateWhenRinging)) {
            n.defaults |= Notification.DEFAULT_VIBRATE;
        }
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.defaults |= Notification.DEFAULT_LIGHTS;
        NotificationManager notifMgr = (NotificationManager) context.getSystemService(
        		Context.NOTIFICATION_SERVICE);
        Log.d("Email", "notify:NOTIFICATION_ID_EXCHANGE_POLICY_CHANGED");
    }
    
    /**
     * Compares every listed setting of the two policies and adds an extra, holding the new value,
     * for each one that differs. The policy key and account id are not compared. As a side effect
     * it installs newPolicy as mPolicy, which callers rely on to publish the new effective policy.
     */
    private Intent ComparePolicy(EASPolicy newPolicy, EASPolicy policy) {

        Intent intent = new Intent(BROADCAST);

        // Example: if the camera was allowed and newPolicy disallows it, the intent gets
        // ALLOW_CAMERA=false, and unchanged settings add nothing.
        if (newPolicy.mAllowBluetooth != policy.mAllowBluetooth) {
            intent.putExtra(EASPolicy.ALLOW_BLUETOOTH, newPolicy.mAllowBluetooth);
        }
        if (newPolicy.mAllowBrowser != policy.mAllowBrowser) {
            intent.putExtra(EASPolicy.ALLOW_BROWSER, newPolicy.mAllowBrowser);
        }
        if (newPolicy.mAllowCamera != policy.mAllowCamera) {
            intent.putExtra(EASPolicy.ALLOW_CAMERA, newPolicy.mAllowCamera);
        }
        if (newPolicy.mAllowConsumerEmail != policy.mAllowConsumerEmail) {
            intent.putExtra(EASPolicy.ALLOW_CONSUMER_EMAIL, newPolicy.mAllowConsumerEmail);
        }
        if (newPolicy.mAllowDesktopSync != policy.mAllowDesktopSync) {
            intent.putExtra(EASPolicy.ALLOW_DESKTOP_SYNC, newPolicy.mAllowDesktopSync);
        }
        if (newPolicy.mAllowHTMLEmail != policy.mAllowHTMLEmail) {
            intent.putExtra(EASPolicy.ALLOW_HTML_EMAIL, newPolicy.mAllowHTMLEmail);
        }
        if (newPolicy.mAllowInternetSharing != policy.mAllowInternetSharing) {
            intent.putExtra(EASPolicy.ALLOW_INTERNET_SHARING, newPolicy.mAllowInternetSharing);
        }
        if (newPolicy.mAllowIrDA != policy.mAllowIrDA) {
            intent.putExtra(EASPolicy.ALLOW_IRDA, newPolicy.mAllowIrDA);
        }
        if (newPolicy.mAllowPOPIMAPEmail != policy.mAllowPOPIMAPEmail) {
            intent.putExtra(EASPolicy.ALLOW_POP_IMAP_EMAIL, newPolicy.mAllowPOPIMAPEmail);
        }
        if (newPolicy.mAllowRemoteDesktop != policy.mAllowRemoteDesktop) {
            intent.putExtra(EASPolicy.ALLOW_REMOTE_DESKTOP, newPolicy.mAllowRemoteDesktop);
        }
        if (newPolicy.mAllowSimpleDevicePassword != policy.mAllowSimpleDevicePassword) {
            intent.putExtra(EASPolicy.ALLOW_SIMPLE_DEVICE_PASSWORD,
                    newPolicy.mAllowSimpleDevicePassword);
        }
        if (newPolicy.mAllowSMIMEEncryptionAlgorithmNegotiation != policy.mAllowSMIMEEncryptionAlgorithmNegotiation) {
            intent.putExtra(EASPolicy.ALLOW_SMIME_ENCRYPTION_ALGORITHM_NEGOTIATION,
                    newPolicy.mAllowSMIMEEncryptionAlgorithmNegotiation);
        }
        if (newPolicy.mAllowSMIMESoftCerts != policy.mAllowSMIMESoftCerts) {
            intent.putExtra(EASPolicy.ALLOW_SMIME_SOFT_CERTS, newPolicy.mAllowSMIMESoftCerts);
        }
        if (newPolicy.mAllowStorageCard != policy.mAllowStorageCard) {
            intent.putExtra(EASPolicy.ALLOW_STORAGE_CARD, newPolicy.mAllowStorageCard);
        }
        if (newPolicy.mAllowTextMessaging != policy.mAllowTextMessaging) {
            intent.putExtra(EASPolicy.ALLOW_TEXT_MESSAGING, newPolicy.mAllowTextMessaging);
        }
        if (newPolicy.mAllowUnsignedApplications != policy.mAllowUnsignedApplications) {
            intent.putExtra(EASPolicy.ALLOW_UNSIGNED_APPLICATIONS,
                    newPolicy.mAllowUnsignedApplications);
        }
        if (newPolicy.mAllowUnsignedInstallationPackages != policy.mAllowUnsignedInstallationPackages) {
            intent.putExtra(EASPolicy.ALLOW_UNSIGNED_INSTALLATION_PACKAGES,
                    newPolicy.mAllowUnsignedInstallationPackages);
        }
        if (newPolicy.mAllowWifi != policy.mAllowWifi) {
            intent.putExtra(EASPolicy.ALLOW_WIFI, newPolicy.mAllowWifi);
        }
        if (newPolicy.mAlphaNumericDevicePasswordRequired != policy.mAlphaNumericDevicePasswordRequired) {
            intent.putExtra(EASPolicy.ALPHA_NUMERIC_DEVICE_PASSWORD_REQUIRED,
                    newPolicy.mAlphaNumericDevicePasswordRequired);
        }
        if (newPolicy.mAttachmentsEnabled != policy.mAttachmentsEnabled) {
            intent.putExtra(EASPolicy.ATTACHMENTS_ENABLED, newPolicy.mAttachmentsEnabled);
        }
        if (newPolicy.mDevicePasswordEnabled != policy.mDevicePasswordEnabled) {
            intent.putExtra(EASPolicy.DEVICE_PASSWORD_ENABLED, newPolicy.mDevicePasswordEnabled);
        }
        if (newPolicy.mDevicePasswordExpiration != policy.mDevicePasswordExpiration) {
            intent.putExtra(EASPolicy.DEVICE_PASSWORD_EXPIRATION,
                    newPolicy.mDevicePasswordExpiration);
        }
        if (newPolicy.mDevicePasswordHistory != policy.mDevicePasswordHistory) {
            intent.putExtra(EASPolicy.DEVICE_PASSWORD_HISTORY, newPolicy.mDevicePasswordHistory);
        }
        // Size and age limits are compared here even though combinePolicyNoEvent does not merge
        // them. Their values in a merged policy come from whichever policy was cloned first.
        if (newPolicy.mMaxAttachmentSize != policy.mMaxAttachmentSize) {
            intent.putExtra(EASPolicy.MAX_ATTACHMENT_SIZE, newPolicy.mMaxAttachmentSize);
        }
        if (newPolicy.mMaxCalendarAgeFilter != policy.mMaxCalendarAgeFilter) {
            intent.putExtra(EASPolicy.MAX_CALENDAR_AGE_FILTER, newPolicy.mMaxCalendarAgeFilter);
        }
        if (newPolicy.mMaxDevicePasswordFailedAttempts != policy.mMaxDevicePasswordFailedAttempts) {
            intent.putExtra(EASPolicy.MAX_DEVICE_PASSWORD_FAILED_ATTEMPTS,
                    newPolicy.mMaxDevicePasswordFailedAttempts);
        }
        if (newPolicy.mMaxEmailAgeFilter != policy.mMaxEmailAgeFilter) {
            intent.putExtra(EASPolicy.MAX_EMAIL_AGE_FILTER, newPolicy.mMaxEmailAgeFilter);
        }
        if (newPolicy.mMaxEmailBodyTruncationSize != policy.mMaxEmailBodyTruncationSize) {
            intent.putExtra(EASPolicy.MAX_EMAIL_BODY_TRUNCATION_SIZE,
                    newPolicy.mMaxEmailBodyTruncationSize);
        }
        if (newPolicy.mMaxEmailHTMLBodyTruncationSize != policy.mMaxEmailHTMLBodyTruncationSize) {
            intent.putExtra(EASPolicy.MAX_EMAIL_HTML_BODY_TRUNCATION_SIZE,
                    newPolicy.mMaxEmailHTMLBodyTruncationSize);
        }
        if (newPolicy.mMaxInactivityTimeDeviceLock != policy.mMaxInactivityTimeDeviceLock) {
            intent.putExtra(EASPolicy.MAX_INACTIVITY_TIME_DEVICE_LOCK,
                    newPolicy.mMaxInactivityTimeDeviceLock);
        }
        if (newPolicy.mMinDevicePasswordComplexCharacters != policy.mMinDevicePasswordComplexCharacters) {
            intent.putExtra(EASPolicy.MIN_DEVICE_PASSWORD_COMPLEX_CHARACTERS,
                    newPolicy.mMinDevicePasswordComplexCharacters);
        }
        if (newPolicy.mMinDevicePasswordLength != policy.mMinDevicePasswordLength) {
            intent.putExtra(EASPolicy.MIN_DEVICE_PASSWORD_LENGTH, newPolicy.mMinDevicePasswordLength);
        }
        if (newPolicy.mPasswordRecoveryEnabled != policy.mPasswordRecoveryEnabled) {
            intent.putExtra(EASPolicy.PASSWORD_RECOVERY_ENABLED, newPolicy.mPasswordRecoveryEnabled);
        }
        if (newPolicy.mRequireDeviceEncryption != policy.mRequireDeviceEncryption) {
            intent.putExtra(EASPolicy.REQUIRE_DEVICE_ENCRYPTION, newPolicy.mRequireDeviceEncryption);
        }
        if (newPolicy.mRequireEncryptedSMIMEMessages != policy.mRequireEncryptedSMIMEMessages) {
            intent.putExtra(EASPolicy.REQUIRE_ENCRYPTED_SMIME_MESSAGES,
                    newPolicy.mRequireEncryptedSMIMEMessages);
        }
        if (newPolicy.mRequireEncryptionSMIMEAlgorithm != policy.mRequireEncryptionSMIMEAlgorithm) {
            intent.putExtra(EASPolicy.REQUIRE_ENCRYPTION_SMIME_ALGORITHM,
                    newPolicy.mRequireEncryptionSMIMEAlgorithm);
        }
        if (newPolicy.mRequireManualSyncWhenRoaming != policy.mRequireManualSyncWhenRoaming) {
            intent.putExtra(EASPolicy.REQUIRE_MANUAL_SYNC_WHEN_ROAMING,
                    newPolicy.mRequireManualSyncWhenRoaming);
        }
        if (newPolicy.mRequireSignedSMIMEAlgorithm != policy.mRequireSignedSMIMEAlgorithm) {
            intent.putExtra(EASPolicy.REQUIRE_SIGNED_SMIME_ALGORITHM,
                    newPolicy.mRequireSignedSMIMEAlgorithm);
        }
        if (newPolicy.mRequireSignedSMIMEMessages != policy.mRequireSignedSMIMEMessages) {
            intent.putExtra(EASPolicy.REQUIRE_SIGNED_SMIME_MESSAGES,
                    newPolicy.mRequireSignedSMIMEMessages);
        }
        if (newPolicy.mRequireStorageCardEncryption != policy.mRequireStorageCardEncryption) {
            intent.putExtra(EASPolicy.REQUIRE_STORAGE_CARD_ENCRYPTION,
                    newPolicy.mRequireStorageCardEncryption);
        }
        if (newPolicy.mRemoteWipe != policy.mRemoteWipe) {
            intent.putExtra(EASPolicy.REMOTE_WIPE, newPolicy.mRemoteWipe);
        }
        
        // This is where the effective policy changes. Both reloadPolicy and SaveOrUpdatePolicy
        // depend on it, because neither assigns mPolicy itself.
        mPolicy = newPolicy;

        return intent;
    }
    
    /**
     * Writes one update operation per changed item in a single batch against the email provider
     * authority. If no context is found, nothing is written.
     */
    private void updatePolicyToDB(long accountId, EASPolicy policy, EASPolicy oldPolicy){
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        fillUpdatePolicyOP(accountId, policy, oldPolicy, ops);
        
        Context context = mContext;
        if (context == null) {
            context = Exchange.getEASApplicationContext();
        }
        
        if(context != null){
            try {
                // A RemoteException or OperationApplicationException ends the batch without
                // rethrowing. The caller still updates the map and broadcasts afterwards.
                context.getContentResolver().applyBatch("com.android.email.provider", ops);
            } catch (RemoteException e) {
            } catch (OperationApplicationException e) {
            }
        }
    }
    
    /**
     * Inserts a row for every item of the policy in one batch. The failure handling is the same as
     * in the update path.
     */
    private void insertPolicyToDB(long accountId, EASPolicy policy){
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        fillInsertPolicyOP(accountId, policy, ops);
        
        Context context = mContext;
        if (context == null) {
            context = Exchange.getEASApplicationContext();
        }
        
        if(context != null){
            try {
                context.getContentResolver().applyBatch("com.android.email.provider", ops);
            } catch (RemoteException e) {
            } catch (OperationApplicationException e) {
            }
        }
    }
    
    /**
     * Lists every stored item with the same string encoding as fillInsertPolicyOP: booleans become
     * "1" or "0", and other fields go through String.valueOf. Keeping the encodings identical
     * makes the string comparison in setUpdatePolicyItemValue reflect real changes.
     */
    private void fillUpdatePolicyOP(long accountId, EASPolicy policy, EASPolicy oldPolicy, ArrayList<ContentProviderOperation> ops){
        // The policy key is compared and stored as the raw string.
        setUpdatePolicyItemValue(ops, EASPolicy.POLICY_KEY, policy.mPolicyKey, oldPolicy.mPolicyKey, accountId);
        // Bluetooth is written with String.valueOf, not the 1/0 mapping, matching the min() merge
        // applied to it in combinePolicyNoEvent.
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_BLUETOOTH, String.valueOf(policy.mAllowBluetooth), String.valueOf(oldPolicy.mAllowBluetooth), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_BROWSER, String.valueOf((policy.mAllowBrowser)? 1 : 0), String.valueOf((oldPolicy.mAllowBrowser)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_CAMERA, String.valueOf((policy.mAllowCamera)? 1 : 0), String.valueOf((oldPolicy.mAllowCamera)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_CONSUMER_EMAIL, String.valueOf((policy.mAllowConsumerEmail)? 1 : 0), String.valueOf((oldPolicy.mAllowConsumerEmail)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_DESKTOP_SYNC, String.valueOf((policy.mAllowDesktopSync)? 1 : 0), String.valueOf((oldPolicy.mAllowDesktopSync)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_HTML_EMAIL, String.valueOf((policy.mAllowHTMLEmail)? 1 : 0), String.valueOf((oldPolicy.mAllowHTMLEmail)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_INTERNET_SHARING, String.valueOf((policy.mAllowInternetSharing)? 1 : 0), String.valueOf((oldPolicy.mAllowInternetSharing)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_IRDA, String.valueOf((policy.mAllowIrDA)? 1 : 0), String.valueOf((oldPolicy.mAllowIrDA)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_POP_IMAP_EMAIL, String.valueOf((policy.mAllowPOPIMAPEmail)? 1 : 0), String.valueOf((oldPolicy.mAllowPOPIMAPEmail)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_REMOTE_DESKTOP, String.valueOf((policy.mAllowRemoteDesktop)? 1 : 0), String.valueOf((oldPolicy.mAllowRemoteDesktop)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_SIMPLE_DEVICE_PASSWORD, String.valueOf((policy.mAllowSimpleDevicePassword)? 1 : 0), String.valueOf((oldPolicy.mAllowSimpleDevicePassword)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_SMIME_ENCRYPTION_ALGORITHM_NEGOTIATION, String.valueOf(policy.mAllowSMIMEEncryptionAlgorithmNegotiation), String.valueOf(oldPolicy.mAllowSMIMEEncryptionAlgorithmNegotiation), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_SMIME_SOFT_CERTS, String.valueOf((policy.mAllowSMIMESoftCerts)? 1 : 0), String.valueOf((oldPolicy.mAllowSMIMESoftCerts)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_STORAGE_CARD, String.valueOf((policy.mAllowStorageCard)? 1 : 0), String.valueOf((oldPolicy.mAllowStorageCard)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_TEXT_MESSAGING, String.valueOf((policy.mAllowTextMessaging)? 1 : 0), String.valueOf((oldPolicy.mAllowTextMessaging)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_UNSIGNED_APPLICATIONS, String.valueOf((policy.mAllowUnsignedApplications)? 1 : 0), String.valueOf((oldPolicy.mAllowUnsignedApplications)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_UNSIGNED_INSTALLATION_PACKAGES, String.valueOf((policy.mAllowUnsignedInstallationPackages)? 1 : 0), String.valueOf((oldPolicy.mAllowUnsignedInstallationPackages)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALLOW_WIFI, String.valueOf((policy.mAllowWifi)? 1 : 0), String.valueOf((oldPolicy.mAllowWifi)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ALPHA_NUMERIC_DEVICE_PASSWORD_REQUIRED, String.valueOf((policy.mAlphaNumericDevicePasswordRequired)? 1 : 0), String.valueOf((oldPolicy.mAlphaNumericDevicePasswordRequired)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.ATTACHMENTS_ENABLED, String.valueOf((policy.mAttachmentsEnabled)? 1 : 0), String.valueOf((oldPolicy.mAttachmentsEnabled)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.DEVICE_PASSWORD_ENABLED, String.valueOf((policy.mDevicePasswordEnabled)? 1 : 0), String.valueOf((oldPolicy.mDevicePasswordEnabled)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.DEVICE_PASSWORD_EXPIRATION, String.valueOf(policy.mDevicePasswordExpiration), String.valueOf(oldPolicy.mDevicePasswordExpiration), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.DEVICE_PASSWORD_HISTORY, String.valueOf(policy.mDevicePasswordHistory), String.valueOf(oldPolicy.mDevicePasswordHistory), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.MAX_ATTACHMENT_SIZE, String.valueOf(policy.mMaxAttachmentSize), String.valueOf(oldPolicy.mMaxAttachmentSize), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.MAX_CALENDAR_AGE_FILTER, String.valueOf(policy.mMaxCalendarAgeFilter), String.valueOf(oldPolicy.mMaxCalendarAgeFilter), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.MAX_DEVICE_PASSWORD_FAILED_ATTEMPTS, String.valueOf(policy.mMaxDevicePasswordFailedAttempts), String.valueOf(oldPolicy.mMaxDevicePasswordFailedAttempts), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.MAX_EMAIL_AGE_FILTER, String.valueOf(policy.mMaxEmailAgeFilter), String.valueOf(oldPolicy.mMaxEmailAgeFilter), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.MAX_EMAIL_BODY_TRUNCATION_SIZE, String.valueOf(policy.mMaxEmailBodyTruncationSize), String.valueOf(oldPolicy.mMaxEmailBodyTruncationSize), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.MAX_EMAIL_HTML_BODY_TRUNCATION_SIZE, String.valueOf(policy.mMaxEmailHTMLBodyTruncationSize), String.valueOf(oldPolicy.mMaxEmailHTMLBodyTruncationSize), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.MAX_INACTIVITY_TIME_DEVICE_LOCK, String.valueOf(policy.mMaxInactivityTimeDeviceLock), String.valueOf(oldPolicy.mMaxInactivityTimeDeviceLock), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.MIN_DEVICE_PASSWORD_COMPLEX_CHARACTERS, String.valueOf(policy.mMinDevicePasswordComplexCharacters), String.valueOf(oldPolicy.mMinDevicePasswordComplexCharacters), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.MIN_DEVICE_PASSWORD_LENGTH, String.valueOf(policy.mMinDevicePasswordLength), String.valueOf(oldPolicy.mMinDevicePasswordLength), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.PASSWORD_RECOVERY_ENABLED, String.valueOf((policy.mPasswordRecoveryEnabled)? 1 : 0), String.valueOf((oldPolicy.mPasswordRecoveryEnabled)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.REQUIRE_DEVICE_ENCRYPTION, String.valueOf((policy.mRequireDeviceEncryption)? 1 : 0), String.valueOf((oldPolicy.mRequireDeviceEncryption)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.REQUIRE_ENCRYPTED_SMIME_MESSAGES, String.valueOf((policy.mRequireEncryptedSMIMEMessages)? 1 : 0), String.valueOf((oldPolicy.mRequireEncryptedSMIMEMessages)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.REQUIRE_ENCRYPTION_SMIME_ALGORITHM, String.valueOf(policy.mRequireEncryptionSMIMEAlgorithm), String.valueOf(oldPolicy.mRequireEncryptionSMIMEAlgorithm), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.REQUIRE_MANUAL_SYNC_WHEN_ROAMING, String.valueOf((policy.mRequireManualSyncWhenRoaming)? 1 : 0), String.valueOf((oldPolicy.mRequireManualSyncWhenRoaming)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.REQUIRE_SIGNED_SMIME_ALGORITHM, String.valueOf(policy.mRequireSignedSMIMEAlgorithm), String.valueOf(oldPolicy.mRequireSignedSMIMEAlgorithm), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.REQUIRE_SIGNED_SMIME_MESSAGES, String.valueOf((policy.mRequireSignedSMIMEMessages)? 1 : 0), String.valueOf((oldPolicy.mRequireSignedSMIMEMessages)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.REQUIRE_STORAGE_CARD_ENCRYPTION, String.valueOf((policy.mRequireStorageCardEncryption)? 1 : 0), String.valueOf((oldPolicy.mRequireStorageCardEncryption)? 1 : 0), accountId);
        setUpdatePolicyItemValue(ops, EASPolicy.REMOTE_WIPE, String.valueOf((policy.mRemoteWipe)? 1 : 0), String.valueOf((oldPolicy.mRemoteWipe)? 1 : 0), accountId);
    }
    
    /**
     * Adds an update only when the encoded value differs, ignoring case. For example, "1" against
     * "0" adds one operation, while "1" against "1" adds none, so a save with no changes sends an
     * empty batch.
     */
    private void setUpdatePolicyItemValue(ArrayList<ContentProviderOperation> ops, String key, String value, String oldValue, long accountId){
        if(!value.equalsIgnoreCase(oldValue)){                    
            // The row is addressed by key and account in the path. For key K and account 7, the
            // URI is EmailContent.CONTENT_URI followed by "/policyItem/K_7".
            Uri url = Uri.parse(EmailContent.CONTENT_URI + "/policyItem/" + key + "_" + String.valueOf(accountId));
            
            ContentValues cv = new ContentValues();                    
            // Only the value column is updated; the key and account of the row stay as they were
            // inserted.
            cv.put("value", value);
            
            ops.add(ContentProviderOperation.newUpdate(url)
                    .withValues(cv)
                    .build());
        }
    }
    
    /**
     * Queues one insert per item, covering the same keys and encodings as fillUpdatePolicyOP, so a
     * later update finds a row to compare against for every key.
     */
    private void fillInsertPolicyOP(long accountId, EASPolicy policy, ArrayList<ContentProviderOperation> ops){           
        setInsertPolicyItemValue(ops, EASPolicy.POLICY_KEY, policy.mPolicyKey, accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_BLUETOOTH, String.valueOf(policy.mAllowBluetooth), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_BROWSER, String.valueOf((policy.mAllowBrowser)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_CAMERA, String.valueOf((policy.mAllowCamera)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_CONSUMER_EMAIL, String.valueOf((policy.mAllowConsumerEmail)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_DESKTOP_SYNC, String.valueOf((policy.mAllowDesktopSync)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_HTML_EMAIL, String.valueOf((policy.mAllowHTMLEmail)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_INTERNET_SHARING, String.valueOf((policy.mAllowInternetSharing)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_IRDA, String.valueOf((policy.mAllowIrDA)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_POP_IMAP_EMAIL, String.valueOf((policy.mAllowPOPIMAPEmail)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_REMOTE_DESKTOP, String.valueOf((policy.mAllowRemoteDesktop)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_SIMPLE_DEVICE_PASSWORD, String.valueOf((policy.mAllowSimpleDevicePassword)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_SMIME_ENCRYPTION_ALGORITHM_NEGOTIATION, String.valueOf(policy.mAllowSMIMEEncryptionAlgorithmNegotiation), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_SMIME_SOFT_CERTS, String.valueOf((policy.mAllowSMIMESoftCerts)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_STORAGE_CARD, String.valueOf((policy.mAllowStorageCard)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_TEXT_MESSAGING, String.valueOf((policy.mAllowTextMessaging)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_UNSIGNED_APPLICATIONS, String.valueOf((policy.mAllowUnsignedApplications)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_UNSIGNED_INSTALLATION_PACKAGES, String.valueOf((policy.mAllowUnsignedInstallationPackages)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALLOW_WIFI, String.valueOf((policy.mAllowWifi)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ALPHA_NUMERIC_DEVICE_PASSWORD_REQUIRED, String.valueOf((policy.mAlphaNumericDevicePasswordRequired)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.ATTACHMENTS_ENABLED, String.valueOf((policy.mAttachmentsEnabled)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.DEVICE_PASSWORD_ENABLED, String.valueOf((policy.mDevicePasswordEnabled)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.DEVICE_PASSWORD_EXPIRATION, String.valueOf(policy.mDevicePasswordExpiration), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.DEVICE_PASSWORD_HISTORY, String.valueOf(policy.mDevicePasswordHistory), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.MAX_ATTACHMENT_SIZE, String.valueOf(policy.mMaxAttachmentSize), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.MAX_CALENDAR_AGE_FILTER, String.valueOf(policy.mMaxCalendarAgeFilter), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.MAX_DEVICE_PASSWORD_FAILED_ATTEMPTS, String.valueOf(policy.mMaxDevicePasswordFailedAttempts), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.MAX_EMAIL_AGE_FILTER, String.valueOf(policy.mMaxEmailAgeFilter), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.MAX_EMAIL_BODY_TRUNCATION_SIZE, String.valueOf(policy.mMaxEmailBodyTruncationSize), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.MAX_EMAIL_HTML_BODY_TRUNCATION_SIZE, String.valueOf(policy.mMaxEmailHTMLBodyTruncationSize), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.MAX_INACTIVITY_TIME_DEVICE_LOCK, String.valueOf(policy.mMaxInactivityTimeDeviceLock), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.MIN_DEVICE_PASSWORD_COMPLEX_CHARACTERS, String.valueOf(policy.mMinDevicePasswordComplexCharacters), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.MIN_DEVICE_PASSWORD_LENGTH, String.valueOf(policy.mMinDevicePasswordLength), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.PASSWORD_RECOVERY_ENABLED, String.valueOf((policy.mPasswordRecoveryEnabled)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.REQUIRE_DEVICE_ENCRYPTION, String.valueOf((policy.mRequireDeviceEncryption)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.REQUIRE_ENCRYPTED_SMIME_MESSAGES, String.valueOf((policy.mRequireEncryptedSMIMEMessages)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.REQUIRE_ENCRYPTION_SMIME_ALGORITHM, String.valueOf(policy.mRequireEncryptionSMIMEAlgorithm), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.REQUIRE_MANUAL_SYNC_WHEN_ROAMING, String.valueOf((policy.mRequireManualSyncWhenRoaming)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.REQUIRE_SIGNED_SMIME_ALGORITHM, String.valueOf(policy.mRequireSignedSMIMEAlgorithm), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.REQUIRE_SIGNED_SMIME_MESSAGES, String.valueOf((policy.mRequireSignedSMIMEMessages)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.REQUIRE_STORAGE_CARD_ENCRYPTION, String.valueOf((policy.mRequireStorageCardEncryption)? 1 : 0), accountId);
        setInsertPolicyItemValue(ops, EASPolicy.REMOTE_WIPE, String.valueOf((policy.mRemoteWipe)? 1 : 0), accountId);
    }
    
    /**
     * Builds one PolicyItem row with its key, its encoded value and the owning account id.
     */
    private void setInsertPolicyItemValue(ArrayList<ContentProviderOperation> ops, String key, String value ,long accountId){                                           
            ContentValues cv = new ContentValues();
            
            cv.put("key", key);
            cv.put("value", value);
            cv.put("accountId", accountId);
            
            ops.add(ContentProviderOperation.newInsert(PolicyItem.CONTENT_URI)
                    .withValues(cv)
                    .build());
    }
    
    /**
     * Merges the policies into a copy of the first one in iteration order and returns the copy,
     * leaving every policy given unchanged. An empty collection returns null.
     */
    private EASPolicy rebuildePolicys(Collection<EASPolicy> policys) {
        EASPolicy Policy = null;
        for (EASPolicy p : policys) {
            if (Policy == null) {
                Policy = p.clone();
            } else {
                // Each later policy is folded into the running copy, so for A, B, C the result is
                // combine(combine(clone(A), B), C).
                combinePolicyNoEvent(Policy, p);
            }
        }
        return Policy;
    }
    
    /**
     * Tightens policyOne in place toward the stricter of the two settings. Allow flags are ANDed,
     * so a setting stays allowed only if both allow it. Require and enable flags are ORed. Numeric
     * limits take min or max depending on which direction is stricter. Attachment size, the age
     * filters, the body truncation sizes and the policy key are not touched, so they keep
     * policyOne's values.
     */
    private void combinePolicyNoEvent(EASPolicy policyOne, EASPolicy policy) {
        // Takes the smaller value, so a setting of 1 and a setting of 2 merge to 1.
        policyOne.mAllowBluetooth = Math.min(policyOne.mAllowBluetooth, policy.mAllowBluetooth);
        policyOne.mAllowBrowser &= policy.mAllowBrowser;
        policyOne.mAllowCamera &= policy.mAllowCamera;
        policyOne.mAllowConsumerEmail &= policy.mAllowConsumerEmail;
        policyOne.mAllowDesktopSync &= policy.mAllowDesktopSync;
        policyOne.mAllowHTMLEmail &= policy.mAllowHTMLEmail;
        policyOne.mAllowInternetSharing &= policy.mAllowInternetSharing;
        policyOne.mAllowIrDA &= policy.mAllowIrDA;
        policyOne.mAllowPOPIMAPEmail &= policy.mAllowPOPIMAPEmail;
        policyOne.mAllowRemoteDesktop &= policy.mAllowRemoteDesktop;
        policyOne.mAllowSimpleDevicePassword &= policy.mAllowSimpleDevicePassword;
        // Takes the larger of the two values, unlike Bluetooth, which takes the smaller.
        policyOne.mAllowSMIMEEncryptionAlgorithmNegotiation = Math.max(
                policyOne.mAllowSMIMEEncryptionAlgorithmNegotiation,
                policy.mAllowSMIMEEncryptionAlgorithmNegotiation);
        policyOne.mAllowSMIMESoftCerts &= policy.mAllowSMIMESoftCerts;
        policyOne.mAllowStorageCard &= policy.mAllowStorageCard;
        policyOne.mAllowTextMessaging &= policy.mAllowTextMessaging;
        policyOne.mAllowUnsignedApplications &= policy.mAllowUnsignedApplications;
        policyOne.mAllowUnsignedInstallationPackages &= policy.mAllowUnsignedInstallationPackages;
        policyOne.mAllowWifi &= policy.mAllowWifi;
        policyOne.mAlphaNumericDevicePasswordRequired &= policy.mAlphaNumericDevicePasswordRequired;
        policyOne.mAttachmentsEnabled &= policy.mAttachmentsEnabled;
        // Device password turns on if either policy enables it.
        policyOne.mDevicePasswordEnabled |= policy.mDevicePasswordEnabled;
        // Takes the smaller expiration value, so 30 and 90 merge to 30.
        policyOne.mDevicePasswordExpiration = Math.min(policyOne.mDevicePasswordExpiration,
                policy.mDevicePasswordExpiration);
        // Keeps the longer password history of the two.
        policyOne.mDevicePasswordHistory = Math.max(policyOne.mDevicePasswordHistory,
                policy.mDevicePasswordHistory);
        // Takes the smaller number of allowed failed attempts, so 10 and 4 merge to 4.
        policyOne.mMaxDevicePasswordFailedAttempts = Math.min(
                policyOne.mMaxDevicePasswordFailedAttempts, policy.mMaxDevicePasswordFailedAttempts);
        // Uses the shorter lock time of the two policies.
        policyOne.mMaxInactivityTimeDeviceLock = Math.min(policyOne.mMaxInactivityTimeDeviceLock,
                policy.mMaxInactivityTimeDeviceLock);
        policyOne.mMinDevicePasswordComplexCharacters = Math.max(
                policyOne.mMinDevicePasswordComplexCharacters,
                policy.mMinDevicePasswordComplexCharacters);
        // Takes the longer minimum length, so 4 and 6 merge to 6.
        policyOne.mMinDevicePasswordLength = Math.max(policyOne.mMinDevicePasswordLength,
                policy.mMinDevicePasswordLength);
        // Each flag from here to the end of the method turns on if either policy sets it.
        policyOne.mPasswordRecoveryEnabled |= policy.mPasswordRecoveryEnabled;
        policyOne.mRequireDeviceEncryption |= policy.mRequireDeviceEncryption;
        policyOne.mRequireEncryptedSMIMEMessages |= policy.mRequireEncryptedSMIMEMessages;
        policyOne.mRequireEncryptionSMIMEAlgorithm |= policy.mRequireEncryptionSMIMEAlgorithm;
        policyOne.mRequireManualSyncWhenRoaming |= policy.mRequireManualSyncWhenRoaming;
        policyOne.mRequireSignedSMIMEAlgorithm |= policy.mRequireSignedSMIMEAlgorithm;
        policyOne.mRequireSignedSMIMEMessages |= policy.mRequireSignedSMIMEMessages;
        policyOne.mRequireStorageCardEncryption |= policy.mRequireStorageCardEncryption;
        policyOne.mRemoteWipe |= policy.mRemoteWipe;
    }
}
