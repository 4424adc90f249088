package com.nordatra.baiducam.itf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.nordatra.baiducam.CIApplication;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A token holds the OAuth result: access token, refresh token, scopes and related data.
 * In case of an error, the data might be incomplete.
 */  
public final class Token implements Parcelable {

    /**
     * The error of the OAuth flow.
     */
    public String error;

    /**
     * The error description of the OAuth flow.
     */
    public String errorDescription;

    /**
     * The access token to call the services.
     */
    public String accessToken;

    /**
     * The refresh token used to refresh the access token.
     */
    public String refreshToken;

    /**
     * The expired time.
     */
    public String expiresIn;

    /**
     * The scopes this access token represented.
     */
    public String scope;

    /**
     * The state.
     */
    public String state;
    
    public String sessionKey;
    
    public String sessionSecret;
    
    /**
     * The generated time in secs since 1970.
     */
    public long generatedTimeInSec;

    static final String KEY_ERROR = "error";
    static final String KEY_ERROR_DESCRIPTION = "error_description";
    static final String KEY_ACCESS_TOKEN = "access_token";
    static final String KEY_REFRESH_TOKEN = "refresh_token";
    static final String KEY_EXPIRES_IN = "expires_in";
    static final String KEY_SCOPE = "scope";
    static final String KEY_STATE = "state";
    static final String KEY_SESSION_KEY = "session_key";
    static final String KEY_SESSION_SECRET = "session_secret";
    static final String KEY_GENERATED_TIME = "generated_time";
    
// --------------------------------------------------------------
// All the get(key) should use the following key names.
    
    /**
     * The key for the token error.
     * Call {@link #getValue(String)} to get the value of this key.
     */
    public static final String ERROR = KEY_ERROR;

    /**
     * Call {@link #getValue(String)} to get the value of this key.
     */
    public static final String ERROR_DESCRIPTION = KEY_ERROR_DESCRIPTION;

    /**
     * The key for the access token.
     * Call {@link #getValue(String)} to get the value of this key.
     */
    public static final String ACCESS_TOKEN = KEY_ACCESS_TOKEN;

    /**
     * The key for the refresh token.
     * Call {@link #getValue(String)} to get the value of this key.
     */
    public static final String REFRESH_TOKEN = KEY_REFRESH_TOKEN;

    /**
     * The key for the expiration time in seconds of the access token.
     * Call {@link #getValue(String)} to get the value of this key.
     */
    public static final String EXPIRES_IN = KEY_EXPIRES_IN;

    /**
     * The key for the scopes of the access token.
     * Call {@link #getValue(String)} to get the value of this key.
     */
    public static final String SCOPE = KEY_SCOPE;

    /**
     * The key for the state of this token.
     */
    public static final String STATE = KEY_STATE;
    
    public static final String SESSION_KEY = KEY_SESSION_KEY;
    public static final String SESSION_SECRET = KEY_SESSION_SECRET;
// --------------------------------------------------------------

    /**
     * Check if this token is a complete token.
     */
    boolean isComplete() {
        // error, errorDescription and state are not required. A token from a failed flow is never
        // complete.
        return accessToken != null && refreshToken != null && expiresIn != null && scope != null
        		&& sessionKey != null && sessionSecret != null;
    }

