/*
 * Lists each network interface with its hardware address as lowercase hex. getMacAddress goes
 * through NetworkInterface and maps each name to its address, or to an empty string when there is
 * no address or the API level is below Gingerbread. getMacAddressString flattens that map into
 * name:...,mac:...| entries. Both use one static StringBuilder, which getMacString fills during
 * getMacAddress before getMacAddressString clears and reuses it.
 */
package jp.co.talvara.onesdk;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**MACアドレス取得クラス<br>
 * 
 */
public class MacAddress {
	private static final String TAG = MacAddress.class.getSimpleName();
	private static StringBuilder mStringBuilder = new StringBuilder();

	/**
	 * 文字列形式でMacAddressを取得
	 * @return
	 */
	public static String getMacAddressString() {
		Map<String, String> macs = getMacAddress();
		// Cleared after getMacAddress returns, because getMacString left the last MAC in the same
		// builder.
		mStringBuilder.setLength(0);
		// A null map, returned after an exception, gives an empty string; each entry ends with
		// "|", so two interfaces give name:a,mac:..|name:b,mac:..| in HashMap order.
		if (macs != null) {
			for (Map.Entry<String, String> e : macs.entrySet()) {
				mStringBuilder.append("name:" + e.getKey());
				mStringBuilder.append(",mac:" + e.getValue());
				mStringBuilder.append("|");
			}
		}
		return mStringBuilder.toString();
	}


	/**MacAddress取得<br>
	 * network interfaceの名前(mobile, wlanとか)と対応する <br>
	 * mac addressの情報を取得する <br>
	 * 
	 * 使い方 <br>
	 * Map<String, String> hoge=getMacAddress();
	 * 
	 * @return result ネットワークインターフェースの名前(mobile, wlanとか)と対応するmac addressの情報
	 */
	@SuppressLint("NewApi")
	public static Map<String, String> getMacAddress() {
		Map<String, String> result = new HashMap<String, String>();
		try {
			// Any exception during enumeration, including a null enumeration passed to
			// Collections.list, makes the method return null instead of a partial map.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			Log.d(TAG, "intf num:" + interfaces.size());
			for (NetworkInterface intf: interfaces) {
				String name = intf.getName();
				if (name == null) {
					continue;
				}
				// getHardwareAddress exists from API 9, so older devices record an empty string
				// for each interface.
				if (Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT) {
					byte[] raw = intf.getHardwareAddress();
					// Interfaces without an address are kept with an empty string rather than
					// dropped.
					if (raw == null) {
						result.put(name, "");
						Log.d(TAG, "intf name:" + name + ", mac: nothing");
						continue;
					}
					String mac = getMacString(raw);
					result.put(name, mac);
					Log.d(TAG, "intf name:" + name + ", mac:" + mac);
				} else {
					result.put(name, "");
					Log.d(TAG, "intf name:" + name + ", mac: nothing: API level is less than " + Build.VERSION_CODES.GINGERBREAD);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "exception occured:", e);
			return null;
		}
		return result;
	}

	/**
	 * ByteをStringに変換します。
	 * @param raw 変換元のByte配列
	 * @return String 16進数を連結した文字列
	 */
	private static String getMacString(byte[] raw) {
		mStringBuilder.setLength(0);
		for (int i = 0; i < raw.length; ++i) {
			// %02x pads each byte to two digits with no separator, and a negative byte prints
			// unsigned, so -95 gives a1.
			mStringBuilder.append(String.format("%02x", raw[i]));
		}
		return mStringBuilder.toString();
	}

}
