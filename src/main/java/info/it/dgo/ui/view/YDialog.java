package info.it.dgo.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.it.dgo.ui.activity.WebViewActivity;
import info.it.dgo.ui.utils.ViewCompat;

/**
 * First-run consent dialog for the user agreement and the privacy policy. Agreeing stores
 * data_key = 2 in "sp_dialog" so it is not shown again; disagreeing closes the activity that
 * showed it. Back and outside touches do not close it.
 */
public class YDialog extends Dialog {

    private static final int COLOR_TEXT = 0xFF333333;
    private static final int COLOR_LINK = 0xFFFF5000;

    private Context context;
    private Activity activity;

    public YDialog(Context context, Activity activity) {
        super(context);
        this.context = context;
        this.activity = activity;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int dp_20 = ViewCompat.dip2px(context, 20);
        int dp_12 = ViewCompat.dip2px(context, 12);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp_20, dp_20, dp_20, dp_20);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(ViewCompat.dip2px(context, 10));
        root.setBackground(bg);

        TextView title = new TextView(context);
        title.setText("用户服务协议和隐私政策");
        title.setTextColor(COLOR_TEXT);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView content = new TextView(context);
        SpannableStringBuilder text = new SpannableStringBuilder("欢迎使用本应用！请您在使用前仔细阅读");
        appendLink(text, "《用户服务协议》", "1");
        text.append("和");
        appendLink(text, "《隐私政策》", "2");
        text.append("。点击“同意”即表示您已阅读并同意上述条款，开始使用我们的服务。");
        content.setText(text);
        content.setTextColor(COLOR_TEXT);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        content.setLineSpacing(0, 1.2f);
        content.setHighlightColor(Color.TRANSPARENT);
        content.setMovementMethod(LinkMovementMethod.getInstance());
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.setMargins(0, dp_12, 0, dp_20);
        root.addView(content, contentParams);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        TextView disagree = makeButton("不同意", 0xFFEEEEEE, 0xFF666666);
        TextView agree = makeButton("同意", COLOR_LINK, Color.WHITE);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        left.setMargins(0, 0, dp_12 / 2, 0);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        right.setMargins(dp_12 / 2, 0, 0, 0);
        buttons.addView(disagree, left);
        buttons.addView(agree, right);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 1 keeps Main2Activity from showing the dialog again.
                SharedPreferences sp = context.getSharedPreferences("sp_dialog", Context.MODE_PRIVATE);
                sp.edit().putInt("data_key", 2).apply();
                dismiss();
            }
        });

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            // Transparent so only the rounded card shows, 85% of the screen wide.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewCompat.getScreenWidth(context) * 85 / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Appends a tappable title that opens WebViewActivity with the given index.
     */
    private void appendLink(SpannableStringBuilder text, String label, final String index) {
        int start = text.length();
        text.append(label);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("index", index);
                context.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(COLOR_LINK);
                ds.setUnderlineText(false);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private TextView makeButton(String label, int bgColor, int textColor) {
        TextView button = new TextView(context);
        int dp_10 = ViewCompat.dip2px(context, 10);
        button.setText(label);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, dp_10, 0, dp_10);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(ViewCompat.dip2px(context, 20));
        button.setBackground(bg);
        return button;
    }
}
