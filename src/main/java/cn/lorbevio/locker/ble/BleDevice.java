/*
 * Holds what the app knows about one lock: its BluetoothDevice, signal strength, lock number,
 * versions, type, ids, secret and server bind status. The scan callback in BleCoreService fills
 * the core fields, and disconnect broadcasts carry it as a Parcelable. Only the RSSI, lock number
 * and device survive parceling. compareTo orders locks so that those with bind status 3 come last.
 */
package cn.lorbevio.locker.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import cn.lorbevio.locker.utils.DataUtils;

public class BleDevice implements Parcelable, Comparable<BleDevice> {
	
	private String mKeyId;
	
	private String mLockerId;
	
	public String mLockNo;
	public BluetoothDevice mDevice;
	public int mRssi;
	
	public short mSwVersion;
	public short mHwVersion;
	private short mLockerType;
	
	private String mLockerMac;
	
	private byte[] mSecret;
	
	public void setMac(String mac) {
		mLockerMac = mac;
	}
	
	/**
	 * Prefers the live device's address and falls back to the mac from setMac when there is no
	 * device.
	 */
	public String getMac() {
		return ((mDevice != null) ? mDevice.getAddress() : mLockerMac);
	}
	
	public String getLockNo() {
		return mLockNo;
	}
	
	public int getLockNoInt() {
		int value = DataUtils.ipToInt(mLockNo);
		return (value);
	}
	
	public void setSecret(byte[] secret) {
		mSecret = secret;
	}
	
	public byte[] getSecret() {
		return (mSecret);
	}
	
	public BleDevice(BluetoothDevice bluetoothDevice, int rssi, String lockNo) {
		mDevice = bluetoothDevice;
		mRssi = rssi;
		mLockNo = lockNo;
	}
	
	/**
	 * Replaces only the three core fields; versions, ids, secret and bind status keep their
	 * values.
	 */
	public void init(BluetoothDevice bluetoothDevice, int rssi, String lockNo) {
		mDevice = bluetoothDevice;
		mRssi = rssi;
		mLockNo = lockNo;
	}
	
	public void setSwVersion(short version) {
		mSwVersion = version;
	}
	
	public short getSwVersion() {
		return (mSwVersion);
	}
	
	public void setHwVersion(short version) {
		mHwVersion = version;
	}
	
	public short getHwVersion() {
		return (mHwVersion);
	}
	
	public void setLockerType(short type) {
		mLockerType = type;
	}
	
	public short getLockerType() {
		return (mLockerType);
	}
	

	public int getRssi() {
		return mRssi;
	}
	
	public void setLockerId(String lockerId) {
		mLockerId = lockerId;
	}
	
	public String getLockerId() {
		return (mLockerId);
	}
	
	public void setKeyId(String keyId) {
		mKeyId = keyId;
	}
	
	public String getKeyId() {
		return (mKeyId);
	}

	/** Server bind state from the install scan: 0 unknown, 1 being checked, 2 can be added, 3 bound elsewhere. */
	private int mBindStatus;

	public void setBindStatus(int bindStatus) {
		mBindStatus = bindStatus;
	}

	public int getBindStatus() {
		return mBindStatus;
	}

	/** Locks bound elsewhere (3) sort after the others. */
	@Override
	public int compareTo(BleDevice other) {
		// Maps status 3 to 1 and every other status to 0. Comparing status 3 with status 2 gives 1
		// against 0, a positive result, so the bound lock sorts after; any two non-3 statuses
		// compare equal.
		return Integer.compare(mBindStatus == 3 ? 1 : 0, other.mBindStatus == 3 ? 1 : 0);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(" locker no:" + mLockNo);
		// Reads mDevice directly, so it needs a non-null device.
		sb.append(" name:" + mDevice.getName());
		sb.append(" mac:" + mDevice.getAddress());
		sb.append(" id:" + mLockNo);
		sb.append(" rssi" + mRssi);
		
		return (sb.toString());
	}

	public static final Parcelable.Creator<BleDevice> CREATOR = new Parcelable.Creator<BleDevice>() {
		public BleDevice createFromParcel(Parcel in) {
			return new BleDevice(in);
		}

		public BleDevice[] newArray(int size) {
			return new BleDevice[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes only the RSSI, lock number and device; every other field comes back at its default
	 * after unparceling.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mRssi);
		dest.writeString(mLockNo);
		dest.writeParcelable(mDevice, flags);
	}
	
	/**
	 * The reads must follow the write order exactly: int, then string, then parcelable.
	 */
	private BleDevice(Parcel in) {
		mRssi = in.readInt();
		mLockNo = in.readString();
		mDevice = in.readParcelable(null);
	}
}
