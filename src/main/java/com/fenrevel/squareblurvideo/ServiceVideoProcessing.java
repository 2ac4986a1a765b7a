/*
 * Exports a video as a square MPEG-4 clip, then adds sound to it. A background ImageGrabber thread
 * decodes frames between min and max, scales them and rotates them by the rotation metadata. It
 * passes them through a bounded IPLBuffer queue to the service thread. That thread makes each
 * frame square (blurred fill, centre crop or unchanged) and records it. It then appends audio:
 * either the source video's own track, or a separate audio file started at musicPosition and
 * looped until it covers the video length. Progress, phase and cancel requests are shared through
 * static AppFlags fields; a cancel deletes the partial output. The sound grabber must be opened
 * before prepareRecorder, which reads its channel count.
 */
package com.fenrevel.squareblurvideo;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.squareblurvideo.mycreations.ActivityMyCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.CvRect;
import org.bytedeco.opencv.opencv_core.IplImage;

public class ServiceVideoProcessing extends IntentService {

    /**
     * Offset into the audio file. It is multiplied by 1000 before being compared with grabber
     * timestamps in microseconds, so it is taken as milliseconds.
     */
    int musicPosition = 0;
    /**
     * Side length of the square output; used both for the recorder size and for the per-frame
     * squaring.
     */
    int dimension = 540;
    /**
     * oldW and oldH hold the size of the first decodable frame. newW and newH hold the size frames
     * are scaled to, which differs only when the shorter side is at least 720.
     */
    int oldH = 0, oldW = 0, newH = 0, newW = 0;
    /**
     * Set in the constructor and used by serviceClose to stop the running service.
     */
    public static ServiceVideoProcessing instance;
    /**
     * Timestamp of the last written data in microseconds, relative to min; it is the numerator of
     * the progress percentage.
     */
    public static long processingFrame;
    /**
     * totalVideoTime is the length of the trimmed range in microseconds and is the progress
     * denominator. Both are static and are reset in the constructor.
     */
    static long totalVideoTime, totalTime;
    boolean isOriginalSound = false;
    /**
     * progressTemp counts loop iterations toward the 50-step nudge; prevProgress is the highest
     * progress value published so far.
     */
    int progressTemp = 0, prevProgress = 0;
    /**
     * Selects per-frame shaping: 0 puts the frame on a blurred square, 1 centre-crops it, 2 passes
     * it through unchanged.
     */
    int rotationDeg = 0;

