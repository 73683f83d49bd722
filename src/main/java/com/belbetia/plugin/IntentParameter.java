/*
 * Keeps one shared static string that SchemeActivity writes and getKey returns.
 */
package com.belbetia.plugin;

public class IntentParameter
{
    public static String Key;

    //StaticなプロパティKeyにアクセスするためのゲッター
    public static String getKey()
    {
        return Key;
    }
}
