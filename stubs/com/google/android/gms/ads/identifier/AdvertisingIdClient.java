/*
 * スタンドイン: Google Play services の広告 ID クライアントの代わり。
 * 広告サービスであり、ここのレジストリにはないため、OneSDK が呼ぶメンバーだけを持つ。
 * プロセスごとに一つの広告 ID を返し、トラッキングは制限しない。
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Returns one random ID per process and never reports limited tracking, unlike Play services.
 */
public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info();
    }

    public static class Info {
        public String getId() {
            return ID;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
