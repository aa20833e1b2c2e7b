/*
 * Downloads lists of URLs into folders on external storage, one file at a time, showing progress
 * in a notification and posting each result on the EventBus. onStartCommand reads the request
 * extras. For each URL a short-lived thread derives the file name and picks the target folder,
 * then enqueueDownload hands a DownloadTask to a single-thread executor. Each task streams the
 * HTTP body to disk and reports start, progress and completion through the main-thread handler,
 * which updates the notification and opens finished APK files. The activeTasks counter rises once
 * per URL and falls as each task ends; at zero the executor is shut down, and enqueueDownload
 * creates a new one on the next request.
 */
package com.telvolio.webapp.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.telvolio.webapp.ke.R;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.CacheDirUtils;
import com.telvolio.webapp.utils.FileOpenUtils;
import com.telvolio.webapp.utils.NotificationHelper;
import com.telvolio.webapp.utils.ResourceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;

import com.telvolio.webapp.config.AppConfig;

public class DownloadFileExcutorService extends Service {


    /**
     * Single-thread executor, so tasks run one after another; enqueueDownload replaces it once it
     * has been shut down.
     */
    private ExecutorService executor;
    int notificationIcon;
    /**
     * Incremented under the service lock for each enqueued task and passed to DownloadTask as its
     * taskId.
     */
    private int taskSeq;
    private NotificationHelper notificationHelper;
    /**
     * Fixed once per service instance, so every start notification reuses the same PendingIntent
     * slot, and FLAG_UPDATE_CURRENT replaces the intent it holds.
     */
    private int pendingRequestCode= (int) SystemClock.uptimeMillis();
    /**
     * Counts downloads started but not finished; onStartCommand adds one per URL and
     * DownloadTask.run subtracts one in its finally block.
     */
    AtomicInteger activeTasks=new AtomicInteger();

