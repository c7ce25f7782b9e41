/*
 * Splash screen that plays a bundled video behind a skip countdown button and then opens
 * Main2Activity. With network, it checks permissions and runs a background rol() call, retrying up
 * to three times in total. On success a one-second timer starts, and after ten ticks goNext either
 * asks UpdateManager to promote an update once or opens the main screen. UpdateManager runs on its
 * own thread, started in onCreate. Without network the activity shows a toast and goes straight to
 * the main screen.
 */
package info.it.dgo.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import info.it.dgo.App;
import info.it.dgo.R;
import info.it.dgo.ui.utils.NetWorkUtils;
import info.it.dgo.ui.utils.ToastUtils;
import info.it.dgo.ui.view.CountDownProgressView;
import info.it.dgo.ui.view.FullScreenVideoView;
import info.it.dgo.utils.AppUtils;
import info.it.dgo.utils.Consts;
import info.it.dgo.utils.Logger;
import info.it.dgo.utils.UpdateManager;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity {

    CountDownProgressView btn_go;
    private final String TAG = WelcomeActivity.class.getSimpleName();
    private UpdateManager updateManager;
    private int time_count = 0;


    /**
     * Runs on the Timer thread each second, so goNext is reached off the UI thread. The tenth
     * tick, or the first tick after the skip button sets the count to 10, cancels the task and
     * calls goNext.
     */
    private TimerTask countDownTask = new TimerTask() {
        @Override
        public void run() {
            time_count++;
            if (time_count >= 10) {
                countDownTask.cancel();
                goNext();
            }
        }
    };


    private boolean waited = false;
    /**
     * Lets promote run at most once per activity; once it has run, a later goNext opens the main
     * screen instead.
     */
    private boolean promoted = false;

    private void goNext() {
        waited = true;
        if (!NetWorkUtils.isNetworkConnected(this)) {
            // Without network the update check is skipped and the main screen opens with the task
            // cleared.
            Intent intent = new Intent(WelcomeActivity.this, Main2Activity.class); intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(intent); finish();
        } else {
            // updateManager is created in onCreate only on the branch where the network was
            // connected.
            if (updateManager.isReady() && !promoted) {
                promoted = true;
                updateManager.promote(this);
            } else {
                Intent intent = new Intent(WelcomeActivity.this, Main2Activity.class); intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(intent); finish();
                Log.d(TAG, "goNext: ");
            }
        }
    }

    FullScreenVideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        btn_go = findViewById(R.id.btn_go);
        videoView = findViewById(R.id.video_id);
        btn_go.start();
        btn_go.setText("跳过");
        // 1 * 10 * 1000 = 10000 ms, the same span as ten one-second ticks of countDownTask.
        btn_go.setTimeMillis(1 * 10 * 1000);
        btn_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next timer tick, at most a second later, sees 10 and ends the countdown. No
                // timer runs until rol succeeds, so before that a tap has no visible effect.
                time_count = 10;
            }
        });
        // Builds an android.resource URI from the package name and the raw video's resource id.
        Uri uri = Uri.parse("android.resource://info.it.dgo/" + R.raw.w2);// 设置视频文件地址
        videoView.setVideoURI(uri);
        videoView.start();           //开始播放视频
        /* 处理权限申请 */
        if (AppUtils.hasPermissions(this, App.PERMISSIONS_REQUIRED)) {
            if (NetWorkUtils.isNetworkConnected(this)) {
                init();
            }
            Logger.logD("has permission");
        } else {
            Logger.logD("go request permissions");
            // Request code 1 is the one onRequestPermissionsResult checks; init then starts from
            // there once permissions are granted.
            ActivityCompat.requestPermissions(this, App.PERMISSIONS_REQUIRED, 1);
        }
        // This network check is separate from the permission outcome, so with no network the
        // activity leaves even while a permission request is still showing.
        if (!NetWorkUtils.isNetworkConnected(this)) {
            ToastUtils.getInstance(WelcomeActivity.this).showToastSystem("暂无网络，请连接网络");
            Intent intent = new Intent(WelcomeActivity.this, Main2Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // UpdateManager is a Runnable run on its own thread; goNext later asks it whether it
            // is ready.
            updateManager = new UpdateManager();
            Thread updateThread = new Thread(updateManager);
            updateThread.start();
            if (AppUtils.isWifiProxy(getApplicationContext())) {
                Toast.makeText(getApplicationContext(), "检测到您正在使用代理上网，请关闭代理，否则会导致APP功能异常！", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        updateManager.onResumeAfterManageUnknownAppSources();
        super.onResume();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.logD("permission result");
        // If any required permission is still missing, the activity simply finishes.
        if (requestCode == 1) {
            if (AppUtils.hasPermissions(this, App.PERMISSIONS_REQUIRED)) {
                Logger.logD("permission granted");
                init();
            } else {
                Logger.logD("permission not granted");
                finish();
            }
        }
    }

    int index = 0;

    /**
     * index counts attempts, and each attempt runs on a new thread. A failed rol removes the
     * cached user info and tries again: attempts 1 and 2 retry, and attempt 3 shows the error
     * toast on the UI thread and finishes.
     */
    private void init() {
        index++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.logD("init");
                if (App.getInst().newNetClient().rol()) {
                    Logger.logD("rol success");
                    init2();
                } else if (index < 3) {
                    App.getInst();
                    App.ap.remove(Consts.AP_USER_INFO);
                    init();
                } else {
                    WelcomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "服务器连接出错！清除缓存重试。", Toast.LENGTH_LONG).show();
                            WelcomeActivity.this.finish();
                        }
                    });
                }
            }
        }).start();
    }

    private Timer timer;

    /**
     * Called from init's background thread; the first tick comes after 1000 ms, then one every
     * 1000 ms.
     */
    private void init2() {
        timer = new Timer();
        timer.scheduleAtFixedRate(countDownTask, 1000, 1000);//1秒后开始计时，每一秒回调一次
    }

    @Override
    protected void onDestroy() {
        // A countdown still running would open the main screen after the user has left.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }


}
