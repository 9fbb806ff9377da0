/*
 * Runs text-to-speech requests one after another through a single shared instance. enqueue appends
 * a SpeechTask to a FIFO list and creates an engine if none exists; when the engine reports
 * success, the first task starts on the handler's thread. startTask speaks one task and can show a
 * notification whose tap sends a stop action to ActionManagerService. onUtteranceCompleted reports
 * the current task and starts the next one, or shuts the engine down when the list is empty.
 * stopCurrent and cancelAll end playback early, and cancelAll also fails every waiting task
 * through its executor's onActionEnd with an AppException.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpeechManager implements TextToSpeech.OnUtteranceCompletedListener {
    @NonNls
    static final Logger logger = Logger.getLogger(SpeechManager.class.getName());
    /**
     * All callers share this instance, so they share one queue and one engine.
     */
    public static final SpeechManager instance = new SpeechManager();

    /**
     * Null while no engine exists; initTts sets it and shutdownTts clears it.
     */
    @Nullable
    TextToSpeech tts;
    @NotNull
    ArrayList queue = new ArrayList();
    @NotNull
    Handler handler = new Handler();

    @Nullable
    public TextToSpeech getTts() {
        return tts;
    }

    /**
     * Only an enqueue on an idle manager creates the engine, using that task's service as Context;
     * later tasks wait until onUtteranceCompleted takes them.
     */
    public void enqueue(@NotNull SpeechTask task) {
        queue.add(task);
        if (tts == null) {
            initTts(task.service);
        }
    }

    private void initTts(@NotNull final ActionManagerService service) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Initialising text to speech engine");
        }

        // The constructor returns before initialisation finishes; onInit arrives later and posts
        // its queue work to handler.
        tts = new TextToSpeech(service, new TextToSpeech.OnInitListener() {
            public void onInit(final int status) {
                if (status == TextToSpeech.SUCCESS) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Successfully initialised text to speech engine");
                    }

                    // Skips starting anything if the engine was already shut down before onInit
                    // arrived.
                    if (tts != null) {
                        final TextToSpeech speech = tts;

                        boolean failed = false;
                        // The completion listener is what moves the queue forward, so if it cannot
                        // be registered the queued tasks are failed rather than left waiting.
                        if (speech.setOnUtteranceCompletedListener(SpeechManager.this)
                                == TextToSpeech.ERROR) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "Could not set text to speech engine listeners");
                            }
                            failed = true;
                        }
                        if (failed) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Fails each waiting task, skipping any already marked done,
                                    // so no task is reported twice.
                                    while (!queue.isEmpty()) {
                                        final SpeechTask task = (SpeechTask) queue.remove(0);
                                        if (!task.done) {
                                            task.done = true;
                                            task.executor.onActionEnd(task.target, task.subject, task.condition, task.resultSink,
                                                    new AppException("Could not initialise text to speech engine listener"), task.listener);
                                        }
                                    }
                                    shutdownTts();
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    // Starts only the first task; the rest follow one at a time
                                    // from onUtteranceCompleted.
                                    startTask(speech, (SpeechTask) queue.remove(0));
                                }
                            });
                        }
                    }
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Could not initialise text to speech engine");
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            while (!queue.isEmpty()) {
                                final SpeechTask task = (SpeechTask) queue.remove(0);
                                if (!task.done) {
                                    task.done = true;
                                    task.executor.onActionEnd(task.target, task.subject, task.condition, task.resultSink,
                                            new AppException("Could not initialise text to speech engine"), task.listener);
                                }
                            }
                            shutdownTts();
                        }
                    });
                }
            }
        });
    }

    /**
     * Records task as current and speaks it on the music stream under an utterance id made from
     * notificationId and the current time: id 7 at 1000 ms gives "TTS message ID 71000".
     */
    @SuppressWarnings("deprecation")
    final void startTask(final TextToSpeech speech, final SpeechTask task) {
        currentTask = task;

        HashMap<String, String> hash = new HashMap<String, String>();
        hash.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        String utterId = "TTS message ID " + task.notificationId + System.currentTimeMillis();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Starting TTS task: " + utterId);
        }
        hash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterId);
        // Language, pitch and rate are set again for each task because consecutive tasks share one
        // engine.
        speech.setLanguage(task.locale);
        speech.setPitch(task.pitch);
        speech.setSpeechRate(task.speechRate);
        // QUEUE_ADD appends to the engine's own queue, but this manager hands it only one
        // utterance at a time.
        speech.speak(task.text,
                TextToSpeech.QUEUE_ADD,
                hash);

        final ActionManagerService s = task.service;
        NotificationManager notificationManager =
                (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        if (task.showNotification) {
            String tickerText = s.getString(R.string.speech_playing_notification_title);
            String contentText = s.getString(R.string.speech_playing_notification_message);

            Notification notification = new Notification(R.drawable.ic_stat_sound_on, tickerText,
                    System.currentTimeMillis());
            Intent intent = new Intent(s, ActionManagerService.class);
            intent.setAction("ch.talnofen.pgam.androidautomagic.intent.action.STOP_ACTION_SPEECH_OUTPUT");
            // notificationId is also the request code, so tasks with different ids get separate
            // intents, and FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
            PendingIntent pendingIntent = PendingIntent.getService(s, task.notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.setLatestEventInfo(s, tickerText, contentText, pendingIntent);
            // AUTO_CANCEL removes the notification when tapped and NO_CLEAR keeps it through
            // clear-all; otherwise stopCurrent, cancelAll or utterance completion cancels it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.flags |= Notification.FLAG_NO_CLEAR;

            notificationManager.notify(task.notificationId, notification);
        }
    }

    /**
     * Stops playback and reports the current task as ended without error, marking it done. The
     * engine is shut down only when nothing is waiting; waiting tasks stay queued.
     */
    @SuppressWarnings("ConstantConditions")
    public void stopCurrent() {
        if (tts != null) {
            tts.stop();
            if (currentTask != null && currentTask.showNotification) {
                final ActionManagerService s = currentTask.service;
                NotificationManager notificationManager =
                        (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(currentTask.notificationId);
            }
            if (currentTask != null && !currentTask.done) {
                currentTask.done = true;
                currentTask.executor.onActionEnd(currentTask.target, currentTask.subject, currentTask.condition, currentTask.resultSink,
                        null, currentTask.listener);
            }
            if (queue.isEmpty()) {
                shutdownTts();
            }
        }
    }

    /**
     * Works like stopCurrent, but also fails every waiting task with an AppException and always
     * shuts the engine down, so the next enqueue builds a new one.
     */
    @SuppressWarnings("ConstantConditions") public void cancelAll() {
        if (tts != null) {
            tts.stop();
            if (currentTask != null && currentTask.showNotification) {
                final ActionManagerService s = currentTask.service;
                NotificationManager notificationManager =
                        (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(currentTask.notificationId);
            }
            if (currentTask != null && !currentTask.done) {
                currentTask.done = true;
                currentTask.executor.onActionEnd(currentTask.target, currentTask.subject, currentTask.condition, currentTask.resultSink,
                        null, currentTask.listener);
            }
            failQueued();
            shutdownTts();
        }
    }

    /**
     * The task last passed to startTask; shutdownTts clears it, and stopCurrent, cancelAll and
     * onUtteranceCompleted read it.
     */
    @Nullable
    private SpeechTask currentTask;

    /**
     * The engine calls this when an utterance ends. It captures currentTask right away, then posts
     * the task's end report and the start of the next task to handler, in that order.
     */
    @Override
    public void onUtteranceCompleted(final String utteranceId) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Completed TTS task: " + utteranceId);
        }

        final SpeechTask task = currentTask;
        if (task != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (task.showNotification) {
                        final ActionManagerService s = task.service;
                        NotificationManager notificationManager =
                                (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(task.notificationId);
                    }
                    task.executor.onActionEnd(task.target, task.subject, task.condition, task.resultSink,
                            null, task.listener);
                }
            });
        }

        // Uses tts as it stands when the runnable runs; an empty queue shuts the engine down, so
        // the next enqueue creates a fresh one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!queue.isEmpty()) {
                    startTask(tts, (SpeechTask) queue.remove(0));
                } else {
                    shutdownTts();
                }
            }
        });
    }

    /**
     * Drains the queue and gives each task that is not yet done an AppException through its
     * executor.
     */
    private void failQueued() {
        while (!queue.isEmpty()) {
            final SpeechTask task = (SpeechTask) queue.remove(0);
            if (!task.done) {
                task.done = true;
                task.executor.onActionEnd(task.target, task.subject, task.condition, task.resultSink,
                        new AppException("Could not initialise text to speech engine"), task.listener);
            }
        }
    }

    /**
     * Clears currentTask even when no engine exists, then releases the engine so that enqueue
     * builds a new one.
     */
    final void shutdownTts() {
        currentTask = null;
        if (tts != null) {
            tts.shutdown();
            tts = null;
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "TTS engine shut down");
            }
        }
    }
}
