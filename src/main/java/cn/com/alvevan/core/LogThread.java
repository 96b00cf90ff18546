/*
 * Runs on its own thread, started by LogUtility.startLogToFile. It clears the logcat buffer,
 * starts a logcat process and copies each line into a file in the app files directory, flushing
 * after every line. When the file grows past 10 MB it is renamed to the .1 name and writing
 * continues in a new file under the original name. Stopping depends on the interrupt flag, which
 * is checked only after a line has been written.
 */
package cn.com.alvevan.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Copies logcat at Info level and above into smartbi.log until interrupt is set or logcat ends.
 */
class LogThread implements Runnable {

    /**
     * Set by LogUtility to stop copying. It is read only between lines, so a quiet logcat keeps
     * the thread blocked in readLine until the next line arrives.
     */
    public boolean interrupt = false;

    @Override
    public void run() {
        try {

            File logFile = new File(Utility.getFilesDir(), "smartbi.log");

            FileOutputStream out = new FileOutputStream(logFile);
            BufferedWriter bufferedWrite = new BufferedWriter(new OutputStreamWriter(out));
            // Clearing first makes the file start with entries from this moment rather than the
            // device's older buffer.
            Runtime.getRuntime().exec("logcat -c").waitFor();
            // "-v time" puts a date and time at the start of each line.
            Process process = Runtime.getRuntime().exec("logcat -v time *:I");

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while (!interrupt) {
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        bufferedWrite.write(line);
                        bufferedWrite.write("\n");
                        // Flushing each line keeps logFile.length() current for the size check
                        // below.
                        bufferedWrite.flush();
                        if (interrupt)
                            break;
                        // 日志超过10MB时转存为smartbi.log.1并重新开始
                        if (logFile.length() > 10 * 1024 * 1024) {
                            bufferedWrite.flush();
                            bufferedWrite.close();

                            // The full file moves to the .1 name, and the new FileOutputStream
                            // then creates an empty file under the main name.
                            logFile.renameTo(new File(Utility.getFilesDir(), "smartbi.log.1"));
                            logFile = new File(Utility.getFilesDir(), "smartbi.log");

                            out = new FileOutputStream(logFile);
                            bufferedWrite = new BufferedWriter(new OutputStreamWriter(out));
                        }
                    }
                    // End of input: logcat has exited, and no further line will come.
                    if (line == null)
                        break;
                } catch (Exception e) {
                    // A read or write error is printed, and the outer loop calls readLine again
                    // while interrupt is false.
                    e.printStackTrace();
                }
            }
            // Reached when the flag is set or logcat ends. The process is destroyed and both
            // streams are closed.
            process.destroy();
            bufferedWrite.flush();
            bufferedWrite.close();
            bufferedReader.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
