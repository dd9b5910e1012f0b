package com.cynedor.systemrepairpro;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

/**
 * Holds the gate that both screens pass before they set up their list.
 */
public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Returns true only when the context runs under this app's own package, so a renamed copy
     * fails.
     */
    public static boolean secureApp(Context context) {
        return "com.cynedor.systemrepairpro".equals(context.getPackageName());
    }
}
