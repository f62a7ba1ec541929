package com.allatra.libqoocotalk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.allatra.libsocial.LibSocialCore;

/**
 * The activity WeChat opens with its answer to a login or share request; the WeChat SDK finds it
 * by the name {@code <package>.wxapi.WXEntryActivity}. It hands the intent to WeChatApi, whose
 * onResp reports to JavaScript, and closes at once.
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LibSocialCore.getWeChatApi().handleIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        LibSocialCore.getWeChatApi().handleIntent(intent);
        finish();
    }
}