    /**
     * Resets the static counters, which outlive any single instance, so a new export starts at
     * zero progress.
     */
    public ServiceVideoProcessing() {
        super("ServiceVideoProcessing");
        processingFrame = 0;
        totalVideoTime = 0;
        totalTime = 0;
        instance = this;
        inc = 0;
        AppFlags.vidProcess = 0;
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Notification notification = new Notification(R.drawable.ic_launcher,
                    "Square Blur Video", System.currentTimeMillis());
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            }
            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Square Blur Video").setContentText("Exporting Video...");
            // Uses the same id, 4531, as startMyOwnForeground, so both branches post the same
            // foreground notification slot.
            startForeground(4531, builder.getNotification());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs the whole export on the IntentService worker thread. It probes the frame size, opens
     * the sound source and the recorder, runs the producer/consumer video loop, appends audio, and
     * finally cleans up and posts a result notification.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Keeps the device awake during the export; releaseResource releases the lock at the end.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:SquareBlurVideo");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        AppFlags.isVideoConversionProgress = true;
        // Clearing the cancel flag here stops a cancel left over from an earlier run from ending
        // this export at once.
        AppFlags.isVideoDeleteConversionProgress = false;
        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        rotationDeg = intent.getIntExtra("rotation", 0);
        isOriginalSound = intent.getBooleanExtra("isOrignalSound", false);
        colorFinal = intent.getStringExtra("colorBack");
        blurradius = intent.getFloatExtra("blurRadius", 10);
        OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;

        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);

        // The min and max extras are in milliseconds and are scaled to the microseconds
        // FFmpegFrameGrabber uses. For example, 2000 ms becomes 2,000,000.
        min = min * 1000;
        max = max * 1000;

        try {
            // Opens the input once only to learn the frame size. If it fails to open, oldW and
            // oldH stay 0 and no scaling happens later.
            FFmpegFrameGrabber grabbers = new FFmpegFrameGrabber(inputVideoFile);
            grabbers.start();
            int cnt = 0;
            // Makes at most 11 attempts. Each attempt skips frames that yield no image, such as
            // audio frames, until an image appears or the stream ends.
            do {
                // grab returns null at the end of the file, which ends the search for an image.
                Frame frame = grabbers.grab();
                IplImage img = grabberConverter.convert(frame);
                while (img == null && frame != null) {
                    img = grabberConverter.convert(frame = grabbers.grab());
                }
                if (img != null) {
                    oldH = img.height();
                    oldW = img.width();
                    break;
                }
            } while (++cnt <= 10);
            try {
                grabbers.stop();
                grabbers.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            garbageCollectMethod();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        garbageCollectMethod();


        newH = oldH;
        newW = oldW;
        // Downscales only when the shorter side is at least 720, keeping the aspect ratio. For
        // 1080x1920, newW is 540 and newH is 540*1920/1080 = 960. Square or smaller inputs keep
        // their size.
        if (oldH > oldW && oldW >= 720) {
            newW = 540;
            newH = (newW * oldH / oldW);
        } else if (oldW > oldH && oldH >= 720) {
            newH = 540;
            newW = (newH * oldW / oldH);
        }


        if (inputAudioFile != null) {
            // Must come before prepareRecorder, which creates the recorder with soundGrabber's
            // channel count.
            prepareSoundGrabber();
        }
        prepareRecorder();


        // Speed is fixed at 1, so totalTime becomes max - min. For min 2,000,000 and max
        // 12,000,000 that is 10,000,000 microseconds.
        double videoSpeed = 1;
        double val = 1.0;
        try {
            val = Double.parseDouble(String.format("%.1f", (videoSpeed)));
        } catch (Exception e) {
            val = (int) videoSpeed;
        }
        if (val < 0) {
            totalTime += (-val) * (max - min);
        } else {
            totalTime += (max - min) / (val);
        }
        totalVideoTime = totalTime;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(inputVideoFile);
                // Rotation metadata in degrees. On any failure orientation keeps its previous
                // value, which is 0 on a fresh instance. ImageGrabber reads it to rotate frames.
                orientation = Short.parseShort(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                metaRetriever.release();
            } catch (Exception e) {

            }
        }

        iplBuffer = new IPLBuffer();
        // Starts the producer thread; the short sleep that follows gives it time to open its
        // grabber before the consumer blocks on the queue.
        grabberThread = new Thread(new ImageGrabber(iplBuffer));
        grabberThread.start();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }

        // Consumer loop. minTime is taken from each entry's absolute decoder position. The loop
        // ends when that reaches max, on a cancel, or after 10 entries in a row without an image.
        int noFrameCount = 0;
        IplImageWithInfo infoObject = null;
        long minTime = min;
        long maxTime = max;
        while (minTime < maxTime) {
            if (AppFlags.isVideoDeleteConversionProgress) {
                break;
            }

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }

            try {
                im = null;
                // Blocks until the producer puts an entry; the queue holds at most 12.
                infoObject = iplBuffer.get();
                // An entry with no image marks a grab that produced nothing. Its position still
                // advances minTime, so the loop can reach max.
                if (infoObject.iplImages == null) {
                    noFrameCount++;
                    if (noFrameCount >= 10) {
                        break;
                    }
                    minTime = infoObject.incCounter;
                } else {
                    noFrameCount = 0;
                    minTime = infoObject.incCounter;

                    // The relative timestamp makes the output start at zero, however far into the
                    // source min is.
                    recorder.setTimestamp(infoObject.timeStamp);
                    //Crop Image Code
                    if (rotationDeg == 0) {
                        im = createSquaredBitmap(infoObject.iplImages, dimension, dimension);
                    } else if (rotationDeg == 1) {
                        // cropSquareImage stores its result in im itself and releases its source.
                        cropSquareImage(infoObject.iplImages);
                    } else if (rotationDeg == 2) {
                        im = infoObject.iplImages;
                    }
                    // Converts the shaped IplImage back into a Frame for the recorder.
                    recorder.record(grabberConverter.convert(im));
                    infoObject.iplImages.release();
                    im.release();
                    processingFrame = infoObject.timeStamp;
                }
                // For example, processingFrame 2,500,000 of totalVideoTime 10,000,000 gives 25.0.
                double percent = processingFrame * 100.0 / totalVideoTime;

                try {
                    percent = Double.parseDouble(String.format("%.1f", (percent)));
                } catch (Exception e) {
                    percent = (int) percent;
                }

                // 0 marks the video phase; the original-sound loop sets 1 for the audio phase.
                AppFlags.vidProcess = 0;
                inc = (int) percent;

                // Progress is only published when it does not drop, so the shown value never moves
                // backward.
                if (prevProgress <= inc) {
                    AppFlags.progressVal = (int) percent;
                    prevProgress = inc;
                }

                // while real progress stays low, nudge it forward every 50 iterations so the user sees activity
                progressTemp++;
                if (progressTemp == 50) {
                    // The nudge happens only while both values are below 8, so the faked progress
                    // tops out at 8 before real progress takes over.
                    if (prevProgress < 8 && inc < 8) {
                        prevProgress++;
                        inc = prevProgress;
                        AppFlags.progressVal = prevProgress;
                    }
                    progressTemp = 0;
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                garbageCollectMethod();
            } catch (FrameRecorder.Exception e) {
                if (infoObject.iplImages != null) {
                    infoObject.iplImages.release();
                }
                e.printStackTrace();
                garbageCollectMethod();
            } finally {
                // Because 0 % 8 is 0, a collection is requested on every iteration while progress
                // is below 1%, and again at every multiple of 8.
                if (inc % 8 == 0) {
                    garbageCollectMethod();
                }
            }
        }
        garbageCollectMethod();

        // Copies the source video's own audio over the trimmed range: seek to min, then record
        // audio frames until the position passes min plus the recorded video length, or the file
        // ends.
        if (isOriginalSound && !AppFlags.isVideoDeleteConversionProgress) {
            FFmpegFrameGrabber grabber1 = null;
            try {
                grabber1 = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    grabber1.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                if (min > 0)
                    grabber1.setTimestamp(min);
                // Local end point that shadows the static totalTime. With a seek to 2,000,000 and
                // 10,000,000 recorded, copying stops past 12,000,000.
                long totalTime = grabber1.getTimestamp() + recorder.getTimestamp();
                long lengthInTime = grabber1.getLengthInTime();
                prevProgress = 0;
                while (true) {
                    if (grabber1.getTimestamp() > totalTime || grabber1.getTimestamp() >= lengthInTime) {
                        break;
                    }
                    if (AppFlags.isVideoDeleteConversionProgress) {
                        break;
                    }
                    try {
                        Frame frame = grabber1.grabFrame();
                        // Video frames are skipped so that only audio is added to the already
                        // recorded video.
                        if (frame.image != null) {
                            continue;
                        }
                        recorder.record(frame);
                        AppFlags.vidProcess = 1;
                        // Measured from min against the same denominator; prevProgress was reset
                        // to 0 so this phase can publish from the start again.
                        processingFrame = grabber1.getTimestamp() - min;
                        double percent = processingFrame * 100.0 / totalVideoTime;
                        try {
                            percent = Double.parseDouble(String.format("%.1f", (percent)));
                        } catch (Exception e) {
                            percent = (int) percent;
                        }
                        inc = (int) percent;

                        if (prevProgress <= inc) {
                            AppFlags.progressVal = (int) percent;
                            prevProgress = inc;
                        }
                    } catch (FrameGrabber.Exception e) {
                        // Any grab or record error ends the audio copy; audio already written
                        // stays in the file.
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                try {
                    grabber1.stop();
                    grabber1.release();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            } catch (FrameGrabber.Exception e) {
            }
        }

        // Fills the video length with the audio file, looping it. Each pass reopens the file,
        // skips to musicPosition and copies audio until the running total would pass the video
        // length or the file ends. The pass's elapsed time is then added to lastTimeSoundMic. For
        // 10 s of video and a 4 s track from 0, passes add 4 s, 4 s and then about 2 s.
        if (inputAudioFile != null) {
            try {
                long soundRecorderLength = 0;
                long firstPartDurationMic = 0;
                long soundStartTime = 0;
                long lastTimeSoundMic = 0;
                boolean repeat = true;
                do {
                    if ((inputAudioFile != null)) {
                        try {
                            // Closing and reopening the grabber makes each pass read the file
                            // again from its beginning.
                            if ((soundGrabber != null)) {
                                soundGrabber.stop();
                                soundGrabber.release();
                                try {
                                    soundGrabber = null;
                                    garbageCollectMethod();
                                } catch (Exception e) {
                                }
                            }
                        } catch (FrameGrabber.Exception e) {
                        }
                        prepareSoundGrabber();
                    }
                    // Discards frames until the timestamp reaches musicPosition * 1000. For
                    // musicPosition 3000 that is 3,000,000 microseconds. More than 10 null frames
                    // in a row ends the skip at end of file.
                    if (musicPosition > 0) {
                        int lastCnt = 0;
                        soundStartTime = 0;
                        while (((musicPosition * 1000) > soundStartTime)) {
                            Frame frame = soundGrabber.grabFrame();
                            soundStartTime = soundGrabber.getTimestamp();
                            if (frame != null) {
                                lastCnt = 0;
                                continue;
                            }
                            lastCnt++;
                            if (lastCnt > 10) {
                                break;
                            }
                        }
                    }
                    // Taken on the first pass only: the audio file's length, and the recorder's
                    // current timestamp as the duration the audio must cover.
                    if (repeat) {
                        soundRecorderLength = soundGrabber.getLengthInTime();
                        firstPartDurationMic = recorder.getTimestamp();
                        repeat = false;
                    }


                    int cntErrorMic = 0;
                    while (true) {
                        // lastTimeSoundMic plus this pass's elapsed time is the total audio
                        // written so far; copying continues only while it stays within the video
                        // duration.
                        if ((lastTimeSoundMic + soundGrabber.getTimestamp() - soundStartTime) <= firstPartDurationMic) {
                            if (soundGrabber.getTimestamp() >= soundRecorderLength) {
                                break;
                            }
                            if (AppFlags.isVideoDeleteConversionProgress) {
                                break;
                            }
                            try {
                                Frame frame = soundGrabber.grabFrame();
                                // Only frames without an image are recorded, so video frames in
                                // the audio source are dropped.
                                if ((frame.image == null)) {
                                    recorder.record(frame);
                                }
                            } catch (FrameRecorder.Exception e) {
                                e.printStackTrace();
                                // A recorder or grabber failure releases everything, including
                                // stopping the recorder, and ends this pass.
                                releaseResource();
                                break;
                            } catch (FrameGrabber.Exception e) {
                                e.printStackTrace();
                                releaseResource();
                                break;
                            } catch (Exception e) {
                                // Other exceptions are tolerated twice; the third ends the pass.
                                cntErrorMic++;
                                if (cntErrorMic > 2) {
                                    break;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                    lastTimeSoundMic += soundGrabber.getTimestamp() - soundStartTime;
                    // Ends once the running total passes the video duration; otherwise another
                    // pass starts from the top of the file.
                    if (!(lastTimeSoundMic <= firstPartDurationMic)) {
                        break;
                    }
                } while (true);
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // On cancel the partial output is removed; AppFlags.strname was set to the output path
            // in prepareRecorder.
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }
        } catch (Exception e) {
        }
        if (AppFlags.isVideoDeleteConversionProgress) {
            // Drains queued entries so their native images are released after a cancel.
            iplBuffer.releaseQueue();
        }

        AppFlags.isVideoConversionProgress = false;

        try {
            // Asks the media scanner to index the output so it shows up in media apps.
            scanMediaCard();
        } catch (Exception ex) {


        }

        CharSequence name = getString(R.string.app_name);
        String text = "Export Successful";
        String title = "Square Blur Video";
        // This must be read before releaseResource, which clears the cancel flag.
        if (AppFlags.isVideoDeleteConversionProgress) {
            text = "Exporting video Cancel";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_channel_02")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a registered channel; recreating one that already
        // exists with the same id is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("my_channel_02", name, importance);
            mNotifyMgr.createNotificationChannel(mChannel);
        }

        builder.setContentText(text).setProgress(0, 0, false);
        builder.setAutoCancel(true);
        Intent resultIntent = new Intent(this, ActivityMyCreations.class);
        // The parent stack means that pressing Back from ActivityMyCreations, opened through the
        // notification, follows its declared parent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ActivityMyCreations.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(resultPendingIntent);

        mNotifyMgr.notify(1, builder.build());
        // Stopping the recorder finishes the MP4 file; the wake lock and sound grabber are
        // released and the shared flags are reset.
        releaseResource();


        try {
            // A second scan, now that the recorder has been stopped and the file is finished.
            scanMediaCard();
        } catch (Exception ex) {
        }

    }


    File dir;

    /**
     * Creates the output file path and starts the recorder at dimension x dimension: MPEG-4 video,
     * mp4 container, 3 Mbps and AppFlags.frameValue fps. It has an audio stream when an audio file
     * or the original sound is used. Any grabber or recorder failure sets the cancel flag so the
     * export ends.
     */
    private void prepareRecorder() {
        String paths = "";
        // Above Android Q the output goes under the public Movies folder, otherwise under the
        // external storage root. A millisecond timestamp in the file name keeps each run's file
        // distinct.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            paths = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_SquareBlurVideo";
        } else {
            paths = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_SquareBlurVideo";
        }
        dir = new File(paths);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        outputVideoFile = dir.getAbsolutePath() + "/My_Video_" + System.currentTimeMillis() + ".mp4";
        AppFlags.strname = outputVideoFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(inputVideoFile);
                orientation = Short.parseShort(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                metaRetriever.release();
            } catch (Exception e) {

            }
        }

        FFmpegFrameGrabber grabber1 = null;
        try {
            OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
            grabber1 = new FFmpegFrameGrabber(inputVideoFile);
            grabber1.start();
            Frame frame = grabber1.grab();
            IplImage img = grabberConverter.convert(frame);
            while (img == null && frame != null) {
                img = grabberConverter.convert(frame = grabber1.grab());
            }
            if (oldH != newH || oldW != newW) {
                IplImage scaledImage = IplImage.create(newW, newH, img.depth(), img.nChannels());
                opencv_imgproc.cvResize(img, scaledImage);
            }
            // Both sides equal dimension, so the swapped order in the rotated branch gives the
            // same 540x540 size.
            imageWidth = dimension;
            imageHeight = dimension;
            if (orientation == 0 || orientation == 180) {
                // Audio channel count comes from the audio file when one is given, otherwise from
                // the input when original sound is wanted. Without either, the recorder is created
                // with no audio stream.
                if (inputAudioFile == null) {
                    if (isOriginalSound) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight,
                                grabber1.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight);
                    }
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight,
                            soundGrabber.getAudioChannels());
                }
            } else {
                if (inputAudioFile == null) {
                    if (isOriginalSound) {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,
                                grabber1.getAudioChannels());
                    } else {
                        recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth);
                    }
                } else {
                    recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth,
                            soundGrabber.getAudioChannels());
                }
            }

            // Forwards FFmpeg's native log output to the Java side.
            FFmpegLogCallback.set();
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFormat("mp4");
            recorder.setVideoBitrate(3000000);
            // The frame rate is truncated to int; releaseResource resets frameValue to 24 after
            // each export.
            recorder.setFrameRate((int) AppFlags.frameValue);
            recorder.start();
        } catch (FrameGrabber.Exception e) {
            // Without a started recorder nothing can be written, so the export ends as cancelled.
            AppFlags.isVideoDeleteConversionProgress = true;
            e.printStackTrace();
        } catch (FrameRecorder.Exception e) {
            AppFlags.isVideoDeleteConversionProgress = true;
            e.printStackTrace();
        } finally {
            // The probing grabber is closed whether or not the recorder started.
            try {
                grabber1.stop();
                grabber1.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    public FFmpegFrameGrabber imageGrabber;

    /**
     * Opens the producer thread's own grabber on the input. It is separate from the others, so
     * seeks here do not disturb them.
     */
    private void prepareImageGrabber() {
        try {
            imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
            imageGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases the wake lock, the sound grabber and the recorder, then resets the shared AppFlags
     * state so a later export starts clean. It is called at the end of the export and on
     * audio-copy failures.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if ((inputAudioFile != null)) {
                if ((soundGrabber != null)) {
                    soundGrabber.stop();
                    soundGrabber.release();
                }
            }

            garbageCollectMethod();
            try {
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
            } catch (FrameRecorder.Exception e) {
            }
        } catch (FrameGrabber.Exception e) {

        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Indexes the output file; the scan callback clears the in-progress flag again once the
     * scanner has finished.
     */
    private void scanMediaCard() {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    AppFlags.isVideoConversionProgress = false;
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * A freshly started grabber reads from the beginning of the file. If start fails, soundGrabber
     * still holds the unstarted grabber.
     */
    private void prepareSoundGrabber() {
        try {
            soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            soundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Stops the instance recorded by the most recent constructor call.
     */
    public static void serviceClose() {
        instance.stopSelf();
    }

    Thread grabberThread;
    String inputVideoFile, inputAudioFile;
    public FFmpegFrameRecorder recorder;
    String outputVideoFile;
    public FFmpegFrameGrabber soundGrabber;
    /**
     * Microseconds once onHandleIntent has scaled the millisecond extras.
     */
    long max, min;
    IPLBuffer iplBuffer;
    PowerManager.WakeLock wakeLock;
    String inputAudioFileorignal;
    /**
     * orientation is the rotation metadata in degrees; imageWidth and imageHeight are both set to
     * dimension.
     */
    int orientation, imageWidth, imageHeight;

    /**
     * Removes the MediaStore row whose DATA column equals the path, deletes the file, and rescans
     * the path on a new thread so the index drops it.
     */
    private void deleteFileFromSDCard(final String filePath) {
        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filePath});

        File videoFile = new File(filePath);
        if (videoFile.exists()) {
            videoFile.delete();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
        }).start();
    }

    /**
     * Producer for the consumer loop. Each entry it puts carries the absolute decoder position as
     * incCounter, which the consumer uses as its loop counter; entries without an image report a
     * grab that gave no picture.
     */
    private class ImageGrabber implements Runnable {
        IPLBuffer iplBuffer;

        public ImageGrabber(IPLBuffer iplBufferOut) {
            iplBuffer = iplBufferOut;
        }

        public void run() {
            IplImage scaledImage = null;
            OpenCVFrameConverter.ToIplImage grabberConverter = new OpenCVFrameConverter.ToIplImage();
            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {

                // Starts decoding at the trim start.
                if (min > 0) {
                    imageGrabber.setTimestamp(min);
                }
            } catch (Exception e) {
            }

            long min1 = min, inc1 = min;
            long max1 = max;
            int noFrameCount = 0;
            while (inc1 < max1) {
                if (AppFlags.isVideoDeleteConversionProgress) {
                    break;
                }
                try {
                    Frame grabbedFrame = null;

                    // A failed grab is retried once; a second failure reaches the outer catch,
                    // which ends the consumer's loop and this thread.
                    try {
                        grabbedFrame = imageGrabber.grab();
                    } catch (FrameGrabber.Exception e) {
                        grabbedFrame = imageGrabber.grab();
                    }

                    // Frames with one or more audio channels are taken as audio and skipped
                    // without putting anything on the queue.
                    if (grabbedFrame != null && grabbedFrame.audioChannels >= 1) {
                        continue;
                    }

                    // A null frame marks the end of the stream. An entry without an image is still
                    // queued so the consumer counts it, and 10 in a row end both loops.
                    if (grabbedFrame == null) {
                        noFrameCount++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, inc1));
                        if (noFrameCount >= 10) {
                            break;
                        }
                        continue;
                    }
                    IplImage img = grabberConverter.convert(grabbedFrame);

                    if (img != null) {
                        // Scales to newW x newH only when the probe chose a smaller size.
                        if (oldH != newH || oldW != newW) {
                            scaledImage = IplImage.create(newW, newH, img.depth(), img.nChannels());
                            opencv_imgproc.cvResize(img, scaledImage);
                            img = scaledImage;
                        }
                    }

                    // inc1 is the absolute decoder position; relativeTime is the offset from min, clamped
                    // at zero. Example: min 2,000,000 and a frame at 2,040,000 give 40,000.
                    inc1 = imageGrabber.getTimestamp();
                    long relativeTime = inc1 - min1;
                    if (relativeTime <= 0)
                        relativeTime = 0;

                    if (img == null) {
                        noFrameCount++;
                        iplBuffer.put(new IplImageWithInfo(null, 0, inc1));
                        if (noFrameCount >= 10) {
                            break;
                        }
                        continue;
                    }
                    noFrameCount = 0;

                    // Transpose followed by a flip is a 90-degree turn. Flip code 1 (around the y
                    // axis) turns it clockwise and code 0 turns it counterclockwise, so 270 turns
                    // counterclockwise and every other value clockwise.
                    IplImage flipImage = null;
                    try {
                        flipImage = IplImage.create(img.height(), img.width(), img.depth(), img.nChannels());
                    } catch (OutOfMemoryError ex) {
                        // One retry after asking for a garbage collection when native allocation
                        // runs out of memory.
                        garbageCollectMethod();
                        flipImage = IplImage.create(img.height(), img.width(), img.depth(), img.nChannels());
                    }
                    opencv_core.cvTranspose(img, flipImage);

                    if (orientation == 270) {
                        opencv_core.cvFlip(flipImage, flipImage, 0);
                    } else {
                        opencv_core.cvFlip(flipImage, flipImage, 1);
                    }

                    // For 90, 270 and any other value than 0 or 180, the single quarter turn is
                    // the final frame, and the scaled copy is no longer needed.
                    if (orientation != 0 && orientation != 180) {
                        iplBuffer.put(new IplImageWithInfo(flipImage, relativeTime, inc1));
                        if (scaledImage != null) {
                            try {
                                scaledImage.release();
                            } catch (Exception ex) {
                            }
                        }
                    } else {
                        IplImage transformedImage = null;
                        try {
                            transformedImage = IplImage.create(flipImage.height(), flipImage.width(), flipImage.depth(), flipImage.nChannels());
                        } catch (OutOfMemoryError ex) {
                            garbageCollectMethod();
                            transformedImage = IplImage.create(flipImage.height(), flipImage.width(), flipImage.depth(), flipImage.nChannels());
                        }
                        // A second transpose and flip undoes or doubles the turn. For 0 the result
                        // equals the input; for 180 flip code 1 yields a half turn of the input.
                        opencv_core.cvTranspose(flipImage, transformedImage);
                        if (orientation == 180) {
                            opencv_core.cvFlip(transformedImage, transformedImage, 1);
                        } else {
                            opencv_core.cvFlip(transformedImage, transformedImage, 0);
                        }

                        iplBuffer.put(new IplImageWithInfo(transformedImage, relativeTime, inc1));
                        // The quarter-turned intermediate is released once the final image has
                        // been queued.
                        flipImage.release();
                        if (scaledImage != null) {
                            try {
                                scaledImage.release();
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (FrameGrabber.Exception e) {
                    // An entry at max ends the consumer's loop; the service releases the recorder
                    // on its own thread.
                    try {
                        iplBuffer.put(new IplImageWithInfo(null, 0, max1));
                    } catch (InterruptedException ie) {
                    }
                    e.printStackTrace();
                    break;
                } catch (InterruptedException e) {
                    // An interrupted put skips that frame and keeps grabbing.
                    e.printStackTrace();
                    continue;
                }
            }

            // Runs on every exit from the loop, so the producer's grabber is always closed.
            try {
                imageGrabber.stop();
                imageGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            garbageCollectMethod();
        }
    }

    /**
     * Bounded hand-off between the two threads. put blocks when 12 entries are waiting, so the
     * producer stays at most 12 frames ahead and native image memory stays bounded; take blocks
     * when the queue is empty.
     */
    private class IPLBuffer {
        private static final int BUFFER_SIZE = 12;

        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo iplImage) throws InterruptedException {
            queue.put(iplImage);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        public void releaseQueue() {
            // The size is read once, so only the entries present at the call are drained and
            // released.
            int size = queue.size();
            for (short i = 0; i < size; i++) {
                try {
                    IplImageWithInfo iplImageWithInfo = queue.take();
                    if (iplImageWithInfo.iplImages != null) {
                        iplImageWithInfo.iplImages.release();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One queue entry. timeStamp is the time relative to min for the recorder, and incCounter is
     * the absolute decoder position for the loop bound. A null image marks a grab that produced no
     * picture.
     */
    private class IplImageWithInfo {
        IplImage iplImages;
        long timeStamp;
        long incCounter;

        public IplImageWithInfo(IplImage iplImagesOut, long timeStampOut, long incCounterOut) {
            iplImages = iplImagesOut;
            timeStamp = timeStampOut;
            incCounter = incCounterOut;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="crop image code">
    static int inc;

    /**
     * Output of the per-frame shaping, consumed and released by the video loop.
     */
    IplImage im = null;

    /**
     * Center-crops to a square of the shorter side, since the target ratio dimension/dimension
     * is 1. Example: 960x540 gives a 540x540 region starting at x 210. The result goes to im and
     * the source is released.
     */
    void cropSquareImage(IplImage source) {
        int width = 0, height = 0;
        if (source != null) {
            width = source.width();
            height = source.height();
        }
        float ratioOriginalImage = (width / (float) height);
        float ratioFixedSize = (dimension / (float) dimension);
        CvRect roi_rect = null;
        if (ratioOriginalImage > ratioFixedSize) {
            // dimension / dimension cancels out, so the crop side is simply the shorter side of
            // the source.
            int newWidth = (height * dimension / dimension);
            roi_rect = opencv_core.cvRect(((width - newWidth) / 2), 0, newWidth, height);
        } else {
            int newHeight = (width * dimension / dimension);
            roi_rect = opencv_core.cvRect(0, ((height - newHeight) / 2), width, newHeight);
        }
        // With the ROI set, cvCopy reads only the region, so the destination is sized to the ROI's
        // width and height.
        opencv_core.cvSetImageROI(source, roi_rect);
        IplImage cropImg1 = null;
        cropImg1 = IplImage.create(roi_rect.width(), roi_rect.height(), source.depth(), source.nChannels());
        opencv_core.cvCopy(source, cropImg1);
        im = cropImg1;
        source.release();
        garbageCollectMethod();

    }

    /**
     * Copies the bitmap's pixel bytes directly into a new 8-bit, 4-channel image of the same size;
     * the bitmap must use 4 bytes per pixel, as ARGB_8888 does.
     */
    public IplImage bitmaptoIpl(Bitmap bm) {
        IplImage image = IplImage.create(bm.getWidth(), bm.getHeight(), opencv_core.IPL_DEPTH_8U, 4);
        bm.copyPixelsToBuffer(image.getByteBuffer());
        return image;
    }

    /**
     * Converts a 3-channel BGR image to RGBA, the byte order ARGB_8888 bitmaps keep in memory, and
     * copies it into a new bitmap.
     */
    public Bitmap ipltoBitmap(IplImage image) {
        IplImage image2 = IplImage.create(image.width(), image.height(), image.depth(), 4);
        opencv_imgproc.cvCvtColor(image, image2, opencv_imgproc.CV_BGR2RGBA);
        Bitmap bm = Bitmap.createBitmap(image2.width(), image2.height(), Bitmap.Config.ARGB_8888);
        bm.copyPixelsFromBuffer(image2.getByteBuffer());
        return bm;
    }

    /**
     * Builds a square of the frame's longer side: a blurred copy stretched over the whole square,
     * with the sharp frame centred on top, then scaled to dstWidth x dstHeight. For a 540x960
     * frame, maxV is 960 and the frame is drawn at x 210, y 0.
     */
    public IplImage createSquaredBitmap(IplImage srcBuff, int dstWidth, int dstHeight) {
        Bitmap scaledItem = ipltoBitmap(srcBuff);
        int maxV = Math.max(scaledItem.getWidth(), scaledItem.getHeight());
        Bitmap b = Bitmap.createBitmap(maxV, maxV, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        Bitmap blurredImage = BlurBuilder.blur(this, scaledItem, blurradius);
        Bitmap finalBmp = Bitmap.createScaledBitmap(blurredImage, maxV, maxV, false);
        c.drawBitmap(finalBmp, 0, 0, null);
        c.drawBitmap(scaledItem, (maxV - scaledItem.getWidth()) / 2, (maxV - scaledItem.getHeight()) / 2, null);

        Bitmap result = new ScalingUtilities().createScaledBitmap(b, dstWidth, dstHeight, ScalingUtilities.ScalingLogic.CROP);
        IplImage dstImage = bitmaptoIpl(result);
        b.recycle();
        result.recycle();
        finalBmp.recycle();
        blurredImage.recycle();

        return dstImage;
    }
    // </editor-fold>  

    String colorFinal = "#000000";
    /**
     * Radius passed to BlurBuilder.blur; onHandleIntent overwrites it from the blurRadius extra,
     * with 10 as the default.
     */
    float blurradius = 10;

    /**
     * Only requests a collection; it is called often so that the Java wrappers of released native
     * images can be collected. Both branches fall back to System.gc.
     */
    public void garbageCollectMethod() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                try {
                    java.lang.Runtime.getRuntime().gc();
                } catch (Exception e) {
                    java.lang.System.gc();
                }
            } else {
                java.lang.System.gc();
            }
        } catch (Exception e) {
            java.lang.System.gc();
        }
    }

    /**
     * Posts the foreground notification through channel my_channel_01, created with
     * IMPORTANCE_NONE. It is ongoing and minimum priority, and tapping it opens
     * ActivityProgressShow.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @SuppressLint("UnspecifiedImmutableFlag")
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
        Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Square Blur Video").setContentText("Exporting Video...")
                .setOngoing(true).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Square Blur Video").setPriority(Notification.PRIORITY_MIN).setCategory(Notification.CATEGORY_SERVICE);
        Notification notification = builder.build();
        // From API 34 the special-use foreground service type is passed with startForeground;
        // earlier versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(4531, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(4531, notification);
        }
    }
}
