/*
 * Gathers diagnostics and hands them to an email app. logSystemInfo writes device, network and app
 * version lines to SystemInfo.txt. zipLogAndSendMail calls it, zips that file together with the
 * logcat files and any crash files into one archive, then opens a chooser for a send intent with
 * the archive attached. startLogToFile and stopLogToFile manage the LogThread held in a static
 * field, signalling the old copier to stop before a new one starts.
 */
package cn.com.alvevan.core;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import cn.com.alvevan.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogUtility {

    /**
     * Holds only the newest copier. An older one is stopped through its own flag, which is set
     * before this field is replaced.
     */
    public static LogThread logThread;

    public static void logSystemInfo(Context context) {


        try {
            File logFile = new File(Utility.getFilesDir(), "SystemInfo.txt");

            // Each call starts the file over, so it describes only the current state.
            if (logFile.exists())
                logFile.delete();

            FileOutputStream out = new FileOutputStream(logFile);
            BufferedWriter bufferedWrite = new BufferedWriter(new OutputStreamWriter(out));

            try {
                // MANUFACTURER is read by reflection. If the field is absent, the exception is
                // printed, the line is skipped and the rest is still written. For a static field,
                // Field.get ignores the instance it is given.
                Field manu_field = Build.class.getField("MANUFACTURER");
                String manufacturer = (String) manu_field.get(new Build());
                bufferedWrite.write("manufacturer:" + manufacturer);
                bufferedWrite.write("\n");
            } catch (Exception e) {
                e.printStackTrace();
            }

            bufferedWrite.write("android.os.Build.MODEL:" + Build.MODEL);
            bufferedWrite.write("\n");

            // Build.VERSION.SDK is the API level in string form.
            bufferedWrite.write("android.os.Build.VERSION.SDK:" + Build.VERSION.SDK);
            bufferedWrite.write("\n");

            bufferedWrite.write("android.os.Build.VERSION.RELEASE:" + Build.VERSION.RELEASE);
            bufferedWrite.write("\n");

            try {
                // The network section has its own try, so a failure here still lets the app
                // version lines below be written.
                ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectMgr.getActiveNetworkInfo();

                if (info != null) {

                    // Wi-Fi writes one type line. Other connection types are described by subtype,
                    // so for example NETWORK_TYPE_LTE writes "Network: 4G NETWORK_TYPE_LTE".
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        bufferedWrite.write("Network: WIFI");
                        bufferedWrite.write("\n");

                    } else {
                        // Unknown subtypes write no line.
                        switch (info.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                bufferedWrite.write("Network: 2G NETWORK_TYPE_1xRTT");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                bufferedWrite.write("Network: 2G NETWORK_TYPE_CDMA");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                bufferedWrite.write("Network: 2G NETWORK_TYPE_EDGE");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                bufferedWrite.write("Network: 3G NETWORK_TYPE_EVDO_0");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                bufferedWrite.write("Network: 3G NETWORK_TYPE_EVDO_A");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                bufferedWrite.write("Network: 2G NETWORK_TYPE_GPRS");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                                bufferedWrite.write("Network: 3G NETWORK_TYPE_HSDPA");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                bufferedWrite.write("Network: 3G NETWORK_TYPE_HSPA");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                bufferedWrite.write("Network: 3G NETWORK_TYPE_HSUPA");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                bufferedWrite.write("Network: 3G NETWORK_TYPE_UMTS");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                bufferedWrite.write("Network: 2G NETWORK_TYPE_IDEN");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                bufferedWrite.write("Network: 3G NETWORK_TYPE_EVDO_B");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                bufferedWrite.write("Network: 4G NETWORK_TYPE_LTE");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                bufferedWrite.write("Network: 3G NETWORK_TYPE_EHRPD");
                                bufferedWrite.write("\n");
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                bufferedWrite.write("Network: 3G NETWORK_TYPE_HSPAP");
                                bufferedWrite.write("\n");
                                break;
                            default:
                                break;
                        }
                    }
                    // The connected or not-connected line is written whether or not a type line
                    // was written.
                    if (info.isConnected()) {
                        bufferedWrite.write("Network:connect");
                        bufferedWrite.write("\n");
                    } else {
                        bufferedWrite.write("Network:not connect");
                        bufferedWrite.write("\n");
                    }
                } else {
                    // No active network gives a single "none" line and no type line.
                    bufferedWrite.write("Network:none");
                    bufferedWrite.write("\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // A blank line separates the device and network lines from the app lines.
            bufferedWrite.write("\n");
            bufferedWrite.write("app packageName:" + context.getPackageName());
            bufferedWrite.write("\n");
            // From here on, an exception such as a failed getPackageInfo goes to the outer catch,
            // which leaves the lines already written in place.
            bufferedWrite.write("app versionName:" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            bufferedWrite.write("\n");
            bufferedWrite.write("app versionCode:" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            bufferedWrite.write("\n");
            // The value labelled build time comes from a string resource.
            bufferedWrite.write("app buildtime:" + context.getString(R.string.version_d));
            bufferedWrite.write("\n");

            bufferedWrite.flush();
            bufferedWrite.close();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void zipLogAndSendMail(Context context) {


        // SystemInfo.txt is refreshed first, so the archive describes the device as it is now.
        logSystemInfo(context);

        File zipFile = new File(Utility.getFilesDir(), "SmartbiLog.zip");
        // Any earlier archive is removed, so only files from this run are included.
        if (zipFile.exists())
            zipFile.delete();

        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                File logFile = new File(Utility.getFilesDir(), "SystemInfo.txt");

                // SystemInfo.txt is added without an existence check. If it is missing, the open
                // fails, the remaining entries are skipped by the catch, and the mail is still
                // offered.
                zipEntry(out, logFile);

                logFile = new File(Utility.getFilesDir(), "smartbi.log");
                // Both logcat files are optional and are added only if they exist.
                if (logFile.exists())
                    zipEntry(out, logFile);

                logFile = new File(Utility.getFilesDir(), "smartbi.log.1");
                if (logFile.exists())
                    zipEntry(out, logFile);

                // Crash files are picked out by their name prefix from the same directory.
                File[] subFiles = Utility.getFilesDir().listFiles();
                for (int i = 0; i < subFiles.length; i++) {
                    if (subFiles[i].getName().startsWith("smartbi_crash_"))
                        zipEntry(out, subFiles[i]);
                }
            } finally {
                // Closing writes the zip's central directory, without which the archive cannot be
                // read. It runs in finally, so it happens even when an entry fails.
                out.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The send intent is built even if zipping failed, and it then attaches whatever archive
        // file exists.
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The recipient comes from a string resource.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_v)});  //邮件地址

        String attachmentText = Config.getInstance().getCurrentContext().getString(R.string.AS_ATTACHMENT);
        intent.putExtra(Intent.EXTRA_TEXT, attachmentText);      //邮件内容


        String subjectText = Config.getInstance().getCurrentContext().getString(R.string.SMARTBI_LOG);
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectText);  //邮件主题
        // The attachment is passed as a file URI built from the archive path.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + zipFile.getPath())); //附件
        intent.setType("text/plain");

        // The chooser lets the user pick which app sends the mail.
        context.startActivity(Intent.createChooser(intent, "Choose Email Client"));
    }

    private static void zipEntry(ZipOutputStream out, File logFile)
            throws FileNotFoundException, IOException {
        InputStream in = new FileInputStream(logFile);
        try {
            String name = logFile.getName();
            // Entries use the bare file name. Every file comes from the one files directory, so
            // the names do not collide.
            ZipEntry en = new ZipEntry(name);
            // Size is set from the file length before writing, and only that many bytes are
            // copied, so a file still growing, such as the live log, is zipped as it was then.
            long size = logFile.length();
            en.setSize(size);
            out.putNextEntry(en);
            byte[] buffer = new byte[1024];
            int len = 0;
            // The copy stops once size bytes have been written or at end of file. For example, a
            // 2500-byte file is read as 1024, 1024 and then 452 bytes, after which size is 0.
            while (size > 0 && -1 != (len = in.read(buffer, 0, (int) Math.min(buffer.length, size)))) {
                out.write(buffer, 0, len);
                size -= len;
            }
        } finally {
            in.close();
        }
    }

    public static void startLogToFile() {
        // The crash handler is initialised before logging starts, on every call.
        CrashHandler.getInstance().init();

        // Signals any running copier to stop. It ends after its next logcat line arrives.
        if (logThread != null)
            logThread.interrupt = true;

        logThread = new LogThread();
        logThread.interrupt = false;

        // The copy runs on a new thread because readLine blocks waiting for logcat output.
        Thread thread = new Thread(logThread);
        thread.start();
    }

    public static void stopLogToFile() {
        // This only sets the flag. The thread finishes after the next logcat line arrives or when
        // logcat exits.
        if (logThread != null)
            logThread.interrupt = true;

    }
}
