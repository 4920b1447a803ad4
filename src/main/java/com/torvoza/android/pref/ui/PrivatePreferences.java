/*
 * Wraps the app's default SharedPreferences in typed getters and setters for backup, connection,
 * session, rating, tip and version-tracking settings. Instances are created only through get(),
 * and every instance reads and writes the same default preference store, so all state lives in
 * that store. Writes go through the setValue overloads, which remove a key on null and commit
 * synchronously. Some settings are kept twice, under a plain key and under the same key suffixed
 * with the signed-in user's id. The per-user getters copy whichever copy exists into the other
 * one. Several setters also wake the upload service or reset backup discovery after writing.
 */
package com.torvoza.android.pref.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenvilix.torvoza.api.CustomParams;
import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.Version;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.fs.FileService;
import com.torvoza.android.Application;
import com.torvoza.android.db.DbHelper;
import com.torvoza.android.messaging.Clyng;
import com.torvoza.android.messaging.Webtrends;
import com.torvoza.android.upload.functionality.BackupDiscoveryService;
import com.torvoza.android.upload.functionality.UploadService;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PrivatePreferences {

	public static final String	NEVER_VALUE					= "never";
	public static final String	WIFI_VALUE					= "wifi";
	public static final String	WIFI_AND_3G_VALUE			= "3G";

	/**
	 * These key strings are the names saved on disk, so renaming any of them leaves values already
	 * stored under the old string unreadable.
	 */
	static final String			BACKUP_CATEGORY				= "backup_preference_category";
	static final String			LOW_BATT_UPLOAD				= "upload_on_low_batt";
	static final String			LARGE_FILE_UPLOAD			= "upload_large_files";
	static final String			ORIGINALS_CONNECTION_TYPE	= "upload_originals";
	static final String			BACKUP_ENABLED_KEY			= "backup_enabled";
	static final String			CONNECTION_TYPE_KEY			= "connection_type";
	static final String			IMPORT_SERVICE_LIST_KEY		= "import_service";
	/**
	 * Read by shouldKeepSignedIn with a default of true. clearToDefaultSettings removes it, so
	 * after a reset the default applies again.
	 */
	static final String			KEEP_LOGGEDIN_KEY			= "stay loggedin";
	static final String			APP_VERSION_KEY				= "app version";
	static final String			LAST_APP_VERSION_KEY		= "last app version";
	static final String			LAST_APP_UDATE_CLYNG_EVENT_VERSION_KEY = "last app udpate clyng event version";
	static final String			IS_NEW_ALBUM				= "is_new_album";
	static final String			DELETE_ALBUM				= "delete_albums";
	static final String			CONTACTS_BACKUP_ENABLED_KEY	= "auto_backup_contacts";
	static final String			SMS_BACKUP_CATEGORY			= "backup_sms_preferences_category";
	static final String			SMS_BACKUP_NOW				= "backup_sms_now";
	static final String			SMS_RESTORE					= "restore_sms";

	static final String			BACKUP_ATTEMPTED_UPON_CHARGER_CONNECTION = "backup_attempted_upon_charger_connection";

	static final String			ACCOUNT_KEY					= "account";
	static final String			LOGOUT_KEY					= "logout";
	static final String			UPGRADE						= "upgrade";
	static final String			ABOUT						= "about";
	static final String			SEND_FEEDBACK				= "send feedback";
	static final String			SHARE						= "share torvoza";
	static final String			PUSH_NOTIFICATIONS			= "push notifications";

	static final String			SHOW_MONTHS				    = "show_months";
	static final String			SLIDESHOW_SPEED_KEY				    = "slideshow_speed";

	public static final String	INSTALL_KEY					= "install_detected";
	public static final String	TOUR_COMPLETED_KEY			= "tour_completed";
	private static final String LAST_CONTACTS_BACKUP = "last_contacts_backup";
	private static final String LAST_NUM_OF_CONTACTS_BACKED_UP = "last_num_of_contacts_backed_up"; 
	private static final String LAST_CONTACTS_BACKED_UP_FILE_CHECKSUM = "last_contacts_backed_up_file_checksum";
	private static final String LAST_CONTACTS_BACKED_UP_FILE_ID = "LAST_CONTACTS_BACKED_UP_FILE_ID"; 
	private static final String LAST_TIME_UI_USED = "LAST_TIME_UI_USED";
	private static final String FIRST_CONTENT_VIEW_KEY = "FIRST_CONTENT_VIEW_KEY";	
	private static final String PENDING_MANUALS_NOTIFIED = "PENDING_MANUALS_NOTIFIED";
	private static final String LAST_UPLOAD_REQUEST_TIME = "LAST_UPLOAD_REQUEST_TIME";
	private static final String LAST_STORAGE_FULL_NOTIFICATION_TIME= "LAST_STORAGE_FULL_NOTIFICATION_TIME";
	/**
	 * The stored name differs from the constant's name. It is read and written per user through
	 * getUserSpeceficBoolean and markIsBackupEnabledMessageConfirmed.
	 */
	private static final String IS_BACKUP_ENABLED_MESSAGE_CONFIRMED = "first_time";
	/**
	 * requestSnapshotBackup raises this flag and saves the current backup setting under
	 * BACKUP_ENABLED_ON_SNAPSHOT. clearSnapshotBackup lowers the flag and restores that saved
	 * setting.
	 */
	private static final String SNAPSHOT_BACKUP_REQUESTED_KEY = "SNAPSHOT_BACKUP_REQUESTED_KEY";
	private static final String BACKUP_ENABLED_ON_SNAPSHOT = "BACKUP_ENABLED_ON_SNAPSHOT";

	private static final String RATE_START_REQUEST_TIME = "RATE_START_REQUEST_TIME";
	private static final String RATE_APP_OPENED_COUNT = "RATE_APP_OPENED_COUNT";
	private static final String RATE_ENABLED = "RATE_ENABLED";

	private static final String SHUFFLE_KEY = "SHUFFLE_KEY";
	private static final String TRIAL_DIALOG_SHOWN_KEY = "TRIAL_DIALOG_SHOWN_KEY";
	private static final String VAL_TOKEN_KEY = "valtoken";
	private static final String EMAIL_KEY = "email";
	private static final String GCM_REG_ID_KEY = "GCM_REG_ID_KEY";
	private static final String IS_PHONE_SWAP_SUGGESTED = "IS_PHONE_SWAP_SUGGESTED"; 
	private static final String UPGRADING_FOR_AUTO_SNAPSHOT = "UPGRADING_FOR_AUTO_SNAPSHOT";
	private static final String IS_SELECTION_ACTION_TIP_SHOWN = "IS_SELECTION_ACTION_TIP_SHOWN"; 

	static final boolean		SPRINT_VERSION				= false;
	/**
	 * Android hands back one SharedPreferences object per file, so a value written through one
	 * wrapper is visible through every other wrapper.
	 */
	private final SharedPreferences sharedPreferences;

	/**
	 * Builds a fresh wrapper on each call. It is cheap because the wrapper holds only the
	 * preferences reference.
	 */
	public static PrivatePreferences get() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.get());
		return new PrivatePreferences(sharedPreferences);
	}

	private PrivatePreferences(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

	/**
	 * A null value removes the key, so the matching getter falls back to its default afterwards.
	 * commit() writes synchronously on the calling thread, and its success result is ignored.
	 */
	private void setValue(String key, String value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value == null){
			editor.remove(key);	
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}
	
	private void setValue(String key, Boolean value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value == null){
			editor.remove(key);	
		} else {
			editor.putBoolean(key, value);
		}
		editor.commit();
	}
	
	private void setValue(String key, Long value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value == null){
			editor.remove(key);	
		} else {
			editor.putLong(key, value);
		}
		editor.commit();
	}
	
	/**
	 * The argument's static type picks the overload and therefore the stored type. For example, a
	 * primitive long goes to the Long overload. Getters must read with that same type, because
	 * SharedPreferences throws ClassCastException on a type mismatch.
	 */
	private void setValue(String key, Integer value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value == null){
			editor.remove(key);	
		} else {
			editor.putInt(key, value);
		}
		editor.commit();
	}
	
	/**
	 * The per-user copy wins when it exists and is copied back to the plain key. Otherwise the
	 * plain value, or defValue, is copied to the per-user key. Example: the plain key holds "3G"
	 * and user 42 has no copy, so the call returns "3G" and stores it under the key with "+42"
	 * appended. Every read therefore also commits a write. A null result removes the key.
	 */
	private String getUserSpecificString(String key, String defValue){
		String keyPerUser = getUserKey(key);
		String value;
		
		if (sharedPreferences.contains(keyPerUser)) {
			value = sharedPreferences.getString(keyPerUser, defValue);
			setValue(key, value);
		} else {
			value = sharedPreferences.getString(key, defValue);
			setValue(keyPerUser, value);
		}
		
		return value;
	}
	
	/**
	 * Uses the same copy-both-ways rule as getUserSpecificString, for booleans. Once a default has
	 * been read, it is persisted, so changing defValue later does not affect keys that were
	 * already written.
	 */
	private Boolean getUserSpeceficBoolean(String key, boolean defValue) {
		String keyPerUser = getUserKey(key);
		boolean value;
		
		if (sharedPreferences.contains(keyPerUser)) {
			value = sharedPreferences.getBoolean(keyPerUser, defValue);
			setValue(key, value);
		} else {
			value = sharedPreferences.getBoolean(key, defValue);
			setValue(keyPerUser, value);
		}
		
		return value;
	}
	
	/**
	 * Uses the same copy-both-ways rule for ints.
	 */
	private int getUserSpeceficInt(String key, int defValue) {
		String keyPerUser = getUserKey(key);
		int value;
		
		if (sharedPreferences.contains(keyPerUser)) {
			value = sharedPreferences.getInt(keyPerUser, defValue);
			setValue(key, value);
		} else {
			value = sharedPreferences.getInt(key, defValue);
			setValue(keyPerUser, value);
		}
		
		return value;
	}
	
	private void clearValue(String key) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * With no session, the plain key comes back unchanged, so the per-user getters then read and
	 * write one single key. With a session, "+" and the user id are appended, and a non-null user
	 * is required.
	 */
	private static String getUserKey(String key) {
		String keyPerUser = key;
		TorvozaAPI session = SessionProvider.getSession();
		if (session != null){
		    keyPerUser += "+" + session.getUser().getUserid();
		}
		return keyPerUser;
	}
	
	/**
	 * The value from CustomParams takes priority. The stored token is used only when that value is
	 * null.
	 */
	public String getValtoken() {
		String valtoken = CustomParams.getVALTOKEN();
        if(valtoken == null){
		    valtoken = sharedPreferences.getString(VAL_TOKEN_KEY, null);	
        }
		return valtoken;
	}

	public void setValtoken(String valtoken) {
		setValue(VAL_TOKEN_KEY, valtoken);
	}
	
	public String getEmail(){
		return sharedPreferences.getString(EMAIL_KEY, null);
	}
	
	public void setEmail(String email){
		setValue(EMAIL_KEY, email);
	}

	public boolean shouldKeepSignedIn() {
		return sharedPreferences.getBoolean(KEEP_LOGGEDIN_KEY, true);
	}

	/**
	 * The default is false. The read also performs the per-user and plain copy described in
	 * getUserSpeceficBoolean.
	 */
	public boolean isBackupEnabled() {
		Boolean isBackupEnabled = getUserSpeceficBoolean(BACKUP_ENABLED_KEY, false);
		return isBackupEnabled;
	}

	/**
	 * Writes the per-user key and the plain key so the two stay equal. The tracking event is sent
	 * only when backup is turned off. Both values are committed before the upload service is
	 * woken. Enabling resets backup discovery, and disabling destroys it.
	 */
	public void setBackupEnabled(boolean enabled) {
		if (enabled==false){
			Webtrends.sendEvent("auto upload off", "auto upload off", 2, null, null);			
		}
		String key = getUserKey(BACKUP_ENABLED_KEY);
		setValue(key, enabled);
		setValue(BACKUP_ENABLED_KEY, enabled);
		UploadService.get().wakeupAsync();
		if (enabled){
    		BackupDiscoveryService.resetAsync();	 		
		} else {
    		BackupDiscoveryService.destroy();
		}
	}

	/**
	 * Does nothing unless a snapshot request is pending, so a second call is a no-op. It lowers
	 * the flag first, then restores the setting saved by requestSnapshotBackup, which defaults to
	 * false if none was saved.
	 */
	public void clearSnapshotBackup() {
		if (isSnapshotBackupRequested()){
			setValue(SNAPSHOT_BACKUP_REQUESTED_KEY, false);
			setBackupEnabled(sharedPreferences.getBoolean(BACKUP_ENABLED_ON_SNAPSHOT, false));
			
		}
	}
	
	/**
	 * The current setting must be saved before backup is disabled. Two requests in a row without a
	 * clearSnapshotBackup in between save false on the second call, because backup is already off
	 * by then.
	 */
	public void requestSnapshotBackup(){
		setValue(SNAPSHOT_BACKUP_REQUESTED_KEY, true);
		setValue(BACKUP_ENABLED_ON_SNAPSHOT, isBackupEnabled());
		setBackupEnabled(false);
	}
	
	private boolean isSnapshotBackupRequested() {
		return sharedPreferences.getBoolean(SNAPSHOT_BACKUP_REQUESTED_KEY, false);
	}	
	
	public boolean isPushNotificationsEnabled() {
		return sharedPreferences.getBoolean(PUSH_NOTIFICATIONS, true);
	}	

	/**
	 * Returns true only for exactly WIFI_VALUE. Null and every other value give false.
	 */
	private static boolean isWifiOnly(String connectionValue) { 
		return WIFI_VALUE.equals(connectionValue);
	}
	
	public boolean isWifiOnly() {
		String connectionValue = getConnectionTypeValue();
		return isWifiOnly(connectionValue);
	}

    /**
     * Defaults to WIFI_VALUE. The first read after login copies the plain value to the user's key.
     */
    String getConnectionTypeValue() {
    	String connectionValue = getUserSpecificString(CONNECTION_TYPE_KEY, WIFI_VALUE);
		return connectionValue;
	}
    
    /**
     * Writes both keys, like setBackupEnabled. Passing null removes both, and the next
     * getConnectionTypeValue then returns WIFI_VALUE and stores it again.
     */
    public void setConnectionTypeValue(String connectionValue){
    	String key = getUserKey(CONNECTION_TYPE_KEY);
    	setValue(key, connectionValue);
    	setValue(CONNECTION_TYPE_KEY, connectionValue);
		UploadService.get().wakeupAsync();
    }

    /**
     * Returns null when no backup service is supported, or when the stored id matches none of
     * them. When nothing is stored, it picks the first supported service and persists its id, so
     * later calls resolve to that same service.
     */
    @Deprecated
	public FileService getImportService() {
		List<FileService> supportedBackupServices = FileService.getSupportedBackupServices();
		if (supportedBackupServices.isEmpty()) {
			return null;
		}
		FileService result;
		String serviceId = sharedPreferences.getString(IMPORT_SERVICE_LIST_KEY, null);
		if (serviceId == null) {
			result = supportedBackupServices.get(0);
			setValue(IMPORT_SERVICE_LIST_KEY, result.getId());
		} else {
			assert serviceId != null;
			result = null;
			for (FileService fileService : supportedBackupServices) {
				if (serviceId.equals(fileService.getId())) {
					result = fileService;
					break;
				}				
			}
		}
		return result;
	}

	/**
	 * Returns true only on the first call for a given key, and stores false so later calls return
	 * false. The read and the write are separate steps, not one atomic operation.
	 */
	public boolean isFirstTimeCompareAndSet(String key) {
		boolean firstTime = sharedPreferences.getBoolean(key, true);
		if (firstTime) {
			setValue(key, false);
		}
		return firstTime;
	}

	public boolean isTourCompleted() {
		return sharedPreferences.getBoolean(TOUR_COMPLETED_KEY, false);
	}

	public void setTourCompleted(boolean completed) {
		setValue(TOUR_COMPLETED_KEY, completed);
	}

	/**
	 * Only the plain copies of the user-specific keys are removed here; the "+userid" copies stay.
	 * On that user's next login, the per-user getters find those copies and write them back to the
	 * plain keys.
	 */
	public void clearToDefaultSettings() {
		clearSession();
		
		//ensure to clear default settings
		clearValue(KEEP_LOGGEDIN_KEY);
		clearValue(IMPORT_SERVICE_LIST_KEY);
		clearValue(LOW_BATT_UPLOAD);
		clearValue(LARGE_FILE_UPLOAD);
		clearValue(ORIGINALS_CONNECTION_TYPE);
		clearValue(CONTACTS_BACKUP_ENABLED_KEY);
		clearValue(FIRST_CONTENT_VIEW_KEY);
		clearValue(RATE_START_REQUEST_TIME);
		clearValue(RATE_APP_OPENED_COUNT);
		clearValue(RATE_ENABLED);
		clearValue(SHUFFLE_KEY);
		
		//ensure to clear user specific settings
		clearValue(BACKUP_ENABLED_KEY);
		clearValue(CONNECTION_TYPE_KEY);
		clearValue(IS_BACKUP_ENABLED_MESSAGE_CONFIRMED);
		clearValue(SLIDESHOW_SPEED_KEY);
		clearValue(TRIAL_DIALOG_SHOWN_KEY);
	}

	/**
	 * Passing null removes the stored token and clears the session everywhere saveSession reaches.
	 */
	public void clearSession() {
		saveSession(null);
	}

	/**
	 * The token is stored before the session is handed to SessionProvider and the database. After
	 * that, the upload service is woken and messaging is re-initialised with the new session
	 * state.
	 */
	public void saveSession(TorvozaAPI session) {
		setValtoken(session == null ? null : session.getValtoken());
        SessionProvider.setSession(session);
        DbHelper.saveSession(session);
        UploadService.get().wakeupAsync();
        Clyng.init(Application.get());
	}

	/**
	 * Must run before markLastAppVersion records the current version. Otherwise the last version
	 * already equals the current one, and neither threshold below is crossed.
	 */
	public void tryUpgrade() {
		// Versions are compared part by part as numbers. The default
		// "0.0" counts as older, so a first run sets the flag.
		if (new Version("5.10").compareTo(new Version(getLastAppVersion())) > 0){
			setUpgradingForAutoSnapshot(true);
		}
		TorvozaAPI session = SessionProvider.getSession();
		if (session != null){
			if (new Version("5.4").compareTo(new Version(getLastAppVersion())) > 0) {
		        // These calls are made only for their side effect: they copy the plain backup and
		        // connection values to the signed-in user's keys. The backup message is then
		        // marked confirmed for that user.
		        isBackupEnabled();
		        getConnectionTypeValue();
		    	markIsBackupEnabledMessageConfirmed();
	        }
		}
	}

	public String getLastAppVersion() {
		// "0.0" means no version has been recorded yet, and Version treats it as older than any
		// real release.
		String lastAppVersion = sharedPreferences.getString(LAST_APP_VERSION_KEY, "0.0");
		return lastAppVersion;
	}

	/**
	 * Records the running version. tryUpgrade compares against this value on the next start.
	 */
	public void markLastAppVersion() {
		setValue(LAST_APP_VERSION_KEY, Application.get().getAppVersion().toString());
	}
	
	public String getLastAppUpdateClyngEventVersion(){
		String lastAppUpdateClyngEventVersion = sharedPreferences.getString(LAST_APP_UDATE_CLYNG_EVENT_VERSION_KEY, "0.0");
		return lastAppUpdateClyngEventVersion;
	}
	
	public void setLastAppUpdateClyngEventVersion(){
		setValue(LAST_APP_UDATE_CLYNG_EVENT_VERSION_KEY, Application.get().getAppVersion().toString());	
	}

	public long getLastContactsBackupTime() {
		// 0 means no contacts backup has been recorded as successful.
		return sharedPreferences.getLong(LAST_CONTACTS_BACKUP, 0);
	}
	
	public void markContactsBackupSuccess() {
		setValue(LAST_CONTACTS_BACKUP, System.currentTimeMillis());
	}
	
	public boolean isContactsBackupEnabled() {
		return sharedPreferences.getBoolean(CONTACTS_BACKUP_ENABLED_KEY, false);
	}
	
	public void setLastNumOfContactsBackedup(long numOfContacts) {
		setValue(LAST_NUM_OF_CONTACTS_BACKED_UP, numOfContacts);
	}
	
	public long getLastNumOfContactsBackedUp() {
		return sharedPreferences.getLong(LAST_NUM_OF_CONTACTS_BACKED_UP, 0);
	}
	
	public void setLastContactsBackupedFileCheckSum(long backup_checkSum) {
		setValue(LAST_CONTACTS_BACKED_UP_FILE_CHECKSUM, backup_checkSum);
	}
	
	public long getLastContactsBackupedFileCheckSum() {
		return sharedPreferences.getLong(LAST_CONTACTS_BACKED_UP_FILE_CHECKSUM, 0);
	}
	
	public void setLastContactsBackupedFileId(String fileid) {
		setValue(LAST_CONTACTS_BACKED_UP_FILE_ID, fileid);
	}
	
	public String getLastContactsBackupedFileId() {
		return sharedPreferences.getString(LAST_CONTACTS_BACKED_UP_FILE_ID, null);
	}
	
	public void setBackupAttemptPerformedUponCharge(boolean attempted) {
		setValue(BACKUP_ATTEMPTED_UPON_CHARGER_CONNECTION, attempted);		
	}
	
	public boolean isBackupAttemptPefromedUponCharge() {
		return sharedPreferences.getBoolean(BACKUP_ATTEMPTED_UPON_CHARGER_CONNECTION, false);
	}
	
	public long getLastTimeUiUsed() {
		// With nothing stored, the current time is returned, so the elapsed time since last UI use
		// reads as about zero.
		return sharedPreferences.getLong(LAST_TIME_UI_USED, System.currentTimeMillis());
	}

	public void markUiUsed() {
		setValue(LAST_TIME_UI_USED, System.currentTimeMillis());
	}

	/**
	 * Works like isFirstTimeCompareAndSet with a fixed key. clearToDefaultSettings removes the
	 * key, so this returns true again after a reset.
	 */
	public boolean isFirstContentViewCompareAndSet() {
		boolean firstTime = sharedPreferences.getBoolean(FIRST_CONTENT_VIEW_KEY, true);
		if (firstTime) {
			setValue(FIRST_CONTENT_VIEW_KEY, false);
		}
		return firstTime;
	}

	public boolean isLowBattUploadProtectionEnaled() {
		return sharedPreferences.getBoolean(LOW_BATT_UPLOAD, true);
	}

	/**
	 * Passing null removes the key, so isLowBattUploadProtectionEnaled returns its default of
	 * true.
	 */
	public void setLowBattUploadProtections(Boolean boolValue) {
		setValue(LOW_BATT_UPLOAD, boolValue);
	}
	
	public void setPendingManualsNotified(boolean b) {
		setValue(PENDING_MANUALS_NOTIFIED, b);
	}
	
	public boolean isPendingManualsNotified(){
		return sharedPreferences.getBoolean(PENDING_MANUALS_NOTIFIED, false);
	}
	
	public long getLastUploadRequestTime(){
		return sharedPreferences.getLong(LAST_UPLOAD_REQUEST_TIME, 0);
	}
	
	public void markLastUploadRequestTime(){
		setValue(LAST_UPLOAD_REQUEST_TIME, System.currentTimeMillis());
	}	

	public long getLastStorageFullNotificationTime(){
		return sharedPreferences.getLong(LAST_STORAGE_FULL_NOTIFICATION_TIME, 0);
	}
	
	public void markLastStorageFullNotificationTime(){
		setValue(LAST_STORAGE_FULL_NOTIFICATION_TIME, System.currentTimeMillis());
	}	
	
	public boolean isBackupEnabledMessageConfirmed() {
		Boolean isBackupEnabledMessageConfirmed = getUserSpeceficBoolean(IS_BACKUP_ENABLED_MESSAGE_CONFIRMED, false);
		return isBackupEnabledMessageConfirmed;
	}
	
	/**
	 * Writes both the per-user key and the plain key, matching how isBackupEnabledMessageConfirmed
	 * reads them.
	 */
	public void markIsBackupEnabledMessageConfirmed(){
		String key = getUserKey(IS_BACKUP_ENABLED_MESSAGE_CONFIRMED);
		setValue(key, true);
		setValue(IS_BACKUP_ENABLED_MESSAGE_CONFIRMED, true);
	}
	
	/**
	 * The start time is set only when none is stored, so it marks the first open since the last
	 * reset. Each call then adds one to the open count.
	 */
	public void markAppOpened(){
		if (getRateStartRequestTime() == 0){
			setRateStartRequestTime(System.currentTimeMillis());
		}
		setValue(RATE_APP_OPENED_COUNT, getRateAppOpenedCount() + 1);
	}

	private int getRateAppOpenedCount() {
		return sharedPreferences.getInt(RATE_APP_OPENED_COUNT, 0);
	}
	
	private void setRateStartRequestTime(long time){
		setValue(RATE_START_REQUEST_TIME, time);
	}
	
	private long getRateStartRequestTime(){
		return sharedPreferences.getLong(RATE_START_REQUEST_TIME, 0);
	}
	
	/**
	 * An offer needs the offer enabled, at least 5 opens, and at least 5 whole days since the
	 * start time. TimeUnit.convert truncates, so 4 days and 23 hours counts as 4 and gives false.
	 */
	public boolean shoudOfferRate() {
		return isRateOfferEnabled() && 
		       getRateAppOpenedCount() >= 5 &&
		       TimeUnit.DAYS.convert(System.currentTimeMillis() - getRateStartRequestTime(),TimeUnit.MILLISECONDS) >= 5;
	}

	private boolean isRateOfferEnabled() {
		return sharedPreferences.getBoolean(RATE_ENABLED, true);
	}
	
	public void setRateOfferEnabled(boolean enabled){
		setValue(RATE_ENABLED, enabled);
	}

	/**
	 * Removing all three keys restores the defaults: enabled, zero opens, and no start time. The
	 * next markAppOpened therefore starts the count again.
	 */
	public void resetRateState() {
		clearValue(RATE_APP_OPENED_COUNT);
		clearValue(RATE_START_REQUEST_TIME);
		clearValue(RATE_ENABLED);
	}
		
	public void setMonthsShow(boolean visible){
		setValue(SHOW_MONTHS, visible);
	}
	
	public boolean isSetMonthsShow()	{
		return sharedPreferences.getBoolean(SHOW_MONTHS, true);
	}
	
	public void setIS_album_new(boolean visible){
		setValue(IS_NEW_ALBUM, visible);
	}
	
	public boolean is_album_new(){
		return sharedPreferences.getBoolean(IS_NEW_ALBUM, true);
	}
	public void setDELETE_ALBUM(boolean visible){
		setValue(DELETE_ALBUM, visible);
	}
	
	public boolean is_DELETE_ALBUM(){
		return sharedPreferences.getBoolean(DELETE_ALBUM, false);
	}
	
	public int getSlideshowSpeed() {
		// The speed is stored as a string with a default of "3". parseInt throws
		// NumberFormatException if the stored text is not a number.
		int slideshowSpeed = Integer.parseInt(sharedPreferences.getString(SLIDESHOW_SPEED_KEY, "3"));
		return slideshowSpeed;
	}

	public boolean isShuffle() {
		return sharedPreferences.getBoolean(SHUFFLE_KEY, false);
	}

	public void setShuffle(boolean enabled) {
		setValue(SHUFFLE_KEY, enabled);
	}

	public void markTrialDialogShown() {
		setValue(TRIAL_DIALOG_SHOWN_KEY, true);		
	}

	public boolean isTrialDialogShown() {
		return sharedPreferences.getBoolean(TRIAL_DIALOG_SHOWN_KEY, false);
	}

	public void setRegId(String regid) {
		setValue(GCM_REG_ID_KEY, regid);
	}

	public String getRegId() {
		return sharedPreferences.getString(GCM_REG_ID_KEY, null);
	}

	/**
	 * Returns false on the first call and stores true, so every later call returns true.
	 */
	public boolean getAndMarkPhoneSwapSuggested() {
		boolean raised = sharedPreferences.getBoolean(IS_PHONE_SWAP_SUGGESTED, false);
		if (!raised){
			setValue(IS_PHONE_SWAP_SUGGESTED, true);
		}
		return raised;
	}
	
	/**
	 * Uses the same once-only pattern as getAndMarkPhoneSwapSuggested, for the selection tip.
	 */
	public boolean getAnMarkSelectionActionTip() {
		boolean res = sharedPreferences.getBoolean(IS_SELECTION_ACTION_TIP_SHOWN, false);
		if (!res){
			setValue(IS_SELECTION_ACTION_TIP_SHOWN, true);
		}
		return res;
	}

	/**
	 * tryUpgrade sets this to true when the last recorded version is older than 5.10.
	 */
	public boolean isUpgradingForAutoSnapshot() {
		return sharedPreferences.getBoolean(UPGRADING_FOR_AUTO_SNAPSHOT, false);
	}
	
	public void setUpgradingForAutoSnapshot(boolean value) {
		setValue(UPGRADING_FOR_AUTO_SNAPSHOT, value);
	}
}
