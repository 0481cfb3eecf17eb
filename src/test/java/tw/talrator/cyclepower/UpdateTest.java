/*
 * Tests, under Robolectric, the update step that the app runs at launch. The step downloads the
 * files an update server lists, installs them under the files folder and keeps each file's MD5 in
 * the UPDATE_INFO shared preferences. Each test points the app at a server through the
 * cyclepower.update_url system property, launches MainActivity and waits for the corona fragment.
 * Its assertions rely on the update work being done by that point. The first test serves a real
 * folder through UpdateServer. The second uses a hand-made HttpServer whose files fail to check
 * out.
 */
package tw.talrator.cyclepower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final File firmware = new File(app.getFilesDir(), "firmware");
    private final File coronaResources = new File(app.getFilesDir(), "coronaResources/GiantOTA");

    @After
    public void noServer() {
        // Reset after every test, so a later launch does not go to this test's server, which is
        // stopped in its finally block by then.
        System.setProperty("cyclepower.update_url", AppHarness.NO_UPDATE_SERVER);
    }

    private static File write(File file, byte[] content) throws Exception {
        // Files.write does not create missing folders, so nested targets such as powerpro2/ need
        // their parents made first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private static void launchUntilCoronaScreen(String updateUrl) {
        // Set before launching, so the app's update step reads this URL.
        System.setProperty("cyclepower.update_url", updateUrl);
        MainActivity activity = AppHarness.launch();
        AppHarness.idleUntil(() -> AppHarness.coronaFragment(activity) != null);
    }

    @Test
    public void changedFilesAreInstalledOnceAndTheirMd5Kept() throws Exception {
        File updates = folder.newFolder("updates");
        byte[] newFirmware = "powerpro v2".getBytes();
        // The updates folder holds one subfolder per update type with that type's file in it, the
        // layout UpdateServer builds its listing from.
        write(new File(updates, "powerpro2/powerpro_app_v2.zip"), newFirmware);
        new File(updates, "corona").mkdir();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(updates, "corona/corona.zip")))) {
            // The directory entry comes before the file in it, so the unpacker meets both kinds of
            // entry.
            zip.putNextEntry(new ZipEntry("scripts/"));
            zip.putNextEntry(new ZipEntry("scripts/main.lua"));
            zip.write("print('ride')".getBytes());
        }
        // These files are installed beforehand. The served powerpro2 file should replace v1. The
        // powerhalo file should stay, since no powerhalo folder is served. The corona zip should
        // replace old.lua.
        write(new File(firmware, "powerpro_app_v1.zip"), new byte[]{1});
        write(new File(firmware, "powerhalo_app_1.zip"), new byte[]{2});
        write(new File(coronaResources, "old.lua"), new byte[]{3});
        UpdateServer server = new UpdateServer(0, updates);
        try {
            String url = "http://127.0.0.1:" + server.getPort() + "/updateinfo.json";
            launchUntilCoronaScreen(url);
            File installed = new File(firmware, "powerpro_app_v2.zip");
            assertArrayEquals(newFirmware, Files.readAllBytes(installed.toPath()));
            assertFalse(new File(firmware, "powerpro_app_v1.zip").exists());
            assertTrue(new File(firmware, "powerhalo_app_1.zip").exists());
            File script = new File(coronaResources, "scripts/main.lua");
            assertEquals("print('ride')", new String(Files.readAllBytes(script.toPath())));
            assertFalse(new File(coronaResources, "old.lua").exists());
            SharedPreferences info = app.getSharedPreferences("UPDATE_INFO", Context.MODE_PRIVATE);
            // 32 is the length of an MD5 as hex (16 bytes, two digits each), so this only checks
            // that a digest was stored.
            assertEquals(32, info.getString("powerpro2", "").length());
            assertEquals(32, info.getString("corona", "").length());

            // a second launch finds nothing changed
            assertTrue(installed.setLastModified(1000) && script.setLastModified(1000));
            launchUntilCoronaScreen(url);
            assertEquals(1000, installed.lastModified());
            assertEquals(1000, script.lastModified());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFileWhoseMd5DoesNotMatchOrWhoseDownloadBreaksIsNotInstalled() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = server.getAddress().getPort();
        // Both listed MD5s differ from the digest of the bytes served below.
        byte[] listing = ("[{\"powerhalo\":{\"md5\":\"00000000000000000000000000000000\",\"url\":\"http://127.0.0.1:"
                + port + "/powerhalo_app_9.zip\"}},{\"powerpro2\":{\"md5\":\"00000000000000000000000000000000\","
                + "\"url\":\"http://127.0.0.1:" + port + "/powerpro_app_9.zip\"}}]").getBytes();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path but the listing gets the same two bytes, {9, 9}.
            byte[] body = path.endsWith(".json") ? listing : new byte[]{9, 9};
            // the powerpro download ends before its announced length
            exchange.sendResponseHeaders(200, path.startsWith("/powerpro") ? 100 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            launchUntilCoronaScreen("http://127.0.0.1:" + port + "/updateinfo.json");
            assertFalse(new File(firmware, "powerhalo_app_9.zip").exists());
            assertFalse(new File(firmware, "powerpro_app_9.zip").exists());
            SharedPreferences info = app.getSharedPreferences("UPDATE_INFO", Context.MODE_PRIVATE);
            // A file that failed must leave no MD5 behind.
            assertFalse(info.contains("powerhalo") || info.contains("powerpro2"));
        } finally {
            server.stop(0);
        }
    }
}
