/*
 * Builds and holds one loader per kind of app data, and each getter returns one of them. The
 * loaders share the RestClient and DBOpenHelper passed in. init must run before the other methods,
 * since it creates the loaders they use. It starts the first fetches, and for an account already
 * registered it refreshes the session, stores the returned profile, checks the app version and
 * then runs userRegistered. Reload requests wait in a mask that checkReload acts on once and then
 * clears. The send option is cached from the "UserInfo" preferences and written back to them.
 */
package com.talsavo.talsavo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.loaders.AccountDataLoader;
import com.talsavo.talsavo.loaders.AccountUserDataLoader;
import com.talsavo.talsavo.loaders.AdvertisementDataLoader;
import com.talsavo.talsavo.loaders.CommentDataLoader;
import com.talsavo.talsavo.loaders.CreditDataLoader;
import com.talsavo.talsavo.loaders.DataListener;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.DeviceDataLoader;
import com.talsavo.talsavo.loaders.DeviceListLoader;
import com.talsavo.talsavo.loaders.DrmLoader;
import com.talsavo.talsavo.loaders.FeatureDataLoader;
import com.talsavo.talsavo.loaders.InAppBillingLoader;
import com.talsavo.talsavo.loaders.InboxDataLoader;
import com.talsavo.talsavo.loaders.LoaderError;
import com.talsavo.talsavo.loaders.ModularDrmLoader;
import com.talsavo.talsavo.loaders.MyListDataLoader;
import com.talsavo.talsavo.loaders.PrivateVideoDataLoader;
import com.talsavo.talsavo.loaders.ProfessionDataLoader;
import com.talsavo.talsavo.loaders.SimpleDataLoader;
import com.talsavo.talsavo.loaders.SpecialtyDataLoader;
import com.talsavo.talsavo.loaders.TeamDataLoader;
import com.talsavo.talsavo.loaders.TeamMemberDataLoader;
import com.talsavo.talsavo.loaders.TeamPatientDataLoader;
import com.talsavo.talsavo.loaders.TopicDataLoader;
import com.talsavo.talsavo.loaders.VideoDataLoader;
import com.talsavo.talsavo.models.AccountUser;
import com.talsavo.talsavo.models.Team;
import com.talsavo.talsavo.models.TeamMember;
import com.talsavo.talsavo.models.Video;
import com.talsavo.libs.loader.JsonStatus;
import com.talsavo.libs.loader.RestClient;

