package com.quatemex.baseutil.reflect;

/**
 * 替身：厂商工具库com.quatemex.baseutil无法获取，这里只提供本项目调用到的成员。
 */
public class ReflectUtil
{
    /**
     * 原样抛出异常，受检异常也无需声明
     */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> void throwException(Throwable e) throws T
    {
        throw (T) e;
    }
}
