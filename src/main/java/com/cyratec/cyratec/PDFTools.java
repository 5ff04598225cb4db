/*
 * Downloads a linked document on a background thread and opens it in another app. The background
 * step asks MainActivity.GetFileInfo for the file name, downloads into a "documents" folder under
 * the app's files directory and yields the file only if it then exists. The main-thread step shows
 * a toast on failure, or starts a viewer with a content URI built from AUTHORITY and the file
 * path.
 */
package com.cyratec.cyratec;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

/**
 * Opens documents (pdf, doc) that the web page links to: fetches them into the app's storage and
 * hands them to a viewer through {@link MyProvider}.
 */
public class PDFTools {
    /**
     * Prefixed to the file's absolute path to form the content URI passed to the viewer.
     */
    static final String AUTHORITY = "com.cyratec.cyratec.documents";

    public static void showPDFUrl(final Context context, final String url) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                String name = new MainActivity.GetFileInfo().doInBackground(url);
                if (name == null) {
                    return null;
                }
                File directory = new File(context.getFilesDir(), "documents");
                directory.mkdirs();
                // Only the last path segment of the name is kept, so "a/b/report.pdf" is saved as
                // "report.pdf" in the documents folder.
                File file = new File(directory, new File(name).getName());
                FileDownloader.downloadFile(url, file);
                return file.exists() ? file : null;
            }

            @Override
            protected void onPostExecute(File file) {
                if (file == null) {
                    Toast.makeText(context, "The document could not be downloaded.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The MIME type comes from the URL's fileType query parameter, and is null when
                // that parameter is absent.
                intent.setDataAndType(Uri.parse("content://" + AUTHORITY + file.getAbsolutePath()),
                        Uri.parse(url).getQueryParameter("fileType"));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "No application can open this document.", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
