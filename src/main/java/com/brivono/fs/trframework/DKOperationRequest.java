package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONObject;

import unnamed.JsonHelper;
import unnamed.OperationDefaults;
import unnamed.JsonConverter;
import unnamed.IdHelper;

/**
 * Defines the request for an operation.
 */
public class DKOperationRequest implements Parcelable {

    /**
     * Authentication data for the request.
     */
    public DKOperationAuthentication authentication;

    /**
     * Device for the request; must be obtained from scanning.
     */
    public TRDevice device;

    /**
     * Desired connection mode.
     */
    public ConnectionMode desiredConnectionMode;

    /**
     * Flag specifying whether the operation should perform back reads.
     */
    public boolean shouldDoBackReads;

    /**
     * Flag specifying whether the configuration should be read.
     */
    public boolean shouldReadConfig;

    /**
     * Correlation identifier for the request.
     */
    public String correlationId = IdHelper.newId();

    /**
     * Desired MTU size.
     */
    public Integer desiredMtuSize;

    /**
     * Specifies whether tethering is used.
     */
    public boolean useTethering;

    /**
     * Client-provided intent type of at most 15 characters.
     */
    public String intentType = null;

    /**
     * Specifies whether discovery is paused. Default is true.
     */
    public boolean pauseDiscovery = true;

    /**
     * String key for correlation id.
     */
    private static final String KEY_CORRELATION_ID = "correlationId";

    /**
     * Default constructor for a new operation request. Provides initial defaults for important properties.
     *
     * @param device Pass in a non-null instance of {@link TRDevice}.
     */
    public DKOperationRequest(TRDevice device) {
        this.device = device;
        // resetDefaults is final, so this call never runs a subclass override before the subclass
        // fields are set. It touches only back reads, config read, MTU and connection mode.
        // useTethering, pauseDiscovery, intentType and correlationId keep their values.
        resetDefaults();
    }

    /**
     * Default constructor for a new operation request. Provides initial defaults for important properties.
     *
     * @param device         Non-null instance of {@link TRDevice}.
     * @param authentication Non-null instance of {@link DKOperationAuthentication}.
     */
    public DKOperationRequest(TRDevice device, DKOperationAuthentication authentication) {

        this(device);
        this.authentication = authentication;

    }

    /**
     * Validates this request.
     *
     * @return Error, or null if the request is valid.
     */
    public TRError validate() {

        TRError result = null;

        // Order: null check, then the validateAuthentication hook, then the device scan record,
        // module features, auth cookie, intentType length, and the authentication's own checks
        // last. The first failure is returned.
        if (authentication == null) {
            result = TRError.invalidParameter("authentication", "Authentication must not be nil.");
        } else if ((result = validateAuthentication(authentication)) == null) {

            ScanRecord scanRecord = device != null ? device.getPeripheral() : null;

            if (scanRecord == null) {
                result = TRError.invalidParameter("device", "Must obtain device object from scanning.");
            } else {

                // If no module info can be read from the scan record, the module feature checks
                // are skipped.
                ModuleInfo moduleInfo = ModuleInfo.fromScanRecord(scanRecord);

                if (moduleInfo != null) {
                    result = validateAgainstModule(moduleInfo);
                }

                if (result == null) {
                    if (!device.hasAuthCookie()) {
                        result = TRError.invalidParameter("authCookie", "No permission for this device.");
                    } else if ((intentType != null) && (intentType.length() > 15)) {
                        result = TRError.invalidParameter("intentType",
                                           String.format(Locale.US,
                                                         "intentType must not be greater than %d characters",
                                                         15));
                    } else {
                        // Module feature errors are reported first, so an unsupported access code
                        // is reported even when its length is also wrong.
                        result = authentication.validate();
                    }
                }

            }

        }

        return result;

    }


    /**
     * Obtains the authentication data associated with this request.
     *
     * @return Instance of {@link DKOperationAuthentication}.
     */
    public DKOperationAuthentication getAuthentication() {
        return authentication;
    }

    /**
     * Indicates whether discovery is paused. Default is true.
     *
     * @return True if we pause discovery, otherwise false.
     */
    public boolean isPauseDiscovery() {
        return pauseDiscovery;
    }

    /**
     * Converts the object into a JSON version.
     *
     * @return Non-null object.
     */
    public JSONObject toJson() {

        JSONObject obj = new JSONObject();

        // device must be non-null here. Authentication and connection mode are optional and left
        // out when null.
        JsonHelper.put(obj, "device", device.toJson());

        DKOperationAuthentication operationAuthentication = getAuthentication();

        if (operationAuthentication != null) {
            JsonHelper.put(obj, "authentication", DKOperationAuthentication.JSON_CONVERTER.toJsonObject(operationAuthentication));
        }

        JsonHelper.put(obj, "desiredMtuSize", desiredMtuSize);

        if (desiredConnectionMode != null) {
            JsonHelper.put(obj, "desiredConnectionMode", desiredConnectionMode.value);
        }

        JsonHelper.put(obj, "shouldDoBackReads", shouldDoBackReads);
        JsonHelper.put(obj, "shouldReadConfig", shouldReadConfig);
        JsonHelper.put(obj, KEY_CORRELATION_ID, this.correlationId);
        JsonHelper.put(obj, "useTethering", useTethering);
        JsonHelper.put(obj, "pauseDiscovery", pauseDiscovery);
        JsonHelper.put(obj, "intentType", intentType);

        return obj;

    }

