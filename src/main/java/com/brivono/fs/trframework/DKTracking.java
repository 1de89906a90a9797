/*
 * Holds the tracking data of one key operation as public fields, and converts it to and from JSON
 * and Android parcels. An instance is built empty, from a TrackingRecord, or from a JSONObject
 * through JSON_CONVERTER. The record constructor and fromJson use the same defaults: -1 for
 * operationCode, 0 for the other numbers, "" for keyInfo, EMPTY_BYTES for deviceBatteryStatus and
 * DEFAULT_DOWNLOAD_TYPE for downloadType. The converter reads and writes fields only through the
 * static get/set pairs, and CREATOR and writeToParcel both hand parcel work to the same converter.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.JsonHelper;
import unnamed.JsonParcelConverter;
import unnamed.TrackingRecord;
import unnamed.ValueHelper;

/**
 * Tracking data of a key operation, convertible to and from JSON and parcelable.
 */
public class DKTracking implements Parcelable {
	// the default value for deviceBatteryStatus
	public static final byte[] EMPTY_BYTES = {};
	// the default value for downloadType
	public static final DownloadType DEFAULT_DOWNLOAD_TYPE = DownloadType.Extra;
	// used for converting a DKTracking in a json and backward
	public static final JsonParcelConverter<DKTracking> JSON_CONVERTER = new JsonParcelConverter<DKTracking>() {
		// Turns a JSON array into a list of trackings by calling fromJson on each element in
		// order. A null array gives an empty list, not null. Any exception while reading elements
		// makes the whole result null.
		@Override
		public ArrayList<DKTracking> fromJsonArray(JSONArray array) {
			// Created before the null check, so a null array still returns an empty, modifiable
			// list.
			ArrayList<DKTracking> trackings = new ArrayList<>();
			if (array != null) {
				try {
					int len = array.length();
					JSONObject obj;
					for (int i = 0; i < len; i++) {
						obj = array.getJSONObject(i);
						if (obj != null) { // extract only the not null objects
							// Goes through the shared JSON_CONVERTER instance, so the per-element
							// mapping is the same one used for single objects.
							trackings.add(JSON_CONVERTER.fromJson(obj));
						}
					}
				} catch (Exception e) {
					// Drops any trackings already parsed. Callers therefore get either every
					// element or null, never a partial list, and must tell null apart from the
					// empty list returned for a null array.
					trackings = null;
				}
			}

			return trackings;
		}

		// Serializes each tracking in list order. A null list, or a null element (whose getters
		// throw), raises an exception inside the try, and the method then returns an empty array
		// instead of a partial one.
		@Override
		public JSONArray toJsonArray(ArrayList<DKTracking> trackings) {
			JSONArray array = new JSONArray();

			try {
				for (DKTracking t : trackings) {
					array.put(JSON_CONVERTER.toJson(t));
				}
			} catch (Exception e) {
				// Replaces the partly filled array, so output is all elements or none.
				array = new JSONArray();
			}

			return array;
		}

		// Writes every field under a key equal to its field name. The key strings must match the
		// ones fromJson reads, or a round trip silently falls back to defaults.
		@Override
		public JSONObject toJson(DKTracking tracking) {
			JSONObject object = new JSONObject();

			JsonHelper.safePut(object, "keySerial", getKeySerial(tracking));
			JsonHelper.safePut(object, "operationCode", getOperationCode(tracking));
			JsonHelper.safePut(object, "deviceSerial", getDeviceSerial(tracking));
			JsonHelper.safePut(object, "keyTimestamp", getKeyTimestamp(tracking));
			JsonHelper.safePut(object, "deviceSystemCode", getDeviceSystemCode(tracking));
			JsonHelper.safePut(object, "latitude", getLatitude(tracking));
			JsonHelper.safePut(object, "longitude", getLongitude(tracking));
			JsonHelper.safePut(object, "locationAccuracy", getLocationAccuracy(tracking));
			JsonHelper.safePut(object, "locationTimestamp", getLocationTimestamp(tracking));
			JsonHelper.safePut(object, "remoteProgrammingId", getRemoteProgrammingId(tracking));
			JsonHelper.safePut(object, "keyInfo", getKeyInfo(tracking));
			JsonHelper.safePut(object, "activityDate", getActivityDate(tracking));
			JsonHelper.safePut(object, "deviceBatteryStatus", getDeviceBatteryStatus(tracking));
			// downloadType must be non-null here, since getValue is called on it without a check;
			// it starts at DEFAULT_DOWNLOAD_TYPE, and the record constructor and fromJson set it from a value.
			JsonHelper.safePut(object, "downloadType", getDownloadType(tracking).getValue());
			JsonHelper.safePut(object, "checksum", getChecksum(tracking));
			JsonHelper.safePut(object, "keySystemCode", getKeySystemCode(tracking));
			JsonHelper.safePut(object, "brokerReferenceTime", getBrokerReferenceTime(tracking));

			return object;
		}

		// Builds a fresh tracking and fills every field, using the default for any key that is
		// missing or unreadable. For example, {"keySerial":5} gives keySerial 5, operationCode -1,
		// keyInfo "", deviceBatteryStatus EMPTY_BYTES and downloadType DEFAULT_DOWNLOAD_TYPE.
		@Override
		public DKTracking fromJson(JSONObject obj) {
			DKTracking tracking = new DKTracking();

			setKeySerial(tracking, JsonHelper.safeGetLong(obj, "keySerial", 0L));
			setOperationCode(tracking, JsonHelper.safeGetInt(obj, "operationCode", -1));
			setDeviceSerial(tracking, JsonHelper.safeGetLong(obj, "deviceSerial", 0L));
			setKeyTimestamp(tracking, JsonHelper.safeGetLong(obj, "keyTimestamp", 0L));
			setDeviceSystemCode(tracking, JsonHelper.safeGetLong(obj, "deviceSystemCode", 0L));
			setLatitude(tracking, JsonHelper.safeGetDouble(obj, "latitude", 0.0));
			setLongitude(tracking, JsonHelper.safeGetDouble(obj, "longitude", 0.0));
			setLocationAccuracy(tracking, JsonHelper.safeGetDouble(obj, "locationAccuracy", 0.0));
			setLocationTimestamp(tracking, JsonHelper.safeGetLong(obj, "locationTimestamp", 0L));
			setRemoteProgrammingId(tracking, JsonHelper.safeGetLong(obj, "remoteProgrammingId", 0L));
			setKeyInfo(tracking, JsonHelper.safeGetString(obj, "keyInfo", ""));
			setActivityDate(tracking, JsonHelper.safeGetLong(obj, "activityDate", 0L));
			// downloadType is stored in JSON as its int value. The default is the int of
			// DEFAULT_DOWNLOAD_TYPE, so a missing key maps back through fromValue to the default
			// constant.
			setDownloadType(tracking, DownloadType.fromValue(JsonHelper.safeGetInt(obj, "downloadType", getDefaultDownloadType().getValue())));
			// Falls back to the shared zero-length array, so a tracking read from JSON without
			// this key has a non-null, empty battery status.
			setDeviceBatteryStatus(tracking, JsonHelper.safeGetBytes(obj, "deviceBatteryStatus", getEmptyBytes()));
			setChecksum(tracking, JsonHelper.safeGetInt(obj, "checksum", 0));
			setKeySystemCode(tracking, JsonHelper.safeGetLong(obj, "keySystemCode", 0L));
			setBrokerReferenceTime(tracking, JsonHelper.safeGetLong(obj, "brokerReferenceTime", 0L));
			return tracking;
		}
	};
	/**
	 * Rebuilds a tracking from a parcel through the converter. This must stay paired with
	 * writeToParcel, which writes through the same converter, so both sides agree on layout.
	 */
	public static final Parcelable.Creator<DKTracking> CREATOR = new Parcelable.Creator<DKTracking>() {
		@Override
		public DKTracking createFromParcel(Parcel source) {
			return JSON_CONVERTER.fromParcel(source);
		}

		@Override
		public DKTracking[] newArray(int size) {
			// Returns an array of the requested size whose slots are all null.
			return new DKTracking[size];
		}
	};

