/*
 * Runs one of two jobs, chosen by kind, through four untyped slots whose meaning depends on that
 * kind. Kind 0 checks the work spec and, under the processor lock, moves the worker from the
 * enqueued map to the foreground map and starts the foreground service. It then sends the
 * notification intent. Other kinds name each shared URI and copy its stream into numbered files in
 * a staging directory. They write names.json and atomically move the directory into place,
 * returning it, or null on any failure.
 */
package work.update;

import app.sync.SharedItem;
import app.sync.FileNames;
import app.sync.GuardedTask;
import app.sync.StagingDirectory;
import app.staging.FileSource;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Logger;
import androidx.work.WorkInfo;
import androidx.work.impl.Processor;
import androidx.work.impl.WorkerWrapper;
import androidx.work.impl.foreground.SystemForegroundDispatcher;
import androidx.work.impl.foreground.SystemForegroundService;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecKt;
import androidx.work.impl.utils.WakeLocks;

import com.valtenex.app.ShareActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kotlin.coroutines.CoroutineContext;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.JobKt;

import org.json.JSONArray;

// Kind 0 moves a work item to the foreground; any other kind stages the files shared with the activity.
public final class ForegroundOrShareTask implements Function0, FileSource {
  public final int kind;
  /**
   * For kind 0 the slots hold updater, work UUID, ForegroundInfo and Context; otherwise they hold
   * ShareActivity, StagingDirectory, list of URIs and the coroutine context used for cancellation.
   */
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;

