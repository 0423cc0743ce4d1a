package com.rd.recorder.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件日志记录类
 */
public class FileLogger {
    /**
     * Both formats use the default locale; dayFormat is touched only inside the synchronized
     * write.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.getDefault());
    /**日志时间格式化对象*/
    public static final SimpleDateFormat sdfLogMsgPrefix =  new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static String logDir;

    /**
     * 设置日志文件路径
     * @param dir 日志文件路径
     */
    public static void setLogPath(String dir) {

        File fileLogDir = new File(dir);
        if (!fileLogDir.exists()) {
            fileLogDir.mkdirs();
        }

        // logDir is stored even if mkdirs failed; write errors are then printed, not thrown.
        logDir = dir;
    }

    /**
     * 将字符串写入到日志文件.
     * @param message 写入到日志文件的字符串
     */
    public static void writeLog(String message) {
        writeLog(false, message);
    }

    /**
     * 将字符串写入到日志文件.
     * @param raw true-不带模式的字符串写入;否则为false,以行模式的字符串写入.
     * @param message 写入到日志文件的字符串
     */
    public static void writeLog(boolean raw, String message) {
        // With true, the message is written as is; with false, a
        // "[time]" prefix is added. Both end with CRLF.
        write(raw, message, null);
    }

    /**
     * Synchronized so calls from this class do not interleave lines. Each call opens the day's
     * file (yyyy-MM-dd.log) in append mode and closes it before returning.
     */
    private static synchronized void write(boolean raw, String message,Throwable throwable) {

        String name = String.format("%s.log", dayFormat.format(new Date()));
        PrintWriter writer = null;
        try {

            // Until setLogPath is called, every write is dropped silently.
            if(TextUtils.isEmpty(logDir))
                return ;

            File fLog = new File(logDir, name);

            if (!fLog.exists()) {
                fLog.createNewFile();
            }
            writer = new PrintWriter(new FileOutputStream(fLog,true));
            // When a throwable is given, message is ignored. A timestamp header line precedes the
            // stack trace unless raw is true.
            if(throwable != null){
                if(raw == false)
                    writer.append(String.format("[%s]:\r\n",sdfLogMsgPrefix.format(new Date())));
                throwable.printStackTrace(writer);
            }else if(throwable == null){
                if (raw) {
                    writer.append(message +"\r\n");
                }else{
                    writer.append(String.format("[%s]%s\r\n", sdfLogMsgPrefix.format(new Date()),message));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.flush();
                writer.close();
                writer = null;
            }
        }
    }

    /**
     * 生成异常日志信息.
     * @param t 异常
     */
    public static void writeThrowable(Throwable t){
        write(false, null, t);
    }
}