	//-----------------------------------------------------------------------------------------------------------------
	// fields
	// the serial number of this key
	public long keySerial;
	// operation code of the item
	public int operationCode;
	// the serial number of the device
	public long deviceSerial;
	// timestamp of the key
	public long keyTimestamp;
	// system code from Device
	public long deviceSystemCode;
	// Latitude
	public double latitude;
	// Longitude
	public double longitude;
	// Location accuracy
	public double locationAccuracy;
	// Location timestamp
	public long locationTimestamp;
	// remote programming session id
	public long remoteProgrammingId;
	// key information
	public String keyInfo;
	// activity date
	public long activityDate;
	// device battery status
	public byte[] deviceBatteryStatus;
	// Download Type
	public DownloadType downloadType = DEFAULT_DOWNLOAD_TYPE;
	// data checksum
	public int checksum;
	// system code from Key
	public long keySystemCode;
	// the broker reference time
	public long brokerReferenceTime;

	// empty constructor
	public DKTracking() {
	}

	/**
	 * Copies each value from the record, passing it through the matching ValueHelper call with the
	 * same default that fromJson uses. Trackings made from a record or from JSON therefore carry
	 * matching values when data is absent.
	 */
	public DKTracking(TrackingRecord tracking) {
		// extract the information from the TrackingRecord
		this.keySerial = ValueHelper.longOrDefault(tracking.getKeySerial(), 0L);
		// The default here is -1 rather than 0, the only numeric field with a non-zero default in
		// both construction paths.
		this.operationCode = ValueHelper.intOrDefault(tracking.getOperationCode(), -1);
		this.deviceSerial = ValueHelper.longOrDefault(tracking.getDeviceSerial(), 0L);
		this.keyTimestamp = ValueHelper.longOrDefault(tracking.getKeyTimestamp(), 0L);
		this.deviceSystemCode = ValueHelper.longOrDefault(tracking.getDeviceSystemCode(), 0L);
		this.latitude = ValueHelper.doubleOrDefault(tracking.getLatitude(), 0.0);
		this.longitude = ValueHelper.doubleOrDefault(tracking.getLongitude(), 0.0);
		this.locationAccuracy = ValueHelper.doubleOrDefault(tracking.getLocationAccuracy(), 0.0);
		this.locationTimestamp = ValueHelper.longOrDefault(tracking.getLocationTimestamp(), 0L);
		this.remoteProgrammingId = ValueHelper.longOrDefault(tracking.getRemoteProgrammingId(), 0L);
		this.keyInfo = ValueHelper.stringOrDefault(tracking.getKeyInfo(), "");
		this.activityDate = ValueHelper.longOrDefault(tracking.getActivityDate(), 0L);
		this.deviceBatteryStatus = ValueHelper.bytesOrDefault(tracking.getDeviceBatteryStatus(), EMPTY_BYTES);
		// The record supplies downloadType as an int. The default int comes from
		// DEFAULT_DOWNLOAD_TYPE and is converted back to a DownloadType through fromValue.
		this.downloadType = DownloadType.fromValue(ValueHelper.intOrDefault(tracking.getDownloadType(), DEFAULT_DOWNLOAD_TYPE.getValue()));
		this.checksum = ValueHelper.intOrDefault(tracking.getChecksum(), 0);
		this.keySystemCode = ValueHelper.longOrDefault(tracking.getKeySystemCode(), 0L);
		this.brokerReferenceTime = ValueHelper.longOrDefault(tracking.getBrokerReferenceTime(), 0L);
	}