    /**
     * Save this token to the app's preference. Have to make sure this token is complete.
     *
     * @param context The application context.
     */
    void save(Context context) {

        // Only the complete fields and the generated time are stored. error, errorDescription and
        // state are not persisted.
        if (!isComplete()) {
            throw new RuntimeException("Trying to save an incomplete token."); 
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        CIApplication.instance(context).getUserPreferences().edit()
        .putString(KEY_ACCESS_TOKEN, accessToken)
        .putString(KEY_REFRESH_TOKEN, refreshToken)
        .putString(KEY_EXPIRES_IN, expiresIn)
        .putString(KEY_SCOPE, scope)
        .putString(KEY_SESSION_KEY, sessionKey)
        .putString(KEY_SESSION_SECRET, sessionSecret)
        .putLong(KEY_GENERATED_TIME, generatedTimeInSec)
        .apply();
    }

    /**
     * Retrieve the saved token.
     *
     * @param context The application context.
     */
    public void retrieve(Context context) {

        SharedPreferences sp = CIApplication.instance(context).getUserPreferences();
        // Keys that were never saved leave the fields null and the time 0, so the result is then
        // incomplete. error, errorDescription and state keep their current values.
        this.accessToken = sp.getString(KEY_ACCESS_TOKEN, null);
        this.refreshToken = sp.getString(KEY_REFRESH_TOKEN, null);
        this.expiresIn = sp.getString(KEY_EXPIRES_IN, null);
        this.scope = sp.getString(KEY_SCOPE, null);
        this.sessionKey = sp.getString(KEY_SESSION_KEY, null);
        this.sessionSecret = sp.getString(KEY_SESSION_SECRET, null);
        this.generatedTimeInSec = sp.getLong(KEY_GENERATED_TIME, 0);
        
    }

    /**
     * Forget the token that is stored in the preferences.
     *
     * @param context The application context.
     */
    public static void forget(Context context) {
        // Removes exactly the keys that save writes.
        SharedPreferences sp = CIApplication.instance(context).getUserPreferences();
        sp.edit()
        .remove(KEY_ACCESS_TOKEN)
        .remove(KEY_REFRESH_TOKEN)
        .remove(KEY_EXPIRES_IN)
        .remove(KEY_SCOPE)
        .remove(KEY_SESSION_KEY)
        .remove(KEY_SESSION_SECRET)
        .remove(KEY_GENERATED_TIME)
        .apply();
    }

    /**
     * Returns whether this token maybe expired and should be refreshed.
     * @return True if the token can be refreshed.
     */
    public boolean isUpdateSuggested() {
        // Refresh is suggested from half the lifetime onward. Generated at 1000 with expiresIn
        // "3600", the result turns true at 2800. A null or non-numeric expiresIn throws
        // NumberFormatException.
        long nowInSec = System.currentTimeMillis() / 1000;
        long suggestedUpdateTimeInSec =
                generatedTimeInSec + (Long.valueOf(expiresIn) / 2);
        return nowInSec >= suggestedUpdateTimeInSec;
    }

    /**
     * Get a value of a key.
     * The key should be one of the following: {@value #ERROR}, {@value #ERROR_DESCRIPTION},
     * {@value #ACCESS_TOKEN}, {@value #REFRESH_TOKEN}, {@value #EXPIRES_IN}, {@value #SCOPE},
     * {@value #SESSION_KEY}, {@value #SESSION_SECRET}.
     *
     * @param key The key name.
     * @return The value of that given key.
     */
    public String getValue(String key) {
        String v;
            // "state" is not accepted here and throws like any unknown key.
            if (KEY_ERROR.equals(key)) {
                v = this.error;
            } else if (KEY_ERROR_DESCRIPTION.equals(key)) {
                v = this.errorDescription;
            } else if (KEY_ACCESS_TOKEN.equals(key)) {
                v = this.accessToken;
            } else if (KEY_REFRESH_TOKEN.equals(key)) {
                v = this.refreshToken;
            } else if (KEY_EXPIRES_IN.equals(key)) {
                v = this.expiresIn;
            } else if (KEY_SCOPE.equals(key)) {
                v = this.scope;
            } else if (KEY_SESSION_KEY.equals(key)) {
                v = this.sessionKey;
            } else if (KEY_SESSION_SECRET.equals(key)) {
                v = this.sessionSecret;
            } else {
                throw new IllegalArgumentException("Unknown key : " + key);
            }
        return v;
    }

    @Override
    public String toString() {
        // The output contains the token and secret values verbatim.
        return "Generated at " + generatedTimeInSec + "[" +
                "error:" + this.error     + "," +
                "error_description:" + this.errorDescription    + "," +
                "access_token:" + this.accessToken     + "," +
                "refresh_token:" + this.refreshToken    + "," +
                "expires_in:" + this.expiresIn         + "," +
                "scope:" + this.scope         + "," +
                "session_key:" + this.sessionKey         + "," +
                "session_secret:" + this.sessionSecret         + "," +
                "]";
    }

 // Implements handy Parcelable functions below for Token.
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel. A new field has to be
        // added to both in the same position.
        out.writeString(this.error);
        out.writeString(this.errorDescription);
        out.writeString(this.accessToken);
        out.writeString(this.refreshToken);
        out.writeString(this.expiresIn);
        out.writeString(this.scope);
        out.writeString(this.sessionKey);
        out.writeString(this.sessionSecret);
        out.writeLong(this.generatedTimeInSec);
    }