import java.util.EnumSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {	
	/**
	 * Flags for the account data that checkReload refreshes; needReload lets callers test one flag
	 * while a mask is pending.
	 */
	public enum ReloadMask {
		TEAM,
		INBOX,
		BOOKMARK,
		MYLIST,
		DRM,
		IAB,
	}

	/**
	 * Set once in the constructor and passed to every loader built in init except DrmLoader.
	 */
	private final RestClient mRest;
	/**
	 * Given only to the loaders that cache data locally; the account user, in-app billing,
	 * advertisement and credit loaders get null instead, and DrmLoader gets neither.
	 */
	private final DBOpenHelper mDBHelper;
	
	DeviceDataLoader mDeviceLoader;
	DeviceListLoader mDeviceListLoader;
	SpecialtyDataLoader mSpecialtyLoader;
	ProfessionDataLoader mProfessionLoader;
	PrivateVideoDataLoader mPrivateDataLoader;
	VideoDataLoader mVideoLoader;
	FeatureDataLoader mFeatureLoader;
	TopicDataLoader mTopicLoader;
	SimpleDataLoader mSimpleLoader;
	TeamDataLoader mTeamLoader;
	InboxDataLoader mInboxLoader;
	TeamMemberDataLoader mTeamMemberLoader;
	TeamPatientDataLoader mTeamPatientLoader;
	AccountDataLoader mAccountLoader;
	CommentDataLoader mCommentLoader;
	MyListDataLoader mMyListLoader;
	
	AccountUserDataLoader mAccountUserLoader;
	DrmLoader mDrmLoader;
	InAppBillingLoader mInAppBillingLoader;
	AdvertisementDataLoader mAdvertisementLoader;
	CreditDataLoader mCreditLoader;
	
	/**
	 * Pending reloads, where null means nothing is pending. Set by setNeedReload and cleared by
	 * checkReload after it acts.
	 */
	EnumSet<ReloadMask> mReloadMask;
	/**
	 * Cached from the account user's passcode by setNeedPasscode, so it changes only when that
	 * method runs again.
	 */
	private boolean mNeedPasscode;
	/**
	 * Set by init's version check when the server reports a newer version; once true it stays
	 * true.
	 */
	private boolean mNeedUpdate;
	/**
	 * Cached copy of the "sendOption" preference, 0 when the key is unset.
	 */
	private int mSendOption;
	ModularDrmLoader modularDrmLoader;

	/**
	 * Only stores the shared client and helper; no loader exists until init runs.
	 */
	public DataManager(RestClient rest, DBOpenHelper dbHelper) {
		mRest = rest;
		mDBHelper = dbHelper;
	}
	   
	/**
	 * The account user and device loaders are made first because the session refresh needs them.
	 * The other loaders must exist before the topic, video, specialty and profession fetches start
	 * and before setNeedPasscode reads the account loader.
	 */
	public void init(final Context context) {
		mAccountUserLoader = new AccountUserDataLoader(context, mRest, null);
		mDeviceLoader = new DeviceDataLoader(context, mRest, mDBHelper);
		
		// Only an account already registered gets its session key refreshed; the remaining loaders
		// are created and fetched either way.
		if (mAccountUserLoader.isRegistered()) {
			mDeviceLoader.updateSessionKey(mAccountUserLoader.getAccountId(),
					new DataLoader.Listener<JsonStatus>() {

						@Override
						public void onDataLoaded(JsonStatus data) {
							try {
								// Picture and email may be JSON null and become Java null. The
								// other keys are required, and a missing or mistyped one throws
								// JSONException, which skips the rest of the block, including the
								// version check.
								AccountUser accountUser = new AccountUser();
								JSONObject jsonObject = new JSONObject(
										data.jsonString);
								accountUser.nickName = jsonObject
										.getString("nickName");
								accountUser.picture = jsonObject
										.isNull("picture") ? null
										: jsonObject.getString("picture");
								accountUser.profession = jsonObject
										.getInt("profession");
								accountUser.specialty = jsonObject
										.getInt("specialty");
								accountUser.email = jsonObject.isNull("email") ? null
										: jsonObject.getString("email");
								accountUser.verified = jsonObject
										.getBoolean("verified");
								accountUser.multiLogin = jsonObject
										.getBoolean("multiLogin");
								accountUser.needLicense = jsonObject
										.getBoolean("needLicense");

								// Lists the eight fields just filled, so updateAccountUser knows
								// which ones this reply carries.
								EnumSet<AccountUser.Mask> userMask = EnumSet
										.of(AccountUser.Mask.NICKNAME,
												AccountUser.Mask.PICTURE,
												AccountUser.Mask.PROFESSION,
												AccountUser.Mask.SPECIALTY,
												AccountUser.Mask.EMAIL,
												AccountUser.Mask.VERIFIED,
												AccountUser.Mask.NEED_LICENSE,
												AccountUser.Mask.MULTI_LOGIN);
								mAccountUserLoader.updateAccountUser(
										accountUser, userMask);

								// app_version is read after the profile is stored, so a reply
								// without it still updates the account user but skips the version
								// check.
								String appVersion = jsonObject
										.getString("app_version");
								PackageManager manager = context
										.getPackageManager();
								PackageInfo info = manager.getPackageInfo(
										context.getPackageName(), 0);
								// Versions are compared part by part as numbers. For example,
								// installed "1.9" and server "1.10" gives 9 < 10, so an update is
								// needed. mNeedUpdate is never reset to false here.
								String[] installed = info.versionName.split("\\.");
								String[] latest = appVersion.split("\\.");
								// Missing parts count as 0, so "2.1" against "2.1.0" compares
								// equal and mNeedUpdate is left alone. The first part that differs
								// decides, and the loop stops there.
								for (int i = 0; i < Math.max(installed.length, latest.length); i++) {
									int have = i < installed.length ? Integer.parseInt(installed[i]) : 0;
									int want = i < latest.length ? Integer.parseInt(latest[i]) : 0;
									if (have != want) {
										mNeedUpdate |= have < want;
										break;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}

							// Runs even when parsing failed above, so the team, inbox and other
							// account fetches still start.
							userRegistered();
						}

						@Override
						public void onListDataLoaded(List<JsonStatus> data) {
						}
					}, new DataLoader.ErrorListener() {
						@Override
						public void onDataFailed(LoaderError error) {
							// Only a failure that is not local clears the stored user info; a
							// local error leaves it in place.
							if (!error.isLocalError()) {
								mDeviceLoader.clearUserInfo(context);
							}
						}
					});
		}
		
		mSpecialtyLoader = new SpecialtyDataLoader(context, mRest, mDBHelper);
		mProfessionLoader = new ProfessionDataLoader(context, mRest, mDBHelper);
		mVideoLoader = new VideoDataLoader(context, mRest, mDBHelper);
		mPrivateDataLoader = new PrivateVideoDataLoader(context, mRest, mDBHelper);
		mTopicLoader = new TopicDataLoader(context, mRest, mDBHelper);
		mSimpleLoader = new SimpleDataLoader(context, mRest, mDBHelper);
		mDeviceListLoader = new DeviceListLoader(context, mRest, mDBHelper);
		mTeamLoader = new TeamDataLoader(context, mRest, mDBHelper);
		mInboxLoader = new InboxDataLoader(context, mRest, mDBHelper);
		mTeamMemberLoader = new TeamMemberDataLoader(context, mRest, mDBHelper);
		mTeamPatientLoader = new TeamPatientDataLoader(context, mRest, mDBHelper);
		mAccountLoader = new AccountDataLoader(context, mRest, mDBHelper);
		mCommentLoader = new CommentDataLoader(context, mRest, mDBHelper);
		mMyListLoader = new MyListDataLoader(context, mRest, mDBHelper);
		
		mDrmLoader = new DrmLoader(context);
		mInAppBillingLoader = new InAppBillingLoader(context, mRest, null);
		mAdvertisementLoader = new AdvertisementDataLoader(context, mRest, null);
		mCreditLoader = new CreditDataLoader(context, mRest, null);
		this.modularDrmLoader = new ModularDrmLoader(context, mRest, this.mDBHelper);
		// Topics, specialties and professions are fetched without listeners; their completion
		// shows up through initialized().
		mTopicLoader.fetch();
		// Once private videos arrive, they are merged into the public list with no further
		// callback.
		DataListener privateLoaderListener =  new DataListener() {
			
			@Override
			public void onDataLoaded() {
				setPrivateVideoList(null);
			}
		};
		// private videos are fetched only after the public ones, and only with basic auth set
		DataListener videoLoaderListener = new DataListener() {
			
			@Override
			public void onDataLoaded() {
				if (mRest.isSetBasicAuth()) {
					mPrivateDataLoader.fetch(privateLoaderListener);
				}
			}
		};
		mVideoLoader.fetch(videoLoaderListener);
		mSpecialtyLoader.fetch();
		mProfessionLoader.fetch();
		
		mSpecialtyLoader.getSpecialties(null);
		mProfessionLoader.getProfessions(null);
		
		// Needs mAccountUserLoader to exist; loadPreferences then fills mSendOption from storage.
		setNeedPasscode();
		loadPreferences(context);
	}
	
	/**
	 * Merges only the private videos tied to a base video into the public video loader. Videos
	 * with base_video of 0 or less, or whose base code is not found, are skipped. An options value
	 * of 0 adds the video beside its base, 16 swaps it in for the base, and any other value adds
	 * nothing. Example: private "ab_x" with options 16 looks up "ab", deletes it and puts "ab_x".
	 * The listener, if given, runs after the loop.
	 */
	private void setPrivateVideoList(DataListener listener) {
		mVideoLoader.getmAllVideos();
		
		for (Video video : mPrivateDataLoader.getmAllVideos()){
			if (video.base_video > 0) {
				// base video is looked up by the part of the code before "_"
				Video baseVideo = Video.getVideoByCode(video.code.substring(0, video.code.indexOf("_")));
				if (baseVideo == null)
					continue;
				
				if (video.options == 0)
					mVideoLoader.putVideoData(video);		    			
				else if (video.options == 16){ // replaces the base video
					mVideoLoader.deleteVideoData(baseVideo);	
					mVideoLoader.putVideoData(video);
				}	
			}		
		}
		
		mVideoLoader.getmAllVideos();		
		if (listener != null)
			listener.onDataLoaded();
	}
	
	/**
	 * Refetches the private videos; when they have loaded, it merges them and then calls
	 * dataListener, which may be null.
	 */
	public void privateVideoDataLoaderFetch(final DataListener dataListener) {
		
		DataListener privateListener = new DataListener() {
			
			@Override
			public void onDataLoaded() {
				
				setPrivateVideoList(dataListener);
			}
		};
		mPrivateDataLoader.fetch(privateListener);
	}
	
	/**
	 * Reads the same "UserInfo" file that setPreferences writes.
	 */
	void loadPreferences(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		mSendOption = prefs.getInt("sendOption", 0);
	}
	
	/**
	 * Writes synchronously with commit and returns its result; a null editor writes nothing and
	 * returns false.
	 */
	public boolean setPreferences(SharedPreferences.Editor editor, String key, int value) {
		boolean result = false;

		if (editor != null) {
			editor.putInt(key, value);
			result = editor.commit();
		}
		
		return result;
	}
	
	/**
	 * Opens a new editor for each call, so each value is committed on its own.
	 */
	public boolean setPreferences(Context context, String key, int value) {
		SharedPreferences prefs = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		return setPreferences(editor, key, value);
	}

	public boolean needPasscode() {
		return mNeedPasscode;
	}
	
	/**
	 * A stored passcode of 0 means none is set.
	 */
	public void setNeedPasscode() {
		mNeedPasscode = (mAccountUserLoader.getPasscode() != 0 );
	}
	
	public boolean needUpdate() {
		return mNeedUpdate;
	}
	
	public boolean needShowTutorial() {
		return mAccountUserLoader.needShowTutorial();
	}
	
	public int getSendOption() {
		return mSendOption;
	}
	
	/**
	 * The cached value changes only when the commit succeeds, so it never runs ahead of what is
	 * stored.
	 */
	public boolean setSendOption(Context context, int option) {
		boolean result = setPreferences(context, "sendOption", option);
		
		if (result) {
			mSendOption = option;
		}
		
		return result;
	}
	
	/**
	 * Private videos count toward readiness only for a registered account; otherwise the four
	 * public loaders decide.
	 */
	public boolean initialized() {
		boolean result = false;
		
		if (mAccountUserLoader.isRegistered()) {
			if ( mSpecialtyLoader.initialized() &&
					mProfessionLoader.initialized() &&
					mVideoLoader.initialized() &&
					mTopicLoader.initialized() &&
					mPrivateDataLoader.initialized() )
				result = true;
		} else {
			if ( mSpecialtyLoader.initialized() &&
					mProfessionLoader.initialized() &&
					mVideoLoader.initialized() &&
					mTopicLoader.initialized() )
				result = true;
		}
		
		return result;
	}
	
	/**
	 * called once the user is registered
	 */
	void userRegistered() {
		// Account id and the ad targeting fields all come from one clone of the account user. The
		// device id comes from the device loader, and both ids key the inbox and DRM setup.
		AccountUser accountUser = mAccountUserLoader.getAccountUserClone();
		long accountId = accountUser.id;
		long deviceId = mDeviceLoader.getDeviceIdLong();
		
		mTeamLoader.fetch(accountId);
		mInboxLoader.fetch(accountId, deviceId);
		mVideoLoader.fetchBookmarks(accountId);
		mMyListLoader.fetch(accountId);
		mDrmLoader.setDeviceId(accountId, deviceId);
		this.modularDrmLoader.setUserId(accountId, deviceId);
		mInAppBillingLoader.fetch();
		mAdvertisementLoader.fetch(accountUser.country, accountUser.profession, accountUser.specialty);
	}
	
	/**
	 * Used when registration completes during the session: it marks the device step done, then
	 * starts the same account fetches as a returning user.
	 */
	public void setRegistered() {
		mDeviceLoader.setDone();
		userRegistered();
	}
	
	/**
	 * Each flag in the pending mask triggers its own reload with the current account and device
	 * ids. The mask is then cleared, so a second call does nothing until setNeedReload runs again.
	 * DRM has no reload call, so its ids are set again on both DRM loaders.
	 */
	public void checkReload() {
		long accountId = mAccountUserLoader.getAccountId();
		long deviceId = mDeviceLoader.getDeviceIdLong();
		
		if (mReloadMask != null) {
			if (mReloadMask.contains(ReloadMask.TEAM)) {
				mTeamLoader.reload(accountId);
			}
			if (mReloadMask.contains(ReloadMask.INBOX)) {
				mInboxLoader.reload(accountId, deviceId);
			}
			if (mReloadMask.contains(ReloadMask.BOOKMARK)) {
				mVideoLoader.reloadBookmarks(accountId);
			}
			if (mReloadMask.contains(ReloadMask.MYLIST)) {
				mMyListLoader.reload(accountId);
			}
			if (mReloadMask.contains(ReloadMask.DRM)) {
				mDrmLoader.setDeviceId(accountId, deviceId);
				this.modularDrmLoader.setUserId(accountId, deviceId);
			}
			if (mReloadMask.contains(ReloadMask.IAB)) {
				mInAppBillingLoader.reload();
			}
			mReloadMask = null;
		}
	}

	/**
	 * Releases only the billing and DRM loaders; the others are left as they are.
	 */
	public void cleanup() {
		mInAppBillingLoader.cleanup();
		mDrmLoader.cleanup();
	}
	
    /**
     * Each getter returns its field as it stands, which is null until init has assigned it.
     */
    public DeviceDataLoader getDeviceLoader() {
    	return mDeviceLoader;
    }
    
    public SpecialtyDataLoader getSpecialtyLoader() {
    	return mSpecialtyLoader;
    }
    
    public ProfessionDataLoader getProfessionLoader() {
    	return mProfessionLoader;
    }
    
    public VideoDataLoader getVideoDataLoader() {
    	return mVideoLoader;
    }
    
    public FeatureDataLoader getFeatureDataLoader() {
    	return mFeatureLoader;
    }
    
    public TopicDataLoader getTopicDataLoader() {
    	return mTopicLoader;
    }
    
    public SimpleDataLoader getSimpleDataLoader() {
    	return mSimpleLoader;
    }
    
    public DeviceListLoader getDeviceListLoader() {
    	return mDeviceListLoader;
    }
    
    public TeamDataLoader getTeamDataLoader() {
    	return mTeamLoader;
    }
    
    public InboxDataLoader getInboxDataLoader() {
    	return mInboxLoader;
    }
    
    public TeamMemberDataLoader getTeamMemberDataLoader() {
    	return mTeamMemberLoader;
    }
    
    public TeamPatientDataLoader getTeamPatientDataLoader() {
    	return mTeamPatientLoader;
    }
    
    public AccountDataLoader getAccountsLoader() {
    	return mAccountLoader;
    }
    
    public CommentDataLoader getCommentLoader() {
    	return mCommentLoader;
    }
    
    public MyListDataLoader getMyListLoader() {
    	return mMyListLoader;
    }
    
    public AccountUserDataLoader getAccountUserLoader() {
    	return mAccountUserLoader;
    }
    
    public DrmLoader getDrmLoader() {
    	return mDrmLoader;
    }

    public InAppBillingLoader getInAppBillingLoader() {
    	return mInAppBillingLoader;
    }

    public AdvertisementDataLoader getAdvertisementLoader() {
    	return mAdvertisementLoader;
    }
    
    public CreditDataLoader getCreditLoader() {
    	return mCreditLoader;
    }
    
    public ModularDrmLoader getModularDrmLoader() {
    	return this.modularDrmLoader;
    }

    public PrivateVideoDataLoader getPrivateDataLoader() {
    	return mPrivateDataLoader;
    }
    
	/**
	 * Detaches listeners from the content and account loaders. The device, device list, feature
	 * and DrmLoader are not included.
	 */
	public void invalidateListener() {
		mSpecialtyLoader.invalidateListener();
		mProfessionLoader.invalidateListener();
		mVideoLoader.invalidateListener();
		mPrivateDataLoader.invalidateListener();
		mTopicLoader.invalidateListener();
		mSimpleLoader.invalidateListener();
		
		mTeamLoader.invalidateListener();
		mInboxLoader.invalidateListener();
		mTeamMemberLoader.invalidateListener();
		mTeamPatientLoader.invalidateListener();
		mAccountLoader.invalidateListener();
		mCommentLoader.invalidateListener();
		mMyListLoader.invalidateListener();
		mAccountUserLoader.invalidateListener();
		
		mInAppBillingLoader.invalidateListener();
		mAdvertisementLoader.invalidateListener();
		mCreditLoader.invalidateListener();
		this.modularDrmLoader.invalidateListener();
	}

	/**
	 * @param reloadMask
	 */
	public void setNeedReload(EnumSet<ReloadMask> reloadMask) {
		// Replaces, rather than merges, any pending mask. The set is kept by reference, so later
		// changes the caller makes to it are seen here.
		mReloadMask = reloadMask;
	}
	
	/**
	 * 
	 * @param mask
	 * @return true if mask contained
	 */
	public boolean needReload(ReloadMask mask) {
		// With no pending mask, every flag reads false.
		if (mReloadMask == null)
			return false;
		return mReloadMask.contains(mask);
	}
	

	/**
	 * Issues one member request, with no listener, for each team the team loader returns.
	 */
	public void fetchAllTeamMembers() {
		List<Team> teams = mTeamLoader.getTeams(null);
		for (Team team : teams) {
			mTeamMemberLoader.getTeamMembers(team.id, null);
		}
	}


	/**
	 * The team is deleted locally right after the removal call, which gets a null listener, so its
	 * outcome is not checked here.
	 */
	public void leaveTeam(Activity activity, Team team, TeamMember me) {
		mTeamMemberLoader.removeTeamMember(activity, me, null);
		mTeamLoader.deleteTeamFromLocal(team);
	}

}