	/**
	 * The static accessors below take the tracking as their first argument, and JSON_CONVERTER
	 * reads and writes fields only through them.
	 */
	public static long getKeySerial(DKTracking tracking) {
		return tracking.keySerial;
	}

	/**
	 * Each setter returns the value it stored, so a call can be used as an expression.
	 */
	public static long setKeySerial(DKTracking tracking, long keySerial) {
		tracking.keySerial = keySerial;
		return keySerial;
	}

	public static int getOperationCode(DKTracking tracking) {
		return tracking.operationCode;
	}

	public static int setOperationCode(DKTracking tracking, int operationCode) {
		tracking.operationCode = operationCode;
		return operationCode;
	}

	public static long getDeviceSerial(DKTracking tracking) {
		return tracking.deviceSerial;
	}

	public static long setDeviceSerial(DKTracking tracking, long deviceSerial) {
		tracking.deviceSerial = deviceSerial;
		return deviceSerial;
	}

	public static long getKeyTimestamp(DKTracking tracking) {
		return tracking.keyTimestamp;
	}

	public static long setKeyTimestamp(DKTracking tracking, long keyTimestamp) {
		tracking.keyTimestamp = keyTimestamp;
		return keyTimestamp;
	}

	public static long getDeviceSystemCode(DKTracking tracking) {
		return tracking.deviceSystemCode;
	}

