/*
 * Holds the data for one referral invitation: token, link, the user's first and last name, an
 * email subject and message template, and an optional location. Server JSON fills these fields
 * through the JSON constructor or mergeUserData, and getEmailContentFromJSON then fills in the
 * template. Writing to a Parcel carries only those eight fields. Three flags (feature enabled,
 * referral sent, about page viewed) are saved in SharedPreferences and reloaded on construction.
 * Stored flags from a version older than CURRENT_VERSION are reset first. Call
 * getEmailContentFromJSON after the names and url are set, or their placeholders stay in the
 * message.
 */
package com.elnotec.data;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ReferralData implements Parcelable {
    public static String TAG = "ReferralData";

    public String token;
    public String url;
    public String firstName;
    public String lastName;

    public String emailSubject;
    public String emailMessage;

    public Float latitude;
    public Float longitude;

    /**
     * The token, url and feature_enabled keys sit at the top level of the response, while
     * first_name and last_name are read from the nested "user" object.
     */
    public final static String TOKEN_JSON_KEY = "unique_token";
    public final static String URL_JSON_KEY = "referral_url";

    public final static String EMAIL_SUBJECT_JSON_KEY = "subject";
    public final static String EMAIL_MESSAGE_JSON_KEY = "message";

    public final static String USER_JSON_KEY = "user";
    public final static String FIRST_NAME_JSON_KEY = "first_name";
    public final static String LAST_NAME_JSON_KEY = "last_name";

    public final static String FEATURE_ENABLED_KEY = "feature_enabled";

    /**
     * Placeholders that getEmailContentFromJSON replaces inside emailMessage with firstName,
     * lastName and url.
     */
    private final static String FIRST_NAME_EMAIL_KEY = "<first_name/>";
    private final static String LAST_NAME_EMAIL_KEY = "<last_name/>";
    private final static String LINE_EMAIL_KEY = "<link/>";

    public static final String PREF_LAST_KNOWN_PROGRAM_AVAILABILITY = "com.elnotec.data.referraldata.programavailability";
    public static final String PREF_USER_HAS_SENT_REFERRAL = "com.elnotec.data.referraldata.userhassentreferral";
    public static final String PREF_USER_HAS_VIEWED_ABOUT_PAGE = "com.elnotec.data.referraldata.userhasviewedaboutpage";
    public static final String PREF_REFERRAL_VERSION_NUMBER = "com.elnotec.data.referraldata.versionnumber";

    // if the value < 2 we need to clear values from prefs
    public static final int CURRENT_VERSION = 2;

    /**
     * Set only by the constructors that take SharedPreferences; objects built by the no-argument
     * or Parcel constructors keep it null.
     */
    private SharedPreferences prefs;

    /**
     * In-memory copies of the saved flags; each setter updates both the field and the matching
     * preference.
     */
    private boolean featureEnabled;
    private boolean userHasSentReferral;
    private boolean userHasViewedAboutPage;

    public ReferralData(SharedPreferences prefs) {
        this.prefs = prefs;
        // A missing version key reads as 1, so on first run 1 < 2 clears both user flags;
        // setVersion then stores 2, and later constructions skip the reset.
        int savedVersionNumber = prefs.getInt(PREF_REFERRAL_VERSION_NUMBER, 1);
        if(savedVersionNumber < CURRENT_VERSION){
            clearStatistics(prefs);
        }
        userHasSentReferral = prefs.getBoolean(PREF_USER_HAS_SENT_REFERRAL, false);
        userHasViewedAboutPage = prefs.getBoolean(PREF_USER_HAS_VIEWED_ABOUT_PAGE, false);
        // setFeatureEnabled writes the loaded value straight back to prefs, which is why prefs
        // must be assigned first.
        setFeatureEnabled(prefs.getBoolean(PREF_LAST_KNOWN_PROGRAM_AVAILABILITY, false));
        setVersion();
    }

    private void clearStatistics(SharedPreferences prefs){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_USER_HAS_SENT_REFERRAL, false);
        editor.putBoolean(PREF_USER_HAS_VIEWED_ABOUT_PAGE, false);
        editor.apply();
    }

    public ReferralData(){

    }

    /**
     * Applies a partial update: each value found in json replaces the field, and a missing value
     * (null from the parser) keeps the old one. feature_enabled changes the flag and its
     * preference only when present.
     */
    public void mergeUserData(JSONObject json) {
        String tokenToAdd = DataUtil.parseJSONString(json, TOKEN_JSON_KEY, TAG);
        token = (tokenToAdd != null ? tokenToAdd : token);

        String urlToAdd = DataUtil.parseJSONString(json, URL_JSON_KEY, TAG);
        url = ((urlToAdd != null) ? urlToAdd : url);

        JSONObject userJSON = DataUtil.parseJSONObject(json, USER_JSON_KEY, TAG);
        String firstNameToAdd = DataUtil.parseJSONString(userJSON, FIRST_NAME_JSON_KEY, TAG);
        firstName = (firstNameToAdd != null ? firstNameToAdd : firstName);

        String lastNameToAdd = DataUtil.parseJSONString(userJSON, LAST_NAME_JSON_KEY, TAG);
        lastName = (lastNameToAdd != null ? lastNameToAdd : lastName);

        Boolean featureEnabledToAdd = DataUtil.parseJSONBool(json, FEATURE_ENABLED_KEY, TAG);
        if(featureEnabledToAdd != null){
            setFeatureEnabled(featureEnabledToAdd);
        }
    }


    /**
     * Runs the prefs constructor first, so the version reset and flag loading happen before
     * parsing. Unlike mergeUserData, it overwrites every field even with null and ignores
     * feature_enabled.
     */
    public ReferralData(JSONObject json, SharedPreferences prefs) {
        this(prefs);
        token = DataUtil.parseJSONString(json, TOKEN_JSON_KEY, TAG);
        url = DataUtil.parseJSONString(json, URL_JSON_KEY, TAG);

        JSONObject userJSON = DataUtil.parseJSONObject(json, USER_JSON_KEY, TAG);
        firstName = DataUtil.parseJSONString(userJSON, FIRST_NAME_JSON_KEY, TAG);
        lastName = DataUtil.parseJSONString(userJSON, LAST_NAME_JSON_KEY, TAG);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; prefs and the three
     * flags are not carried, so they stay null or false here.
     */
    public ReferralData(Parcel parcel) {
        token = DataUtil.deparcelizeString(parcel);
        url = DataUtil.deparcelizeString(parcel);

        firstName = DataUtil.deparcelizeString(parcel);
        lastName = DataUtil.deparcelizeString(parcel);

        emailSubject = DataUtil.deparcelizeString(parcel);
        emailMessage = DataUtil.deparcelizeString(parcel);

        latitude = DataUtil.deparcelizeFloat(parcel);
        longitude = DataUtil.deparcelizeFloat(parcel);
    }

    public static final Parcelable.Creator<ReferralData> CREATOR = new Parcelable.Creator<ReferralData>() {
        @Override
        public ReferralData createFromParcel(Parcel source) {
            return new ReferralData(source);
        }

        @Override
        public ReferralData[] newArray(int size) {
            return new ReferralData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        DataUtil.parcelizeGeneric(dest, token);
        DataUtil.parcelizeGeneric(dest, url);

        DataUtil.parcelizeGeneric(dest, firstName);
        DataUtil.parcelizeGeneric(dest, lastName);

        DataUtil.parcelizeGeneric(dest, emailSubject);
        DataUtil.parcelizeGeneric(dest, emailMessage);

        DataUtil.parcelizeGeneric(dest, latitude);
        DataUtil.parcelizeGeneric(dest, longitude);
    }

    /**
     * Keeps the previous subject or message when the json lacks one. With firstName "Ann", "Hi
     * <first_name/>, join at <link/>" becomes "Hi Ann, join at " followed by url. Every occurrence
     * of a placeholder is replaced.
     */
    public void getEmailContentFromJSON(JSONObject json) {
        String emailSubjectToAdd = DataUtil.parseJSONString(json, EMAIL_SUBJECT_JSON_KEY, TAG);
        emailSubject = (emailSubjectToAdd != null ? emailSubjectToAdd : emailSubject);

        String emailMessageToAdd = DataUtil.parseJSONString(json, EMAIL_MESSAGE_JSON_KEY, TAG);
        emailMessage = (emailMessageToAdd != null ? emailMessageToAdd : emailMessage);

        if(emailMessage != null) {
            if (firstName != null) {
                emailMessage = emailMessage.replace(FIRST_NAME_EMAIL_KEY, firstName);
            }

            if (lastName != null) {
                emailMessage = emailMessage.replace(LAST_NAME_EMAIL_KEY, lastName);
            }

            if (url != null) {
                emailMessage = emailMessage.replace(LINE_EMAIL_KEY, url);
            }
        }
    }

    public String getAllData() {
        String result = "{";
        result += "\n\ttoken: " + (token != null ? token : "null");
        result += "\n\turl: " + (url != null ? url : "null");
        result += "\n\tfirstName: " + (firstName != null ? firstName : "null");
        result += "\n\tlastName: " + (lastName != null ? lastName : "null");
        result += "\n\temailSubject: " + (emailSubject != null ? emailSubject : "null");
        result += "\n\temailMessage: " + (emailMessage != null ? emailMessage : "null");
        result += "\n\tlatitude: " + (latitude != null ? latitude : "null");
        result += "\n\tlongitude: " + (longitude != null ? longitude : "null");

        result += "\n}";

        return result;
    }

    /**
     * All four user fields must be non-null and non-empty; a blank last name alone makes this
     * false.
     */
    public boolean isUserDataAvailable() {
        return token != null && !token.isEmpty()
                && url != null && !url.isEmpty()
                && firstName != null && !firstName.isEmpty()
                && lastName != null && !lastName.isEmpty();
    }

    public boolean isEmailContentAvailable() {
        return emailSubject != null && !emailSubject.isEmpty() && emailMessage != null && !emailMessage.isEmpty();
    }

    public boolean isAllDataAvailable() {
        return isUserDataAvailable() && isEmailContentAvailable();
    }

    public boolean isLocationAvailable() {
        return latitude != null && longitude != null;
    }

    /*************
     * CONVENIENCE
     *************/

    public void setLocation(double latitude, double longitude) {
        // Narrows each double to float, so precision beyond float is dropped.
        this.latitude = (float) latitude;
        this.longitude = (float) longitude;
    }

    public boolean isFeatureEnabled() {
        return featureEnabled;
    }

    public void setFeatureEnabled(boolean featureEnabled) {
        this.featureEnabled = featureEnabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_LAST_KNOWN_PROGRAM_AVAILABILITY, featureEnabled);
        editor.apply();
    }

    public boolean userHasSentReferral() {
        // The stored preference wins; the field is used only if the key is absent.
        return prefs.getBoolean(PREF_USER_HAS_SENT_REFERRAL, userHasSentReferral);
    }

    public void setUserHasSentReferral(Boolean userHasSentReferral) {
        this.userHasSentReferral = userHasSentReferral;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_USER_HAS_SENT_REFERRAL, userHasSentReferral);
        editor.apply();
    }

    public boolean userHasViewedAboutPage() {
        return prefs.getBoolean(PREF_USER_HAS_VIEWED_ABOUT_PAGE, userHasViewedAboutPage);
    }

    public void setUserHasViewedAboutPage(boolean userHasViewedAboutPage) {
        this.userHasViewedAboutPage = userHasViewedAboutPage;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_USER_HAS_VIEWED_ABOUT_PAGE, userHasViewedAboutPage);
        editor.apply();
    }

    private void setVersion(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_REFERRAL_VERSION_NUMBER, CURRENT_VERSION);
        editor.apply();
    }

}
