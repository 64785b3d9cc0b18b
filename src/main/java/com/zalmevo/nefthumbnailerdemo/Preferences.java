package com.zalmevo.nefthumbnailerdemo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; NefThumbnailerDemo reads the stored values again when it returns.
 */
public class Preferences extends PreferenceActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
