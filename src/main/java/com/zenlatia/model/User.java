/*
 * Holds the app user's identity, encryption key and site lists, mostly as static state, and makes
 * the server calls that set them up. register either creates a new AES key, IV and server
 * identity, or reloads a saved id and secret. Both paths then call registerDevice, which fetches
 * key material and the name and, unless the carousel is shown first, calls userSites to load the
 * site lists. getAuth builds the auth object from id, secret and appId and caches it; every
 * request body carries it. userSites fills the background lists on the callback and copies them
 * into the shared lists on the main thread; clearUser deletes stored data and starts a fresh
 * registration.
 */
package com.zenlatia.model;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.activity.IntroScreenActivity;
import com.zenlatia.activity.MainActivity;
import com.zenlatia.activity.PortalActivity;
import com.zenlatia.commons.Beacons;
import com.zenlatia.converter.UserSiteParser;
import com.zenlatia.event.OfflineEvent;
import com.zenlatia.event.ShowCarousselEvent;
import com.zenlatia.event.ShowIntroScreenEvent;
import com.zenlatia.exception.UserNotRegisteredException;
import com.zenlatia.layout.AccessFeatureItem;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Static fields are shared by every instance, so MainApp.setUser(new User(...)) keeps the id,
 * secret, key, IV, lists and GCM id unless they are reset. Fields such as name, visit, registered
 * and firstUse belong only to the current object.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 0L;

	/**
	 * Both come from the register response or from internal storage and feed getAuth. They start
	 * null, and getAuth returns null while id is null.
	 */
	private static String id = null;
	private static String secret = null;
	/**
	 * Set by every constructor call from the device type, so each new User overwrites it for all
	 * users. getAuth copies it when it builds the auth object.
	 */
	private static String appId;
	
	private String name;
	private String avatar;
	/**
	 * updateDevice sends the token as the facebook field whenever it is non-null.
	 */
	private String access_token;
	private Long access_expires;
	/**
	 * Replaced only when the current site in a userSites response carries a non-empty pass.
	 */
	private static String mUserPass;
	/**
	 * Null means no GCM registration has been tried yet. An empty string marks a failed try, and
	 * registerGCM runs only while this is null, so it does not retry.
	 */
	private static String gcm_id;
	private static JSONObject auth = null;
	/**
	 * Either generated in register and sent to the server, or replaced by the hex values in the
	 * registerDevice response. skeySpec is always rebuilt from rawKey when rawKey is set.
	 */
	private static byte[] rawKey;
    private static byte[] iv;
    public static SecretKeySpec skeySpec;

	/**
	 * Replaced only when the response's search_tree is a JSON object; otherwise it keeps its
	 * previous value.
	 */
	public static JSONObject searchTree;
	/**
	 * The UI reads sitesList and sitesVisited. The network callback fills the bg lists, and the
	 * main thread copies them over in userSites.
	 */
	public static List<UserSite> sitesList = new ArrayList<UserSite>();
	public static List<UserSite> sitesVisited = new ArrayList<UserSite>();
	public static List<UserSite> bgSitesList = new ArrayList<UserSite>();
	public static List<UserSite> bgSitesVisited = new ArrayList<UserSite>();
	public static UserSite siteCurrent;
	public static UserSite siteOnSite;
	public static HashMap<String, AccessFeatureItem> accessFeatures = new HashMap<String, AccessFeatureItem>();
	private UserVisit visit;
	private boolean registered = false;
	/**
	 * Created lazily by getBeaconsManager; isBeaconsManagerNull reads it without creating it.
	 */
	private static Beacons mBeacons = null;

    // Firstuse defines wether or not the user has just opened the app for the first time,
    // in order to display the caroussel
	private boolean firstUse = true;

	/**
	 * Only writes the static appId, so the choice affects every User. A cached auth keeps the
	 * earlier appId until it is cleared.
	 */
	public User(Activity activity){
		appId = Utils.isTablet(activity)?"YOUR_TABLET_APP_ID":"YOUR_PHONE_APP_ID";
	}

	public static String getId() {
		return id;
	}

	public static String getSecret() {
		return secret;
	}


	public static String getAppId() {
		return appId;
	}

    public String getName() {
        return name;
    }
    
    public String getAvatar() {
        return avatar;
    }
    
    public String getAccessToken() {
        return access_token;
    }
    
    public Long getAccessExpires() {
        return access_expires;
    }

    public String getUserPass() {
    	return mUserPass;
    }

    public String getGcmId() {
    	return gcm_id;
    }

	/**
	 * Builds the auth object on first use and caches it. It returns null while no id is set, and
	 * userSites treats that as not registered. A later setId or setSecret drops it, so it is built
	 * again from the new identity.
	 */
	public static JSONObject getAuth() {
		if(auth == null)
			try {
				if(getId()!=null){
					auth = new JSONObject();
					auth.put("id", getId());
					auth.put("secret", getSecret());
					auth.put("appid", getAppId());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		return auth;
	}

	
	public UserVisit getVisit(){
		return visit;
	}
	
	public void setVisit(UserVisit visit){
		this.visit = visit;
	}
	
	public byte[] getIv() {
		return iv;
	}
	
	public byte[] getRawKey() {
		return rawKey;
	}
	
	public SecretKeySpec getSecretKey() {
		return skeySpec;
	}

    public Boolean isFirstUse() {return firstUse;}
	
	public Boolean isRegistered(){
		return registered;
	}
	
	public void setId(String id) {
		User.id = id;
		auth = null;
	}

	public void setSecret(String secret) {
		User.secret = secret;
		auth = null;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public static void setUserPass(String pass) {
		mUserPass = pass;
	}
	
	public static void setGcmId(String id) {
		gcm_id = id;
	}

	
    /**
     * updateDevice later sends the token; the expiry is only stored here.
     */
    public void setAccessToken(String token, Long expires) {
        this.access_token = token;
        this.access_expires = expires;
    }
    
    public void setFirstUse(Boolean firstUse) {
        this.firstUse = false;
    }
    
	
	public void setIv(byte[] iv) {
		this.iv = iv;
	}
	
	public void setRawKey(byte[] rawKey) {
		this.rawKey = rawKey;
	}
	
	public void setSecretKey(SecretKeySpec sKey) {
		this.skeySpec = sKey;
	}
	

    /**
     * Replaces the visit field with a new UserVisit, which passes a null notification to
     * siteLogin. Clearing firstUse means a later registerDevice on this object will not post the
     * carousel event.
     */
    public void startVisit(Activity act, String siteID, String starter){
		
		this.visit = new UserVisit();
		this.visit.siteLogin(act, siteID,starter,null);
		this.setFirstUse(false);
	}

    public void startVisit(Activity act, String siteID, String starter, JSONObject notification){
		
		this.visit = new UserVisit();
		this.visit.siteLogin(act, siteID, starter, notification);
		this.setFirstUse(false);
	}

    /**
     * Needs a visit to be set, because getVisit is dereferenced. The flags NEW_TASK, CLEAR_TOP and
     * CLEAR_TASK drop the old task stack, so MainActivity starts alone. The visit is cleared only
     * after its timer is cancelled.
     */
    public void endVisit(Activity activity){
		
        this.getVisit().cancelExpirationTimer();
        activity.finish();

        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);

        this.visit=null;
		
	}

	/**
	 * Sends the auth and receives the server's key material, which replaces any locally generated
	 * key and IV. A failed request changes nothing and shows the offline screen.
	 */
	public void registerDevice() {

		JSONObject params = new JSONObject();
		
		
		try {
			params.put("auth", User.getAuth());
			TypedInput body = new TypedByteArray("application/json",params.toString().getBytes("UTF-8"));
			
			
			MainApp.apiService.registerDevice(body, new Callback<Response>(){

				@Override
				public void success(Response result, Response response) {
					
					JSONObject r = Utils.responseToJSON(result);
					
                	try {
						// The server sends rawKey and iv as hex text. Both are converted to bytes
						// and the AES key spec is rebuilt from the new raw key, so the key and the
						// IV come from the same response.
						setRawKey(Utils.hexToBytes(r.getString("rawKey").toCharArray()));
						setIv(Utils.hexToBytes(r.getString("iv").toCharArray()));
						setSecretKey( new SecretKeySpec(getRawKey(), "AES") );
						// The name from this response is overwritten by the user object that
						// userSites parses later.
						MainApp.getCurrentUser().setName(r.getString("username"));

                        // The carousel is posted only on first use and only when the
                        // display_carrousel resource reads "true". Otherwise userSites loads the
                        // lists without autoLogin; if it throws because auth is null, the
                        // exception is only printed.
                        if (firstUse && MainActivity.act.getString(R.string.display_carrousel).equals("true"))
                            EventBus.getDefault().post(new ShowCarousselEvent());
                        else {
                            try {
                                User.userSites(false);
                            } catch (UserNotRegisteredException e) {
                                e.printStackTrace();
                            }
                        }


					} catch (JSONException e) {
						e.printStackTrace();
					} 


				}

				@Override
				public void failure(RetrofitError error) {
					EventBus.getDefault().post(new OfflineEvent());
				}
				
			});
		
		
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
	}

	
	/**
	 * May run off the main thread, since clearUser queues it on AsyncTask.SERIAL_EXECUTOR, so the
	 * spinner is posted to the UI thread.
	 */
	public void register(Activity activity){
			
		activity.runOnUiThread(new Runnable() {
			  public void run() {
				// Compares exact classes, so the spinner shows only when the caller is
				// MainActivity itself and not a subclass.
				if (activity.getClass() == MainActivity.class)
					MainActivity.getHomeScreen().showSpinner(MainActivity.act);
			  }
		});
		
		
		String savedId = Utils.readInternalStoragePrivate("id");
		// A missing, empty or "0" saved id means a new identity is created. Any other value reuses
		// the stored id and secret without a register request.
		if(savedId==null || savedId.equals("")|| savedId.equals("0")){

			try {
				// We create an AES Symmetric key based on a random seed

				byte[] seed = new byte[32];
				// Thirty-two bytes from SecureRandom seed Utils.generateRawKey, and the key spec
				// is made from its result.
				new SecureRandom().nextBytes(seed);
				setRawKey(Utils.generateRawKey(seed));
				setSecretKey( new SecretKeySpec(getRawKey(), "AES") );

				// Let's generate a random Initialisation Vector (IV) 
				setIv(Utils.generateIv());
	
				JSONObject params = new JSONObject();
				// Sends the device description and the hex-encoded raw key and IV, so the server
				// holds the same key until registerDevice returns its own.
				params.put("appid",activity.getString(R.string.app_id))
				.put("systemName",activity.getString(R.string.systemName))
				.put("systemVersion",Build.VERSION.SDK_INT)
				.put("screenWidth",Utils.getDeviceWidth(activity))
				.put("screenHeight",Utils.getDeviceHeight(activity))
				.put("app",activity.getString(R.string.app_code))
				.put("model",Build.MODEL)
				.put("locale",Locale.getDefault().getLanguage())
				.put("iv",Utils.bytesToHex(getIv()))
				.put("rawKey",Utils.bytesToHex(getRawKey()))
				.put("build", activity.getString(R.string.build_version));
	
				TypedInput body = new TypedByteArray("application/json",params.toString().getBytes("UTF-8"));
				
		
				MainApp.apiService.register(body, new Callback<Response>(){
		
					@Override
					public void success(Response result, Response response) {
						
						JSONObject r = Utils.responseToJSON(result);
							try {
								// setId and setSecret clear the cached auth. This is why they run
								// before registerDevice, which then builds auth from the new id
								// and secret.
								MainApp.getCurrentUser().setId(r.getString("id"));
								MainApp.getCurrentUser().setSecret(r.getString("secret"));
								registered=true;
								registerDevice();
								// Uses MainActivity.act as the GCM context, not the activity
								// passed to register.
								registerGCM(MainActivity.act);
								// The id and secret are saved after the calls above, so the next
								// start takes the stored-id branch.
								Utils.writeInternalStoragePrivate("id",r.getString("id"));
								Utils.writeInternalStoragePrivate("secret",r.getString("secret"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						
		
		
					}
		
					@Override
					public void failure(RetrofitError error) {
						EventBus.getDefault().post(new OfflineEvent());
					}
					
				});
			} catch (JSONException e1) {
			} catch (UnsupportedEncodingException e1) {
			 }
			catch (Exception e1) {
				e1.printStackTrace();
			}
			
		} else {
			// A returning user never sees the carousel, because firstUse is cleared before
			// registerDevice's response checks it.
			MainApp.getCurrentUser().setFirstUse(false);
			MainApp.getCurrentUser().setId(savedId);
			MainApp.getCurrentUser().setSecret(Utils.readInternalStoragePrivate("secret"));
			MainApp.getCurrentUser().registerDevice();
			// Set at once, before registerDevice gets an answer, whereas a new user is marked
			// registered only in the register callback.
			registered=true;
		}
		

		
	}


	/**
	 * Runs only while gcm_id is null. On success the token is stored and sent with
	 * updateDevice("gcm"). Any exception stores an empty string instead, skips updateDevice and
	 * stops further tries.
	 */
	public void registerGCM(Activity activity){

		if(gcm_id == null ){
			
			try {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
				setGcmId(gcm.register("YOUR_GCM_SENDER_ID"));
				updateDevice("gcm");
			} catch (UnsupportedOperationException e){
				Log.d("device has not GCM", "no registration");
				setGcmId("");
			} catch (IOException e) {
				Log.d("IOexception", "no registration");
				setGcmId("");
			} catch (NullPointerException e){
				Log.d("NullPointer exception", "no registration");
				setGcmId("");
			} catch (Exception e) {
                Log.d("Security exception", "There is probably no Google account on this device");
				setGcmId("");
			}
		}

	}

	/**
	 * Sends auth plus whichever of the access token and GCM id are non-null. type only changes the
	 * success path: for "facebook", with an open portal web view, the portal's JavaScript is told
	 * on its UI thread that the account is connected. Failures are ignored.
	 */
	public void updateDevice(final String type){
		
		if(MainApp.getCurrentUser() != null ){
			JSONObject params = new JSONObject();
			
			
			try {
				params.put("auth", User.getAuth());
				if(MainApp.getCurrentUser().getAccessToken()!= null)
					params.put("facebook", MainApp.getCurrentUser().getAccessToken());
				if(MainApp.getCurrentUser().getGcmId()!= null)
					params.put("c2dmid", MainApp.getCurrentUser().getGcmId());
				
				TypedInput body = new TypedByteArray("application/json",params.toString().getBytes("UTF-8"));
				
				
				MainApp.apiService.deviceUpdate(body, new Callback<Response>(){
	
					@Override
					public void success(Response result, Response response) {
						if(type.equals("facebook")&&(PortalActivity.portalWv != null ))
						PortalActivity.act.runOnUiThread(new Runnable() {
							 public void run() {
							      PortalActivity.portalWv.loadUrl("javascript:ZenlaTia.Social.connectedToFacebook();");
							    }
							  });
	
					}
		
					@Override
					public void failure(RetrofitError error) {
					}
				});
			
			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		
		
		
		}
		
	}

	
	
	/**
	 * Only the dialog's positive button clears anything, and nothing local is deleted unless the
	 * clearUser request succeeds.
	 */
	public void clearUser(final Activity act){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act)
		.setTitle(R.string.logout_title)
		.setMessage(R.string.logout_text)
		
		.setPositiveButton(R.string.logout_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

                        // The fragment back stack is cleared before the request, whatever its
                        // outcome.
                        Utils.clearFmBackStack(act.getFragmentManager());
                        JSONObject params = new JSONObject();
						
						try {
							params.put("auth", User.getAuth());
							TypedInput body = new TypedByteArray("application/json",params.toString().getBytes("UTF-8"));
							
							
							MainApp.apiService.clearUser(body, new Callback<Response>(){
					
								@Override
								public void success(Response result, Response response) {
									// Deleting the stored id makes the next register take the
									// new-identity branch, which generates a new key and IV.
									Utils.deleteInternalStoragePrivate("id");
									Utils.deleteInternalStoragePrivate("key");
									Utils.deletePdfFiles();

                                    // register on the new User reads the stored id. That id is
                                    // emptied in the background, so register queues after it,
                                    // and a fresh registration with a new key and auth follows.
                                    auth = null;
                                    MainApp.setUser(new User(MainActivity.act));
									AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
										public void run() {
											MainApp.getCurrentUser().register(act);
										}
									});

									// When the caller is IntroScreenActivity, its logout button is
									// hidden on the UI thread.
									if (act.getClass() == IntroScreenActivity.class)
                                        act.runOnUiThread(new Runnable() {
                                            public void run() {
                                                IntroScreenActivity.abDirectUserLogout.setVisibility(View.GONE);
                                            }
                                        });

									// Only tablets whose app_code is "seh" post the intro screen
									// event.
									if (Utils.isTablet(act) && (MainApp.getInstance().getString(R.string.app_code).equals("seh")))
										EventBus.getDefault().post(new ShowIntroScreenEvent());
									
								}
					
								@Override
								public void failure(RetrofitError error) {
									
								}
								
							});
						
						
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
                    }
					
				})
		.setNegativeButton(R.string.logout_cancel, null);
		
		
		alertDialogBuilder.create().show();	
				
		
		
	}



	/**
	 * Throws UserNotRegisteredException before any request when getAuth is null. When autoLogin is
	 * true, a visit to the current site starts after the response is parsed.
	 */
	public static void userSites(final boolean autoLogin) throws UserNotRegisteredException {

		JSONObject params = new JSONObject();
		
		
		try {
			if (User.getAuth() == null)
				throw new UserNotRegisteredException();
			params.put("auth", User.getAuth());
			TypedInput body = new TypedByteArray("application/json",params.toString().getBytes("UTF-8"));
			
			// Cleared before every request.
			ScreenConfig.screenUpdated = false;
			
			// The spinner shows only while MainActivity exists; the offline event or the later
			// screen update replaces it.
			if (MainActivity.act != null)
				MainActivity.act.runOnUiThread(new Runnable() {
					  @Override
					  public void run() {
						MainActivity.getHomeScreen().showSpinner(MainActivity.act);
					  }
					});
			
			
			MainApp.apiService.userSites(body, new Callback<Response>(){
	
				@Override
				public void success(Response result, Response response) {

				JSONObject r = Utils.responseToJSON(result);

				
					try {

					// login
						JSONObject login = r.getJSONObject("login");
						// These keys are read with getBoolean, so a missing key throws
						// JSONException. The rest of the parse is then skipped, and the fields
						// that were already set keep their values.
						MainActivity.getHomeScreen().hasLoginKey = login.getBoolean("key");
						MainActivity.getHomeScreen().hasVisitedKey = login.getBoolean("visited+key");
						MainActivity.getHomeScreen().hasSearchGeo = login.getBoolean("search_geo");
						MainActivity.getHomeScreen().hasSearchText = login.getBoolean("search_text");

                        // The class checks tell a JSON object or array apart from JSONObject.NULL
                        // or other values. A key that is absent makes get throw, which ends the
                        // parse like a failed getBoolean.
                        if (login.get("search_tree").getClass() == JSONObject.class)
                            searchTree = login.getJSONObject("search_tree");
						
					// current
                        if (r.get("current").getClass() == JSONObject.class) {
                            // the current site holds the user's pass, so it is not logged
                            Log.d("ok current", "ok");
                            JSONObject current = r.getJSONObject("current");
                            String userPass = current.getString("pass");

                            // Site images are requested at the full Api.imgWidth by Api.imgHeight
                            // size.
                            siteCurrent = UserSiteParser.fromJSON(current, Api.imgWidth, Api.imgHeight);

                            // An empty pass leaves the previously stored mUserPass in place.
                            if (userPass != null && userPass.length() > 0)
                                setUserPass(userPass);
                            // With autoLogin, a visit to the current site starts as soon as the
                            // response is parsed, from the main screen or, when it is closed, the portal.
                            if (autoLogin)
                                MainApp.getCurrentUser().startVisit(MainActivity.act != null ? MainActivity.act : PortalActivity.act, siteCurrent.getKey(), "current");
                        } else {
                            Log.d("ok current", "not ok");
                            siteCurrent = null;
                        }
						
                        //	onsite
                        if (r.get("onsite").getClass() == JSONObject.class)
                            siteOnSite = UserSiteParser.fromJSON(r.getJSONObject("onsite"), Api.imgWidth, Api.imgHeight);
                        else
                            siteOnSite = null;

                        //visited sites
                        bgSitesVisited.clear();
                        // Both background lists are emptied first. If the response has no array
                        // for a list, it stays empty instead of keeping old sites.
                        bgSitesList.clear();

                        // When show_short_list is not "true", images are requested at 30% size and
                        // truncated. For example, a width of 1000 becomes (int) 300.0 = 300.
                        if (login.get("visited").getClass() == JSONArray.class)
                            if (MainApp.getInstance().getString(R.string.show_short_list).equals("true"))
                                bgSitesVisited = UserSiteParser.fromJSONArray(login.getJSONArray("visited"), Api.imgWidth, Api.imgHeight);
                            else
                                bgSitesVisited = UserSiteParser.fromJSONArray(login.getJSONArray("visited"), (int) (Api.imgWidth * 0.3), (int) (Api.imgHeight * 0.3));

                        if (login.get("list").getClass() == JSONArray.class) {
                            try {
                                login.getJSONArray("list").length();
                            } catch (JSONException e) {

                            }
                            if (MainApp.getInstance().getString(R.string.show_short_list).equals("true"))
                                bgSitesList = UserSiteParser.fromJSONArray(login.getJSONArray("list"), Api.imgWidth, Api.imgHeight);
                            else
                                bgSitesList = UserSiteParser.fromJSONArray(login.getJSONArray("list"), (int) (Api.imgWidth * 0.3), (int) (Api.imgHeight * 0.3));
                        }


                        // The avatar and name here overwrite the name set by registerDevice.
                        JSONObject user = r.getJSONObject("user");
                        MainApp.getCurrentUser().setAvatar(user.getString("avatar"));
                        MainApp.getCurrentUser().setName(user.getString("name"));

                        if (MainActivity.act != null)
                            MainActivity.act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // New copies are made on the main thread, so the UI lists are
                                    // separate objects from the bg lists that a later response
                                    // refills. The copies and screen updates happen only while
                                    // MainActivity exists.
                                    sitesList = new ArrayList<>(bgSitesList);
                                    sitesVisited = new ArrayList<>(bgSitesVisited);
                                    MainActivity.updateActionBar();
                                    MainActivity.updateDisplayScreen();
                                }
                            });

						Log.d("siteCurrent", "ok" + siteCurrent);
					} catch (JSONException e) {
						e.printStackTrace();
					} 

				}

				@Override
				public void failure(RetrofitError error) {
					// the offline screen hides the spinner and offers a retry
					EventBus.getDefault().post(new OfflineEvent());
				}
				
			});
		
		
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		

	}



	/**
	 * On first call, creates the manager and initialises it once with the application instance.
	 */
	public static Beacons getBeaconsManager() {
		if(mBeacons == null) {
			mBeacons = new Beacons();
			mBeacons.init(MainApp.getInstance());
		}
		
		 return mBeacons;
	}
	
	public static boolean isBeaconsManagerNull(){
		return (mBeacons == null);
	}



	/**
	 * getBeaconsManager creates the manager if needed before both lists are forwarded.
	 */
	public static void trackBeacons(List<String> bIn, List<String> bOut) {
		if(getBeaconsManager() != null ) {
			getBeaconsManager().trackBeacons(bIn, bOut);
		}
	}

}
