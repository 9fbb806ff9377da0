/*
 * Runs compute() on a new thread and stores either its return value or whatever it throws, then
 * calls onComplete() through a Handler bound to the thread that called start(). getResult()
 * returns the stored value or rethrows the stored error. start() must run on a thread with a
 * Looper, because new Handler() needs one.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.pm.PackageManager;
import android.os.Handler;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * A background task
 */
public abstract class BackgroundTask
{
  @Nullable
  transient Object result;
  @Nullable
  transient Throwable error;

  public BackgroundTask()
  {
  }

  public void start()
  {
    final Handler handler = new Handler();
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          result = compute();
        }
        catch (Throwable ex)
        {
          error = ex;
        }
        handler.post(new Runnable()
        {
          public void run()
          {
            onComplete();
          }
        });
      }
    }).start();
  }

  @Nullable
  public Object getResult()
  {
    if (error != null)
    {
      // Checked exceptions from compute(), such as IOException, leave here unwrapped because
      // sneakyThrow casts to the unchecked type parameter.
      throw BackgroundTask.<RuntimeException>sneakyThrow(error);
    }
    else
    {
      return result;
    }
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
  {
    throw (T) throwable;
  }

  protected abstract void onComplete();

  @Nullable
  public abstract Object compute() throws PackageManager.NameNotFoundException, com.dropbox.client2.exception.DropboxException, IOException, InterruptedException;
}
