/*
 * Integer codes for service categories, each name mapped to a distinct value from 0 to 6.
 */
package jp.co.talvara.onesdk;

/**SDK内部で使う定数
 *
 */
public class Constants {
	public class ServiceCategories {
		public static final int TEST = 0;
		public static final int SSP = 1;
		public static final int MRAID = 2;
		public static final int VAST = 3;
		public static final int INTERSTITIAL = 4;
		public static final int REWARD = 5;
		public static final int IN_APP_PURCHASE = 6;
	}
}
