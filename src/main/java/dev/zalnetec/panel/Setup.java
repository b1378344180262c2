/*
 * Collects the device and preference checks that decide whether the first-use setup wizard runs
 * and what it reports. The needed method combines four inputs: the firmware check, a
 * setup-by-script marker, the stored done flag and phantom(). Because markDone and
 * phantomLiftedWithAdb write to the same private preferences file, they change its later answers.
 * The CPU, kernel, memory and storage probes read the host directly and keep no state, while bytes
 * and duration format figures for display.
 */
package dev.zalnetec.panel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Environment checks for the first-use setup wizard, with the user's completed steps kept in preferences.
final class Setup {

	/**
	 * Holds only static members, so no instance is ever created.
	 */
	private Setup() {
	}

	private static final String PREFS = "setup";
	private static final String DONE = "done";
	private static final String PHANTOM_ADB = "phantom-adb";

	// Free bytes required before the firmware is installed.
	static final long STORAGE_NEEDED = 50_000_000_000L;

	// CPU features looked for in the "Features" line of /proc/cpuinfo.
	private static final String[] CPU_FEATURES = { "atomics", "lrcpc", "jscvt", "paca", "pacg" };

	/**
	 * NONE means the platform predates the monitor, OFF that a setting or property disables it,
	 * ADB that the user reported running the commands, and ON that it is still active as far as
	 * the app can tell.
	 */
	enum Phantom { NONE, OFF, ADB, ON }

	/** Whether the setup wizard is needed: no firmware yet, not marked done, or the phantom process monitor still on. */
	static boolean needed(Context context) {
		// Without firmware the wizard always runs. The script marker only skips it once firmware
		// is present, and it takes precedence over both the stored flag and the phantom check.
		if (!Kernel.hasFirmware(context)) return true;
		if (new File(Kernel.home(context), "setup-by-script").exists()) return false;
		// A completed wizard reopens while phantom() reports ON, whereas ADB counts as resolved.
		return !prefs(context).getBoolean(DONE, false) || phantom(context) == Phantom.ON;
	}

	/** Records that the setup wizard has been completed. */
	static void markDone(Context context) {
		prefs(context).edit().putBoolean(DONE, true).apply();
	}

	/** Whether the container has not booted yet: its SpringBoard icon state has not been written. */
	static boolean firstBoot(Context context) {
		return !new File(Kernel.home(context),
			"root/private/var/mobile/Library/SpringBoard/IconState.plist").exists();
	}

