package info.it.dgo.ui.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

/**
 * Common base of the app's screens. It is a FragmentActivity so screens can host pager
 * fragments through getSupportFragmentManager.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * This package's info, or null when the package manager does not know it.
     */
    private PackageInfo packageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The installed versionCode, 0 when it can't be read.
     */
    public int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The installed versionName, "" when it can't be read.
     */
    public String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }
}
