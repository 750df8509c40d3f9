/*
 * Sets the app configuration and names AVVSidebarActivity as the main class when the startup
 * screen is constructed.
 */
package com.ixvatro.AVVCompanion;

import com.ixvatro.common.util.AppConfig;

public class StartupScreen extends com.ixvatro.template.StartupScreen
{
    public StartupScreen()
    {
        AppConfig.init(new AVVAppConfig());

        this.setMainClass(AVVSidebarActivity.class);
    }
}
