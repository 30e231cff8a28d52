/*
 * Wraps the static FileDownloader library, keyed by URL, to start, pause, move and delete
 * downloads and to look up where a file was saved. Building an instance configures the library
 * globally, so one must be built before any other call here.
 */
package ir.cyrenex.khatm.prefs;

import android.content.Context;

import java.io.File;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloadConfiguration;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;

public class DownloadManager {


    Context context;
    public String pathDownloads= Prefs.pathDownloads;
    /**
     * Field initializers run in order, so pathDownloads is set before this temp path is derived
     * from it.
     */
    String pathTempDownload= pathDownloads + File.separator + ".Temp";


    public DownloadManager(Context context) {
        this.context = context;

        //دانلود منیجر...
        FileDownloadConfiguration.Builder builder = new FileDownloadConfiguration.Builder(context);
        // Downloads land in the hidden .Temp folder. At most 3 run at once, each retried up to 5
        // times with a 25-second connect timeout.
        builder.configFileDownloadDir(pathTempDownload);
        builder.configDownloadTaskSize(3);
        builder.configRetryDownloadTimes(5);
        builder.configDebugMode(true);
        builder.configConnectTimeout(25000);
        FileDownloadConfiguration configuration = builder.build();
        FileDownloader.init(configuration);
    }

    public void SetRegisterDownloadStatus(OnFileDownloadStatusListener mOnFileDownloadStatusListener){

        FileDownloader.registerDownloadStatusListener(mOnFileDownloadStatusListener);


    }




    public void StartDownloadByURL( String url){

        FileDownloader.start(url);
    }

    public void PauseDownloadByURL( String url){

        FileDownloader.pause(url);
    }

    public void MoveDownloadingFileTO( String url,String newPath){

        FileDownloader.move(url, newPath,null);
    }

    public  void DeleteDownloadedFile(String url){

        FileDownloader.delete( url, true,null);
    }

    public String getFilePathByURL(String url){
        DownloadFileInfo downloadFileInfo =FileDownloader.getDownloadFile( url);
        return downloadFileInfo.getFilePath();
    }

}
