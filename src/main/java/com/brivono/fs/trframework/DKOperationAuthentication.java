package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import unnamed.JsonHelper;
import unnamed.StringHelper;
import unnamed.JsonConverter;

/**
 * Defines an authentication object for an operation.
 */
public class DKOperationAuthentication implements Parcelable {

    /**
     * Set once in the constructor. Only codeType can change afterwards, so a passed validate()
     * holds only while codeType stays the same.
     */
    public final String authenticationCode;
    public final String accessCode;

    /**
     * Defines the type of code for the authentication code.
     * <p>
     * 0 = PIN Code.
     * 2 = Modulecode
     */
    public int codeType;

    /**
     * Constructor.
     * @param code raw authentication code.
     * @param rawAccessCode raw access code.
     * @param codeType code type.
     */
    public DKOperationAuthentication(String code, String rawAccessCode, int codeType) {

        // Nothing is checked here; callers run validate() before use.
        authenticationCode = code;
        accessCode = rawAccessCode;
        this.codeType = codeType;

    }

    /**
     * String key for the code type.
     */
    private static final String KEY_CODE_TYPE = "codeType";

    /**
     * Mapping for JSON objects to {@link DKOperationAuthentication} and back.
     */
    public static final JsonConverter<DKOperationAuthentication> JSON_CONVERTER = new JsonConverter<DKOperationAuthentication>() {
        @Override
        public JSONObject toJsonObject(DKOperationAuthentication dkOperationAuthentication) {

            JSONObject obj = new JSONObject();

            // The keys "code" and "accessCode" are literals and must match fromJsonObject.
            JsonHelper.put(obj, "code", dkOperationAuthentication.getAuthenticationCode());
            JsonHelper.put(obj, "accessCode", dkOperationAuthentication.getAccessCode());
            JsonHelper.put(obj, KEY_CODE_TYPE, dkOperationAuthentication.codeType);

            return obj;

        }

        @Override
        public DKOperationAuthentication fromJsonObject(JSONObject jsonObject) {

            String authenticationCode = JsonHelper.optString(jsonObject, "code");
            // A missing codeType reads as -1, which validate() rejects.
            int codeType = JsonHelper.getInt(jsonObject, KEY_CODE_TYPE, -1);
            // A missing access code stays null, which hasAccessCode() treats as none.
            String accessCode = JsonHelper.getString(jsonObject, "accessCode", null);

            return new DKOperationAuthentication(authenticationCode, accessCode, codeType);

        }
    };

    /**
     * Factory method for creating an operation authentication object with the PIN code type.
     * @param code the authentication code.
     * @param accessCode access code value or nil to have no access code.
     * @return Authentication object.
     */
    public static DKOperationAuthentication create(String code, String accessCode) {
        // Code type 0 is PIN, the only type that may carry an access code.
        return new DKOperationAuthentication(code, accessCode, 0);
    }

    /**
     * Factory method for creating an operation authentication object without an access code.
     * @param code the authentication code.
     * @return Authentication object.
     */
    public static DKOperationAuthentication createWithoutAccessCode(String code) {
        return create(code, null);
    }

    /**
     * Validates the state of the operation authentication to determine correctness for use in an operation.
     * @return error or null if state is valid.
     */
    public TRError validate() {

        // Checks run in order and the first failure wins. Example: code type 2 with a 5-character
        // access code reports the length error, not the module-code one.
        TRError result = null;

        // Accepted: a code of 1 to 12 characters; no access code, or one of exactly 7 characters
        // (only the length is checked); code type 0 or 2; and no access code with type 2.
        if (StringHelper.isEmpty(authenticationCode)) {
            result = TRError.invalidParameter("authenticationCode", "Authentication code must not be null.");
        } else if (authenticationCode.length() > 12) {
            result = TRError.invalidParameter("authenticationCode",
                               "Authentication code must less than twelve digits.");
        } else if (StringHelper.isNotEmpty(accessCode) && accessCode.length() != 7) {
            result = TRError.invalidParameter("accessCode", "Access code must be exactly 7 digits");
        } else if ((this.codeType != 0) && (this.codeType != 2)) {
            result = TRError.invalidParameter("authenticationCode", "Invalid code type.");
        } else if (isModuleCode() && (StringHelper.isNotEmpty(accessCode))) {
            result = TRError.invalidParameter("accessCode",
                               "Access code is only supported with user pin authentication.");
        }

        return result;

    }

    /**
     * Determines whether this object contains the PIN code type (0).
     * @return True if the code type is a match.
     */
    public boolean isPinCode() {
        return this.codeType == 0;
    }

    /**
     * Determines whether this object contains the module code type (2).
     * @return True if the code type is a match.
     */
    public boolean isModuleCode() {
        return this.codeType == 2;
    }

    /**
     * Determines whether this object has an access code.
     * @return True if an access code is present.
     */
    public boolean hasAccessCode() {
        // Uses the same test as validate(), so an access code counts as present exactly when
        // validate() checks its length.
        return StringHelper.isNotEmpty(accessCode);
    }

    /**
     * Returns the possible value for the access code.
     * @return Valid string or null if none.
     */
    public String getAccessCode() {
        return accessCode;
    }

    /**
     * Returns the authentication code.
     * @return authentication code.
     */
    public String getAuthenticationCode() {
        return authenticationCode;
    }

    /**
     * Returns a string representing the code type.
     * @return string.
     */
    public String getCodeTypeName() {

        // Any type other than 0 or 2 reads as "Unknown".
        String result = "Unknown";

        if (codeType == 0) {
            result = "Pin Code";
        } else if (codeType == 2) {
            result = "Module Code";
        }

        return result;

    }

    /**
     * Generates a string value describing this object's values.
     * @return String.
     */
    @Override
    public String toString() {
        return getCodeTypeName() + ": " + authenticationCode + ", AccessCode: " + accessCode;
    }

    //region Parcelable Implementation

    /**
     * Specifies the Creator implementation for the parcelable interface.
     */
    public static final Parcelable.Creator<DKOperationAuthentication> CREATOR = new Parcelable.Creator<DKOperationAuthentication>() {
        @Override
        public DKOperationAuthentication createFromParcel(Parcel parcel) {
            return JSON_CONVERTER.fromParcel(parcel);
        }

        @Override
        public DKOperationAuthentication[] newArray(int size) {
            return new DKOperationAuthentication[size];
        }
    };

    /**
     * Specifies whether this object has something to pull out of the parcelable data.
     * @return Bitmask.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compatibility with I/O mechanisms.
     * @param dest Write data out to this object.
     * @param flags Flags for parceling... see reference docs on parcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JSON_CONVERTER.toParcel(this, dest, flags);
    }

    //endregion

}