	public static long setDeviceSystemCode(DKTracking tracking, long deviceSystemCode) {
		tracking.deviceSystemCode = deviceSystemCode;
		return deviceSystemCode;
	}

	public static double getLatitude(DKTracking tracking) {
		return tracking.latitude;
	}

	public static double setLatitude(DKTracking tracking, double latitude) {
		tracking.latitude = latitude;
		return latitude;
	}

	public static double getLongitude(DKTracking tracking) {
		return tracking.longitude;
	}

	public static double setLongitude(DKTracking tracking, double longitude) {
		tracking.longitude = longitude;
		return longitude;
	}

	public static double getLocationAccuracy(DKTracking tracking) {
		return tracking.locationAccuracy;
	}

	public static double setLocationAccuracy(DKTracking tracking, double locationAccuracy) {
		tracking.locationAccuracy = locationAccuracy;
		return locationAccuracy;
	}

	public static long getLocationTimestamp(DKTracking tracking) {
		return tracking.locationTimestamp;
	}

	public static long setLocationTimestamp(DKTracking tracking, long locationTimestamp) {
		tracking.locationTimestamp = locationTimestamp;
		return locationTimestamp;
	}

	public static long getRemoteProgrammingId(DKTracking tracking) {
		return tracking.remoteProgrammingId;
	}

	public static long setRemoteProgrammingId(DKTracking tracking, long remoteProgrammingId) {
		tracking.remoteProgrammingId = remoteProgrammingId;
		return remoteProgrammingId;
	}

	public static String getKeyInfo(DKTracking tracking) {
		return tracking.keyInfo;
	}

	public static String setKeyInfo(DKTracking tracking, String keyInfo) {
		tracking.keyInfo = keyInfo;
		return keyInfo;
	}

	public static long getActivityDate(DKTracking tracking) {
		return tracking.activityDate;
	}

	public static long setActivityDate(DKTracking tracking, long activityDate) {
		tracking.activityDate = activityDate;
		return activityDate;
	}

	/**
	 * Returns the stored array reference itself, so changes to its contents affect this tracking.
	 */
	public static byte[] getDeviceBatteryStatus(DKTracking tracking) {
		return tracking.deviceBatteryStatus;
	}

	public static byte[] setDeviceBatteryStatus(DKTracking tracking, byte[] deviceBatteryStatus) {
		tracking.deviceBatteryStatus = deviceBatteryStatus;
		return deviceBatteryStatus;
	}

	/**
	 * The shared instance has zero length, so no caller can change its contents, and handing it
	 * out as a default is harmless.
	 */
	public static byte[] getEmptyBytes() {
		return EMPTY_BYTES;
	}

	public static DownloadType getDownloadType(DKTracking tracking) {
		return tracking.downloadType;
	}

	public static DownloadType setDownloadType(DKTracking tracking, DownloadType downloadType) {
		tracking.downloadType = downloadType;
		return downloadType;
	}

	/**
	 * Supplies the fallback that fromJson converts to an int default for a missing downloadType
	 * key.
	 */
	public static DownloadType getDefaultDownloadType() {
		return DEFAULT_DOWNLOAD_TYPE;
	}

	public static int getChecksum(DKTracking tracking) {
		return tracking.checksum;
	}

	public static int setChecksum(DKTracking tracking, int checksum) {
		tracking.checksum = checksum;
		return checksum;
	}

	public static long getKeySystemCode(DKTracking tracking) {
		return tracking.keySystemCode;
	}

	public static long setKeySystemCode(DKTracking tracking, long keySystemCode) {
		tracking.keySystemCode = keySystemCode;
		return keySystemCode;
	}

	public static long getBrokerReferenceTime(DKTracking tracking) {
		return tracking.brokerReferenceTime;
	}

	public static long setBrokerReferenceTime(DKTracking tracking, long brokerReferenceTime) {
		tracking.brokerReferenceTime = brokerReferenceTime;
		return brokerReferenceTime;
	}

	@Override
	public int describeContents() {
		// Zero means the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writing is delegated to the converter, with the flags passed through unchanged. CREATOR
		// reads the result back.
		JSON_CONVERTER.toParcel(this, dest, flags);
	}
}