    public DownloadFileExcutorService() {
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Falls back to the launcher icon when the configured icon name resolves to no drawable
        // id, i.e. a value of 0 or less.
        int configuredIcon=ResourceUtils.getDrawableId(this,AppConfig.getInstance(this).iconResId);
        if (configuredIcon>0){
            notificationIcon =configuredIcon;
        }else{
            notificationIcon =R.mipmap.ic_launcher;
        }
        // taskSeq is still 0 when the helper is built.
        notificationHelper=new NotificationHelper(this,taskSeq);
        executor= Executors.newSingleThreadExecutor();

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service can receive a null intent; nothing is queued in that case.
        if (intent==null){
            return Service.START_STICKY_COMPATIBILITY;
        }
        Bundle bundle=intent.getExtras();
        // Type 1 uses path as given, or a default folder when it is empty; type 2 treats path as
        // relative to external storage; any other type does nothing. select is the index of the
        // URL whose success result carries the File.
        int type=bundle.getInt("type");
        int select=bundle.getInt("select");
        switch (type){
            case 1:
                ArrayList<String> list=bundle.getStringArrayList("urls");
                String path=bundle.getString("path");
                int position=0;
                for (String url:list){
                    // Only the URL at index select gets notifyOnFinish, e.g. select 1 with three
                    // URLs marks just the second.
                    boolean notifyOnFinish= position ==select;
                    if (TextUtils.isEmpty(path)){
                        downloadFile(url,notifyOnFinish);
                    }else{
                        downloadFileTo(url,path,notifyOnFinish);

                    }
                    // Counted on this thread right after the lookup thread starts, before the task
                    // can finish and decrement.
                    activeTasks.addAndGet(1);
                    position++;
                }
                break;
            case 2:
                ArrayList<String> list2=bundle.getStringArrayList("urls");
                path=bundle.getString("path");
                // For example, path "Docs/x" becomes "<external storage>/Docs/x", while a path
                // such as "../other" resolves outside it and the whole request is dropped.
                String newpath= Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+path;
                if (!isInside(Environment.getExternalStorageDirectory(),new File(newpath))){
                    break;
                }
                int position2=0;
                for (String url:list2){
                    downloadFileTo(url,newpath,position2 ==select);
                    activeTasks.addAndGet(1);

                    position2++;
                }
                break;
        }
        return Service.START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts the running download and discards queued ones.
        executor.shutdownNow();
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * trailing separator on the prefix keeps "/a/bc" from counting as inside "/a/b". Equal paths
     * count as inside, and a path that cannot be resolved counts as outside.
     */
    private static boolean isInside(File base,File child){
        try {
            String basePath=base.getCanonicalPath();
            String childPath=child.getCanonicalPath();
            String prefix=basePath.endsWith(File.separator)?basePath:basePath+File.separator;
            return childPath.equals(basePath)||childPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Synchronized because several lookup threads can call it at once; this keeps the taskSeq
     * increments and the executor swap from interleaving.
     */
    private synchronized void enqueueDownload(String url,String path,String fileName,boolean notifyOnFinish){
        taskSeq++;
        DownloadTask task=new DownloadTask(url,path,fileName,taskSeq,notifyOnFinish);
        // After the last task has ended and shut the executor down, a fresh one is created so
        // later requests still run.
        if (executor.isShutdown()){
            executor=Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }

    private void downloadFileTo(String url,String path,boolean notifyOnFinish){
        // The name lookup runs off the main thread; a URL that yields an empty file name is
        // skipped without creating a task.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName= AppUtils.getFileName(url);
                if (TextUtils.isEmpty(fileName)){
                    return;
                }
                enqueueDownload(url,path,fileName,notifyOnFinish);
            }
        }).start();
    }

    private void downloadFile(String url,boolean notifyOnFinish){

        new Thread(new Runnable() {
            @Override
            public void run() {
                String fileName= AppUtils.getFileName(url);
                if (TextUtils.isEmpty(fileName)){
                    return;
                }
                // The default folder is named after the package under external storage. APK files
                // go to the cache download directory instead, and the completion handler later
                // opens them.
                String path= Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator+getPackageName();
                if (AppUtils.isApkFile(fileName)){
                    path= CacheDirUtils.getDownloadDir().getAbsolutePath();
                }
                enqueueDownload(url,path,fileName,notifyOnFinish);
            }
        }).start();

    }


    /**
     * Posts a js_download event with arg 1 on success or 0 on failure. The object is the path
     * relative to "/storage/emulated/0/" when it contains that prefix, e.g.
     * "/storage/emulated/0/Download/a.pdf" becomes "Download/a.pdf"; otherwise it is the path
     * itself, or "" when null. The File is attached as map data only when notifyOnFinish is set
     * and a file exists.
     */
    private void sendDownloadResult(int result,String path,boolean notifyOnFinish,File file){
        EventBusMessage msg=new EventBusMessage();
        msg.event="js_download";
       // 0 失败 1 表示 成功
        msg.arg=result;
        if (!TextUtils.isEmpty(path)){
            path=path.contains("/storage/emulated/0/")?path.split("/storage/emulated/0/")[1]:path;
        }else{
            path="";
        }
        if (notifyOnFinish&&file!=null){
            Map map=new HashMap<>();
            map.put("file",file);
            msg.setMapData(map);
        }
        msg.setObject(path);
        EventBus.getDefault().post(msg);

    }



    /**
     * Downloads one URL into saveDir/fileName on the executor thread and reports through the
     * handler and sendDownloadResult.
     */
    class DownloadTask implements Runnable{
        String url;
        String saveDir;
        String fileName;
        int taskId;
        boolean notifyOnFinish;

        public DownloadTask(String url, String saveDir, String fileName,int taskId,boolean notifyOnFinish) {
            this.url = url;
            this.saveDir = saveDir;
            this.fileName = fileName;
            this.taskId=taskId;
            this.notifyOnFinish=notifyOnFinish;
        }

        @Override
        public void run() {
            HttpURLConnection httpURLConnection=null;
            InputStream inputStream=null;
            FileOutputStream fileOutputStream=null;
            // Stays null unless the body was fully written, so failure results carry an empty
            // path.
            String path=null;
            try {
                URL httpUrl=new URL(url);
                httpURLConnection= (HttpURLConnection) httpUrl.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // Waits up to 10 s to connect and 5 s between reads; a timeout surfaces as an
                // IOException.
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(5000);
                int responseCode=httpURLConnection.getResponseCode();
                if(responseCode==HttpURLConnection.HTTP_OK) {
                    inputStream=httpURLConnection.getInputStream();
                    //如果文件存都不存在，先创建文件夹
                    byte buffer[]=new byte[1024*10];
                    int len;
                    int current=0,bytesRead=0,progress=0;
                    int contentLength=httpURLConnection.getContentLength();
                    File targetDir=new File(saveDir);
                    if(!targetDir.exists()) {
                        targetDir.mkdirs();
                    }
                    File targetFile=new File(targetDir,fileName);
                    // Rejects names such as "../x" that would resolve outside the target folder.
                    if (!isInside(targetDir,targetFile)){
                        throw new IOException("Invalid file name: "+fileName);
                    }
                    fileOutputStream=new FileOutputStream(targetFile);
                    Message down=handler.obtainMessage();
                    down.arg1=0;
                    // Start message: obj is "name,folder", which the handler splits at the last
                    // comma.
                    down.obj="正在下载-"+fileName+","+targetDir;
                    handler.sendMessage(down);

                    while((len=inputStream.read(buffer))!=-1) {
                        fileOutputStream.write(buffer,0,len);
                        bytesRead+=len;
                        // Percent of contentLength read so far, e.g. 51200 of 204800 bytes gives
                        // 25. A message is sent only when the value rises or reaches 100, so a 10
                        // KB buffer on a large file does not flood the handler.
                        current=(int) (((float)bytesRead/(float)contentLength)*100);
                        //如果下载进度跟新
                        if(current>progress||current==100) {
                            progress=current;
                            Message msg=handler.obtainMessage(0,1,progress);
                            handler.sendMessage(msg);
                        }
                    }
                    fileOutputStream.flush();
                    path=targetFile.getAbsolutePath();

                    Message message=handler.obtainMessage();
                    message.arg1=2;
                    message.obj=path;
                    try {
                        // The completion message is sent at least 400 ms after the last progress
                        // message was queued.
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendMessage(message);
                    sendDownloadResult(1,path,notifyOnFinish,targetFile);


                }else{
                    sendDownloadResult(0,path,false,null);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                sendDownloadResult(0,path,false,null);

            } catch (IOException e) {
                e.printStackTrace();
                // Drops queued messages with what 0, which includes pending start and progress
                // messages. The message sent next sets arg2 and leaves arg1 at 0, so the handler
                // shows the start toast and returns at the empty-info check.
                handler.removeMessages(0);
                Message message=handler.obtainMessage();
                message.arg2=2;
                handler.sendMessage(message);
                sendDownloadResult(0,path,false,null);

            }finally {
                try {
                    if (fileOutputStream!=null){
                        fileOutputStream.close();
                    }
                    if (inputStream!=null){
                        inputStream.close();
                    }
                    if (httpURLConnection!=null){
                        httpURLConnection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Counts this task as done whether it succeeded or not; shutdown still lets tasks
                // that are already queued run.
                activeTasks.addAndGet(-1);
                if (activeTasks.get()<=0){
                    executor.shutdown();
                }
            }
        }
    }

    /**
     * Created while the service is constructed on the main thread, so Toasts and notification
     * updates run there. arg1 picks the stage: 0 is start, 1 is progress with the percent in arg2,
     * and 2 is finished with the path in obj.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1){
                case  0:
                    //开始下载
                    Toast.makeText(DownloadFileExcutorService.this, "开始下载，请在通知栏查看进度", Toast.LENGTH_LONG).show();
                    int progress=msg.arg2;
                    String info= (String) msg.obj;
                    if (TextUtils.isEmpty(info)){
                        return;
                    }
                    // Splits at the last comma only, e.g. "a,b.pdf,/sdcard/x" gives "a,b.pdf" and
                    // "/sdcard/x".
                    String parts[]=info.split(",(?=[^,]*$)");
                    String name=parts[0];
                    // Names over 40 characters keep their first 30 characters plus "....." and the
                    // extension, e.g. a 50-character name ending in ".mp4" becomes 30 characters,
                    // ".....", ".mp4".
                    if (name.length()>40){
                        String start=name.substring(0,30);
                        String suffix=name.lastIndexOf(".")<0?"":name.substring(name.lastIndexOf("."));

                        name=start+"....."+suffix;
                    }
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);//使用系统文件管理器
                    // Tapping the notification opens the system picker pointed at the download
                    // folder.
                    intent.setDataAndType(Uri.parse(parts[1]), "*/*");//设置数据来源
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    PendingIntent pendingIntent=  PendingIntent.getActivity(getApplicationContext(),pendingRequestCode,intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationHelper.show(pendingIntent,notificationIcon,"您有一条新通知",name,"正在下载中",false,false,false, progress);
                    break;
                case 1:
                    //下载中
                    int pg=msg.arg2;
                    notificationHelper.update( 100,pg, false);
                    break;
                case 2:
                    //完成
                    notificationHelper.showFinished("下载完成");
                    // Completed APK files are opened right away.
                    if (AppUtils.isApkFile((String) msg.obj)){
                        FileOpenUtils.openFile( DownloadFileExcutorService.this, (String) msg.obj);

                    }
                default:
                    break;

            }
        }
    };

}
