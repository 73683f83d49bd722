/*
 * Shared static code value read through getKey; Debug returns a fixed string.
 */
package com.example.nativeplugin;

public class IntentParameter
{
    public static String Key;

    //StaticなプロパティKeyにアクセスするためのゲッター
    public static String getKey()
    {
        return Key;
    }

    public static String Debug()
    {
        return "Debug";
    }
}
