package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AuditLogRecordData;
import unnamed.JsonConverter;
import unnamed.JsonHelper;
import unnamed.ValueHelper;

/**
 * Plain record of one key read, built from an AuditLogRecordData or from JSON. Parceling goes
 * through JSON_CONVERTER, so a field survives a parcel only if it is both written and read there.
 */
public final class DKAuditLogRecord implements Parcelable {

    /**
     * Obtains the serial number of the device that the key read from.
     */
    public long deviceSerial;

    /**
     * Obtains the serial number of the key that was read.
     */
    public long keySerial;

    /**
     * Obtains the device timestamp at the time the key was read.
     */
    public long deviceTimestamp;

    /**
     * Obtains a string containing key-specific information about the key.
     */
    public String keyInfoString;

    /**
     * Obtains the key read time.
     */
    public long keyReadTime;

    /**
     * Obtains the operational code that describes the action that the key was used for.
     */
    public int operationCode;

    /**
     * Obtains the checksum of the record.
     */
    public int checksum;

    /**
     * Obtains the system code to which the key belongs.
     */
    public long keySystemCode;

    /**
     * Obtains the broker reference time.
     */
    public long brokerReferenceTime;

    /**
     * String key for the device serial number value.
     */
    private static final String KEY_DEVICE_SERIAL = "deviceSerial";

    /**
     * String key for the key serial number value.
     */
    private static final String KEY_KEY_SERIAL = "keySerial";

    /**
     * String key for the device timestamp value.
     */
    private static final String KEY_DEVICE_TIMESTAMP = "deviceTimestamp";

    /**
     * String key for the key info string.
     */
    private static final String KEY_KEY_INFO_STRING = "keyInfoString";

    /**
     * String key for the key read time value.
     */
    private static final String KEY_KEY_READ_TIME = "keyReadTime";

    /**
     * String key for the operation code value.
     */
    private static final String KEY_OPERATION_CODE = "operationCode";

    /**
     * String key for the checksum value.
     */
    private static final String KEY_CHECKSUM = "checksum";

    /**
     * String key for the key system code value.
     */
    private static final String KEY_KEY_SYSTEM_CODE = "keySystemCode";

    /**
     * String key for the broker reference time value.
     */
    private static final String KEY_BROKER_REFERENCE_TIME = "brokerReferenceTime";

    /**
     * Instantiates from scratch.
     */
    public DKAuditLogRecord() {
        // Does nothing intentionally.
    }

    /**
     * Instantiates from the given model object.
     *
     * @param auditLogRecord Model object.
     */
    public DKAuditLogRecord(AuditLogRecordData auditLogRecord) {
        // These defaults match fromJsonObject: 0 for numbers, empty text, and -1 (not 0) for
        // operationCode. Keep both in step so a record built either way gets the same values.
        this.deviceSerial = ValueHelper.longValue(auditLogRecord.getDeviceSerial(), 0L);
        this.keySerial = ValueHelper.longValue(auditLogRecord.getKeySerial(), 0L);
        this.deviceTimestamp = ValueHelper.longValue(auditLogRecord.getDeviceTimestamp(), 0L);
        this.keyInfoString = ValueHelper.stringValue(auditLogRecord.getKeyInfoString(), "");
        this.keyReadTime = ValueHelper.longValue(auditLogRecord.getKeyReadTime(), 0L);
        this.operationCode = ValueHelper.intValue(auditLogRecord.getOperationCode(), -1);
        this.checksum = ValueHelper.intValue(auditLogRecord.getChecksum(), 0);
        this.keySystemCode = ValueHelper.longValue(auditLogRecord.getKeySystemCode(), 0L);
        this.brokerReferenceTime = ValueHelper.longValue(auditLogRecord.getBrokerReferenceTime(), 0L);
    }

    /**
     * Compatibility with I/O mechanisms.
     */
    public static final Parcelable.Creator<DKAuditLogRecord> CREATOR = new Parcelable.Creator<DKAuditLogRecord>() {

        @Override
        public DKAuditLogRecord createFromParcel(Parcel source) {
            // JSON_CONVERTER is declared below. It is looked up when this method runs, not when
            // the class is set up, so the field order does not matter.
            return JSON_CONVERTER.fromParcel(source);
        }

        @Override
        public DKAuditLogRecord[] newArray(int size) {
            return new DKAuditLogRecord[size];
        }

    };

