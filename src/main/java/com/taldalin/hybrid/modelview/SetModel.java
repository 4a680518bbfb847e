/*
 * Backs the settings screen. Button commands check a server URL and download a global config file,
 * each on its own worker thread, and report back through a Handler that updates NOTICE or calls
 * into the activity. The message codes are: 0, a non-200 status with the code in obj; 1, a passed
 * check; 2, a connection or URL error; 3, a failed download; 4, a finished download. url is read
 * by both worker threads but never written in this class; onCheck calls mContext.convertUrl() just
 * before starting its thread.
 */
package com.taldalin.hybrid.modelview;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.taldalin.hybrid.activity.SetActivity;
import com.taldalin.hybrid.util.CommUtil;

import gueei.binding.Command;
import gueei.binding.observables.StringObservable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class SetModel {

    public String url="";

    public StringObservable IP = new StringObservable("");

    public StringObservable PORT = new StringObservable("");

    public StringObservable APPLICATION = new StringObservable("");

    public StringObservable NOTICE = new StringObservable("");

    private SetActivity mContext ;

    public SetModel(SetActivity context){
        mContext = context;
    }

    // 定义一个 Handler 对象
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 此处可以根据不同的消息更新UI
            if(msg.what == 0){
                NOTICE.set("连接失败，code="+msg.obj+",请检查网络连接和配置后重新检测");
            }else if(msg.what ==1){
                NOTICE.set("检测通过，请保存配置");
                //激活确定按钮
                mContext.enableControls(1,true);
            }else if(msg.what == 2){
                NOTICE.set("连接失败，请检查配置后重新检测");
            }else if(msg.what == 3){
                NOTICE.set("下载配置文件失败， ");
            }else if(msg.what == 4){
                Toast.makeText(mContext, "配置文件下载成功，准备下载/更新",
                        Toast.LENGTH_SHORT).show();
                // sync_url is saved only after globals.txt has been written and closed; jumpTo
                // then moves on.
                CommUtil.setSharedPreference(mContext, "sync_url",
                        url);
                //重新载入
                mContext.jumpTo();
            }
        }
    };


    public Command onCancel =new Command() {
        @Override
        public void Invoke(View view, Object... objects) {
            mContext.cancel();
        }
    };

    public Command onCheck =new Command() {
        @Override
        public void Invoke(View view, Object... objects) {
            //检测
            if(mContext.checkInput()){
                mContext.convertUrl();
                //检测并显示
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpClient httpClient = CommUtil.getCardServiceHttpClient();
                            HttpPost httpPost = new HttpPost(url+"/");
                            HttpResponse response = httpClient.execute(httpPost);
                            int stateCode= response.getStatusLine().getStatusCode();
                            // Any status other than 200, including redirects, is reported as code
                            // 0 with the status in obj.
                            if (stateCode != 200) {
                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = stateCode;
                                mHandler.sendMessage(msg);
                            }else{
                                Message msg = new Message();
                                msg.what = 1;
                                mHandler.sendMessage(msg);
                            }
                        } catch (MalformedURLException e) {
                            Message msg = new Message();
                            msg.what = 2;
                            mHandler.sendMessage(msg);
                        } catch (IOException e) {
                            Message msg = new Message();
                            msg.what = 2;
                            mHandler.sendMessage(msg);
                        }
                    }
                  });
                  th.start();
            }

        }
    };

    public Command onEnsure =new Command() {
        @Override
        public void Invoke(View view, Object... objects) {
            //下载新的配置文件
            //download global.txt
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    String directory = mContext.getFilesDir().toString();
                    String path = directory + "/"
                            + "globals.txt";
                    File f = new File(path);
                    if(f.exists()){
                       File dir = new File(directory);
                       dir.mkdirs();
                    }
                    try {//创建新文件
                        // Returns false when the file already exists; the FileOutputStream below
                        // then truncates and overwrites it.
                        f.createNewFile();
                        String fileurl = url + "/rs/dir/global";
                        //execute
                        HttpClient httpClient = CommUtil.getCardServiceHttpClient();
                        HttpPost httpPost = new HttpPost(fileurl);
                        HttpResponse response;
                        response = httpClient.execute(httpPost);
                        // A non-200 reply goes to the catch block like a network error, so the
                        // file is deleted and code 3 is sent.
                        if (response.getStatusLine().getStatusCode() != 200) throw new IOException();
                        // 开始写入文件了
                        OutputStream os = new FileOutputStream(f);
                        response.getEntity().writeTo(os);
                        // 写入文件完毕
                        Log.d("download and safe file:",f.getAbsolutePath());
                        os.close();
                    } catch (IOException e) {
                        // Deleting here means a failed attempt leaves no empty or partial
                        // globals.txt behind.
                        if(f.exists()){
                            f.delete();
                        }
                        Message msg = new Message();
                        msg.what = 3;
                        mHandler.sendMessage(msg);
                        return;
                    }
                    // Code 4 is sent only when the whole body was written and the stream closed
                    // without an IOException.
                    Message msg = new Message();
                    msg.what = 4;
                    mHandler.sendMessage(msg);
                }
            });
            th.start();
        }
    };
}
