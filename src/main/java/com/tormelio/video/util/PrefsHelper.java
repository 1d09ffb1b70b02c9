/*
 * Wraps the app's default SharedPreferences, fetched from the application instance on every call,
 * for strings and booleans. Writes use commit, which saves synchronously and returns whether it
 * succeeded, and missing keys read as "" or false. The secure pair encrypts with DesCipher before
 * storing and decrypts on read, while an empty value is stored and returned as "" without going
 * through the cipher.
 */
package com.tormelio.video.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.tormelio.video.ApplicationD;
import com.p.library.util.DesCipher;

public class PrefsHelper {
  public static boolean putString(String key, String value) {
    SharedPreferences pers = PreferenceManager.getDefaultSharedPreferences(ApplicationD.getInstance());
    SharedPreferences.Editor editor = pers.edit();
    editor.putString(key, value);
    return editor.commit();
  }

  public static String getString(String key) {
    SharedPreferences pers = PreferenceManager.getDefaultSharedPreferences(ApplicationD.getInstance());
    return pers.getString(key, "");
  }

  public static boolean putBoolean(String key, boolean value) {
    SharedPreferences pers = PreferenceManager.getDefaultSharedPreferences(ApplicationD.getInstance());
    SharedPreferences.Editor editor = pers.edit();
    editor.putBoolean(key, value);
    return editor.commit();
  }

  public static boolean getBoolean(String key) {
    SharedPreferences pers = PreferenceManager.getDefaultSharedPreferences(ApplicationD.getInstance());
    return pers.getBoolean(key, false);
  }

  /**
   * Stores "" instead of removing the key, so getString and getSecureString both read it as empty.
   */
  public static boolean clearString(String key) {
    SharedPreferences pers = PreferenceManager.getDefaultSharedPreferences(ApplicationD.getInstance());
    SharedPreferences.Editor editor = pers.edit();
    editor.putString(key, "");
    return editor.commit();
  }

  public static String getSecureString(String key) {
    SharedPreferences pers = PreferenceManager.getDefaultSharedPreferences(ApplicationD.getInstance());
    String value = pers.getString(key, "");
    if (!TextUtils.isEmpty(value)) {
      value = DesCipher.decrypt(value);
    }
    return value;
  }

  public static void putSecureString(String key, String value) {
    if(TextUtils.isEmpty(value)){
      putString(key, "");
    }else{
      putString(key, DesCipher.encrypt(value));
    }
  }

  public static void init() {
  }

}
