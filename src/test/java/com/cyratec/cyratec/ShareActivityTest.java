/*
 * Feeds ShareActivity the intents other apps send when sharing, and checks what it hands its web
 * view. Shared text becomes a loaded share-response URL. Shared files are read and posted there
 * with their content, type, name and size. PostingWebView shadows WebView to record each post, and
 * SharedFiles acts as a sharing app's provider whose file, type and orientation a test sets before
 * building the activity.
 */
package com.cyratec.cyratec;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareActivityTest.PostingWebView.class)
public class ShareActivityTest {
    private static final String SERVER = "http://127.0.0.1:8080";

    /** Keeps what the web view is asked to post. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These hold the most recent post; a later postUrl call overwrites both.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            // Bodies are decoded as UTF-8 so that tests can compare them as strings.
            postedData = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /** A sharing app's provider: one file, its name, type, path and orientation. */
    public static class SharedFiles extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance, so tests reach it only through
         * these fields: query and openFile read file, and getType returns type.
         */
        static File file;
        static String type;
        static int orientation;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null projection gets the display-name and data columns. In the single row,
            // ORIENTATION yields orientation, DISPLAY_NAME yields the file name, and any other
            // column yields the file's path. For photo.jpg, a DATA query therefore returns the
            // full cache path.
            String[] columns = projection != null ? projection
                    : new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(MediaStore.Images.Media.ORIENTATION) ? (Object) orientation
                        : columns[i].equals(OpenableColumns.DISPLAY_NAME) ? file.getName() : file.getPath();
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return type;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI is ignored. A file that was never written makes open throw
            // FileNotFoundException, which is how the gone.pdf case becomes unreadable.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Writing is not supported: insert returns null, while delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Runs the activity through setup and returns the shadow of its web view. The shadow is a
     * PostingWebView because of the class's Config.
     */
    private PostingWebView share(Intent intent) {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        return Shadow.extract(activity.findViewById(R.id.webView));
    }

    private Context start() {
        Context app = AppHost.start();
        // commit is synchronous, so the activity reads SERVER when it builds URLs. The provider is
        // registered under the authority that all content URIs here use.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_server", SERVER).commit();
        Robolectric.setupContentProvider(SharedFiles.class, "com.example.files");
        return app;
    }

    @Test
    public void sharedTextLoadsTheShareResponse() {
        start();
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Q3 plan").putExtra(Intent.EXTRA_TEXT, "https://example.com/a?b=1");

        PostingWebView web = share(intent);

        // Worked encoding: the space in the subject becomes +, and in the text ':' '/' '?' '='
        // become %3A, %2F, %3F and %3D. This text is expected with shareType text/link.
        assertEquals(SERVER + "/response/share/?shareType=text/link&shareSubject=Q3+plan&shareText=https%3A%2F%2Fexample.com%2Fa%3Fb%3D1",
                web.getLastLoadedUrl());
    }

    @Test
    public void sharedDocumentIsPostedWithItsNameTypeAndSize() throws IOException {
        Context app = start();
        SharedFiles.file = new File(app.getCacheDir(), "minutes.pdf");
        SharedFiles.type = "application/pdf";
        Files.write(SharedFiles.file.toPath(), "%PDF minutes".getBytes(StandardCharsets.US_ASCII));

        PostingWebView web = share(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.files/minutes")));

        // Files are posted to the share page. The body starts with the content field and ends with
        // the type, name and size fields, where 12 is the byte length of the 12 ASCII characters
        // written.
        assertEquals(SERVER + "/response/share/", web.postedUrl);
        assertTrue(web.postedData.startsWith("content=JVBERiBtaW51dGVz"));
        assertTrue(web.postedData.endsWith("&contentType=application/pdf&fileName=minutes.pdf&fileSize=12"));
    }

    @Test
    public void sharedImageIsTurnedToItsOrientationAndPosted() throws IOException {
        Context app = start();
        SharedFiles.file = new File(app.getCacheDir(), "photo.jpg");
        SharedFiles.type = "image/jpeg";
        // Orientation 90 on a 40 by 20 bitmap: a quarter turn swaps width and height, giving 20 by
        // 40.
        SharedFiles.orientation = 90;
        Bitmap landscape = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(SharedFiles.file)) {
            landscape.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.parse("content://com.example.files/photo");

        Bitmap turned = ShareActivity.rotateImageIfRequired(landscape, app, uri);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());

        PostingWebView web = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals(SERVER + "/response/share/", web.postedUrl);
        // The size of the JPEG output depends on the encoder, so only the fields before the size
        // are checked.
        assertTrue(web.postedData.contains("&contentType=image/jpeg&fileName=photo.jpg&fileSize="));
    }

    @Test
    public void unreadableShareClosesAndAnUndecodableImageIsPostedAsItCame() throws IOException {
        Context app = start();
        // gone.pdf is never written, so openFile fails; the activity must then finish and show the
        // toast.
        SharedFiles.file = new File(app.getCacheDir(), "gone.pdf");
        SharedFiles.type = "application/pdf";
        ShareActivity gone = Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.files/gone"))).setup().get();
        assertTrue(gone.isFinishing());
        assertEquals("The shared file could not be read.", ShadowToast.getTextOfLatestToast());

        // as a device's decoder, this one finds no picture in what is not one
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        SharedFiles.file = new File(app.getCacheDir(), "scan.png");
        SharedFiles.type = "image/png";
        Files.write(SharedFiles.file.toPath(), "not a picture".getBytes(StandardCharsets.US_ASCII));
        PostingWebView web = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.files/scan")));
        assertTrue(web.postedData.startsWith("content=bm90IGEgcGljdHVyZQ"));
        assertTrue(web.postedData.endsWith("&contentType=image/png&fileName=scan.png&fileSize=13"));
    }

    @Test
    public void filesSharedByPathOrThroughAFileProviderArePosted() throws IOException {
        Context app = start();
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shot.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File agenda = new File(photo.getParentFile(), "agenda.pdf");
        Files.write(agenda.toPath(), "%PDF agenda".getBytes(StandardCharsets.US_ASCII));
        Uri shared = FileProvider.getUriForFile(app, "com.cyratec.cyratec.provider", photo);

        assertTrue(share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)))
                .postedData.contains("&fileName=shot.jpg&fileSize="));
        assertTrue(share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared))
                .postedData.contains("&contentType=image/jpeg&fileName=shot.jpg&fileSize="));
        assertTrue(share(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(agenda)))
                .postedData.endsWith("&fileName=agenda.pdf&fileSize=11"));
    }
}
