package com.allatra.helper;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Localization {

    private static JSONObject englishJSON;
    private static JSONObject langJSON;
    private static String loadedLang = "";

    public static JSONObject loadLocalizedTexts(Context context, String lang) {
        String fileName = String.format("cloudapp/staticResources/allatraTalk/strings/resources-%s.json",
                lang.equals("zh_CN") ||  lang.equals("zh_TW") || lang.equals("id_ID") || lang.equals("ms_MY") || lang.equals("th_TH")
                        || lang.equals("vi_VN") || lang.equals("ja_JP") || lang.equals("ko_KR") || lang.equals("ar_SA") ? lang : "en_US");
        BufferedReader bufferedReader;
        StringBuilder finalJsonStr = new StringBuilder();


        Log.d("Allatra", "Load localization texts from file " + fileName);

        try (InputStream is = context.getResources().getAssets().open(fileName)) {

            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String temp;

            while ((temp = bufferedReader.readLine()) != null)
                finalJsonStr.append(temp);

            String jsonStr = finalJsonStr.toString();
            int idx = jsonStr.indexOf("{");
            // Skip anything before the first opening brace.
            if (idx != 0 && idx != -1) {
                jsonStr = jsonStr.substring(idx, jsonStr.length());
            }
            return new JSONObject(jsonStr);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getLocalizedText(Context context, String key) {

        if (englishJSON == null) {
            englishJSON = loadLocalizedTexts(context, "en_US");
        }

        String lang = Utils.getUserLanguage(context);
        String result = "";
        boolean needEn = true;

        if (!lang.equals("en_US")) {

            if (!loadedLang.equals(lang) || langJSON == null) {
                langJSON = loadLocalizedTexts(context, lang);
                loadedLang = lang;
            }

            if (langJSON != null) {
                try {
                    result = langJSON.get(key).toString();
                    needEn = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (needEn && englishJSON != null) {
            try {
                result = englishJSON.get(key).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
