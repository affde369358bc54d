/*
 * Gives out one lazily created account object, seeded with the uid "10000", and reads the app's
 * default SharedPreferences through the application context.
 */
package com.peltanix.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bralalin.boom.MyApplication;

public class UserAccount
{
    public static final boolean DEBUG = true;
    public static String MAIN_HOST = DEBUG ? "http://api.service.example" : "http://api.service.example";


    private static UserAccount account = null;

    private String uid = "10000";

    private UserAccount()
    {
        // Construction runs load() once, so each caller of getInstance receives an object that has
        // already been through load.
        load();
    }

    public static SharedPreferences getSharedPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
    }

    public static UserAccount getInstance()
    {
        // The first call builds the instance, and every later call returns that same object.
        if (null == account) {
            account = new UserAccount();
        }
        return account;
    }

    public void load()
    {
    }

    public void save()
    {
    }

    public void clear()
    {
    }

    public void logout(Context context) {
        this.clear();
    }
}
