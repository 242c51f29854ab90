package jp.co.talvara.onesdk;

/**
 * OneSDKのリスナー。
 * サービスのロードの開始終了を受け取る
 *
 */
public interface OneSDKListeners {
	/**
	 * サービスのロードの開始イベント。
	 */
	public void startLoad(int place);
	/**
	 * サービスのロードの終了イベント。
	 */
	public void finishLoad(int place);	
}