    /**
     * An {@link Parcelable.Creator} that is used to create an instance of {@link Token}
     * from a {@link Parcel}.
     */
    public static final Parcelable.Creator<Token> CREATOR
    = new Parcelable.Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            Token token = new Token();
            token.error = in.readString();
            token.errorDescription = in.readString();
            token.accessToken = in.readString();
            token.refreshToken = in.readString();
            token.expiresIn = in.readString();
            token.scope = in.readString();
            token.sessionKey = in.readString();
            token.sessionSecret = in.readString();
            token.generatedTimeInSec = in.readLong();
            return token;
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    /**
     * Creates a {@link Token} object from a callback URL that contains the token parameters.
     */
    public static Token createFromURL(URL url) {

        Token token = new Token();
        // Reads the URL fragment, e.g. "#access_token=abc&expires_in=2592000". Values are taken as
        // is, without decoding.
        String[] pairs = TextUtils.split(url.getRef(), "&");
        for (String p : pairs) {
            String[] kv = TextUtils.split(p, "=");
            // Every pair needs an '='; a pair without one throws. A value containing '=' is cut at
            // the second '='. Unknown keys, including state, are ignored.
            String key = kv[0];
            String value = kv[1];
            if (KEY_ERROR.equals(key)) {
                token.error = value;
            } else if (KEY_ERROR_DESCRIPTION.equals(key)) {
                token.errorDescription = value;
            } else if (KEY_ACCESS_TOKEN.equals(key)) {
            	token.accessToken = value;
            } else if (KEY_REFRESH_TOKEN.equals(key)) {
            	token.refreshToken = value;
            } else if (KEY_EXPIRES_IN.equals(key)) {
            	token.expiresIn = value;
            } else if (KEY_SCOPE.equals(key)) {
            	token.scope = value;
            } else if (KEY_SESSION_KEY.equals(key)) {
            	token.sessionKey = value;
            } else if (KEY_SESSION_SECRET.equals(key)) {
            	token.sessionSecret = value;
            }
        }
        // Records when the token was parsed, in seconds, and isUpdateSuggested counts from here.
        token.generatedTimeInSec = System.currentTimeMillis() / 1000;
        return token;
    }

    /**
     * Creates a {@link Token} object from an API result.
     */
    public static Token createFromRequestResult(OAuthItf.Request request) {

        Token token = new Token();
		try {
			// getString also reads numeric values such as expires_in, as their string form.
			JSONObject obj = request.getJSONObject();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()){
				String key = keys.next();
				String value = obj.getString(key);
				
	            if (KEY_ERROR.equals(key)) {
	            	token.error = value;
	            } else if (KEY_ERROR_DESCRIPTION.equals(key)) {
	            	token.errorDescription = value;
	            } else if (KEY_ACCESS_TOKEN.equals(key)) {
	            	token.accessToken = value;
	            } else if (KEY_REFRESH_TOKEN.equals(key)) {
	            	token.refreshToken = value;
	            } else if (KEY_EXPIRES_IN.equals(key)) {
	            	token.expiresIn = value;
	            } else if (KEY_SCOPE.equals(key)) {
	            	token.scope = value;
	            } else if (KEY_SESSION_KEY.equals(key)) {
	            	token.sessionKey = value;
	            } else if (KEY_SESSION_SECRET.equals(key)) {
	            	token.sessionSecret = value;
	            }
	        }
			token.generatedTimeInSec = System.currentTimeMillis() / 1000;
		} catch (JSONException e) {
			// Parse failures are rethrown unchecked, so no partly filled token is returned.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

        
        
        return token;
    }

}
