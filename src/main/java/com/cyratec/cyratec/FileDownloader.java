/*
 * Copies the body at a URL into a local file over HTTP in 1 MB chunks, blocking the calling thread
 * until the copy ends. Failures are printed and never reach the caller, who sees no return value
 * or exception.
 */
package com.cyratec.cyratec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
    private static final int  MEGABYTE = 1024 * 1024;

    public static void downloadFile(String fileUrl, File file){
        try {

            URL url = new URL(fileUrl);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.connect();



            InputStream inputStream = urlConnection.getInputStream();
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            // The buffer holds 1,048,576 bytes, and each read fills at most that many.
            byte[] buffer = new byte[MEGABYTE];
            int bufferLength = 0;

            try {
                // read blocks until at least one byte arrives or returns -1 at the end of the
                // stream, so the loop copies every chunk and then stops.
                while((bufferLength = inputStream.read(buffer))>0 ){
                    fileOutputStream.write(buffer, 0, bufferLength);
                }
            } finally {
                // The finally block closes both streams and disconnects even when a write fails;
                // the exception then reaches the catches below.
                fileOutputStream.close();
                inputStream.close();
                urlConnection.disconnect();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // No file, rather than a partial one, tells the caller that the download failed
            file.delete();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            file.delete();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }
}
