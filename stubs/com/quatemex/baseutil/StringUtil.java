package com.quatemex.baseutil;

/**
 * 替身：厂商工具库com.quatemex.baseutil无法获取，这里只提供本项目调用到的成员。
 */
public class StringUtil
{
    public static boolean isNotBlank(String value)
    {
        return value != null && value.trim().length() > 0;
    }
}
