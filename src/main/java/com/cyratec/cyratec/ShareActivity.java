/*
 * Takes content that another app shares into this activity and shows a server page about it in the
 * WebView. onCreate starts the loading animations, installs a two-finger swipe-to-reload listener
 * and picks a handler by MIME type. Text is percent-encoded into a GET query. Images and
 * application files are read whole into memory, Base64- and percent-encoded, and left in the
 * content* fields. loadWebView then either POSTs those fields as a form body or loads the URL
 * plainly, and myWebClient hides the loading views once a page finishes. Every target URL starts
 * with the "default_server" preference, and onPause finishes the activity.
 */
package com.cyratec.cyratec;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ShareActivity extends AppCompatActivity {
    /**
     * Every log line from this activity, its touch listener and its web client is written under
     * the tag "MainActivity".
     */
    private static final String TAG = "MainActivity";
    WebView view;
    /**
     * The four content* fields are filled by handleSendImage or handleSendDoc and read by
     * loadWebView; a non-null contentPostVar is what makes loadWebView POST instead of GET.
     */
    String contentFileName;
    String contentPostVar;
    String contentFileSize;
    String contentTypeVar;
    private String shareImagePath;
    private static final String UPLOAD_URL ="https://www.appvendor.example";
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageForAndroid5;
    private static final int FILECHOOSER_RESULTCODE = 1;
    private static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
    private String notificationURL;
    private boolean showFileChooser;
    private boolean showCamera;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    SwipeRefreshLayout mySwipeRefreshLayout;
    AlertDialog.Builder alertDialog;
    ArrayList<String> myList;
    ArrayList<String> allPermissions = new ArrayList<>();
    ArrayList<String> fileAccessPermission = new ArrayList<>();
    PermissionUtils permissionUtils;
    private String mCurrentPhotoPath;
    private static CharSequence[] items = {"Select File", "Take a Picture"};
    View bv;
    ImageView progressView;
    String imageExifData;



    /**
     * Read once when the activity object is built, before onCreate, and appended as text to the
     * WebView user agent in loadWebView; a token issued later is not seen by this instance.
     */
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();

    /**
     * Returns the string under key in the app's default SharedPreferences, or null when nothing is
     * stored; onCreate and handleSendText call setDefaultValues first so the pref_general defaults
     * are present.
     */
    public static String getDefaults(String key, Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key,null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
        mainLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        view = findViewById(R.id.webView);
        view.setBackgroundColor(Color.TRANSPARENT);
        progressView = findViewById(R.id.imageView);
        // This loop has no repeat limit; it runs until onPageFinished clears the animation and
        // hides the view.
        Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_down);
        a.setRepeatMode(Animation.RESTART);
        a.setRepeatCount(Animation.INFINITE);
        progressView.startAnimation(a);
        progressView.setVisibility(View.VISIBLE);
        bv = findViewById(R.id.bottomView);
        // Stays visible until onPageFinished hides it.
        AVLoadingIndicatorView avi = findViewById(R.id.avi);
        avi.smoothToShow();

        // The bottom view consumes every touch because onTouch returns true, but it first hands
        // each event to the WebView, so the page still gets taps while this listener watches for a
        // two-finger vertical drag.
        bv.setOnTouchListener(new View.OnTouchListener() {
            // Distance in pixels, as returned by getY, that the first finger must travel between
            // the second finger landing and lifting; for example startY 100 and stopY 400 differ
            // by 300, which exceeds 250 and counts as a swipe down.
            private static final int TRESHOLD = 250;
            private int mode = 0;

            private static final int NONE = 0;
            private static final int SWIPE = 1;
            private float stopY;
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                view.onTouchEvent(e);

                // Masking removes the pointer index bits, so ACTION_POINTER_DOWN and
                // ACTION_POINTER_UP match no matter which extra finger moved.
                switch (e.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_POINTER_DOWN:
                        Log.v(TAG, "MainActivity ##### two fingers down #####");
                        mode = SWIPE;
                        // Only pointer 0 is tracked: its Y when a further finger lands is the
                        // start, and ACTION_MOVE updates stopY only while mode is SWIPE.
                        startY = e.getY(0);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        // swipe down?
                        if (Math.abs(startY - stopY) > TRESHOLD) {
                            // A larger start Y means the finger moved up the screen, which does
                            // nothing; only a downward swipe reloads.
                            if (startY > stopY) {
                                // swipe up
                            } else {
                                Log.v(TAG, "MainActivity ##### SWIPE DOWN #####");
                                Log.v(TAG, "MainActivity ### +++ ON REFRESH! ++++");
                                Animation a = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_down);
                                a.setRepeatMode(Animation.RESTART);
                                // A repeat count of 4 plays the animation five times at most, and
                                // onPageFinished can cut it short.
                                a.setRepeatCount(4);
                                progressView.startAnimation(a);
                                progressView.setVisibility(View.VISIBLE);
                                // loadUrl fetches the current address with a plain GET, so form
                                // fields that a page received through postUrl are not sent again
                                // on this reload.
                                view.loadUrl(view.getUrl());
                            }
                            Log.v(TAG, "MainActivity ##### RELEASED SECOND FINGER #####");
                        }

                        mode = NONE;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mode == SWIPE) {
                            stopY = e.getY(0);
                        }
                        break;
                }
                return true;
            }

        });


        Log.v(TAG, "MainActivity ##### onCreate Fired #####");
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        Log.v(TAG, "MainActivity ####### RECEIVED ACTION: " + action + " ########");

        // With readAgain false, the pref_general defaults are written only if they have never been
        // applied, so values already saved are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        // Only ACTION_SEND reaches a handler: exact text/plain goes to handleSendText, any image/
        // subtype to handleSendImage and any application/ subtype to handleSendDoc; other types
        // load nothing.
        if (action != null && action.equals(Intent.ACTION_SEND)){
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    handleSendText(intent); // Handle text being sent
                } else if (type.startsWith("image/")) {
                    handleSendImage(intent); // Handle single image being sent
                } else if (type.startsWith("application/")) {
                    handleSendDoc(intent);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    // Multiple images are not handled
                }
            }
        }

    }
    /**
     * Builds a GET URL on the default server with shareType text/link and the subject and text as
     * form-encoded query values; a missing subject is sent as an empty value, and without
     * EXTRA_TEXT no page is loaded.
     */
    void handleSendText(Intent intent) {
        String sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String encodeSubject ="";
        String encodeText = "";
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        try {
            if (sharedSubject != null) {
                // URLEncoder uses form encoding, so spaces become '+' and reserved characters are
                // escaped: "a b&c" becomes "a+b%26c".
                encodeSubject = URLEncoder.encode(sharedSubject, "UTF-8") ;
            }
            if (sharedText != null) {
                encodeText = URLEncoder.encode(sharedText, "UTF-8") ;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        String defaultServer = getDefaults("default_server",getApplicationContext());
        Log.d(TAG, "##### EXTRA TEXT: "+sharedText+" #####");
        if (sharedText != null) {
            String url = defaultServer+"/response/share/?shareType=text/link&shareSubject="+encodeSubject+"&shareText="+encodeText;
            loadWebView(url);
        }
    }
    void handleSendDoc(Intent intent){
        Uri documentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String mFilePath = documentUri.toString();
        InputStream documentStream = null;
        byte[] fileUploadByte = null;
        File myFile = new File(mFilePath);
        String displayName = null;

        if (mFilePath.startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(documentUri, null, null, null, null);
                // An empty cursor leaves displayName null, as does any scheme other than content
                // and file.
                if (cursor != null && cursor.moveToFirst()) {
                    // Note it's called "Display Name".  This is
                    // provider-specific, and might not necessarily be the file name.
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (mFilePath.startsWith("file://")) {
            displayName = myFile.getName();
        }
        contentFileName = displayName;

        Log.d(TAG, "##### DISPLAY NAME: "+displayName+" #####");

        ContentResolver cr = getApplicationContext().getContentResolver();
        contentTypeVar = cr.getType(documentUri);
        Log.d(TAG, "##### DOCUMENT URI: "+documentUri+" #####");

        try {
            // openInputStream reports a missing or unreadable target as an IOException
            // (FileNotFoundException), which ends the share here.
            documentStream = getContentResolver().openInputStream(documentUri);
        } catch (IOException e) {
            Log.d(TAG, "##### OPEN STREAM ERROR: "+e+" #####");
            e.printStackTrace();
            Toast.makeText(this, "The shared file could not be read.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        try {
            // getBytes holds the whole file in memory, and Base64 with DEFAULT then needs about
            // four characters per three bytes plus a line break every 76 characters; a 3000-byte
            // file gives 4000 characters over 53 lines.
            fileUploadByte = getBytes(documentStream);
            documentStream.close();
        } catch (IOException e) {
            Log.d(TAG, "##### GETTING BYTES ERROR: "+e+" #####");
            e.printStackTrace();
            Toast.makeText(this, "The shared file could not be read.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Log.d(TAG, "##### DOCUMENT URI: "+documentUri+" #####");
        Context context = getApplicationContext();
        String realPath = getRealPathFromUri(documentUri);
        Log.d(TAG, "##### URI STRING: "+realPath+" #####");
        String documentEncode= Base64.encodeToString(fileUploadByte, Base64.DEFAULT);
        Log.d(TAG, "##### FILE URI: ["+documentUri+"] #####");
        Log.d(TAG, "##### Encoded FILE: ["+documentEncode+"] #####");
        Log.d(TAG, "##### Byte [] Size: ["+fileUploadByte.length+"] #####");
        Log.d(TAG, "##### Byte [] Encode Size: ["+documentEncode.length()+"] #####");
        // Uri.encode percent-escapes the Base64 characters that would break a form body, such as
        // '+', '/', '=' and the line breaks: "ab+/=\n" becomes "ab%2B%2F%3D%0A".
        contentPostVar = Uri.encode(documentEncode);
        // fileSize is the raw byte count before any encoding, e.g. 3000 for the file above.
        contentFileSize = Integer.toString(fileUploadByte.length);
        String defaultServer = getDefaults("default_server",context);
        loadWebView(defaultServer+"/response/share/");
    }
    /**
     * Works like handleSendDoc but first tries to set the image upright: if the bytes decode to a
     * Bitmap, it is rotated as the provider or EXIF orientation asks and re-encoded as JPEG at
     * quality 90, even when no rotation was needed.
     */
    void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String mFilePath = imageUri.toString();
        InputStream imagesStream = null;
        byte[] fileUploadByte = null;
        File myFile = new File(mFilePath);
        String displayName = null;

        if (mFilePath.startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(imageUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Note it's called "Display Name".  This is
                    // provider-specific, and might not necessarily be the file name.
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (mFilePath.startsWith("file://")) {
            displayName = myFile.getName();
        }
        contentFileName = displayName;

        Log.d(TAG, "##### DISPLAY NAME: "+displayName+" #####");

        ContentResolver cr = getApplicationContext().getContentResolver();
        contentTypeVar = cr.getType(imageUri);
        Log.d(TAG, "##### IMAGE URI: "+imageUri+" #####");

        try {
            imagesStream = getContentResolver().openInputStream(imageUri);
        } catch (IOException e) {
            Log.d(TAG, "##### OPEN STREAM ERROR: "+e+" #####");
            e.printStackTrace();
            Toast.makeText(this, "The shared file could not be read.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        try {
            fileUploadByte = getBytes(imagesStream);
            imagesStream.close();
        } catch (IOException e) {
            Log.d(TAG, "##### GETTING BYTES ERROR: "+e+" #####");
            e.printStackTrace();
            Toast.makeText(this, "The shared file could not be read.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Log.d(TAG, "##### IMAGE URI: "+imageUri+" #####");

        Context context = getApplicationContext();
        String realPath = getRealPathFromUri(imageUri);
        Log.d(TAG, "##### URI STRING: "+realPath+" #####");
        ///try and orient the image
        Bitmap imageBitmap = BitmapFactory.decodeByteArray(fileUploadByte, 0, fileUploadByte.length);
        // An image that the decoder cannot read is posted as it came
        if (imageBitmap != null) {
            try {
                // Once this runs, the posted bytes are JPEG whatever the source format, while
                // contentTypeVar still holds the type the resolver reported.
                Bitmap rotatePhoto = rotateImageIfRequired(imageBitmap,context,imageUri);
                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                rotatePhoto.compress(Bitmap.CompressFormat.JPEG,90,outstr);
                fileUploadByte = outstr.toByteArray();

            }catch (IOException e){
                // On an IOException fileUploadByte is not replaced, so the original bytes are
                // posted unrotated.
                Log.d(TAG, "##### FAILED TO ROTATE IMAGE: "+e+" #####");

            }
        }

        String Encoded= Base64.encodeToString(fileUploadByte, Base64.DEFAULT);
        Log.d(TAG, "##### Image URI: ["+imageUri+"] #####");
        Log.d(TAG, "##### Encoded Image: ["+Encoded+"] #####");
        Log.d(TAG, "##### Byte [] Size: ["+fileUploadByte.length+"] #####");
        Log.d(TAG, "##### Byte [] Encode Size: ["+Encoded.length()+"] #####");
        contentPostVar = Uri.encode(Encoded);
        // After re-encoding, this counts the JPEG bytes, not the original file's size.
        contentFileSize = Integer.toString(fileUploadByte.length);
        String defaultServer = getDefaults("default_server",context);
        loadWebView(defaultServer+"/response/share/");
    }


    /**
     * For content URIs the MediaStore ORIENTATION column already holds degrees and is passed
     * straight to rotateImage, so 0 still yields a new, unrotated copy; a cursor with no row or no
     * column returns img. For other schemes the EXIF orientation tag is read from the URI path,
     * and only the three rotate codes map to 90, 180 or 270 degrees; flips, transposes and the
     * normal case return img unchanged.
     */
    public static Bitmap rotateImageIfRequired(Bitmap img, Context context, Uri selectedImage) throws IOException {

        if (selectedImage.getScheme().equals("content")) {
            Log.d(TAG, "### ROTATE IMAGE EQUALS CONTENT");
            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            Cursor cur = context.getContentResolver().query(selectedImage, orientationColumn, null, null, null);
            if (cur != null && cur.getColumnCount() > 0 && cur.moveToFirst()) {
                int orientation = cur.getInt(0);
                Log.d(TAG, "### ROTATION: " +orientation);
                cur.close();
                return rotateImage(img, orientation);

            }
            if (cur != null) {
                cur.close();
            }
            return img;
        } else {
            ExifInterface ei = new ExifInterface(selectedImage.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Log.d(TAG, "### orientation: "+orientation);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(img, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(img, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(img, 270);
                default:
                    return img;
            }
        }
    }

    /**
     * Rotates about the origin and lets createBitmap shift the result into view, so 90 or 270
     * degrees swap the dimensions, e.g. 400x300 becomes 300x400; filtering smooths angles that are
     * not multiples of 90.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        return rotatedImg;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; an empty stream gives a
     * zero-length array. The stream is left open, so callers close it.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Looks up the MediaStore DATA column for the URI; loadInBackground is called directly, so the
     * query runs on the calling thread. The result is null when there is no cursor, the column is
     * absent or the cursor has no row.
     */
    private String getRealPathFromUri(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String result = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return result;
    }

    /**
     * Same transform as rotateImage, taking a float angle.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Opens the URI read-only, decodes a Bitmap straight from its file descriptor and then closes
     * the descriptor; the decoder returns null when the data is not an image it can read.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    public class myWebClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.v(TAG, "MainActivity #######################################");
            Log.v(TAG, "MainActivity # STARTED loading");
            Log.v(TAG, "MainActivity # URL: "+url);
            Log.v(TAG, "MainActivity #######################################");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressView.clearAnimation();
            progressView.setVisibility(View.GONE);
            bv.setBackgroundColor(Color.TRANSPARENT);
            AVLoadingIndicatorView avi = findViewById(R.id.avi);
            avi.smoothToHide();
            Log.v(TAG, "MainActivity #######################################");
            Log.v(TAG, "MainActivity # Finished loading");
            Log.v(TAG, "MainActivity # URL: "+url);
            Log.v(TAG, "MainActivity #######################################");
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String weburl){
            if (weburl != null && weburl.startsWith("myscheme://")) {
                view.loadUrl(weburl.replace("myscheme://",
                        "content://"));
                return true;
            }
            return false;
        }
    }
    /**
     * Reconfigures the WebView on each call, then sends the request: if a shared file was encoded,
     * the content* fields go as a form POST body, otherwise the URL is fetched with GET. File and
     * content access are on, while file URLs may not reach other files or origins.
     */
    void loadWebView(String url){
        Log.v(TAG, "MainActivity ### +++ LOADING URL:" + url+" ++++");
        view.setWebViewClient(new myWebClient());
        Log.v(TAG, "MainActivity ##### LOAD URL="+url+"#####");
        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        // The token is joined as text, so a null token appears as "null" in the user agent.
        String userAgent = webSettings.getUserAgentString()+" AppVendor (Android; "+refreshedToken+")";
        webSettings.setUserAgentString(userAgent);
        view.setWebChromeClient(new WebChromeClient() {});

        if (contentPostVar != null) {
            // contentTypeVar and contentFileSize are appended without encoding, while fileName
            // goes through Uri.encode, e.g.
            // content=...&contentType=image/jpeg&fileName=my%20pic.jpg&fileSize=2048.
            String postVar = "content="+contentPostVar+"&contentType="+contentTypeVar+"&fileName="+Uri.encode(contentFileName)+"&fileSize="+contentFileSize;
            Log.d(TAG, "##### POSTING URL #####");
            view.postUrl(url,postVar.getBytes());
        }else {
            view.loadUrl(url);
        }
    }

    /**
     * Copies the whole source through FileChannel.transferTo and closes both channels in the
     * finally block, including when opening the destination fails.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; the activity closes only when there is no page to
        // return to.
        if (view.canGoBack()) {
            view.goBack();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means nothing from this share survives leaving the screen.
        finish();
    }

}