	/** The required CPU features the processor lacks, comma-separated; null when none are missing or /proc/cpuinfo
	    cannot be read, empty when the device is not arm64. */
	static String missingCpuFeatures() {
		boolean arm64 = false;
		// The check ORs over every 64-bit ABI, so list order does not matter, and an empty list
		// leaves arm64 false.
		for (String abi : Build.SUPPORTED_64_BIT_ABIS) arm64 |= abi.equals("arm64-v8a");
		if (!arm64) return "";
		List<String> provided = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			for (String line; (line = reader.readLine()) != null; ) {
				if (line.startsWith("Features")) {
					// Only the first Features line is used. For example, "Features : fp asimd
					// atomics" yields fp, asimd and atomics. With no such line, provided stays
					// empty and all five features count as missing.
					for (String token : line.substring(line.indexOf(':') + 1).trim().split("\\s+"))
						provided.add(token);
					break;
				}
			}
		} catch (IOException e) {
			return null;
		}
		StringBuilder missing = new StringBuilder();
		for (String feature : CPU_FEATURES)
			if (!provided.contains(feature))
				missing.append(missing.length() > 0 ? ", " : "").append(feature);
		return missing.length() > 0 ? missing.toString() : null;
	}

	/** The host kernel release string. */
	static String kernelRelease() {
		return Os.uname().release;
	}

	/** Whether the host kernel is 5.13 or later; a release that cannot be parsed counts as acceptable. */
	static boolean kernelOk() {
		// Splitting on dots and hyphens turns "5.10.43-x" into 5, 10, ..., which is rejected,
		// while "6.1.25" passes on major alone. A release with no dot or with a non-numeric part
		// throws a RuntimeException and counts as acceptable.
		String[] v = kernelRelease().split("[.-]");
		try {
			int major = Integer.parseInt(v[0]);
			int minor = Integer.parseInt(v[1]);
			return major > 5 || (major == 5 && minor >= 13);
		} catch (RuntimeException e) {
			return true;
		}
	}

	static final long MEMORY_RECOMMENDED = 7_516_192_768L;

	/** Total memory of the device in bytes. */
	static long totalMemory(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// getMemoryInfo fills the passed object in place rather than returning a new one.
		context.getSystemService(ActivityManager.class).getMemoryInfo(info);
		return info.totalMem;
	}

	/** Available bytes on the volume holding the home directory. */
	static long freeStorage(Context context) {
		return new StatFs(Kernel.home(context).getPath()).getAvailableBytes();
	}

	/** Enough free space for the firmware, unless it is already installed or a marker file overrides the check. */
	static boolean storageOk(Context context) {
		// The or-chain short-circuits, so the StatFs query and the marker lookup are skipped once
		// firmware exists.
		return Kernel.hasFirmware(context) || freeStorage(context) >= STORAGE_NEEDED
			|| new File(Kernel.home(context), "setup-ignore-space").exists();
	}

	/** State of the phantom process monitor. It exists from Android 12 on; when the global setting is unset,
	    the feature flag override property is read instead. */
	static Phantom phantom(Context context) {
		// Before API level S no setting or property is read at all.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return Phantom.NONE;
		String monitor = null;
		try {
			monitor = Settings.Global.getString(context.getContentResolver(),
				"settings_enable_monitor_phantom_procs");
		} catch (RuntimeException ignored) {
		}
		// A non-empty setting wins; otherwise the getprop value is compared. A null value makes
		// equalsIgnoreCase return false, so an unreadable property falls through to ADB or ON.
		if ("false".equalsIgnoreCase(monitor != null && !monitor.isEmpty()
				? monitor : property("persist.sys.fflag.override.settings_enable_monitor_phantom_procs")))
			return Phantom.OFF;
		// The ADB flag is only the user's report and is not checked against the device.
		return prefs(context).getBoolean(PHANTOM_ADB, false) ? Phantom.ADB : Phantom.ON;
	}

	/** ADB commands that lift the phantom process limits. */
	static final String PHANTOM_ADB_COMMANDS =
		"adb shell device_config set_sync_disabled_for_tests persistent\n"
			+ "adb shell device_config put activity_manager max_phantom_processes 2147483647\n"
			+ "adb shell settings put global settings_enable_monitor_phantom_procs false";

	/** Records that the user lifted the phantom process limits with ADB. */
	static void phantomLiftedWithAdb(Context context) {
		prefs(context).edit().putBoolean(PHANTOM_ADB, true).apply();
	}

	/** Whether developer options are enabled. */
	static boolean developerOptions(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
	}

	/** Whether the app is exempt from battery optimizations. */
	static boolean batteryUnrestricted(Context context) {
		return context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName());
	}

	// Reads a system property through the getprop tool; null when it cannot be run or prints nothing.
	private static String property(String key) {
		try {
			// Because stderr is merged, an error message from getprop would be read back as the
			// value.
			Process process = new ProcessBuilder("/system/bin/getprop", key).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line = reader.readLine();
				// Only the first output line is used, and a blank line trims to "" rather than
				// null.
				return line == null ? null : line.trim();
			} finally {
				// Destroying the process in finally ends it even when reading throws.
				process.destroy();
			}
		} catch (IOException e) {
			return null;
		}
	}

	// Bytes in a round figure of gigabytes, megabytes and otherwise kilobytes.
	static String bytes(long count) {
		// The thresholds are decimal, and Locale.ROOT keeps the dot separator. For example,
		// 1_500_000_000 gives "1.5 GB", while 999_999_999 gives "1000 MB" because %.0f rounds.
		if (count >= 1_000_000_000L) return String.format(Locale.ROOT, "%.1f GB", count / 1_000_000_000.0);
		if (count >= 1_000_000L) return String.format(Locale.ROOT, "%.0f MB", count / 1_000_000.0);
		return String.format(Locale.ROOT, "%.0f KB", count / 1_000.0);
	}

	// A time handed to the user: a fixed text under one minute, minutes rounded up under one hour, then hours and minutes.
	static String duration(Context context, long seconds) {
		if (seconds < 60) return context.getString(R.string.seconds);
		// Adding 59 rounds up, so 61 s gives 2 minutes. Likewise, 3599 s gives 60, which moves to
		// the hours form as 1 hour 0 minutes.
		long minutes = (seconds + 59) / 60;
		if (minutes < 60) return context.getString(R.string.minutes, (int) minutes);
		return context.getString(R.string.hours_minutes, (int) (minutes / 60), (int) (minutes % 60));
	}

	/**
	 * Every stored flag goes through this one file, which MODE_PRIVATE restricts to this app.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
