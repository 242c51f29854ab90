/*
 * Holds device details shared by every service, built once per process by getInstance. The
 * constructor sets idfa to the MD5 hex of ANDROID_ID, or to a random UUID when there is no
 * ContentResolver. It then starts a background task that replaces idfa and isLAT with the
 * advertising ID when the advertising-ID client answers, and fills the version, locale, build,
 * CPU, memory, disk and MAC fields. DGService reads idfa from this instance on each request, so an
 * early request may carry the hashed ID.
 */
package jp.co.talvara.onesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * ライブラリ管理クラス<br>
 * アクサセスポイント、SDKバージョン、デバイス情報など<br>
 * 全サービスに共通の情報を扱う<br>
 *
 */
public class OneSDK {
    public String idfa;                 // ID For Advertise 広告用識別子
    public boolean isLAT;               // Limit Ad Tracking 広告トラッキング制限
    
    // デバイス情報
    public String sdkVersion;           // SDKバージョン
    public String lang;                 // 端末の言語
    public String localeIdentifier;     // ロケールID
    public int width;                   // サービス領域幅
    public int height;                  // サービス領域高さ
    public int framew;                  // ウィンドウ枠幅
    public int frameh;                  // ウィンドウ枠高さ
    public String iosDevice;            // デバイス機種名
    public String osVersion;            // OSバージョン
    public String platform;             // プラットフォーム名
    public String hwmodel;              // 機材型番
    /**
     * 0 when the sysfs file cannot be read.
     */
    public int cpuFrequency;            // CPU最大周波数(kHz)
    public int busFrequency;            // BUS周波数
    public int cpuCount;                // CPU数
    /**
     * Bytes from ActivityManager from API 16; 0 on older devices.
     */
    public long totalMemory;            // 物理メモリサイズ
    public long userMemory;             // 利用可能なメモリ
    /**
     * Holds the data partition's block size in bytes, not a total.
     */
    public long totalDiskSpace;         // ディスクのブロックサイズ
    /**
     * A count of free blocks; multiply by totalDiskSpace for bytes, so 1000 blocks of 4096 bytes
     * give 4,096,000.
     */
    public long freeDiskSpace;          // ディスクの空きブロック数
    public boolean hasRetinaDisplay;    // Retinaディスプレイ有無
    public String macaddress;           // MACアドレス

    /**
     * Created by the first getInstance call using that call's Context; later Contexts are ignored.
     */
    private static OneSDK ourInstance = null;   // シングルトン

    /** 広告IDを取得するタスク<br>
     * 取得できたらidfa, isLATを置き換える<br>
     */
    private class AdvertisingIDAsyncTask extends AsyncTask<Context, Void, String> {
        /**
         * The context given at construction; the argument passed to execute is never read.
         */
        Context context = null;

        AdvertisingIDAsyncTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected String doInBackground(Context... params) {
            try {
                // getAdvertisingIdInfo throws IllegalStateException on the main thread, which is
                // why it runs here; if it is thrown, it is logged and the fields keep their
                // values.
                getIdThread(context);
            }
            catch(IllegalStateException e) {
                e.printStackTrace();
                loge("IllegalStateException: Do not call getIdThread from the main thread.");
            }
            // The result is unused; onPostExecute only logs the fields.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            logd("idfa: " + idfa);
            logd("isLAT: " + isLAT);
        }
    }

    /** シングルトンオブジェクト
     * @param con コンテキスト
     * @return OneSDKオブジェクト
     */
    public static OneSDK getInstance(Context con){
        // The constructor's work, including the file reads and the ID task, runs only on this
        // first call.
        if(ourInstance == null) {
            ourInstance = new OneSDK(con);
        }
        return ourInstance;
    }

    /** コンストラクタ<br>
     * 端末情報を取得し、対応するフィールドに格納する<br>
     * 広告用識別子を生成して、それもここで取得<br>
     * @param con コンテキスト
     */
    private OneSDK(Context con){
        ContentResolver conres = con.getContentResolver();
        if ( conres != null ) {
            // ANDROID_IDをMD5化した識別子
            idfa = getMd5(Settings.Secure.getString(conres, Settings.Secure.ANDROID_ID));
            logd("idfa:" + idfa);
        } else { // IPhoneのIFAと同じくユニークであるUUIDを作成する
            idfa = UUID.randomUUID().toString();
        }
        // 広告IDが取れたらidfaを置き換える
        new AdvertisingIDAsyncTask(con).execute();

        // デバイス情報取得
        sdkVersion = "1.1";
        // lang and localeIdentifier get the same Locale string, such as ja_JP.
        lang = Locale.getDefault().toString();
        localeIdentifier = Locale.getDefault().toString();
        // Nothing in this class sets these sizes later.
        width = 0; height = 0; framew = 0; frameh = 0;
        iosDevice = android.os.Build.MODEL;
        osVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
        platform = android.os.Build.BRAND;
        hwmodel = android.os.Build.HARDWARE;
        // Reads sysfs on the thread that first calls getInstance.
        cpuFrequency = getCpuMaxFrequency();
        busFrequency = 0;
        // busFrequency and cpuCount are fixed values, not measured.
        cpuCount = 1;
        initMemoryInfo(con);
        initDiskSpaceInfo();
        hasRetinaDisplay = false;
        // Interfaces are listed once; later changes are not reflected.
        macaddress = MacAddress.getMacAddressString();
    }

