/*
 * Reads CPU details from Linux system files into static fields that the getters then return.
 * readCpuInfo parses /proc/cpuinfo into a key/value table, derives ARM, ARMv7-or-later, VFPv3,
 * NEON and Intel flags from it, and counts cores from the cpuN entries under
 * /sys/devices/system/cpu. readCpuInfo must run before the getters; until then they return false
 * and 0. The fields are shared static state, and a later call only overwrites the flags whose
 * branch runs, so a flag set true earlier can stay true.
 */
package com.rd.recorder.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class CpuInfo {
    private static boolean arm;
    private static boolean neon;
    private static boolean armV7Plus;
    private static boolean vfpv3;
    private static int coreCount;
    private static boolean intel;

    /**
     * Each line is split at ':' into key and value; IO errors are printed and parsing goes on with
     * whatever was read.
     */
    public static void readCpuInfo() {
        File file = new File("/proc/cpuinfo");
        // Keys repeat once per core in /proc/cpuinfo, and put overwrites, so the last value read
        // for each key is kept.
        Hashtable<String, String> cpuMap = new Hashtable<String, String>();
        InputStream is;
        try {
            is = new FileInputStream(file);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    // Only the text between the first and second colon is kept as the value, and
                    // it keeps its leading space; the key is trimmed and has tabs removed.
                    String fields[] = line.split(":");
                    if (fields.length > 1)
                        cpuMap.put(fields[0].trim().replace("\t", ""), fields[1]);

                }
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Processor and model name are both checked because either key may hold the CPU
        // description; a missing one becomes "" so the substring tests stay null-free.
        if (cpuMap.containsKey("Processor") || cpuMap.containsKey("model name")) {
            String processor = cpuMap.get("Processor");
            processor = (processor == null ? "" : processor);

            String modelName = cpuMap.get("model name");
            modelName = (modelName == null ? "" : modelName);

            // Plain substring tests; for example "ARMv7 Processor rev 10 (v7l)" contains "ARM", so
            // arm becomes true.
            arm = (processor.indexOf("ARM") >= 0 || processor.indexOf("AA") >= 0 || modelName.indexOf("ARM") >= 0 || modelName.indexOf("AA") >= 0);
            if (arm) {
                if (cpuMap.containsKey("CPU architecture")) {
                    int architecture = 0;
                    try {
                        // The value keeps its leading space from the split, so it is trimmed
                        // before parsing; a parse failure leaves 0, so armV7Plus is not set.
                        architecture = Integer.parseInt(cpuMap.get("CPU architecture").trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (architecture >= 7) {
                        armV7Plus = true;
                        // A processor string containing "(v6l)" overrides an architecture number
                        // of 7 or more.
                        if (processor.indexOf("(v6l)") >= 0)
                            armV7Plus = false;
                    }
                }
                if (cpuMap.containsKey("Features")) {
                    String features = cpuMap.get("Features");
                    // Substring matches, so a feature such as "vfpv3d16" also sets vfpv3.
                    vfpv3 = (features.indexOf("vfpv3") >= 0);
                    neon = (features.indexOf("neon") >= 0);
                }
            }
        }
        // vendor_id is used first; only when it is empty does a flags value containing "sse"
        // decide the Intel flag.
        if (cpuMap.containsKey("flags") || cpuMap.containsKey("vendor_id")) {
            String vid = cpuMap.get("vendor_id");
            if (!TextUtils.isEmpty(vid))
                intel = (vid.toLowerCase().indexOf("intel") >= 0);
            else {
                String flags = cpuMap.get("flags");
                if (!TextUtils.isEmpty(flags))
                    intel = (flags.toLowerCase().indexOf("sse") >= 0);
            }
        }
        // The table is a local built on each call; clearing it drops the parsed text before the
        // core count is taken.
        cpuMap.clear();
        coreCount = countCores();
    }

    /**
     * Counts entries under /sys/devices/system/cpu named cpu followed by a digit; when the listing
     * is null or empty the count falls back to 1.
     */
    private static int countCores() {
        // Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FilenameFilter {
            @Override
            public boolean accept(File dir, String name) {
                if (name.equals(".") || name.equals("..")) {
                    return false;
                }
                // Keeps names like cpu0 and cpu7 but rejects cpufreq and cpuidle, whose fourth
                // character is not a digit.
                if (dir.isDirectory() && name.startsWith("cpu")) {
                    if (name.charAt(3) < '0' || name.charAt(3) > '9')
                        return false;
                    else
                        return true;
                }
                return false;
            }
        }
        // Get directory containing CPU info
        File dir = new File("/sys/devices/system/cpu/");
        // Filter to only list the devices we care about
        File[] files = dir.listFiles(new CpuFilter());
        // Return the number of cores (virtual CPU devices)
        return files != null && files.length > 0 ? files.length : 1;
    }

    public static boolean isArm() {
        return arm;
    }

    public static boolean isNeon() {
        return neon;
    }

    public static boolean isArmV7Plus() {
        return armV7Plus;
    }

    public static boolean isVfpv3() {
        return vfpv3;
    }

    public static int getCoreCount() {
        return coreCount;
    }

    public static boolean isIntel() {
        return intel;
    }
}
