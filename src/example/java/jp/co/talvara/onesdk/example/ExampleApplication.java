package jp.co.talvara.onesdk.example;

import jp.co.talvara.onesdk.OneSDKApplication;

/**
 * SDKを使うアプリのApplication(サンプル).
 */
public class ExampleApplication extends OneSDKApplication {
}
