package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.ixvatro.MdvCompanion.CompanionAppConfig;

/**
 * The launcher: shows the configured splash page (CompanionAppConfig.SplashScreen_URL) for a
 * moment, then starts the main activity a client names with setMainClass and closes. Without a
 * splash page it starts the main activity at once.
 */
public class StartupScreen extends Activity
{
    private static final long SPLASH_MILLIS = 2000;

    private Class<? extends Activity> mainClass;

    private Handler splashHandler;

    protected void setMainClass(Class<? extends Activity> mainClass)
    {
        this.mainClass = mainClass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String splashUrl = CompanionAppConfig.getInstance().SplashScreen_URL;
        if (splashUrl == null)
        {
            startMain();
            return;
        }
        WebView splash = new WebView(this);
        splash.loadUrl(splashUrl);
        setContentView(splash);
        splashHandler = new Handler();
        splashHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                startMain();
            }
        }, SPLASH_MILLIS);
    }

    @Override
    protected void onDestroy()
    {
        if (splashHandler != null)
        {
            splashHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void startMain()
    {
        if (!isFinishing())
        {
            startActivity(new Intent(this, mainClass));
            finish();
        }
    }
}
