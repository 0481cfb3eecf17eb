/*
 * Checks a remote list of device firmware and resource packages, downloads each changed one,
 * verifies it and installs it, then hands control back to the host activity. onCreate starts a
 * background HandlerThread whose single message runs processUpdate, while the main-looper Handler
 * carries every change to the progress bar and status text. Each download runs on OkHttp's own
 * threads and signals one CountDownLatch when it finishes, so the update thread can wait for all
 * of them. The MD5 of each installed package is stored per device type in the "UPDATE_INFO"
 * SharedPreferences, so unchanged packages are skipped on later runs.
 */
package tw.talrator.cyclepower.fragement;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.talrator.cyclepower.Logger;
import tw.talrator.cyclepower.MainActivity;
import tw.talrator.cyclepower.R;

/**
 * Shows update progress while firmware packages are fetched; the device type keys below must match
 * the keys of the remote JSON objects.
 */
public class UpdateFragment extends Fragment {
    /**
     * Device type keys, used both as JSON keys and as SharedPreferences keys for the last
     * installed MD5.
     */
    private static final String POWERPRO1_L = "powerpro1l";
    private static final String POWERPRO1_R = "powerpro1r";
    private static final String SMART_TRAINER = "smarttrainer";
    private static final String POWERPRO2 = "powerpro2";
    private static final String POWERPRO3 = "powerpro3";
    private static final String POWER_HALO = "powerhalo";
    private static final String CORONA = "corona";

    /**
     * Update list address; a JVM system property can override it, otherwise the built-in address
     * is used.
     */
    private final String UPDATE_URL = System.getProperty("cyclepower.update_url", "https://updates.example/dfu/ridelink/updateinfo.json");
    private static final String UPDATE_DEV_URL = "https://updates.example/dfu/ridelinkbk/updateinfo.json";

    /**
     * Background thread that runs processUpdate; it is started in onCreate and quit in onDestroy.
     */
    private HandlerThread handlerThread;
    /**
     * Main-looper handler; every view change is posted through it because the views may only be
     * touched on the main thread.
     */
    private Handler mainHandler;
    private ProgressBar progressBar;
    private TextView msgTxt;
    private ConcurrentHashMap<Long, String> updateMap = new ConcurrentHashMap<>();
    /**
     * Only JSON keys in this list are downloaded; any other key in the update list is ignored.
     */
    private static final List<String> UPDATE_LIST = Arrays.asList(POWERPRO1_R, POWERPRO1_L, POWERPRO2, POWERPRO3, SMART_TRAINER, POWER_HALO, CORONA);

