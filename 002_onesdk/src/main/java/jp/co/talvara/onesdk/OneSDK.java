package jp.co.talvara.onesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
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

public class OneSDK {
    private static OneSDK ourInstance = null;

    private class AdvertisingIDAsyncTask extends AsyncTask<Context, Void, String> {
        Context context = null;

        AdvertisingIDAsyncTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected String doInBackground(Context... params) {
            try {
                getIdThread(context);
            }
            catch(IllegalStateException e) {
                e.printStackTrace();
                loge("IllegalStateException: Do not call getIdThread from the main thread.");
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            logd("idfa: " + idfa);
            logd("isLAT: " + isLAT);
        }
    }

    /**
     * returns the single instance of this class. A instance will be created on the first call.
     * @param con
     * @return instance of this class.
     */
    public static OneSDK getInstance(Context con) {
        if (ourInstance == null) {
            ourInstance = new OneSDK(con);
        }
        return ourInstance;
    }

    /**
     * cunstructor method. init all members.
     * @param con
     */
    private OneSDK(Context con) {
        AdvertisingIDAsyncTask adv = new AdvertisingIDAsyncTask(con);
        adv.execute();

        sdkVersion = "1.1";
        lang = Locale.getDefault().toString();
        localeIdentifier = Locale.getDefault().toString();
        width = 0;
        height = 0;
        framew = 0;
        frameh = 0;
        iosDevice = Build.MODEL;
        osVersion = String.valueOf(Build.VERSION.SDK_INT);
        platform = Build.BRAND;
        hwmodel = Build.HARDWARE;
        cpuFrequency = getCpuMaxFrequency();
        busFrequency = 0;
        cpuCount = 1;
        initMemoryInfo();
        initDiskSpaceInfo();
        hasRetinaDisplay = false;
        macaddress = MacAddress.getMacAddressString();
    }

    public String sdkVersion;               // sdk version
    public String lang;                     // "en_US" format
    public String localeIdentifier;         // "en_US" format
    public int width;                       // device display width
    public int height;                      // device display height
    public int framew;                      // frame width
    public int frameh;                      // frame height
    public String iosDevice;                // device model
    public String osVersion;                // API level
    public String platform;                 // device brand
    public String hwmodel;                  // hardware name
    public int cpuFrequency;                // cpu frequency
    public int busFrequency;                // bus frequency
    public int cpuCount;                    // cpu count
    public long totalMemory;                // total memory
    public long userMemory;                 // user memory
    public long totalDiskSpace;             // total disk space
    public long freeDiskSpace;              // free disk space
    public boolean hasRetinaDisplay;        // 'retina' display flag, always false here
    public String idfa;                     // Identifier for Advertisers
    public boolean isLAT;                   // Limit Ad Tracking
    public String macaddress;               // mac address

    //--- ad information.
    public int DGServiceAvailable() {
        return 1;
    }
    public DGService OpenService(int pub, int app, int place, int cat, Activity activity) {
        DGService s = new DGService(pub, app, place, cat, activity);
        return s;
    }

    /**
     * @return Maximum frequency of the CPU.
     */
    private int getCpuMaxFrequency() {
        return Integer.valueOf(readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
    }

    /**
     * reads the specified file and returns the contents.
     * @param path
     * @return file contents, or "0" if the file can't be read.
     */
    private String readFile(String path) {
        String ret = "";
        try {
            File file = new File(path);
            BufferedReader br = new BufferedReader(new FileReader(file));
            String str;
            while ((str = br.readLine()) != null) {
                ret += str;
            }
            br.close();
        } catch(FileNotFoundException e) {
            loge(e.getMessage());
            return "0";
        } catch(IOException e) {
            loge(e.getMessage());
            return "0";
        }
        return ret;
    }

    /**
     * initialize memory information.
     * if Android version is 4.1 or later,
     * sets information in totalMemory,userMemory.
     */
    @SuppressLint("NewApi")
    private void initMemoryInfo()
    {
        if(Build.VERSION.SDK_INT < 16) {
            totalMemory = 0;
            userMemory = 0;
        }
        else{
            ActivityManager.MemoryInfo memoryinfo = new ActivityManager.MemoryInfo();
            totalMemory = memoryinfo.totalMem;
            userMemory = memoryinfo.availMem;
        }
    }

    /**
     * initialize disk information.
     * sets information in totalDiskSpace,freeDiskSpace.
     */
    @SuppressLint("NewApi")
    private void initDiskSpaceInfo() {
        {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            // 4.3 and lower have no long getters
            if (Build.VERSION.SDK_INT < 18) {
                totalDiskSpace = (long)stat.getBlockSize();
                freeDiskSpace = (long)stat.getFreeBlocks();
            } else {
                totalDiskSpace = (long)stat.getBlockSizeLong();
                freeDiskSpace = (long)stat.getFreeBlocksLong();
            }
        }
    }

    /**
     * creates and returns a hash String using the MD5 algorithm.
     * @param str
     * @return hase String by MD5.
     */
    public String getMd5(String str) {
        try {
            MessageDigest md=MessageDigest.getInstance("MD5");
            md.reset();
            md.update(str.getBytes());

            byte data[] = md.digest();

            StringBuffer buff = new StringBuffer(data.length * 2);
            for(int i=0;i<data.length;i++) {
                String hex = Integer.toHexString(0xff & data[i]);
                if(hex.length() == 1) {
                    buff.append("0");
                }
                buff.append(hex);
            }
            return buff.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            logd(e.getMessage());
            return "";
        }catch(Exception e) {
            e.printStackTrace();
            logd(e.getMessage());
            return "";
        }
    }

    private void logd(String str) {
        Log.d("onesdk", str);
    }

    private void loge(String str) {
        Log.e("onesdk", str);
    }

    public void getIdThread(Context context) throws IllegalStateException {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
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
