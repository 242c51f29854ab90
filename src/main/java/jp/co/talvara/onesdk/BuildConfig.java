package jp.co.talvara.onesdk;

/**デバッグ用フラグ
 *
 */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
