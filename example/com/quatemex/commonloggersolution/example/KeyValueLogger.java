/*
 * Keeps a string-to-string map as an append-only log of records. put frames one key/value pair per
 * record, and archive replays the records left in the read buffer onto the map from the last legal
 * snapshot. Snapshot content is the entry count followed by the same length-prefixed pairs:
 * buildSnapshotContentFromArchive writes it and doReadSnapshotBuffer parses it back.
 */
package com.quatemex.commonloggersolution.example;

import com.quatemex.commonloggersolution.ByteCache;
import com.quatemex.commonloggersolution.CommonFileLoggerImpl;
import com.quatemex.commonloggersolution.CycleBuffer;
import com.quatemex.commonloggersolution.Snapshot;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * 使用示例：以日志文件保存的键值表。每条记录依次为键的长度、键、值的长度、值。
 * <p>
 * 运行：KeyValueLogger 文件夹 key=value ...，记录每一项后进行快照并打印结果。
 */
public class KeyValueLogger extends CommonFileLoggerImpl<Map<String, String>>
{
    public KeyValueLogger(File dict)
    {
        super(dict);
    }
    
    /**
     * Synchronized on the logger itself; the tests hold this monitor to keep the background
     * snapshot from running.
     */
    public synchronized void put(String key, String value)
    {
        byte[] keyBytes = key.getBytes(charset);
        byte[] valueBytes = value.getBytes(charset);
        startRecord();
        // Lengths count encoded bytes, not chars: put("k", "b") writes 4+1+4+1 = 10 bytes, which
        // with the 8-byte lsn that leads each record makes 18.
        writeInt(keyBytes.length);
        write(keyBytes);
        writeInt(valueBytes.length);
        write(valueBytes);
        endRecord();
    }
    
    @Override
    protected Map<String, String> archive(Snapshot<Map<String, String>> snapshot, CycleBuffer readBuffer)
    {
        // Later records overwrite earlier ones for the same key, so the last put wins. The loop
        // expects the buffer to end exactly on a record boundary.
        Map<String, String> map = snapshot.isLegal() ? snapshot.getData() : new TreeMap<String, String>();
        while (readBuffer.remaining() > 0)
        {
            // 跳过记录开头的lsn
            readBuffer.getLong();
            String key = readString(readBuffer);
            map.put(key, readString(readBuffer));
        }
        return map;
    }
    
    private String readString(CycleBuffer readBuffer)
    {
        byte[] value = new byte[readBuffer.getInt()];
        readBuffer.get(value);
        return new String(value, charset);
    }
    
    @Override
    protected Map<String, String> doReadSnapshotBuffer(ByteBuffer snapshotBuffer)
    {
        Map<String, String> map = new TreeMap<String, String>();
        int size = snapshotBuffer.getInt();
        for (int i = 0; i < size; i++)
        {
            byte[] key = new byte[snapshotBuffer.getInt()];
            snapshotBuffer.get(key);
            byte[] value = new byte[snapshotBuffer.getInt()];
            snapshotBuffer.get(value);
            map.put(new String(key, charset), new String(value, charset));
        }
        return map;
    }
    
    @Override
    protected byte[] buildSnapshotContentFromArchive(Map<String, String> archive)
    {
        ByteCache cache = new ByteCache();
        // For {a=1} this gives 4 (count) + 4 + 1 + 4 + 1 = 14 bytes, big-endian like the
        // ByteBuffer reads in doReadSnapshotBuffer.
        cache.put(archive.size());
        for (Map.Entry<String, String> entry : archive.entrySet())
        {
            byte[] key = entry.getKey().getBytes(charset);
            byte[] value = entry.getValue().getBytes(charset);
            cache.put(key.length);
            cache.put(key);
            cache.put(value.length);
            cache.put(value);
        }
        return cache.toBytes();
    }
    
    public static void main(String[] args)
    {
        KeyValueLogger logger = new KeyValueLogger(new File(args[0]));
        for (int i = 1; i < args.length; i++)
        {
            // Limit 2 keeps any later '=' inside the value; an argument without '=' leaves item[1]
            // missing and throws.
            String[] item = args[i].split("=", 2);
            logger.put(item[0], item[1]);
        }
        System.out.println(logger.snapshot());
        // 关闭后台快照线程，使JVM退出
        logger.snapshotWorker.shutdown();
    }
}