    /** サービス起動可能か<br>
     * 常に1を返す<br>
     * @return 1
     */
    public int DGServiceAvailable() {
        return 1;
    }

    /** サービスオブジェクトを生成して返す<br>
     * 引数のデータはそのまま持つ<br>
     * @param pub　パブリッシャーID
     * @param app アプリID
     * @param place 枠ID
     * @param cat カテゴリーID
     * @param activity 親Activityのオブジェクト
     * @return DGServiceオブジェクト
     */
    public DGService OpenService(int pub, int app, int place, int cat, Activity activity) {
        // Each call returns a new, independent service, so each slot needs its own close.
        return new DGService(pub, app, place, cat, activity);
    }

    /** CPU最大周波数<br>
     * @return CPU最大周波数
     */
    private int getCpuMaxFrequency() {
        // readFile returns "0" on a missing or unreadable file, which gives 0; the value is in
        // kHz, so 1800000 means 1.8 GHz.
        return Integer.valueOf(readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
    }

    /** ファイルの内容読み出し<br>
     * //MEMO:CPUの情報を詳細に取得したい場合に使う<br>
     * //MEMO:周波数を取得するsysfsパスの文字列を渡せばファイル読み込み内容(String)が返る<br>
     * //MEMO:カーネルにこの情報の入ったファイルが置いていないと取れないので注意<br>
     * 
     * @param path　ファイルアクセスのフルパス名
     * @return ファイル内のデータ
     */
    private String readFile(String path){
        String ret="";
        try {
            // Lines are joined without separators, so a one-line sysfs file yields just its
            // number.
            BufferedReader br = new BufferedReader(new FileReader(path));
            String str;
            while( (str=br.readLine()) != null ) {
                ret += str;
            }
            br.close();
        } catch (FileNotFoundException e) {
            loge(e.getMessage());
            return "0";
        } catch (IOException e) {
            loge(e.getMessage());
            return "0";
        }
        return ret; 
    }

    /** 端末のメモリ情報を取得<br>
     * JellyBean API Level=16以降の場合、直接メソッドで取得可<br>
     * @param con コンテキスト
     */
    @SuppressLint("NewApi")
    private void initMemoryInfo(Context con) {
        // totalMem exists only from API 16, so older devices report 0 for both fields.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            totalMemory = 0; userMemory = 0;
        } else {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
            totalMemory = info.totalMem;
            userMemory = info.availMem;
        }
    }

    @SuppressLint("NewApi")
    private void initDiskSpaceInfo() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // The long getters exist from API 18; older devices use the int versions, widened to long.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            totalDiskSpace = stat.getBlockSize();
            freeDiskSpace = stat.getFreeBlocks();
        } else {
            totalDiskSpace = stat.getBlockSizeLong();
            freeDiskSpace = stat.getFreeBlocksLong();
        }
    }

    /** MD5変換実装
     * @param str 元データ
     * @return 変換データ
     */
    public String getMd5(String str) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                .getInstance("MD5"); 
            digest.reset();
            // getBytes uses the default charset, and a null str throws here, which the Exception
            // handler turns into an empty result.
            digest.update(str.getBytes());
            byte[] hash = digest.digest();
            StringBuffer buff = new StringBuffer(hash.length * 2);
            for (int i=0; i<hash.length; i++){
                // Masking with 0xFF makes the byte unsigned and the padding keeps two digits, so
                // 0x0A becomes "0a" rather than "a".
                String b = Integer.toHexString(hash[i] & 0xFF);
                if (b.length() == 1){
                    buff.append("0");
                }
                buff.append(b);
            }
            return buff.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            logd(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            logd(e.getMessage());
        }
        return "";
    }

    /**ログを出力<br>
     * @param str 文字列
     */
    private void logd(String str) {
        Log.d("onesdk", str);
    }

    /**ログを出力<br>
     * @param str 文字列
     */
    private void loge(String str) {
        Log.e("onesdk", str);
    }

    /** 広告ID取得<br>
     * 広告IDとトラッキング制限の有無をidfa, isLATに格納する<br>
     * @param context コンテキスト
     */
    public void getIdThread(Context context) throws IllegalStateException {
        // On any caught failure, idfa and isLAT keep their earlier values; IllegalStateException
        // is not caught here and reaches the caller.
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            idfa = adInfo.getId();
            isLAT = adInfo.isLimitAdTrackingEnabled();
        } catch (IOException e) {
            logd("IOException: " + e.getMessage());
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            logd("GooglePlayServicesNotAvailableException: " + e.getMessage());
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            logd("GooglePlayServicesRepairableException: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