  public ForegroundOrShareTask(Object first, Object second, Object third, Object fourth, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  @Override
  public final Object invoke() {
    switch (kind) {
      case 0: {
        WorkForegroundUpdater updater = (WorkForegroundUpdater) first;
        UUID workUuid = (UUID) second;
        ForegroundInfo foregroundInfo = (ForegroundInfo) third;
        Context context = (Context) fourth;
        String id = workUuid.toString();
        WorkSpec workSpec = updater.workSpecDao.getWorkSpec(id);
        // This check runs before the lock is taken; a missing spec counts the same as a finished
        // one.
        if (workSpec == null || WorkInfo.isFinished(workSpec.state)) {
          throw new IllegalStateException("Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
        }
        Processor processor = updater.processor;
        synchronized (processor.lock) {
          Logger.get().info(Processor.TAG, "Moving WorkSpec (" + id + ") to the foreground");
          // Removing the wrapper claims it. If it is absent, no wake lock or service start
          // happens, but the notify intent below is still sent.
          WorkerWrapper wrapper = (WorkerWrapper) processor.enqueuedWorkMap.remove(id);
          if (wrapper != null) {
            // A single wake lock is shared across foreground work and is created and acquired only
            // when none is held.
            if (processor.foregroundWakeLock == null) {
              PowerManager.WakeLock wakeLock = WakeLocks.newWakeLock(processor.appContext, "ProcessorForegroundLck");
              processor.foregroundWakeLock = wakeLock;
              wakeLock.acquire();
            }
            processor.foregroundWorkMap.put(id, wrapper);
            Intent start = SystemForegroundDispatcher.createStartForegroundIntent(processor.appContext, WorkSpecKt.generationalId(wrapper.workSpec), foregroundInfo);
            ContextCompat.startForegroundService(processor.appContext, start);
          }
        }
        // Tell the foreground service to show the notification for this work item.
        WorkGenerationalId generationId = WorkSpecKt.generationalId(workSpec);
        // Built outside the processor lock from the spec's generational id, so the service learns
        // which work generation the notification belongs to.
        Intent notifyIntent = new Intent(context, SystemForegroundService.class);
        notifyIntent.setAction("ACTION_NOTIFY");
        notifyIntent.putExtra("KEY_NOTIFICATION_ID", foregroundInfo.notificationId);
        notifyIntent.putExtra("KEY_FOREGROUND_SERVICE_TYPE", foregroundInfo.foregroundServiceType);
        notifyIntent.putExtra("KEY_NOTIFICATION", foregroundInfo.notification);
        notifyIntent.putExtra("KEY_WORKSPEC_ID", generationId.workSpecId);
        notifyIntent.putExtra("KEY_GENERATION", generationId.generation);
        context.startService(notifyIntent);
        return null;
      }
      default: {
        ShareActivity activity = (ShareActivity) first;
        List<Uri> uris = (List<Uri>) third;
        CoroutineContext cancelSignal = (CoroutineContext) fourth;
        ArrayList entries = new ArrayList(uris.size());
        Iterator<Uri> it = uris.iterator();
        while (it.hasNext()) {
          Uri uri = it.next();
          String displayName = null;
          try {
            ContentResolver contentResolver = activity.getContentResolver();
            String[] projection = {"_display_name"};
            // Only the display-name column is requested, which is why the name is read from column
            // 0.
            Cursor cursor = contentResolver.query(uri, projection, null, null, null);
            if (cursor != null) {
              try {
                if (cursor.moveToFirst()) {
                  String name = cursor.getString(0);
                  if (name != null) {
                    displayName = FileNames.sanitize(name, "file");
                  }
                }
              } catch (Throwable error) {
                // Closes the cursor with the original error attached, then lets that error reach
                // the outer catch.
                try {
                  throw error;
                } catch (Throwable rethrown) {
                  CloseableKt.closeFinally(cursor, error);
                  throw rethrown;
                }
              }
              CloseableKt.closeFinally(cursor, null);
            }
          } catch (Exception ignored) {
            displayName = null;
          }
          // Without a usable display name, fall back to the last segment of the URI.
          if (displayName == null) {
            displayName = FileNames.sanitize(uri.getLastPathSegment(), "file");
          }
          // The stream is not opened here; the task is invoked later, once per entry, during the
          // copy.
          GuardedTask openStream = new GuardedTask(activity, 2, uri);
          entries.add(new SharedItem(displayName, openStream));
        }
        StagingDirectory staging = (StagingDirectory) second;
        // An empty list or more than 50 entries stages nothing and returns null.
        if (!entries.isEmpty() && entries.size() <= 50) {
          File stagingDir = staging.stagingDir;
          File targetDir = staging.finalDir;
          File parentFile = targetDir.getParentFile();
          // mkdir must create a fresh staging directory. If it already exists, mkdir returns false
          // and null is returned without touching it.
          if (parentFile != null && (parentFile.mkdirs() || parentFile.isDirectory()) && stagingDir.mkdir()) {
            try {
              JSONArray names = new JSONArray();
              long totalBytes = 0;
              int index = 0;
              for (Object item : entries) {
                // Cancellation is checked before each file, inside every read, and once more
                // before names.json is written.
                if (!JobKt.isActive(cancelSignal)) {
                  throw new IOException("cancelled");
                }
                SharedItem entry = (SharedItem) item;
                int nextIndex = index + 1;
                Closeable input = (Closeable) entry.openStream.invoke();
                try {
                  InputStream stream = (InputStream) input;
                  // Data files are named 0, 1, 2 and so on, so each file's number equals its
                  // position in the names.json array.
                  File target = new File(stagingDir, String.valueOf(index));
                  FileOutputStream fileOutputStream = new FileOutputStream(target);
                  try {
                    FileOutputStream output = fileOutputStream;
                    byte[] buffer = new byte[32768];
                    while (true) {
                      if (!JobKt.isActive(cancelSignal))  {
                        throw new IOException("cancelled");
                      }
                      int read = stream.read(buffer);
                      if (read < 0) {
                        break;
                      } else if (read != 0) {
                        long chunk = read;
                        // The whole share is limited to 1 GiB.
                        if (totalBytes > 1073741824 - chunk) {
                          throw new IOException("share exceeds byte limit");
                        }
                        output.write(buffer, 0, read);
                        totalBytes += chunk;
                      }
                    }
                  } catch (Throwable copyError) {
                    try {
                      throw copyError;
                    } catch (Throwable rethrown) {
                      CloseableKt.closeFinally(fileOutputStream, copyError);
                      throw rethrown;
                    }
                  }
                  CloseableKt.closeFinally(fileOutputStream, null);
                } catch (Throwable readError) {
                  try {
                    throw readError;
                  } catch (Throwable rethrown) {
                    // Closes the input stream with the copy or read error attached before
                    // rethrowing it to the staging catch.
                    CloseableKt.closeFinally(input, readError);
                    throw rethrown;
                  }
                }
                CloseableKt.closeFinally(input, null);
                // The name is added only after its file is fully written and closed, keeping array
                // order aligned with the file numbers.
                names.put(FileNames.sanitize(entry.displayName, "file"));
                index = nextIndex;
              }
              if (!JobKt.isActive(cancelSignal)) {
                throw new IOException("cancelled");
              }
              File namesFile = new File(stagingDir, "names.json");
              String json = names.toString();
              Charset charset = StandardCharsets.UTF_8;
              FileOutputStream namesOutput = new FileOutputStream(namesFile);
              try {
                namesOutput.write(json.getBytes(charset));
              } catch (Throwable writeError) {
                try {
                  throw writeError;
                } catch (Throwable rethrown) {
                  CloseableKt.closeFinally(namesOutput, writeError);
                  throw rethrown;
                }
              }
              CloseableKt.closeFinally(namesOutput, null);
              // Moves the whole directory in one step. If the target exists or the move cannot be
              // atomic, an IOException goes to the catch below.
              Files.move(stagingDir.toPath(), targetDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
              return targetDir;
            } catch (Exception failure) {
              FilesKt.deleteRecursively(stagingDir);
              return null;
            }
          }
        }
        return null;
      }
    }
  }

  /** Kind 1: the staged share directory, or null when nothing could be staged. */
  @Override
  public final File toFile() {
    // For kind 0, invoke returns null, so this returns null.
    return (File) invoke();
  }
}
