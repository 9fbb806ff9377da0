/*
 * Checks for superuser access and installs or removes a bundled APK as a system app by writing
 * commands to shells started with su. Install and uninstall follow the same order. They read the
 * /system entry from the mount output and remount it read-write if its flags contain ro. Then they
 * write commands to the shell's stdin with fixed sleeps between them and remount read-only again.
 * Next they check the installed version through the package manager and send exit. Finally they
 * require exit status 0 from waitForExit. Each process's output streams are handed to reader
 * threads that start before any input is written.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RootUtils {

    @NonNls
    static final Logger LOGGER = Logger.getLogger(RootUtils.class.getName());

    private RootUtils() {
    }

    /**
     * Reads only the stored setting, false when unset; it says nothing about whether su actually
     * works, which hasRootAccess tests.
     */
    public static boolean isRootEnabled(@NotNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("root_enabled", false);
    }

    /**
     * Returns true only when su exits with status 0 within 5000 ms and the id output contains
     * uid=0. A timeout gives a null status and so false. An IOException from starting su is logged
     * and also gives false.
     */
    public static boolean hasRootAccess() {
        boolean result = false;
        try {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Executing command: su");
            }
            final Process process = Runtime.getRuntime().exec("su");
            StreamConsumer stderrConsumer = new StreamConsumer(process.getErrorStream());
            StreamConsumer stdoutConsumer = new StreamConsumer(process.getInputStream());
            // Both readers start before anything is written to stdin, so output is collected while
            // the shell is still running.
            stdoutConsumer.start();
            stderrConsumer.start();
            BufferedWriter shellInput = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Executing command: id");
            }
            shellInput.append("id\n").flush();
            // exit ends the su shell so waitFor can return; without it the wait would always run
            // into the timeout.
            shellInput.append("exit\n").flush();
            Integer exitStatus = waitForExit(process, 5000);

            // Comparing through Integer.valueOf(0).equals handles the null returned on timeout
            // without an unboxing exception.
            if (Integer.valueOf(0).equals(exitStatus)) {
                String stdoutString = stdoutConsumer.getOutput();
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "stderr = " + stderrConsumer.getOutput());
                }
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "stdout = " + stdoutString);
                }
                // id reports uid=0 only when the shell runs as root.
                result = stdoutString.contains("uid=0");
            }
        } catch (IOException e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Could not execute su command", e);
            }
        }
        return result;
    }

    /**
     * Determines the version code of the AutomagicRoot application.
     *
     * @param context The context
     * @return The version code or -1 if AutomagicRoot is not installed.
     */
    public static int getRootVersionCode(@NotNull Context context) {
        int installedVersionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    "ch.talnofen.pgam.androidautomagicroot", 0);
            installedVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Could not determine installed version, AutomagicRoot"
                        + " seems not to be installed.");
            }
            // -1 marks the package as absent; uninstallRoot treats exactly this value as a
            // successful removal.
            installedVersionCode = -1;
        }
        return installedVersionCode;
    }

    public static void installRoot(@NotNull Context context) throws IOException {
        // The APK is copied from assets to a file first so the root shell can read it by path; the
        // finally block below deletes that copy after the su session, whether the session succeeds
        // or throws.
        final File automagicRootFile = ActionManagerService.getFile("AutomagicRoot-release.apk");

        copyAssetToFile(context, automagicRootFile);

        // Entry layout after parseMountEntry: device, mount point, filesystem type,
        // comma-separated flags.
        String[] systemMountPoint = getMountPoint("/system");
        if (systemMountPoint == null) {
            throw new AppException("Did not find /system mount point");
        }
        String device = systemMountPoint[0];
        String mountPoint = systemMountPoint[1];
        String fsType = systemMountPoint[2];
        String flags = systemMountPoint[3];

        try {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "Executing command: su");
            }
            final Process process = Runtime.getRuntime().exec("su");
            new LoggingStreamConsumer(process.getInputStream()).start();
            new LoggingStreamConsumer(process.getErrorStream()).start();
            BufferedWriter shellInput = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

            // Flags are split on commas and matched whole: "ro,relatime" needs a remount,
            // "rw,noatime" does not. The same boolean decides whether /system is set back to ro at
            // the end.
            boolean remountReadwriteNeeded = Arrays.asList(flags.split(",")).contains("ro");

            if (remountReadwriteNeeded) {
                String remountCommand = "mount -o remount,rw -t " + fsType + " " + device + " " + mountPoint;
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, "Executing command: " + remountCommand);
                }
                shellInput.append(remountCommand).append('\n').flush();
            }

            // The shell's replies are never read back, so these fixed sleeps are the only pacing
            // between commands.
            ThreadUtils.sleep(1000);

            // The APK is written under a .tmp name, set to mode 644, then moved to the final name,
            // so the final name appears only once the file is complete. Spaces in the source path
            // are backslash-escaped for the shell.
            String cpCommand = "cat " + automagicRootFile.getAbsolutePath().replace(" ", "\\ ")
                    + " > /system/app/ch.talnofen.pgam.androidautomagicroot.apk.tmp";

            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "Executing command: " + cpCommand);
            }
            shellInput.append(cpCommand).append('\n').flush();
            
            ThreadUtils.sleep(1000);

            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "Executing command: "
                        + "chmod 644 /system/app/ch.talnofen.pgam.androidautomagicroot.apk.tmp");
            }
            shellInput
                    .append("chmod 644 /system/app/ch.talnofen.pgam.androidautomagicroot.apk.tmp")
                    .append('\n')
                    .flush();
            
            ThreadUtils.sleep(100);

            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "Executing command: "
                        + "mv /system/app/ch.talnofen.pgam.androidautomagicroot.apk.tmp"
                        + " /system/app/ch.talnofen.pgam.androidautomagicroot.apk");
            }
            shellInput
                    .append("mv /system/app/ch.talnofen.pgam.androidautomagicroot.apk.tmp"
                            + " /system/app/ch.talnofen.pgam.androidautomagicroot.apk")
                    .append('\n')
                    .flush();

            ThreadUtils.sleep(100);

            if (remountReadwriteNeeded) {
                String remountCommand = "mount -o remount,ro -t " + fsType + " " + device + " " + mountPoint;
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, "Executing command: " + remountCommand);
                }
                shellInput.append(remountCommand).append('\n').flush();
            }

            ThreadUtils.sleep(4000);

            // This check only logs its outcome; whether the method throws depends solely on the
            // shell's exit status below.
            int newInstalledVersionCode = getRootVersionCode(context);

            // Only a version code of exactly 5 is logged as success; any other value, including
            // -1, is logged as a failure without throwing.
            if (newInstalledVersionCode == 5) {
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, "AutomagicRoot successfully installed");
                }
            } else {
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, "AutomagicRoot could not be installed");
                }
            }

            shellInput.append("exit\n").flush();

            Integer exitStatus = waitForExit(process, 5000);

            // A null status from the 5000 ms timeout also throws here.
            if (!Integer.valueOf(0).equals(exitStatus)) {
                throw new AppException("executing root commands failed, see log output");
            }

        } finally {
            boolean deleted = automagicRootFile.delete();
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Temporary AutomagicRoot "
                        + (deleted ? "" : "NOT ") + "successfully deleted from external memory.");
            }
        }
    }

    /**
     * Uses the same remount and sleep order as installRoot but removes the system APK. Since there
     * is no temporary file, no finally block is needed, and failures surface straight from exec or
     * the exit check.
     */
    public static void uninstallRoot(@NotNull Context context) throws IOException {
        String[] systemMountPoint = getMountPoint("/system");
        if (systemMountPoint == null) {
            throw new AppException("Did not find /system mount point");
        }
        String device = systemMountPoint[0];
        String mountPoint = systemMountPoint[1];
        String fsType = systemMountPoint[2];
        String flags = systemMountPoint[3];

        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, "Executing command: su");
        }
        final Process process = Runtime.getRuntime().exec("su");
        new LoggingStreamConsumer(process.getInputStream()).start();
        new LoggingStreamConsumer(process.getErrorStream()).start();
        BufferedWriter shellInput = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

        boolean remountReadwriteNeeded = Arrays.asList(flags.split(",")).contains("ro");

        if (remountReadwriteNeeded) {
            String remountCommand = "mount -o remount,rw -t " + fsType + " " + device + " " + mountPoint;
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "Executing command: " + remountCommand);
            }
            shellInput.append(remountCommand).append('\n').flush();
        }

        ThreadUtils.sleep(1000);

        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, "Executing command: " + "rm /system/app/ch.talnofen.pgam.androidautomagicroot.apk");
        }
        shellInput.append("rm /system/app/ch.talnofen.pgam.androidautomagicroot.apk").append('\n').flush();

        ThreadUtils.sleep(1000);

        if (remountReadwriteNeeded) {
            String remountCommand = "mount -o remount,ro -t " + fsType + " " + device + " " + mountPoint;
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "Executing command: " + remountCommand);
            }
            shellInput.append(remountCommand).append('\n').flush();
        }

        ThreadUtils.sleep(4000);

        int newInstalledVersionCode = getRootVersionCode(context);

        // -1 means the package manager no longer finds the package.
        if (newInstalledVersionCode == -1) {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "AutomagicRoot successfully removed");
            }
        } else {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "AutomagicRoot could not be removed");
            }
        }

        shellInput.append("exit\n").flush();

        Integer exitStatus = waitForExit(process, 5000);

        if (!Integer.valueOf(0).equals(exitStatus)) {
            throw new AppException("executing root commands failed, see log output");
        }
    }

    /**
     * Uninstall runs first; an exception from uninstallRoot skips the install entirely.
     */
    public static void reinstallRoot(@NotNull Context context) throws IOException {
        uninstallRoot(context);
        installRoot(context);
    }

    /**
     * Copies the bundled asset into the given file, overwriting it, in 8192-byte chunks until read
     * returns -1, writing only the len bytes each read filled.
     */
    private static void copyAssetToFile(@NotNull Context context, @NotNull File file) throws IOException {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = context.getAssets().open("AutomagicRoot-release.apk");

            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;

            outputStream = new FileOutputStream(file);
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }

            IoUtils.close(outputStream);
        } finally {
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Runs mount without su and waits up to 5000 ms. It parses whatever stdout was collected even
     * when the status is null or non-zero, and returns null when no line names the mount point.
     */
    @Nullable
    private static String[] getMountPoint(@NotNull String mountPointName) throws IOException {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "Executing command: mount");
        }
        final Process process = Runtime.getRuntime().exec("mount");
        StreamConsumer stdoutConsumer = new StreamConsumer(process.getInputStream());
        stdoutConsumer.start();
        StreamConsumer stderrConsumer = new StreamConsumer(process.getErrorStream());
        stderrConsumer.start();
        Integer exitStatus = waitForExit(process, 5000);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "mount exit_status = " + exitStatus);
        }

        String stdoutString = stdoutConsumer.getOutput();

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "stderr = " + stderrConsumer.getOutput());
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "stdout = " + stdoutString);
        }

        return parseMountEntry(mountPointName, stdoutString);
    }

    @Nullable
    private static String[] parseMountEntry(@NotNull String mountPointName, String stdoutString) throws IOException {
        BufferedReader mountOutputReader = new BufferedReader(new StringReader(stdoutString));
        while (true) {
            String mountLine = mountOutputReader.readLine();
            if (mountLine == null) {
                return null;
            }
            // Lines are split on single whitespace characters. A "device on mountpoint type fstype
            // (flags)" line is rewritten to the plain layout. Example: "/dev/block/sda1 on /system
            // type ext4 (ro,relatime)" becomes [/dev/block/sda1, /system, ext4, ro,relatime]. A
            // "device mountpoint fstype flags" line is used as is.
            String[] mountSplit = mountLine.split("\\s");
            if (mountSplit.length >= 4) {
                if ("on".equals(mountSplit[1]) && "type".equals(mountSplit[3])) {
                    ArrayList<String> newMountSplit = new ArrayList<>(Arrays.asList(mountSplit));
                    // Index 3 is removed before index 1 so the first removal does not shift the
                    // position of the second.
                    newMountSplit.remove(3);
                    newMountSplit.remove(1);
                    mountSplit = newMountSplit.toArray(new String[newMountSplit.size()]);
                    mountSplit[3] = mountSplit[3].replace("(", "").replace(")", "");
                }
            }
            // Exact comparison, so "/system" does not match "/system/xbin".
            if (mountPointName.equals(mountSplit[1])) {
                return mountSplit;
            }
        }
    }

    @Nullable
    public static Integer waitForExit(final Process process, final long timeoutMillis) {
        // A one-element array lets the helper thread hand back the status; it stays null if the
        // join times out before waitFor returns.
        final Integer[] exitStatus = new Integer[1];
        exitStatus[0] = null;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    exitStatus[0] = process.waitFor();
                } catch (InterruptedException e) {
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, "Process took too long (>" + timeoutMillis + " ms) to terminate "
                                , e);
                    }
                }
            }
        };
        thread.start();
        try {
            // join returns after timeoutMillis even if waitFor is still blocked; the helper thread
            // is not stopped and keeps waiting.
            thread.join(timeoutMillis);
        } catch (InterruptedException e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, "Waiting for process has been interrupted", e);
            }
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "Process exited with exit_status " + exitStatus[0]);
        }
        return exitStatus[0];
    }

}
