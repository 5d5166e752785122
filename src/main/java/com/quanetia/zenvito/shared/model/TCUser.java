/*
 * Loads every setting from the default shared preferences when the singleton is built. Getters and
 * setters then read and change the values in memory, and saveToDatabase writes all of them back in
 * one commit. The singleton is tied to the application context. Only the two-argument
 * setHideQuizPromo saves on its own, so any other change is lost unless saveToDatabase follows.
 */
package com.quanetia.zenvito.shared.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanetia.zenvito.platform.TCPlatformContext;
import com.quanetia.zenvito.shared.utils.TCCardTrainingUtils;

// the user's account and settings, kept in the default shared preferences
public class TCUser
{
	/**
	 * Replaced whenever getShared sees a different application context.
	 */
	private static TCUser shared;

	/**
	 * This is the application context, which getShared passes in and compares by identity.
	 */
	private final Context context;

	private String username, password;
	private int chineseForm, romanisationType, adConsentType, verifiedKind, learningCondition, animationSpeed, firstSleepingDays;
	private boolean verified, verifiedLifetimeSubscriber, verifiedUnlimitedLists, downloadAudioWhenAddingCard, hideQuizPromo;
	private byte defaultTrainingModes;

	private TCUser(Context context)
	{
		this.context = context;
		// Each default applies only while its key has never been saved; after a save, the stored
		// value wins.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		username = prefs.getString("username", null);
		password = prefs.getString("password", null);
		chineseForm = prefs.getInt("chineseForm", 10);
		romanisationType = prefs.getInt("romanisationType", 0);
		adConsentType = prefs.getInt("adConsentType", 1);
		verifiedKind = prefs.getInt("verifiedKind", 0);
		learningCondition = prefs.getInt("learningCondition", TCCardTrainingUtils.LEARNING_CONDITION_NORMAL);
		animationSpeed = prefs.getInt("animationSpeed", 2);
		firstSleepingDays = prefs.getInt("firstSleepingDays", 0);
		verified = prefs.getBoolean("verified", false);
		verifiedLifetimeSubscriber = prefs.getBoolean("verifiedLifetimeSubscriber", false);
		verifiedUnlimitedLists = prefs.getBoolean("verifiedUnlimitedLists", false);
		downloadAudioWhenAddingCard = prefs.getBoolean("downloadAudioWhenAddingCard", false);
		hideQuizPromo = prefs.getBoolean("hideQuizPromo", false);
		// The mode set is stored as an int and cast to byte. Because saveToDatabase writes the
		// byte back through putInt, a value such as -128 round-trips unchanged.
		defaultTrainingModes = (byte)prefs.getInt("defaultTrainingModes", TCCardTrainingUtils.setWithModes(
				TCCardTrainingUtils.MODE_TRANSLATION, TCCardTrainingUtils.MODE_READING_SIMPLIFIED, TCCardTrainingUtils.MODE_RECOGNITION));
	}

	// one user per application; a new application (as in each test) reads the preferences again
	public static synchronized TCUser getShared(TCPlatformContext platformContext)
	{
		Context context = platformContext.getAndroidContext().getApplicationContext();
		// Contexts are compared by identity. A new application instance gets a fresh user read
		// from the preferences, while the same application keeps its in-memory copy, unsaved
		// changes included.
		if (shared == null || shared.context != context)
			shared = new TCUser(context);
		return shared;
	}

	public void saveToDatabase(TCPlatformContext platformContext)
	{
		// Writes every field, not only the changed ones, and commit() blocks until the write is
		// done. A null username or password removes its key, which then reads back as null.
		PreferenceManager.getDefaultSharedPreferences(platformContext.getAndroidContext()).edit()
				.putString("username", username)
				.putString("password", password)
				.putInt("chineseForm", chineseForm)
				.putInt("romanisationType", romanisationType)
				.putInt("adConsentType", adConsentType)
				.putInt("verifiedKind", verifiedKind)
				.putInt("learningCondition", learningCondition)
				.putInt("animationSpeed", animationSpeed)
				.putInt("firstSleepingDays", firstSleepingDays)
				.putBoolean("verified", verified)
				.putBoolean("verifiedLifetimeSubscriber", verifiedLifetimeSubscriber)
				.putBoolean("verifiedUnlimitedLists", verifiedUnlimitedLists)
				.putBoolean("downloadAudioWhenAddingCard", downloadAudioWhenAddingCard)
				.putBoolean("hideQuizPromo", hideQuizPromo)
				.putInt("defaultTrainingModes", defaultTrainingModes)
				.commit();
	}

	/**
	 * These setters change memory only; call saveToDatabase to keep the change.
	 */
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public int getChineseForm() { return chineseForm; }
	public int getRomanisationType() { return romanisationType; }
	public int getAdConsentType() { return adConsentType; }
	public int getVerifiedKind() { return verifiedKind; }
	public void setVerifiedKind(int verifiedKind) { this.verifiedKind = verifiedKind; }
	public boolean getVerified() { return verified; }
	public void setVerified(boolean verified) { this.verified = verified; }
	public boolean isVerifiedLifetimeSubscriber() { return verifiedLifetimeSubscriber; }
	public void setVerifiedLifetimeSubscriber(boolean lifetime) { this.verifiedLifetimeSubscriber = lifetime; }
	public boolean isVerifiedUnlimitedLists() { return verifiedUnlimitedLists; }
	public void setVerifiedUnlimitedLists(boolean unlimited) { this.verifiedUnlimitedLists = unlimited; }
	public int getLearningCondition() { return learningCondition; }
	public int getAnimationSpeed() { return animationSpeed; }
	public int getFirstSleepingDays() { return firstSleepingDays; }
	public byte getDefaultTrainingModes() { return defaultTrainingModes; }
	public boolean getDownloadAudioWhenAddingCard() { return downloadAudioWhenAddingCard; }
	public void setDownloadAudioWhenAddingCard(boolean download) { this.downloadAudioWhenAddingCard = download; }
	public boolean getHideQuizPromo() { return hideQuizPromo; }
	public void setHideQuizPromo(boolean hide) { this.hideQuizPromo = hide; }

	public void setHideQuizPromo(boolean hide, boolean save)
	{
		this.hideQuizPromo = hide;
		// Saving goes through the stored application context, so the caller needs no context of
		// its own.
		if (save)
			saveToDatabase(TCPlatformContext.Implementation.platformContextFromContext(context));
	}
}
