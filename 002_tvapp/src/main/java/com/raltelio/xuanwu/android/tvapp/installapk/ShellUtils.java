package com.raltelio.xuanwu.android.tvapp.installapk;

import com.raltelio.xuanwu.android.tvapp.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs shell commands through the device's root shell, su.
 */
public class ShellUtils {
    private static final String TAG = "ShellUtils";

    /** A command's exit code and what it printed (both streams). */
    public static class CommandResult {
        public final int result;
        public final String output;

        CommandResult(int result, String output) {
            this.result = result;
            this.output = output;
        }
    }

    public static boolean checkRootPermission() {
        return execCommand("echo root").result == 0;
    }

    /**
     * Writes the command to su's input and waits for it; -1 when su can't be run.
     */
    public static CommandResult execCommand(String command) {
        try {
            Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
            try (OutputStream in = process.getOutputStream()) {
                in.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream out = process.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = out.read(buf)) > 0) {
                    output.write(buf, 0, n);
                }
            }
            return new CommandResult(process.waitFor(), output.toString("UTF-8"));
        } catch (Exception e) {
            LogUtil.e(TAG, "su failed: " + e);
            return new CommandResult(-1, "");
        }
    }
}
