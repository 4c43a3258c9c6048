/*
 * Drives the logger through KeyValueLogger on temporary folders and checks the files with raw
 * reads at fixed offsets: metadata holds the read position at 0 and the write position at 8, each
 * record starts with its lsn, and the snapshot file starts with the lsn it covers. The tests cover
 * record framing, thread ownership of a record, snapshots and reopening, CRC rejection,
 * wrap-around under forced snapshots, the background threshold and ByteCache.
 */
package com.quatemex.commonloggersolution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quatemex.commonloggersolution.example.KeyValueLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 通过示例子类KeyValueLogger测试日志的各项功能，测试JVM的日志文件大小为4096字节（见pom.xml）
 */
public class CommonFileLoggerImplTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    /**
     * RandomAccessFile.readLong reads big-endian, the same order the logger's files are checked in
     * here; the file is reopened on each call.
     */
    private static long readLong(File file, long offset) throws IOException
    {
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r"))
        {
            randomAccessFile.seek(offset);
            return randomAccessFile.readLong();
        }
    }
    
    /**
     * Takes alternating key, value arguments; an odd count throws. Map equality compares entries,
     * so a TreeMap matches any map type.
     */
    private static Map<String, String> map(String... items)
    {
        Map<String, String> map = new TreeMap<String, String>();
        for (int i = 0; i < items.length; i += 2)
        {
            map.put(items[i], items[i + 1]);
        }
        return map;
    }
    
    @Test
    public void openCreatesTheThreeFilesAndRefusesAFile()
    {
        File dict = new File(folder.getRoot(), "log");
        new KeyValueLogger(dict);
        // 16 bytes hold the two longs, read position and write position, that other tests read at
        // offsets 0 and 8.
        assertEquals(16, new File(dict, "metadata").length());
        assertEquals(4096, new File(dict, "records").length());
        assertEquals(4096, new File(dict, "snapshot").length());
        // newFile creates a regular file, so the constructor rejects a path that is not a
        // directory.
        assertThrows(IllegalArgumentException.class, () -> new KeyValueLogger(folder.newFile()));
    }
    
    @Test
    public void recordIsAppendedWithItsLsnFirstAndTheWritePositionPersisted() throws IOException
    {
        File dict = folder.getRoot();
        KeyValueLogger logger = new KeyValueLogger(dict);
        // This hand-built record matches put("k", "a") byte for byte: an 8-byte lsn plus 4+1+4+1
        // gives 18 bytes. The second record therefore starts at 18 with lsn 18, and the write
        // position ends at 36.
        logger.startRecord();
        logger.writeInt(1);
        logger.write("k".getBytes());
        logger.writeInt(1);
        logger.write((byte) 'a');
        logger.endRecord();
        logger.put("k", "b");
        assertEquals(0, readLong(new File(dict, "records"), 0));
        assertEquals(18, readLong(new File(dict, "records"), 18));
        assertEquals(36, readLong(new File(dict, "metadata"), 8));
        // Both records use key k, so the later value "b" wins.
        assertEquals(map("k", "b"), logger.snapshot());
    }
    
    @Test
    public void writeOutsideARecordOrWhileAnotherThreadRecordsIsRefused() throws Exception
    {
        KeyValueLogger logger = new KeyValueLogger(folder.getRoot());
        assertThrows(IllegalStateException.class, () -> logger.writeInt(1));
        ExecutorService other = Executors.newSingleThreadExecutor();
        // The other thread leaves a record open, so startRecord on this thread fails at once
        // instead of waiting. The record is ended from the owning thread.
        other.submit(logger::startRecord).get();
        assertThrows(IllegalStateException.class, logger::startRecord);
        other.submit(logger::endRecord).get();
        other.shutdown();
        logger.startRecord();
        logger.endRecord();
        // 写入区域的结束位置之前不足4个字节
        CycleBuffer buffer = new CycleBuffer(ByteBuffer.allocate(16), 8, 10, BufferMode.write);
        assertThrows(IllegalStateException.class, () -> buffer.putInt(1));
    }
    
    @Test
    public void snapshotStoresTheArchiveAndAdvancesTheReadPosition() throws IOException
    {
        File dict = folder.getRoot();
        KeyValueLogger logger = new KeyValueLogger(dict);
        // With no records and no snapshot yet, the result is null.
        assertNull(logger.snapshot());
        logger.put("a", "1");
        assertEquals(map("a", "1"), logger.snapshot());
        // Snapshotting the single 18-byte record moves the stored read position and the snapshot's
        // lsn to 18, the end of the consumed records.
        assertEquals(18, readLong(new File(dict, "metadata"), 0));
        assertEquals(18, readLong(new File(dict, "snapshot"), 0));
        assertEquals(map("a", "1"), logger.snapshot());
        logger.put("b", "2");
        assertEquals(map("a", "1", "b", "2"), logger.snapshot());
    }
    
    @Test
    public void reopenedFolderMergesTheSnapshotWithLaterRecords()
    {
        KeyValueLogger logger = new KeyValueLogger(folder.getRoot());
        logger.put("a", "1");
        logger.snapshot();
        logger.put("b", "2");
        // A fresh instance loads the snapshot {a=1} and then replays the b record lying past the
        // read position.
        assertEquals(map("a", "1", "b", "2"), new KeyValueLogger(folder.getRoot()).snapshot());
    }
    
    @Test
    public void snapshotWithAWrongCrcIsNotUsed() throws IOException
    {
        // Each step uses a new instance, so all state comes from the files.
        new KeyValueLogger(folder.getRoot()).put("a", "1");
        new KeyValueLogger(folder.getRoot()).snapshot();
        assertEquals(map("a", "1"), new KeyValueLogger(folder.getRoot()).snapshot());
        // 快照内容的最后一个字节，即值"1"：lsn(8) crc16(2) 长度(4) 键值数(4) 键长(4) 键(1) 值长(4)
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(new File(folder.getRoot(), "snapshot"), "rw"))
        {
            // Changing '1' to '2' breaks the stored CRC. Records before the read position are not
            // replayed again, so with the snapshot rejected nothing is left and the result is
            // null.
            randomAccessFile.seek(27);
            randomAccessFile.write('2');
        }
        assertNull(new KeyValueLogger(folder.getRoot()).snapshot());
    }
    
    @Test
    public void forcedSnapshotsReclaimSpaceAndRecordsWrap()
    {
        KeyValueLogger logger = new KeyValueLogger(folder.getRoot());
        Map<String, String> expected = new TreeMap<String, String>();
        // 持有logger的锁，后台快照无法执行，只能由写入线程强制快照
        synchronized (logger)
        {
            // Only five keys are used, so snapshots stay small while the total record bytes are
            // far beyond the file. writePosi ending above four file sizes shows that the position
            // keeps counting across wraps.
            for (int i = 0; i < 1000; i++)
            {
                logger.put("key" + i % 5, "v" + i);
                expected.put("key" + i % 5, "v" + i);
            }
        }
        assertEquals(expected, logger.snapshot());
        assertTrue(logger.writePosi > 4 * CommonFileLoggerImpl.RECORDS_FILE_SIZE);
        assertEquals(expected, new KeyValueLogger(folder.getRoot()).snapshot());
        // A record larger than the whole records file can never fit, so put throws instead of
        // looping.
        assertThrows(IllegalStateException.class, () -> logger.put("big", new String(new char[5000])));
        // 写入失败的记录被放弃，其他线程仍可写入
        CompletableFuture.runAsync(() -> logger.put("a", "1")).join();
        expected.put("a", "1");
        assertEquals(expected, logger.snapshot());
    }
    
    @Test
    public void backgroundSnapshotStartsUnderTheThreshold() throws Exception
    {
        KeyValueLogger logger = new KeyValueLogger(folder.getRoot());
        // Fills until free space falls to THRESHOLD or below. The extra put is then made past that
        // point and should hand a snapshot to snapshotWorker.
        while (logger.writePosi < CommonFileLoggerImpl.RECORDS_FILE_SIZE - logger.THRESHOLD)
        {
            logger.put("key", "value");
        }
        logger.put("key", "value");
        logger.snapshotWorker.shutdown();
        // Shutdown still runs the queued task, so a nonzero read position proves a snapshot
        // happened without any explicit snapshot call.
        assertTrue(logger.snapshotWorker.awaitTermination(10, TimeUnit.SECONDS));
        assertTrue(readLong(new File(folder.getRoot(), "metadata"), 0) > 0);
    }
    
    @Test
    public void byteCacheGrowsAndKeepsWhatWasPut()
    {
        ByteCache cache = new ByteCache();
        // Stored big-endian as bytes 1, 2, 3, 4; with the single byte and 300 more bytes the total
        // is 4+1+300 = 305.
        cache.put(0x01020304);
        cache.put((byte) 5);
        cache.put(new byte[300]);
        byte[] bytes = cache.toBytes();
        assertEquals(305, bytes.length);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Arrays.copyOf(bytes, 5));
    }
}