    /**
     * For conversion between a DKAuditLogRecord and a JSON object type.
     */
    public static final JsonConverter<DKAuditLogRecord> JSON_CONVERTER = new JsonConverter<DKAuditLogRecord>() {

        @Override
        public JSONObject toJsonObject(DKAuditLogRecord dkAuditLogRecord) {

            // Keys must match the ones read in fromJsonObject. Renaming one drops that value for
            // records already stored or parceled.
            JSONObject jsonObject = new JSONObject();
            JsonHelper.put(jsonObject, KEY_DEVICE_SERIAL, dkAuditLogRecord.deviceSerial);
            JsonHelper.put(jsonObject, KEY_KEY_SERIAL, dkAuditLogRecord.keySerial);
            JsonHelper.put(jsonObject, KEY_DEVICE_TIMESTAMP, dkAuditLogRecord.deviceTimestamp);
            JsonHelper.put(jsonObject, KEY_KEY_INFO_STRING, dkAuditLogRecord.keyInfoString);
            JsonHelper.put(jsonObject, KEY_KEY_READ_TIME, dkAuditLogRecord.keyReadTime);
            JsonHelper.put(jsonObject, KEY_OPERATION_CODE, dkAuditLogRecord.operationCode);
            JsonHelper.put(jsonObject, KEY_CHECKSUM, dkAuditLogRecord.checksum);
            JsonHelper.put(jsonObject, KEY_KEY_SYSTEM_CODE, dkAuditLogRecord.keySystemCode);
            JsonHelper.put(jsonObject, KEY_BROKER_REFERENCE_TIME, dkAuditLogRecord.brokerReferenceTime);

            return jsonObject;

        }

        @Override
        public DKAuditLogRecord fromJsonObject(JSONObject jsonObject) {

            // Missing keys fall back to the same defaults as the model constructor.
            DKAuditLogRecord dkAuditLogRecord = new DKAuditLogRecord();

            dkAuditLogRecord.deviceSerial = JsonHelper.getLong(jsonObject, KEY_DEVICE_SERIAL, 0L);
            dkAuditLogRecord.keySerial = JsonHelper.getLong(jsonObject, KEY_KEY_SERIAL, 0L);
            dkAuditLogRecord.deviceTimestamp = JsonHelper.getLong(jsonObject, KEY_DEVICE_TIMESTAMP, 0L);
            dkAuditLogRecord.keyInfoString = JsonHelper.getString(jsonObject, KEY_KEY_INFO_STRING, "");
            dkAuditLogRecord.keyReadTime = JsonHelper.getLong(jsonObject, KEY_KEY_READ_TIME, 0L);
            dkAuditLogRecord.operationCode = JsonHelper.getInt(jsonObject, KEY_OPERATION_CODE, -1);
            dkAuditLogRecord.checksum = JsonHelper.getInt(jsonObject, KEY_CHECKSUM, 0);
            dkAuditLogRecord.keySystemCode = JsonHelper.getLong(jsonObject, KEY_KEY_SYSTEM_CODE, 0L);
            dkAuditLogRecord.brokerReferenceTime = JsonHelper.getLong(jsonObject, KEY_BROKER_REFERENCE_TIME, 0L);

            return dkAuditLogRecord;

        }

        @Override
        public JSONArray toJsonArray(ArrayList<DKAuditLogRecord> auditLogRecords) {

            JSONArray jsonArray = new JSONArray();

            // Any exception, including one from a null list, discards everything converted so far
            // and yields an empty array, never a partial one.
            try {

                for (DKAuditLogRecord auditLogRecord : auditLogRecords) {
                    jsonArray.put(JSON_CONVERTER.toJsonObject(auditLogRecord));
                }

            } catch (Exception exception) {
                return new JSONArray();
            }

            return jsonArray;

        }

        @Override
        public ArrayList<DKAuditLogRecord> fromJsonArray(JSONArray jsonArray) {

            ArrayList<DKAuditLogRecord> auditLogRecords = new ArrayList<>();

            // Null input gives an empty list, but any failure gives null, so callers must handle
            // both results.
            if (jsonArray != null) {

                try {

                    for (int i = 0; i < jsonArray.length(); i ++) {

                        // getJSONObject throws for an element that is not an object, so one bad
                        // element makes the whole call return null.
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        if (jsonObject != null) {
                            auditLogRecords.add(JSON_CONVERTER.fromJsonObject(jsonObject));
                        }

                    }

                } catch (Exception exception) {
                    return null;
                }

            }

            return auditLogRecords;

        }

    };

    /**
     * Necessary for I/O mechanisms. Currently returns 0 (zero).
     *
     * @return What this object has described.
     */
    @Override public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Compatibility with I/O mechanisms.
     *
     * @param outgoingParcel Write data out to this parcel.
     * @param flags Parcel flags, passed along as is.
     */
    @Override
    public void writeToParcel(Parcel outgoingParcel, int flags) {
        JSON_CONVERTER.toParcel(this, outgoingParcel, flags);
    }
}
