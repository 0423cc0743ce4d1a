/*
 * Builds the app's storage layout: init makes a root folder with log and images subfolders, points
 * FileLogger at the log folder, and remembers the paths in static fields. Every folder it ensures
 * gets a .nomedia file. createFilePath returns a path of the form
 * base/yyyyMMdd/PREFIX_yyyyMMdd_kkmmssSSS.ext, creating the folders but not the file;
 * createImagePath uses it with the images folder, so init must run first.
 */
package com.rd.recorder.util;

import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 路径构建类.
 */
public class StoragePaths {
    private static String rootPath;
    private static String logPath;
    private static String imagePath;

    /**
     * 初始化路径参数;
     * @param rootPath 路径文件夹
     */
    public static void init(String rootPath) {
        File f = new File(rootPath);
        ensureDirectory(f);
        StoragePaths.rootPath = f.toString();
        f = new File(StoragePaths.rootPath, "log/");
        ensureDirectory(f);
        StoragePaths.logPath = f.toString();
        FileLogger.setLogPath(StoragePaths.logPath);
        f = new File(StoragePaths.rootPath, "images/");
        ensureDirectory(f);
        StoragePaths.imagePath = f.toString();
    }

    private static void ensureDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // Creation failure is ignored, so the directory is still used without the .nomedia marker.
        File noMediaFile = new File(directory, ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
            }
        }
        noMediaFile = null;
    }

    private static SimpleDateFormat dateFormat;

    /**
     * 获取录制图片保存文件
     * @param ext 文件后缀名
     * @return
     */
    public static String createImagePath(String ext) {
        return createFilePath(imagePath, "IMAGE", ext);
    }

    public static String createFilePath(String basicPath, String namePrefix, String ext) {
        File f = new File(basicPath);
        ensureDirectory(f);

        // One Date is used for both the day folder and the file name, so they always match.
        Date now = new Date();
        String dateTimeString = DateFormat.format("yyyyMMdd", now).toString();
        f = new File(basicPath + "/" + dateTimeString);
        ensureDirectory(f);
        // Formatter is created once and reused; kk is the 1 to 24 hour field and SSS milliseconds,
        // so names only differ when calls are at least a millisecond apart.
        if (dateFormat == null)
            dateFormat = new SimpleDateFormat("yyyyMMdd_kkmmssSSS");

        f = new File(f, String.format("%s_%s.%s", namePrefix, dateFormat.format(now), ext));

        return f.toString();
    }
}
