/*
 * Wraps an Android wake lock with a name and registers itself with the service when constructed.
 * It records when and from where it was created and last checked, keeping Throwables as
 * stack-trace hints that toString() prints. The acquire methods and isHeld delegate to the wrapped
 * lock. release takes a short separate partial wake lock, optionally unregisters from the service,
 * then releases the wrapped lock only if it is still held.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.os.PowerManager;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WakeLockTracker
{
  @NonNls
  private final static Logger logger = Logger.getLogger(WakeLockTracker.class.getName());

  private final long creationTimeMillis;
  @NotNull
  private final PowerManager.WakeLock wakeLock;
  @NotNull
  private final String name;
  @NotNull
  private final Throwable creationHint;
  @NotNull
  private Throwable lastCheckHint;
  private long lastCheckTimeMillis;
  @NotNull
  private final ActionManagerService service;

  @Nullable
  private PowerManager.WakeLock trackerLock;

  public WakeLockTracker(@NotNull ActionManagerService service, @NotNull PowerManager.WakeLock wakeLock, @NotNull String name)
  {
    this.service = service;
    this.wakeLock = wakeLock;
    this.name = name;
    // The Throwable is created but never thrown; its stack trace records the creating caller for
    // toString().
    creationHint = new Throwable("Creation hint");
    lastCheckHint = creationHint;
    creationTimeMillis = System.currentTimeMillis();
    lastCheckTimeMillis = creationTimeMillis;
    // Registration happens in the constructor, so every tracker is known to the service before it
    // is acquired.
    service.addWakeLock(this);
  }

  @NotNull
  public String getName()
  {
    return name;
  }

  /**
   * Replaces the last-check hint with a fresh stack trace labelled with the text and stamps the
   * time returned by getLastCheckTimeMillis.
   */
  public void markChecked(@NotNull String text)
  {
    this.lastCheckHint = new Throwable("Last check " + text);
    this.lastCheckTimeMillis = System.currentTimeMillis();
  }

  public long getLastCheckTimeMillis()
  {
    return lastCheckTimeMillis;
  }

  public void acquire()
  {
    wakeLock.acquire();
  }

  public void acquire(long timeoutMillis)
  {
    wakeLock.acquire(timeoutMillis);
  }

  public void release(boolean removeFromService)
  {
    trackerLock = ((PowerManager) service.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                                                                               "Wake Lock Tracker " + name);
    // The extra lock keeps the CPU awake for up to 5000 ms while release finishes; it is never
    // released here and ends by its timeout.
    trackerLock.acquire(5000);

    if (removeFromService)
    {
      service.removeWakeLock(this);
    }


    if (logger.isLoggable(Level.FINE))
    {
      logger.log(Level.FINE, "Removed wake lock tracker " + name);
    }


    // The isHeld check avoids releasing a lock that is no longer held, which Android's WakeLock
    // rejects with an exception.
    if (wakeLock.isHeld())
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, "Releasing wake lock tracker " + name);
      }

      wakeLock.release();
    }
    else
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, "Wake lock tracker " + name + " has already been released");
      }
    }
  }

  public boolean isHeld()
  {
    return wakeLock.isHeld();
  }

  @Override
  public String toString()
  {
    final StringWriter writer = new StringWriter();
    writer.write("WakeLockTracker{" +
                 "creationTimeMillis=" + new Date(creationTimeMillis) +
                 ", wakeLock=" + wakeLock +
                 ", name='" + name + '\'' +
                 ", lastCheckTimeMillis=" + new Date(lastCheckTimeMillis)
    );
    writer.write(", createdThrowable=");
    creationHint.printStackTrace(new PrintWriter(writer));

    writer.write(", lastCheckThrowable=");
    // The identity test shows that markChecked was never called, so a back-reference is printed
    // instead of the same stack trace twice.
    if (lastCheckHint == creationHint)
    {
      writer.write("=createdThrowable");
    }
    else
    {
      lastCheckHint.printStackTrace(new PrintWriter(writer));
    }
    writer.write('\n');
    writer.write('}');
    return writer.toString();
  }
}
