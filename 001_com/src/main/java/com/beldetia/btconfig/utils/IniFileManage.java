/*
 * Keeps one shared IniFile tied to a fixed common.ini path under external storage, and edits the
 * device list and per-device sections in it. loadInI should run first: it reads a first-run flag
 * from private preferences, deletes any existing file on a first run, then loads whatever file
 * remains. Each save method changes entries in memory and then writes the whole file back. The
 * "Devices" key of section "Beldetia Service" holds a comma-separated list of section names, which
 * saveUsbInFile and updateIniFile append to or remove from.
 */
package com.beldetia.btconfig.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.beldetia.btconfig.connect.ble.DeviceInfo;

import java.io.File;

public class IniFileManage {
    private String TAG = IniFileManage.class.getCanonicalName();
    public IniFile sIniHelper;
    public SharedPreferences mSharedPreferences;
    public SharedPreferences.Editor editor;
    private static IniFileManage instance;
    /**
     * Computed once when the singleton is built; loading and every save use this same path.
     */
    private String cfgPath = Environment.getExternalStorageDirectory().getPath() + "/Beldetia/Runtime/common.ini";

    private IniFileManage() {
        sIniHelper = new IniFile();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized IniFileManage getInstance() {
        if (instance == null) {
            instance = new IniFileManage();
        }
        return instance;
    }

    public boolean loadInI(Activity context) {
        mSharedPreferences= context.getSharedPreferences("DevIsCheck", Context.MODE_PRIVATE);
        editor = mSharedPreferences.edit();
        // Defaults to true when the key was never written, so a fresh preferences store counts as
        // a first run.
        boolean isFirstRun = mSharedPreferences.getBoolean("isFirstRun", true);
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/Beldetia/Runtime/";
        File fold = new File(filePath);
        if (!fold.exists()) {
            fold.mkdirs();
        }
        File file = new File(cfgPath);

        // On a first run an existing file is removed before loading, so load finds no file and
        // nothing is read from disk.
        if (FileUtility.exists(cfgPath)&&isFirstRun){
            file.delete();
        }
        sIniHelper.load(cfgPath);
            //写
        if (isFirstRun){
            editor.putBoolean("isFirstRun", false);
            editor.commit();
        }

        return true;
    }

    /**
     * Writes six keys under section sec and saves the file. sec is not added to the Devices list
     * here; updateIniFile does that.
     */
    public void saveIniFile(String sec, DeviceInfo deviceInfo) {
        sIniHelper.setItem(sec, "DisplayName", deviceInfo.getXCobraName());
        sIniHelper.setItem(sec, "Enabled", "1");
        sIniHelper.setItem(sec, "StreamType", "Ble");
        sIniHelper.setItem(sec, "AutoConnect", "1");
        sIniHelper.setItem(sec, "DeviceName", deviceInfo.getDeviceName());
        sIniHelper.setItem(sec, "Address", deviceInfo.getDeviceAddress());
        sIniHelper.save(cfgPath);

    }
    public void saveUsbInFile(Activity context) {
        String usb = "XHawk-0";
        // Example: Devices "A" becomes "A,XHawk-0", and an empty value becomes "XHawk-0". A list
        // that already has the entry is left unchanged.
        String devices = sIniHelper.getItem("Beldetia Service","Devices","");
        if (!isListed(devices, usb)){
            if (devices != null && !devices.equals("")) {
                devices = devices + "," + usb;
            } else {
                devices = usb;
            }
            }
        sIniHelper.setItem("Beldetia Service","Devices",devices);
        sIniHelper.save(cfgPath);

        // The USB section is filled only after the first save, so the file is written twice, and
        // only the second write includes this section.
        sIniHelper.setItem(usb, "StreamType", "Usb");
        sIniHelper.setItem(usb, "AutoConnect", "1");
        sIniHelper.setItem(usb, "Address", "VID=0x1F3B,PID=0x0,DID=0");
        sIniHelper.setItem(usb, "ReadBufferSize", "512");
        sIniHelper.save(cfgPath);
    }

    public void updateIniFile(String value, boolean isAdd) {
        String devices = sIniHelper.getItem("Beldetia Service","Devices","");
        if (isAdd){
            if (!isListed(devices, value)) {
                if (devices != null && !devices.equals("")) {
                    devices = devices + "," + value;
                } else {
                    devices = value;
                }
            }
        }else {
            if (isListed(devices, value)){
                // Example: removing "A" from "A" gives "", and removing "A" from "A,B" takes the
                // prefix branch and gives "B".
                if (devices.equals(value)){
                    devices = devices.replace(value,"");
                }else {
                    if (devices.startsWith(value + ",")){
                        Log.e(TAG, "devicesll：" + devices.substring(0,value.length()));
                        devices = devices.substring(value.length() + 1);
                    }else {
                        // Otherwise the entry ",value" is removed, so "A,B" minus "B" becomes "A";
                        // a longer name that starts with value stays.
                        devices = (devices + ",").replace("," + value + ",", ",").replaceAll(",$", "");
                    }

                }
            }
        }
        Log.e(TAG, "devices：" + devices);

        sIniHelper.setItem("Beldetia Service","Devices",devices);
        sIniHelper.save(cfgPath);
    }

    /** Whether name is a whole entry of the comma list, so "XHawk-01" does not count as "XHawk-0". */
    private static boolean isListed(String devices, String name) {
        return ("," + devices + ",").contains("," + name + ",");
    }

    /**
     * Returns value as the default when the section or the key is missing.
     */
    public String geValue(String sec, String key, String value) {
        return sIniHelper.getItem(sec, key, value);
    }


}
