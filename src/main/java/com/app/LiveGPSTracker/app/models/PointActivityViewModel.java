/*
 * Runs the point operations of a point-editing screen and publishes each outcome through LiveData.
 * The operations are resending a point, sending a point with an optional photo, fetching a point
 * and downloading a point's photo, and each is done through a TravelManager passed in by the
 * caller. taskStart is shared by every operation: it is set true before work begins and false when
 * the matching callback finishes, so an observer can show a busy state. Each kind of result has
 * its own LiveData: resendPoint carries raw int codes, sendPoint and loadPoint carry message/JSON
 * pairs, and loadImage carries the download outcome.
 */
package com.app.LiveGPSTracker.app.models;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.TravelManager;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PointActivityViewModel extends AndroidViewModel
{
    /**
     * Outcome of loadImage: error is true if the download threw, path is the bare file name (last
     * path segment) and outFile is the full destination path under DCIM.
     */
    public static class ImageLoadResult
    {
        public boolean error;
        public String path;
        public String outFile;

        public ImageLoadResult(boolean error, String path, String outFile)
        {
            this.error = error;
            this.path = path;
            this.outFile = outFile;
        }
    }

    /**
     * Receives the int[] that TravelManager.resendPoint reports, unchanged, for the observer to
     * interpret.
     */
    private MutableLiveData<int[]> resendPoint;
    private MutableLiveData<String[]> sendPoint;
    private MutableLiveData<String[]> loadPoint;
    private MutableLiveData<Boolean> taskStart;
    private MutableLiveData<ImageLoadResult> loadImage;

    public PointActivityViewModel(Application application)
    {
        super(application);
        resendPoint = new MutableLiveData<>();
        sendPoint = new MutableLiveData<>();
        loadPoint = new MutableLiveData<>();
        loadImage = new MutableLiveData<>();
        taskStart = new MutableLiveData<>();
        // Starts false so observers see an idle state before any task runs.
        taskStart.setValue(false);
    }

    public MutableLiveData<String[]> getSendPoint()
    {
        return sendPoint;
    }

    public MutableLiveData<Boolean> getTaskStart()
    {
        return taskStart;
    }

    public MutableLiveData<int[]> getResendPoint()
    {
        return resendPoint;
    }

    public MutableLiveData<String[]> getLoadPoint()
    {
        return loadPoint;
    }

    public MutableLiveData<ImageLoadResult> getLoadImage()
    {
        return loadImage;
    }

    /**
     * If any argument is null, nothing happens and taskStart is left as it was. On completion the
     * result is shown as a toast rather than published to resendPoint.
     */
    public void resendOnPositiveButtonDialog(TravelManager travelManager, TravelManager.Travel currentTravel, TravelManager.TravelPoint point)
    {
        if(travelManager != null && currentTravel != null && point != null)
        {
            taskStart.setValue(true);
            travelManager.resendPoint(currentTravel, point, new TravelManager.OnSendPointComplete()
            {
                @Override
                public void onComplete(int[] result)
                {
                    // Only result[0] is checked. With 1011 the map_loaded_notif_desc text is
                    // shown; with 500 the error string followed by ": 500" is shown.
                    if (result[0] == 1000 || result[0] == 1011 || result[0] == 1012)
                        CustomTools.ShowToast(getApplication().getApplicationContext(), getApplication().getApplicationContext().getString(R.string.map_loaded_notif_desc));
                    else
                        CustomTools.ShowToast(getApplication().getApplicationContext(), getApplication().getApplicationContext().getString(R.string.error) + ": " + result[0]);
                    taskStart.setValue(false);
                }
            });
        }
    }

    /**
     * Same resend as the dialog variant, but the raw result goes to resendPoint instead of a
     * toast. Note that the parameter order differs from resendOnPositiveButtonDialog.
     */
    public void resendPoint(TravelManager.Travel currentTravel, TravelManager.TravelPoint point, TravelManager travelManager)
    {
        if(travelManager != null && point != null && currentTravel != null)
        {
            taskStart.setValue(true);
            travelManager.resendPoint(currentTravel, point, new TravelManager.OnSendPointComplete()
            {
                @Override
                public void onComplete(int[] result)
                {
                    // taskStart is cleared before the result is published, so an observer reacting
                    // to resendPoint already sees the idle state.
                    taskStart.setValue(false);
                    resendPoint.setValue(result);
                }
            });
        }
    }

    /**
     * Shared completion callback for every sendPoint path; it publishes the {message, json} pair
     * and ends the busy state.
     */
    private TravelManager.OnUpdatePoint updatePoint = new TravelManager.OnUpdatePoint()
    {
        @Override
        public void OnUpdate(String message, String jsonString)
        {
            sendPoint.setValue(new String[]{message, jsonString});
            taskStart.setValue(false);
        }
    };

    public void sendPoint(TravelManager travelManager, TravelManager.TravelPoint point, TravelManager.Travel currentTravel, int currentTravelId)
    {
        // Milliseconds are converted to whole seconds, for example 5123 ms becomes 5.
        point.setUnixtime(System.currentTimeMillis() / 1000L);
        taskStart.setValue(true);

        if(point.getPointType() == 3 && !point.getImageFile().equals(""))
        {
            String imgFilePath = point.getImageFile();
            // Keeps only the last segment, so "a/b/c.jpg" becomes "c.jpg".
            if(imgFilePath.contains("/"))
            {
                String[] sp = imgFilePath.split("/");
                imgFilePath = sp[sp.length - 1];
            }
            final File imageFile = new File(travelManager.getTravelPath(currentTravelId) + "/ToSend/" + imgFilePath);

            // An already prepared copy in ToSend is uploaded directly, with no resizing.
            if(imageFile.exists())
                travelManager.updatePoint(currentTravel, point, "setpoint", imageFile, updatePoint);
            else
            {
                // The DCIM folder is named "unnamed" when there is no current travel.
                String tn = "unnamed";
                if(currentTravel != null)
                    tn = currentTravel.getTravelName();
                File newImgFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + tn + "/" + imgFilePath);
                // Falls back to the point's stored path, which may be absolute.
                if(!newImgFile.exists())
                    newImgFile = new File(point.getImageFile());
                if(newImgFile.exists())
                {
                    final String path = travelManager.getTravelPath(currentTravelId) + "/ToSend";
                    final File finalNewImgFile = newImgFile;
                    // Writes a resized copy (size argument 2000) into ToSend under the source
                    // file's name. All later work happens in the callback, once the resize
                    // completes.
                    TravelManager.resizeImageFile(getApplication().getApplicationContext(), finalNewImgFile, new File(
                            path + "/" + finalNewImgFile.getName()), 2000, new TravelManager.OnResizeFile()
                    {
                        @Override
                        public void OnResize()
                        {
                            // The point keeps the source image path, while the resized copy in
                            // ToSend is the file uploaded and the one the thumbnail is built from.
                            // The local record is updated before the server update is started.
                            point.setImageFile(finalNewImgFile.getAbsolutePath());
                            Bitmap bmp = TravelManager.getBitmap(path + "/" + finalNewImgFile.getName());
                            point.setThumbnail(TravelManager.bitmapToString(bmp));
                            point.setPointType(3);
                            travelManager.updateLocalPoint(point, currentTravelId);
                            travelManager.updatePoint(currentTravel, point, "setpoint", new File(path + "/" + finalNewImgFile.getName()), updatePoint);
                        }
                    });
                }
                else
                {
                    // Neither location has the file, so no callback will run. The busy flag must
                    // be cleared here, or it would stay true.
                    CustomTools.ShowToast(getApplication().getApplicationContext(), getApplication().getApplicationContext().getString(R.string.image_file_corrupted));
                    taskStart.setValue(false);
                }
            }
        }
        else
            travelManager.updatePoint(currentTravel, point, "setpoint", null, updatePoint);
    }

    /**
     * Fetches the point from the server using the "getpoint" action. For point types below 3 the
     * busy state ends when the result arrives. For types 3 and above, taskStart stays true after
     * loadPoint is published, and loadImage's completion is one path that sets it false.
     */
    public void loadPoint(TravelManager travelManager, TravelManager.Travel travel, TravelManager.TravelPoint tempPoint)
    {
        taskStart.setValue(true);
        travelManager.updatePoint(travel, tempPoint, "getpoint", null, new TravelManager.OnUpdatePoint()
        {
            @Override
            public void OnUpdate(String message, String jsonString)
            {
                if(tempPoint.getPointType() < 3)
                    taskStart.setValue(false);
                loadPoint.setValue(new String[]{message, jsonString});
            }
        });
    }

    /**
     * Downloads the URL found under the "photo" key into DCIM/<travel name>/<bare file name>.
     * getString throws JSONException when that key is absent, and that happens after taskStart has
     * already been set true.
     */
    public void loadImage(JSONObject jsonResponse, TravelManager.TravelPoint point, TravelManager.Travel travel) throws JSONException
    {
        if(jsonResponse != null && point != null && travel != null)
        {
            taskStart.setValue(true);
            final String imageUrl = jsonResponse.getString("photo");
            String imgFilePath = point.getImageFile();
            final String finalImgFilePath;
            final String outFile;
            if (imgFilePath.contains("/"))
            {
                String[] sp = imgFilePath.split("/");
                imgFilePath = sp[sp.length - 1];
            }
            String sv = "unnamed";
            final File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + (travel != null ? travel.getTravelName() : sv));
            // mkdir creates only the last directory level, so the DCIM folder itself must already
            // exist.
            if(!path.exists())
                path.mkdir();
            outFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + (travel != null ? travel.getTravelName() : sv) + "/" + imgFilePath;
            finalImgFilePath = imgFilePath;
            final File imgFile = new File(outFile);
            // An existing file is deleted so the download fully replaces it.
            if(imgFile.exists())
                imgFile.delete();
            // The network and file work runs in doInBackground off the main thread. onPostExecute
            // runs on the main thread, which is why setValue can be used there.
            new AsyncTask<Void, Void, Void>()
            {
                // Set in the background thread and read afterwards in onPostExecute.
                private boolean error = false;

                @Override
                protected Void doInBackground(Void... params)
                {
                    Logger.i("Point editor", "Downloading file: " + imageUrl, true);
                    try
                    {
                        URL url = new URL(imageUrl);
                        // create the new connection
                        URLConnection urlConnection = url.openConnection();
                        // connect to server
                        urlConnection.connect();
                        urlConnection.getContentLength();
                        // download the file into the file we created; both streams close even when it fails
                        try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                             OutputStream output = new FileOutputStream(outFile))
                        {
                            // Copies in 1 KB chunks. Only count bytes are written because the
                            // final read can return fewer than 1024.
                            byte[] data = new byte[1024];
                            int count;
                            while ((count = input.read(data)) != -1)
                            {
                                // writing data to file
                                output.write(data, 0, count);
                            }
                            // flushing output
                            output.flush();
                        }
                    }
                    catch (Exception e)
                    {
                        // Any exception, such as a malformed URL or an I/O failure, lands here. A
                        // partly written outFile may remain on disk.
                        Logger.e("Point editor", "Error loading file: " + e.getMessage(), true);
                        error = true;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    super.onPostExecute(aVoid);
                    // Published on failure as well, and the error flag tells the observer whether
                    // outFile holds a complete image.
                    loadImage.setValue(new ImageLoadResult(error, finalImgFilePath, outFile));
                    taskStart.setValue(false);
                }
            }.execute();
        }
    }
}