    /**
     * Resets the defaults for the operation.
     */
    public final void resetDefaults() {

        /*
         * Back Reads Option
         */
        shouldDoBackReads = false;

        /*
         * Config Read Option
         */
        shouldReadConfig = false;

        /*
         * Default modes.
         */
        /*
         * MTU Size.
         */
        desiredMtuSize = OperationDefaults.mtuSize();

        /*
         * ConnectionMode.
         */
        desiredConnectionMode = OperationDefaults.connectionMode();

    }

    /**
     * Ensures that the authentication is compatible with this request object.
     *
     * @param authentication {@link DKOperationAuthentication Authentication} data.
     * @return Null if the authentication is viable, otherwise a {@link TRError} object.
     */
    public TRError validateAuthentication(DKOperationAuthentication authentication) {
        // Hook for subclasses. A non-null result stops validate() before any device check.
        return null;
    }

    /**
     * Validates the request to ensure it is compatible with features that the module advertises.
     *
     * @param moduleInfo Non-null module information.
     * @return Error if non-null.
     */
    public TRError validateAgainstModule(ModuleInfo moduleInfo) {

        TRError trError = null;

        // Called only after authentication is known to be non-null. Access code support is checked
        // before module code support.
        if (!moduleInfo.supportsAccessCode && authentication.hasAccessCode()) {
            trError = TRError.invalidParameter("accessCode", "Module does not support access code.");
        } else if (!moduleInfo.supportsModuleCode && authentication.isModuleCode()) {
            trError = TRError.invalidParameter("authenticationCode",
                                "Module does not support module code authentication.");
        }

        return trError;

    }

    /**
     * Loads data from a JSON object.
     *
     * @param data Non-null JSON data object.
     */
    public void readFromJson(JSONObject data) {

        this.device = TRDevice.fromJsonKey(data, "device");
        JSONObject jsonAuthData = JsonHelper.getTyped(JSONObject.class, data, "authentication");

        // Absent authentication leaves the current value; the other fields take defaults instead.
        if (jsonAuthData != null) {
            this.authentication = DKOperationAuthentication.JSON_CONVERTER.fromJsonObject(jsonAuthData);
        }

        this.desiredMtuSize = JsonHelper.getInteger(data, "desiredMtuSize", null);
        this.desiredConnectionMode = ConnectionMode.fromValue(JsonHelper.getInteger(data, "desiredConnectionMode", null));
        this.shouldReadConfig = JsonHelper.getBoolean(data, "shouldReadConfig", false);
        this.shouldDoBackReads = JsonHelper.getBoolean(data, "shouldDoBackReads", false);
        // An absent correlationId becomes null, replacing the id made at construction.
        this.correlationId = JsonHelper.getString(data, KEY_CORRELATION_ID, null);
        this.useTethering = JsonHelper.getBoolean(data, "useTethering", false);
        // The default of true matches the field initializer.
        this.pauseDiscovery = JsonHelper.getBoolean(data, "pauseDiscovery", true);
        this.intentType = JsonHelper.getString(data, "intentType", null);

    }

    /**
     * Describes the device and the authentication of this request.
     *
     * @return String.
     */
    @Override
    public String toString() {
        // Throws if device or authentication is null.
        return String.format("Device: %s\nAuthentication: %s", device.getDescription(), authentication.toString());
    }

    /**
     * Compatibility with Parcel mechanism.
     */
    public static final Parcelable.Creator<DKOperationRequest> CREATOR = new Parcelable.Creator<DKOperationRequest>() {
        @Override
        public DKOperationRequest createFromParcel(Parcel parcel) {
            return JSON_CONVERTER.fromParcel(parcel);
        }

        @Override
        public DKOperationRequest[] newArray(int size) {
            return new DKOperationRequest[size];
        }
    };

    /**
     * JSON mapping mechanism.
     */
    public static final JsonConverter<DKOperationRequest> JSON_CONVERTER = new JsonConverter<DKOperationRequest>() {

        @Override
        public JSONObject toJsonObject(DKOperationRequest request) {
            return request.toJson();
        }

        @Override
        public DKOperationRequest fromJsonObject(JSONObject jsonObject) {

            // Device and authentication stay null until readFromJson fills them.
            DKOperationRequest operationRequest = new DKOperationRequest();
            operationRequest.readFromJson(jsonObject);

            return operationRequest;

        }

    };

    /**
     * Compatibility with Parcel mechanism.
     *
     * @return Zero, intentionally.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compatibility with Parcel mechanism.
     *
     * @param outgoingParcel Writes object to this parcel.
     * @param flags          Passed along as is.
     */
    @Override
    public void writeToParcel(Parcel outgoingParcel, int flags) {
        JSON_CONVERTER.toParcel(this, outgoingParcel, flags);
    }

    /**
     * Required for internal implementation... DO NOT USE.
     */
    public DKOperationRequest() {
        // Used by the JSON converter. Field initializers still run, so correlationId and
        // pauseDiscovery get their defaults first.
        resetDefaults();
    }

}
