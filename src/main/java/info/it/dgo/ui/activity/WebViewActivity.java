/*
 * Shows a web page under a title picked by the "index" intent extra, with a back control that
 * closes the screen. The page starts loading before the client is set, and links followed inside
 * it then load in the same view.
 */
package info.it.dgo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import info.it.dgo.R;

public class WebViewActivity extends BaseActivity {

    WebView webview_id;
    TextView tv_title;
    String title;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        final String index = getIntent().getStringExtra("index");
        tv_title = findViewById(R.id.tv_title);
        webview_id = findViewById(R.id.webview_id);
        webview_id.loadUrl("https://www.baidu.com");
        // "1" gives the user service agreement title and "2" the privacy policy title; for any
        // other value title keeps its previous value, null on first creation.
        if(index.equals("1")){
            title = "用户服务协议";

        }else if(index.equals("2")){
            title = "隐私政策";

        }
        tv_title.setText(title);
        // Loading the URL here and returning true keeps link clicks inside this WebView instead of
        // handing them to another app.
        webview_id.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String exurl) {
                view.loadUrl(exurl);
                return true;
            }
        });
        findViewById(R.id.rl_finsh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
            }
        });
    }


}
