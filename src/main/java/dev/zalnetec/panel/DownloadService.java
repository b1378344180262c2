/*
 * Keeps one firmware download alive as a foreground service, holding a partial wake lock and a
 * high-performance Wi-Fi lock while a worker thread runs a FirmwareDownload and then, if the phase
 * ends DONE and the kernel still lacks firmware, a FirmwareInstall. The static running and
 * installing fields tell callers, onStartCommand and the notification which job is active. A START
 * intent starts the worker only when none is running, and a PAUSE intent stops the download but is
 * ignored during an install. A main-thread runnable redraws the notification every second, and the
 * worker's final main-thread post releases both locks and stops the service.
 */
package dev.zalnetec.panel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Keeps the download running while the screen is off, and shows it in the
 * notification bar together with the Pause button.
 */
public final class DownloadService extends Service {
  private static final String CHANNEL = "download";
  private static final int NOTIFICATION = 1;
  static final String START = "dev.zalnetec.panel.download.START";
  static final String PAUSE = "dev.zalnetec.panel.download.PAUSE";

  /**
   * Main-thread handler; the worker clears running through it, so running is only written and read
   * on the main thread, together with onStartCommand and update.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private PowerManager.WakeLock wake;
  private WifiManager.WifiLock wifi;

  private static FirmwareDownload running;
  /**
   * Volatile because the worker thread writes it while the main thread reads it in onStartCommand
   * and notification().
   */
  private static volatile FirmwareInstall installing;

  static void start(Context context) {
    // startForegroundService obliges the service to call startForeground soon; the START path in
    // onStartCommand does this before any early return.
    context.startForegroundService(new Intent(context, DownloadService.class).setAction(START));
  }

  static void pause(Context context) {
    // Plain startService, because the PAUSE path never calls startForeground.
    context.startService(new Intent(context, DownloadService.class).setAction(PAUSE));
  }

  static boolean running() {
    return running != null;
  }

  static boolean installing() {
    return installing != null;
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // A null intent has no action, so it takes the start path like START.
    if (PAUSE.equals(intent == null ? null : intent.getAction())) {
      // A running install is not paused.
      if (installing != null) return START_NOT_STICKY;
      // stop() makes the worker end as PAUSED, and its final post then stops the service; with no
      // download running, this service was started only for the pause and stops itself at once.
      if (running != null) running.stop();
      else stopSelf();
      return START_NOT_STICKY;
    }

    // Called even when a download is already running, so a repeated START still meets the
    // foreground requirement.
    startForeground(NOTIFICATION, notification());
    if (running != null) return START_NOT_STICKY;

    // The thread keeps the local reference, so clearing the field later does not affect the
    // running download.
    FirmwareDownload download = running = new FirmwareDownload(this);
    wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalneTec:download");
    wake.acquire();
    wifi = getSystemService(WifiManager.class).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zalneTec:download");
    wifi.acquire();

    new Thread(() -> {
      // When every member file already exists, the network is skipped and the phase is set to DONE
      // so the install below can still run.
      if (!FirmwareDownload.downloaded(this)) download.run();
      else FirmwareDownload.status.phase = FirmwareDownload.Phase.DONE;

      // Once the download is complete, the firmware is installed right away.
      if (FirmwareDownload.status.phase == FirmwareDownload.Phase.DONE && !Kernel.hasFirmware(this)) {
        // While this is set, the notification shows install progress without a Pause action and
        // PAUSE intents are ignored.
        installing = new FirmwareInstall(this);
        installing.run();
        installing = null;
      }

      // Cleanup runs on the main thread so running is cleared where update and onStartCommand read
      // it; update sees null and stops re-posting itself.
      main.post(() -> {
        running = null;
        wake.release();
        wifi.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
      });
    }, "firmware download").start();

    // First refresh after one second; update re-posts itself every second until running is
    // cleared.
    main.postDelayed(update, 1000);
    return START_NOT_STICKY;
  }

  private final Runnable update = new Runnable() {
    @Override public void run() {
      if (running == null) return;
      getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
      main.postDelayed(this, 1000);
    }
  };

  private Notification notification() {
    // Called on every build, so the channel exists before the builder names it.
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
        CHANNEL, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));

    FirmwareDownload.Status status = FirmwareDownload.status;
    boolean writing = installing != null;
    int progress;
    String text;

    if (writing) {
      FirmwareInstall.Status install = FirmwareInstall.status;
      // Progress on a 0–1000 scale: with done at half of TOTAL this gives 500, shown as "50 %"
      // after integer division by 10. Multiplying before dividing keeps the tenths.
      progress = (int) (install.done * 1000 / FirmwareInstall.TOTAL);
      text = SetupActivity.installStep(this) + " · " + progress / 10 + " %";
      if (install.rate > 0)
        text += " · " + getString(R.string.time_left,
            Setup.duration(this, (long) ((FirmwareInstall.TOTAL - install.done) / install.rate)));
    } else {
      // For example done = 5,402,289,346 of TOTAL 10,804,578,692 gives 500.
      progress = (int) (status.done * 1000 / FirmwareDownload.TOTAL);
      text = getString(R.string.firmware_progress,
          Setup.bytes(status.done), Setup.bytes(FirmwareDownload.TOTAL));
      // Speed is in bytes per second, so 1,000,000,000 bytes left at 10,000,000 B/s passes 100 to
      // Setup.duration; the positive check also avoids dividing by zero.
      if (status.phase == FirmwareDownload.Phase.DOWNLOADING && status.speed > 0)
        text += " · " + getString(R.string.firmware_speed,
            Setup.bytes((long) status.speed),
            Setup.duration(this, (long) ((FirmwareDownload.TOTAL - status.done) / status.speed)));
    }

    // CLEAR_TOP with SINGLE_TOP brings an existing SetupActivity to the front instead of stacking
    // a new one.
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, SetupActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE);
    // Tapping Pause delivers the PAUSE action to onStartCommand through startService.
    PendingIntent pause = PendingIntent.getService(this, 1,
        new Intent(this, DownloadService.class).setAction(PAUSE),
        PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder builder = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_launcher_monochrome)
        .setContentTitle(getString(writing
            ? R.string.notification_title_install : R.string.notification_title))
        .setContentText(text)
        .setProgress(1000, progress, false)
        .setOngoing(true)
        // Updated every second; one buzz when it appears is enough.
        .setOnlyAlertOnce(true)
        .setContentIntent(open);
    // No Pause action while installing, matching onStartCommand, which ignores PAUSE then.
    if (!writing) builder.addAction(new Notification.Action.Builder(
        Icon.createWithResource(this, R.drawable.ic_launcher_monochrome),
        getString(R.string.firmware_pause), pause).build());
    return builder.build();
  }

  @Override public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is driven only by started intents.
    return null;
  }
}
