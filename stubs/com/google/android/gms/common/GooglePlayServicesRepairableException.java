/* スタンドイン: Google Play services の例外の代わり(OneSDK が catch するだけ)。 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
