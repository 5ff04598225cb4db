/*
 * Checks under Robolectric that a document link to the configured default_server is downloaded and
 * opened in a viewer through the app's own content provider, and that this provider opens files
 * read-only. Before each test a local HttpServer is started to serve one fixed PDF body with a
 * download file name, and after each test it is stopped. The first test points default_server at
 * that server so the web client treats the link as the app's own, and then waits for the viewer
 * intent. The second test calls MyProvider directly, with no server in use.
 */
package com.cyratec.cyratec;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * The exact bytes the server sends; the first test reads the same number of bytes back through
     * the provider and compares them, and the second test writes them to a local file.
     */
    private static final byte[] PDF = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);
    private HttpServer server;

    @Before
    public void serveADocument() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.php", exchange -> {
            // The test expects this file name, space included, to become the last path segment of
            // the content URI handed to the viewer.
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"Board agenda.pdf\"");
            exchange.sendResponseHeaders(200, PDF.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PDF);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void pdfLinkIsFetchedAndOpenedThroughMyProvider() throws IOException {
        Application app = (Application) AppHost.start();
        String docs = "http://127.0.0.1:" + server.getAddress().getPort();
        // commit writes synchronously, so the activity built on the next line already sees the
        // local server as its default_server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_server", docs).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        // With a condition that is true at once, the wait loop is skipped and only the final idle
        // runs, which flushes the work the token posted.
        AppHost.idleUntil(() -> true);
        WebView web = main.findViewById(R.id.webView);
        // a link to the app's own server (default_server)
        String url = docs + "/doc.php?id=3&fileType=application/pdf";

        // Calling the client directly stands for the page following the link; the download runs in
        // the background.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        // Waits up to ten seconds until an activity start has been recorded.
        AppHost.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent view = shadowOf(app).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(PDFTools.AUTHORITY, view.getData().getAuthority());
        assertEquals("Board agenda.pdf", view.getData().getLastPathSegment());
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            byte[] read = new byte[PDF.length];
            // The body is small enough that one read is expected to return all of it.
            assertEquals(PDF.length, in.read(read));
            assertArrayEquals(PDF, read);
        }
    }

    @Test
    public void myProviderServesFilesReadOnly() throws IOException {
        Context app = AppHost.start();
        File file = new File(app.getFilesDir(), "notes.txt");
        Files.write(file.toPath(), PDF);

        // The URI path is the file's absolute path; although "rw" is asked for, the returned
        // descriptor must reject a write with an IOException.
        ParcelFileDescriptor descriptor = new MyProvider().openFile(Uri.parse("content://" + PDFTools.AUTHORITY + file.getAbsolutePath()), "rw");
        try (FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
            out.write(1);
            fail("a read-only file was written");
        } catch (IOException expected) {
        }
        // A path with no file behind it makes openFile return null rather than throw.
        assertEquals(null, new MyProvider().openFile(Uri.parse("content://" + PDFTools.AUTHORITY + "/missing"), "r"));
    }
}
