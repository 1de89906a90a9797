package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import unnamed.JsonHelper;
import unnamed.JsonConverter;

/**
 * Specifies details for a request that will be used to open and authenticate with a primary lock instance.
 */
public class DKPrimaryOpenRequest extends DKOperationRequest {

    /**
     * Specifies whether the RTC should be updated.
     */
    public boolean updateRtc;

    /**
     * Creates a primary open instance.
     *
     * @param device                Non-null device to open.
     * @param authentication        Non-null authentication method.
     * @param updateRtc             Value for {@link #updateRtc}.
     */
    public DKPrimaryOpenRequest(TRDevice device, DKOperationAuthentication authentication, boolean updateRtc) {

        // super runs resetDefaults, which sets back reads to false, so the override to true must
        // come after it. Calling resetDefaults again later sets it back to false.
        super(device, authentication);

        /*
         * Overriding default value for this type to true
         */
        this.shouldDoBackReads = true;

        /*
         * Should update time.
         */
        this.updateRtc = updateRtc;

    }

    /**
     * String key for the update rtc property.
     */
    private static final String KEY_UPDATE_RTC = "updateRtc";

    /**
     * Internal use only.
     */
    public DKPrimaryOpenRequest() {
        // Intentionally does nothing.
    }

    /**
     * Reads from JSON data object.
     *
     * @param data Non-null JSON data to map.
     */
    @Override public void readFromJson(JSONObject data) {

        // Base fields are read first. A missing updateRtc reads as false.
        super.readFromJson(data);

        this.updateRtc = JsonHelper.getBoolean(data, KEY_UPDATE_RTC, false);

    }

    /**
     * Writes JSON data object.
     *
     * @return Non-null JSON object instance.
     */
    @Override public JSONObject toJson() {

        JSONObject obj = super.toJson();

        JsonHelper.put(obj, KEY_UPDATE_RTC, this.updateRtc);

        return obj;

    }

    /**
     * Compatibility module.
     */
    public static final Parcelable.Creator<DKPrimaryOpenRequest> CREATOR = new Parcelable.Creator<DKPrimaryOpenRequest>() {
        @Override
        public DKPrimaryOpenRequest createFromParcel(Parcel source) {
            // Must use PRIMARY_OPEN_JSON_CONVERTER. The inherited JSON_CONVERTER builds a plain
            // DKOperationRequest, so the result would not be this type and would have no
            // updateRtc.
            return PRIMARY_OPEN_JSON_CONVERTER.fromParcel(source);
        }

        @Override
        public DKPrimaryOpenRequest[] newArray(int size) {
            return new DKPrimaryOpenRequest[size];
        }
    };

    /**
     * JSON conversion mechanism.
     */
    public static final JsonConverter<DKPrimaryOpenRequest> PRIMARY_OPEN_JSON_CONVERTER = new JsonConverter<DKPrimaryOpenRequest>() {

        @Override
        public JSONObject toJsonObject(DKPrimaryOpenRequest request) {
            return request.toJson();
        }

        @Override
        public DKPrimaryOpenRequest fromJsonObject(JSONObject jsonObject) {

            DKPrimaryOpenRequest request = new DKPrimaryOpenRequest();
            request.readFromJson(jsonObject);

            return request;

        }

    };

    @Override public void writeToParcel(Parcel dest, int flags) {
        // Writes through the same converter that CREATOR reads with.
        PRIMARY_OPEN_JSON_CONVERTER.toParcel(this, dest, flags);
    }

    @Override public TRError validate() {

        // When super returns null, authentication is non-null, because the base rejects null
        // first.
        TRError result = super.validate();

        // Only PIN codes pass, even on modules that support module codes.
        if (result == null && !authentication.isPinCode()) {
            result = TRError.invalidParameter("authenticationCode", "Primary open requires user pin authentication.");
        }

        return result;

    }
}
