package com.quatemex.baseutil;

import java.util.UUID;

/**
 * 替身：厂商工具库com.quatemex.baseutil无法获取，这里只提供本项目调用到的成员。
 * <p>
 * 每个线程持有自己的traceId。
 */
public class TRACEID
{
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<String>();
    
    public static String currentTraceId()
    {
        String traceId = CURRENT.get();
        return traceId == null ? newTraceId() : traceId;
    }
    
    public static String newTraceId()
    {
        String traceId = UUID.randomUUID().toString().replace("-", "");
        CURRENT.set(traceId);
        return traceId;
    }
}