    public UpdateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Messages sent to this handler go to processMain, while the update code itself only uses
        // post.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                processMain(msg);
            }
        };
        handlerThread = new HandlerThread("UpdateThread");
        handlerThread.start();
        // Messages sent to this handler run processUpdate on the background thread, so the
        // blocking network calls stay off the main thread.
        Handler subHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                processUpdate(msg);
            }
        };
        // Starts the update check as soon as the fragment is created; there is exactly one run per
        // fragment instance.
        subHandler.sendEmptyMessage(0);
    }

    /**
     * Deletes a file or a whole directory tree depth first, because a directory can only be
     * deleted once it is empty.
     */
    public static void clearDir(File dir) {
        if(dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                clearDir(file);
            }
        }
        // Runs for plain files too, and for the directory itself after its children are gone.
        dir.delete();
    }

    /**
     * Runs on the update thread: it fetches the list, starts one download per changed type, blocks
     * until all are done and then always calls updateEnd.
     */
    public void processUpdate(Message msg) {
        // Short timeouts keep an unreachable server from holding up the handover in updateEnd for
        // long; the same client also serves the file downloads.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(UPDATE_URL)
                .build();
        mainHandler.post(() -> msgTxt.setText("Check Update"));

        // A synchronous call is fine here because this runs on the background thread;
        // try-with-resources closes the list response.
        try (Response response = okHttpClient.newCall(request).execute()){
            // Any status other than 200 skips all downloads and goes straight to updateEnd.
            if (response.code() == 200) {
                SharedPreferences sharedPref = Objects.requireNonNull(getActivity()).getSharedPreferences("UPDATE_INFO", Context.MODE_PRIVATE);

                if (response.body() != null) {
                    // One latch per listed device type, including types that need no download, so
                    // the wait loop below can await them all.
                    ArrayList<CountDownLatch> downloadLatches = new ArrayList<>();
                    // These counters are shared by all parallel downloads: the total bytes
                    // expected, the bytes read so far, and the time of the last progress post.
                    AtomicLong totalLength = new AtomicLong(0);
                    AtomicLong currentSize = new AtomicLong(0);
                    AtomicLong lastUpdate = new AtomicLong(0);
                    JSONArray jsonArray = new JSONArray(response.body().string());

                    // If the unpacked corona resources are missing, the stored hash is dropped so
                    // the corona package no longer matches and is downloaded again.
                    if (getContext() != null && !(new File(getContext().getFilesDir(), "coronaResources/GiantOTA").exists())) {
                        sharedPref.edit().remove(CORONA).apply();
                    }

                    // The list is an array of objects, and each object may hold several device
                    // type keys.
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject groupElement = jsonArray.getJSONObject(k);

                        Iterator<String> iterator = groupElement.keys();
                        while (iterator.hasNext()) {
                            String type = iterator.next();
                            if (UPDATE_LIST.contains(type)) {
                                // Each latch starts at one and is counted down exactly once,
                                // either right away below or when its download callback ends.
                                CountDownLatch downloadLatch = new CountDownLatch(1);
                                downloadLatches.add(downloadLatch);
                                JSONObject typeElement = groupElement.getJSONObject(type);
                                // The listed hash is lower-cased because the computed digest is
                                // written as lower-case hex; a missing hash becomes an empty
                                // string.
                                String md5 = typeElement.has("md5") ? typeElement.getString("md5").toLowerCase() : "";
                                // The hash of the last installed package for this type, or a fixed
                                // default string when none is stored.
                                String md5Ref = sharedPref.getString(type, "md5");

                                // A download starts only when a url is given and the listed hash
                                // differs from the stored one; equal hashes mean the package is
                                // already installed.
                                if (typeElement.has("url") && !md5.equals(md5Ref)) {
                                    mainHandler.post(() -> {
                                        progressBar.setVisibility(View.VISIBLE);
                                        msgTxt.setText("Data updating...");
                                    });
                                    String url = typeElement.getString("url");
                                    Uri uri = Uri.parse(url);
                                    Call fileCall = okHttpClient.newCall(new Request.Builder().url(url).build());
                                    // The callback runs on OkHttp's dispatcher thread, not on the
                                    // update thread, so all shared values used here are atomic or
                                    // latches.
                                    fileCall.enqueue(new Callback() {
                                        @Override
                                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                            downloadLatch.countDown();
                                        }

                                        @Override
                                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                            // The latch is counted down and the response closed however the download ends, so
                                            // a failed read cannot leave the update thread waiting.
                                            try (response) {
                                                // A fragment no longer attached has no context, and
                                                // then nothing is written.
                                                if (getContext() != null) {
                                                    MessageDigest messageDigest = null;
                                                    try {
                                                        // If no MD5 digest is available, messageDigest stays
                                                        // null and the check below skips both verification
                                                        // and installation.
                                                        messageDigest = MessageDigest.getInstance("md5");

                                                    } catch (NoSuchAlgorithmException e) {
                                                        Logger.e(e.getMessage());
                                                    }

                                                    // The package is first written to the cache
                                                    // directory and only moved into place after its hash
                                                    // matches.
                                                    File updateDir = new File(getContext().getCacheDir(), "ota");
                                                    if (updateDir.mkdirs() || updateDir.isDirectory()) {
                                                        // The file takes its name from the last path segment
                                                        // of the URL, and that name is kept when the file is
                                                        // moved into the firmware directory.
                                                        File updateFile = new File(updateDir, uri.getLastPathSegment());
                                                        byte[] buff = new byte[4096];

                                                        if (response.isSuccessful() && response.body() != null) {
                                                            int length;
                                                            // contentLength is -1 when the length is unknown, so
                                                            // it is clamped to 0; each download adds its own
                                                            // length to the shared total.
                                                            totalLength.addAndGet(Math.max(0, response.body().contentLength()));
                                                            mainHandler.post(() -> progressBar.setMax(100));
                                                            try (InputStream inputStream = response.body().byteStream();
                                                                 FileOutputStream fileOutputStream = new FileOutputStream(updateFile)) {
                                                                while ((length = inputStream.read(buff, 0, buff.length)) != -1) {
                                                                    fileOutputStream.write(buff, 0, length);
                                                                    if (messageDigest != null) {
                                                                        messageDigest.update(buff, 0, length);
                                                                    }
                                                                    currentSize.addAndGet(length);
                                                                    // Progress is posted at most about once every 100 ms
                                                                    // across all downloads, so the main thread is not
                                                                    // flooded with messages.
                                                                    if (System.currentTimeMillis() - lastUpdate.get() > 100) {
                                                                        lastUpdate.set(System.currentTimeMillis());
                                                                        mainHandler.post(() -> {
                                                                            progressBar.setIndeterminate(false);
                                                                            // Percentage of the bytes read across all downloads
                                                                            // so far, for example 512 of 2048 bytes gives 25;
                                                                            // the total grows as more downloads start.
                                                                            progressBar.setProgress((int) (((double) currentSize.get() / totalLength.get()) * 100.0));
                                                                        });
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // After a failed response no bytes were digested, so
                                                        // the hash is that of empty input and will usually
                                                        // not match the listed one.
                                                        if (messageDigest != null) {
                                                            byte[] bytes = messageDigest.digest();
                                                            StringBuilder sb = new StringBuilder();
                                                            for (byte b : bytes) {
                                                                // Two lower-case hex digits per byte, so a 16-byte
                                                                // MD5 digest becomes 32 characters comparable with
                                                                // the listed hash.
                                                                sb.append(String.format("%02x", b));
                                                            }
                                                            String md5Hex = sb.toString();
                                                            // A hash mismatch deletes the downloaded file and
                                                            // stores nothing, so the same package is tried again
                                                            // on the next run.
                                                            if (!md5Hex.equals(md5)) {
                                                                if (!updateFile.delete()) {
                                                                    Logger.d("Delete Fail");
                                                                }
                                                            } else {
                                                                // Firmware types are moved as single files into the
                                                                // firmware directory, while the corona type is a zip
                                                                // archive that gets unpacked.
                                                                if (!CORONA.equals(type)) {
                                                                    String prefix = "";
                                                                    // Maps each type to the lower-case file name prefix
                                                                    // of its firmware; every non-corona type in
                                                                    // UPDATE_LIST has a case here.
                                                                    switch (type) {
                                                                        case POWERPRO1_L:
                                                                            prefix = "left";
                                                                            break;
                                                                        case POWERPRO1_R:
                                                                            prefix = "right";
                                                                            break;
                                                                        case POWERPRO2:
                                                                            prefix = "powerpro_";
                                                                            break;
                                                                        case POWERPRO3:
                                                                            prefix = "powerpro3_";
                                                                            break;
                                                                        case SMART_TRAINER:
                                                                            prefix = "cyclosmart";
                                                                            break;
                                                                        case POWER_HALO:
                                                                            prefix = "powerhalo";
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }

                                                                    // Old firmware files of this device type are replaced by the new one
                                                                    final String startWith = prefix;
                                                                    File dir = new File(getContext().getFilesDir(), "firmware");
                                                                    if (dir.mkdirs() || dir.isDirectory()) {
                                                                        // Deletes every existing firmware file whose
                                                                        // lower-cased name starts with this type's prefix,
                                                                        // for example any name starting with "left" for
                                                                        // powerpro1l.
                                                                        for (File oldFile : dir.listFiles((dir1, name) -> name.toLowerCase().startsWith(startWith))) {
                                                                            if (!oldFile.delete()) {
                                                                                Logger.d("Delete Fail");
                                                                            }
                                                                        }
                                                                        // The hash is stored only after the rename succeeds,
                                                                        // so a failed move leaves the type to be downloaded
                                                                        // again.
                                                                        if (!updateFile.renameTo(new File(dir, updateFile.getName()))) {
                                                                            Logger.d("Rename Fail");
                                                                        } else {
                                                                            sharedPref.edit().putString(type, md5).apply();
                                                                        }
                                                                    }
                                                                } else {
                                                                    // The old unpacked resources are removed entirely
                                                                    // first, so no files from an earlier package remain
                                                                    // next to the new ones.
                                                                    File dir = new File(getContext().getFilesDir(), "coronaResources/GiantOTA");
                                                                    if (dir.exists()) {
                                                                        clearDir(dir);
                                                                    }
                                                                    if (dir.mkdirs() || dir.isDirectory()) {
                                                                        ZipEntry zipEntry;

                                                                        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(updateFile))) {
                                                                            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                                                                                File file = new File(dir, zipEntry.getName());
                                                                                // Each entry's canonical path must lie inside the
                                                                                // target directory; extraction stops at the first
                                                                                // entry that resolves outside it.
                                                                                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                                                                                    break;
                                                                                } else {
                                                                                    if (zipEntry.isDirectory()) {
                                                                                        if (!file.isDirectory() && !file.mkdirs()) {
                                                                                            Logger.d("Mkdir Fail");
                                                                                        }
                                                                                    } else {
                                                                                        // false means overwrite: each entry replaces any
                                                                                        // file with the same path.
                                                                                        try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
                                                                                            int length;
                                                                                            // On a ZipInputStream, read returns -1 at the end of
                                                                                            // the current entry, so this loop copies exactly one
                                                                                            // entry.
                                                                                            while ((length = zipInputStream.read(buff)) != -1) {
                                                                                                fileOutputStream.write(buff, 0, length);
                                                                                            }
                                                                                            zipInputStream.closeEntry();
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                            // The archive is deleted after unpacking and the
                                                                            // hash is stored, even when extraction stopped
                                                                            // early.
                                                                            if (!updateFile.delete()) {
                                                                                Logger.d("Delete Fail");
                                                                            }
                                                                            sharedPref.edit().putString(type, md5).apply();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } finally {
                                                // Runs on every outcome, including exceptions thrown
                                                // above, so the waiting update thread is always
                                                // released.
                                                downloadLatch.countDown();
                                            }
                                        }
                                    });
                                } else {
                                    // Nothing to download for this type, so its latch is released
                                    // right away.
                                    downloadLatch.countDown();
                                }
                                response.close();
                            }
                        }
                    }

                    // Waits for the latches one after another with no timeout; the loop ends only
                    // once every download callback has finished.
                    for (CountDownLatch latch : downloadLatches) {
                        latch.await();
                    }

                    // Fills the bar whatever the outcome of the individual downloads.
                    mainHandler.post(() -> progressBar.setProgress(progressBar.getMax()));

                    Logger.d("Update End");
                }
            }
        } catch (Exception e) {
            // Any network, JSON or interruption error is only logged, and control still reaches
            // updateEnd.
            Logger.d("Error:%s", e.getMessage());
        }
        // Runs on the update thread after every outcome, so the host activity always gets control
        // back.
        updateEnd();
    }

    /**
     * Target of messages sent to mainHandler; the update code only posts Runnables, so it gets no
     * messages from there.
     */
    public void processMain(Message msg) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are found here, after onCreate has already started the update thread, and the
        // posted Runnables use them.
        View view = inflater.inflate(R.layout.fragment_update, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        msgTxt = view.findViewById(R.id.msgTxt);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any messages still queued on the update thread.
        handlerThread.quit();
    }

    private void updateEnd() {
        // Only a MainActivity host is told to go on; with any other host, or none, the update
        // simply ends.
        if(getHost() instanceof MainActivity) {
            ((MainActivity) getHost()).startCorona();
        }
    }
}
