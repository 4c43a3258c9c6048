/*
 * Keeps an append-only record log in memory-mapped files: a fixed-size records file used as a
 * ring, a metadata file holding the logical read and write offsets, and a snapshot file. A
 * subclass brackets each record with startRecord and endRecord and fills it through the write
 * methods; endRecord commits it by advancing and saving the write offset. When free ring space
 * falls below THRESHOLD a background task runs snapshot, and when a write cannot fit, snapshot
 * runs on the writer's thread. snapshot passes the unread span to archive, stores the result with
 * a CRC16 and moves the read offset up to the write offset.
 */
package com.quatemex.commonloggersolution;

import com.quatemex.baseutil.StringUtil;
import com.quatemex.baseutil.TRACEID;
import com.quatemex.baseutil.reflect.ReflectUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本类使用mappedByteBuffer来进行日志文件的读写。
 * <p>
 * 使用方式：继承该类
 * 
 */
public abstract class CommonFileLoggerImpl<V>
{
    protected static final Logger        LOGGER                 = LoggerFactory.getLogger(CommonFileLoggerImpl.class);
    /**
     * Size in bytes of both the records and snapshot files, read from the system property
     * common.logger.solution.filesize or 8388608 (8 MiB) by default.
     */
    public static int                    RECORDS_FILE_SIZE;
    /**
     * Mask for logical-to-physical offsets: logical & SHIFT equals logical modulo the size only
     * for a power-of-two size, e.g. 8388608 gives 8388607 and logical 8388700 maps to 92.
     */
    public static long                   SHIFT;
    static
    {
        String property = System.getProperty("common.logger.solution.filesize");
        if (StringUtil.isNotBlank(property))
        {
            RECORDS_FILE_SIZE = Integer.parseInt(property);
            SHIFT = RECORDS_FILE_SIZE - 1;
        }
        else
        {
            RECORDS_FILE_SIZE = 8 * 1024 * 1024;
            SHIFT = RECORDS_FILE_SIZE - 1;
        }
    }
    // 写入位移量的映射
    protected MappedByteBuffer           metadataWritePosi;
    // 读取位移量的映射
    protected MappedByteBuffer           metadataReadPosi;
    // 日志文件
    protected MappedByteBuffer           recordsBuffer;
    // 快照文件的映射
    protected MappedByteBuffer           snapshotBuffer;
    // 写入用的buffer
    protected CycleBuffer                writeBuffer;
    // 读取用的buffer
    protected CycleBuffer                readBuffer;
    // readPosi和writePosi都是逻辑上的累积数量，是一个不断累加的偏移量，物理上的偏移量是逻辑偏移量&SHIFT
    protected volatile long              readPosi               = 0;
    // 逻辑写入位移量
    protected volatile long              writePosi              = 0;
    // 本次记录已写入的字节数
    protected int                        writeCount;
    
    protected Charset                    charset                = Charset.forName("utf8");
    // 写入锁的封装
    protected WriteLock                  writeLock              = new WriteLock();
    protected final float                SNAPSHOT_FACTOR;
    protected final int                  THRESHOLD;
    /**
     * Single thread, so background snapshots run one at a time; snapshotWorkerFlag stays WORK from
     * submission until the task ends, so at most one is queued or running.
     */
    protected ExecutorService            snapshotWorker         = Executors.newSingleThreadExecutor();
    protected AtomicInteger              snapshotWorkerFlag     = new AtomicInteger(0);
    private final static int             IDLE                   = 0;
    private final static int             WORK                   = 1;
    
    /**
     * 设置默认因子0.75
     * 
     * @param dict
     */
    public CommonFileLoggerImpl(File dict)
    {
        this(dict, 0.75F);
    }
    
    /**
     * 构造方法
     * 
     * @param dict
     * @param factor 快照所使用的因子，当剩余可写空间少于RECORDS_FILE_SIZE * (1 - factor)时启动后台快照任务。
     *            而当剩余空间不足以写入时，使用客户线程进行强制快照。
     */
    public CommonFileLoggerImpl(File dict, float factor)
    {
        SNAPSHOT_FACTOR = factor;
        // With the default size and factor 0.75, THRESHOLD is 8388608 × 0.25 = 2097152 bytes of
        // remaining write space.
        THRESHOLD = (int) (RECORDS_FILE_SIZE * (1 - factor));
        String traceId =TRACEID.currentTraceId();
        if (dict.exists() == false)
        {
            dict.mkdirs();
        }
        if (dict.isDirectory() == false)
        {
            throw new IllegalArgumentException(dict.getAbsolutePath() + "不是一个文件夹路径");
        }
        try
        {
            LOGGER.debug("traceId:{} 日志文件存放路径为:{}", traceId, dict.getAbsoluteFile());
            // 存放逻辑读取偏移量和逻辑写入偏移量
            File metadata = new File(dict, "metadata");
            // A new metadata file holds two longs: the logical read offset in bytes 0 to 7 and the
            // logical write offset in bytes 8 to 15.
            if (metadata.exists() == false)
            {
                metadata.createNewFile();
                RandomAccessFile randomAccessFile = new RandomAccessFile(metadata, "rw");
                randomAccessFile.setLength(8 * 2);
                randomAccessFile.close();
            }
            // Each offset has its own 8-byte mapping, so its value sits at index 0 of that mapping
            // and later updates use putLong(0, …).
            metadataReadPosi = new RandomAccessFile(metadata, "rw").getChannel().map(FileChannel.MapMode.READ_WRITE, 0, 8);
            metadataWritePosi = new RandomAccessFile(metadata, "rw").getChannel().map(FileChannel.MapMode.READ_WRITE, 8, 8);
            
            File records = new File(dict, "records");
            // The records and snapshot files are created once at RECORDS_FILE_SIZE and reused on
            // later runs, so unread records and the last snapshot outlive a restart.
            if (records.exists() == false)
            {
                records.createNewFile();
                RandomAccessFile randomAccessFile = new RandomAccessFile(records, "rw");
                randomAccessFile.setLength(RECORDS_FILE_SIZE);
                randomAccessFile.close();
            }
            recordsBuffer = new RandomAccessFile(records, "rw").getChannel().map(FileChannel.MapMode.READ_WRITE, 0, RECORDS_FILE_SIZE);
            
            // 快照文件存放最近一次快照的lsn、crc16、内容长度和内容
            File snapshot = new File(dict, "snapshot");
            if (snapshot.exists() == false)
            {
                
                snapshot.createNewFile();
                RandomAccessFile randomAccessFile = new RandomAccessFile(snapshot, "rw");
                randomAccessFile.setLength(RECORDS_FILE_SIZE);
                randomAccessFile.close();
            }
            snapshotBuffer = new RandomAccessFile(snapshot, "rw").getChannel().map(FileChannel.MapMode.READ_WRITE, 0, RECORDS_FILE_SIZE);
            
            readPosi = metadataReadPosi.getLong();
            writePosi = metadataWritePosi.getLong();
            LOGGER.debug("traceId:{} 元数据文件读取显示，逻辑读取偏移量:{},逻辑写入偏移量:{}", new Object[] { traceId, readPosi, writePosi });
            // 生成读写Buffer
            generateWriteBuffer();
            generateReadBuffer();
        }
        catch (IOException e)
        {
            ReflectUtil.throwException(e);
        }
    }
    
    // 生成读取Buffer
    private void generateReadBuffer()
    {
        // 物理位置为逻辑位置&SHIFT，超过文件大小后回绕到0
        int physicsReadPosi = (int) (readPosi & SHIFT);
        int physicsWritePosi = (int) (writePosi & SHIFT);
        // The duplicate shares the mapped bytes but has its own position and limit, so reads never
        // move the write cursor, which is recordsBuffer's own position.
        ByteBuffer slice = recordsBuffer.duplicate();
        readBuffer = new CycleBuffer(slice, physicsReadPosi, physicsWritePosi, BufferMode.read);
    }
    
    // 生成写入Buffer
    private void generateWriteBuffer()
    {
        // 读取位移量和写入位移量每次都不能相差一个文件大小的长度，以免写入指针和读取指针重叠。这样有可能导致写入读取文件损坏
        long end = readPosi + SHIFT;
        int physicsWritePosi = (int) (writePosi & SHIFT);
        // With 8 MiB, readPosi 0 and writePosi 100 the writable range is physical 100 to 8388607;
        // the end stays one byte short of the read position because equal bounds mean an empty
        // ring.
        int physicsEnd = (int) (end & SHIFT);
        writeBuffer = new CycleBuffer(recordsBuffer, physicsWritePosi, physicsEnd, BufferMode.write);
    }
    
    private MappedByteBuffer mapFile(File metadata, int posi, int size) throws IOException
    {
        RandomAccessFile randomAccessFile = new RandomAccessFile(metadata, "rw");
        randomAccessFile.setLength(size);
        return randomAccessFile.getChannel().map(FileChannel.MapMode.READ_WRITE, posi, size);
    }
    
    protected final void startRecord()
    {
        if (writeLock.lock() == false)
        {
            throw new IllegalStateException("该方法的调用方应该本身实现了互斥，比如Sync关键字，需要避免在数据记录时进行争用");
        }
        // Each record starts with an 8-byte header holding its own logical start offset, so with
        // writePosi 100 the header is 100 and writeCount restarts at 8.
        long lsn = writePosi;
        checkRemain(8);
        writeBuffer.putLong(lsn);
        writeCount = 8;
        LOGGER.debug("traceId:{} 准备开始写入新纪录，当前写入位置:{}", TRACEID.currentTraceId(), writePosi);
    }
    
    protected final void endRecord()
    {
        writeLock.release();
        // Commits the record: a header, one int and 10 bytes give writeCount 22, moving writePosi
        // from 100 to 122, saved at metadata bytes 8 to 15.
        long newWritePosi = writePosi + writeCount;
        metadataWritePosi.putLong(0, newWritePosi);
        writeCount = 0;
        writePosi = newWritePosi;
        LOGGER.debug("traceId:{} 数据写入完毕，新的写入位置:{}", TRACEID.currentTraceId(), writePosi);
    }
    
    /**
     * 向日志文件进行写入
     * 
     * @param value
     */
    protected final void write(byte[] value)
    {
        checkRemain(value.length);
        writeBuffer.put(value);
        // writeCount covers this record only; the cursor has already moved but writePosi waits for
        // endRecord, so snapshot does not archive the record yet.
        writeCount += value.length;
        
    }
    
    /**
     * 向日志文件进行写入
     * 
     * @param value
     */
    protected final void write(byte value)
    {
        checkRemain(1);
        writeBuffer.put(value);
        writeCount += 1;
    }
    
    /**
     * 向日志文件进行写入
     * 
     * @param value
     */
    protected final void writeInt(int value)
    {
        checkRemain(4);
        writeBuffer.putInt(value);
        writeCount += 4;
    }
    
    /**
     * 检测当前线程是否持有写入锁，并检测剩余可写空间。剩余空间低于阈值时启动后台快照任务，不足以写入时进行强制快照。
     * <p>
     * 该方法用于每次进行写入操作之前。
     * 
     * @param length
     */
    private void checkRemain(int length)
    {
        if (writeLock.check() == false)
        {
            throw new IllegalStateException("当前方法线程没有持有写入锁");
        }
        int remaining = writeBuffer.remaining();
        // 剩余空间低于阈值时启动后台快照任务
        if (remaining < THRESHOLD)
        {
            // Only submits when no task is pending, so calling this on every write below the
            // threshold costs little more than a flag read.
            startSnapshotWorker(remaining);
        }
        if (remaining < length)
        {
            long end = readPosi + SHIFT;
            LOGGER.debug("traceId:{} 剩余可写入空间不足，触发强制快照回收空间.当前写入起始位置:{},可写终止位置:{}", new Object[] { TRACEID.currentTraceId(), writePosi, end });
            // The forced snapshot moves readPosi up to writePosi and re-bounds the write buffer
            // from the current cursor, so bytes already written for this record are kept.
            snapshot();
            end = readPosi + SHIFT;
            LOGGER.debug("traceId:{} 强制快照回收后，当前可写终止位置:{}", TRACEID.currentTraceId(), end);
            // Still short when this record plus the new value exceed the ring: with 8 MiB, a
            // record of more than 8388607 bytes.
            if (writeBuffer.remaining() < length)
            {
                // 放弃本条未写完的记录，写入Buffer回到写入位置，并释放写入锁，以免之后的记录无法写入
                writeCount = 0;
                // Rebuilding from writePosi puts the cursor back at the record's start, where the
                // next record writes over the abandoned bytes.
                generateWriteBuffer();
                writeLock.release();
                throw new IllegalStateException("无法回收到足够的空间进行写入");
            }
        }
    }
    
    private void startSnapshotWorker(final int remaining)
    {
        if (snapshotWorkerFlag.get() == IDLE)
        {
            if (snapshotWorkerFlag.compareAndSet(IDLE, WORK))
            {
                snapshotWorker.submit(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        // The task runs on the worker thread, so it opens a new trace id;
                        // remaining is the value seen at submission and is only logged.
                        String traceId = TRACEID.newTraceId();
                        LOGGER.debug("traceId:{} 当前剩余写入空间:{}，低于阀值:{},启动快照任务", new Object[] { traceId, remaining, THRESHOLD });
                        try
                        {
                            snapshot();
                        }
                        finally
                        {
                            // Reset in finally so a failing snapshot does not block later
                            // background snapshots.
                            snapshotWorkerFlag.set(IDLE);
                        }
                    }
                });
            }
            
        }
    }
    
    /**
     * 对读取位置到写入位置之间的日志进行归档并写入快照文件。
     * 执行结束时读取位移量更新为执行开始时的写入位移量。
     */
    protected final synchronized V snapshot()
    {
        // Synchronized, so the background task and a forced snapshot on a writer thread never
        // archive at the same time.
        String traceId = TRACEID.currentTraceId();
        LOGGER.debug("traceId:{} 准备进行快照", traceId);
        // The stored snapshot's lsn can be ahead of readPosi because the snapshot file is written
        // before the read offset is saved; starting from the larger value avoids archiving records
        // twice.
        Snapshot<V> snapshot = readExistSnapshot();
        // 如果快照不合法，则以0作为默认开始点,不抛弃任何日志记录
        long snapshotLsn = snapshot.legal ? snapshot.lsn : 0;
        // 初始读取位移量和初始写入位移量
        long localReadPosi = readPosi > snapshotLsn ? readPosi : snapshotLsn;
        long localWritePosi = writePosi;
        if (localReadPosi == localWritePosi)
        {
            LOGGER.debug("traceId:{} 日志文件的逻辑读取和写入位置均为:{},当前不存在需要读取的内容", traceId, localReadPosi);
            if (snapshot.legal)
            {
                return snapshot.data;
            }
            return null;
        }
        LOGGER.debug("traceId:{} 日志文件的逻辑读取位置是:{},逻辑写入位置是:{},需要读取字节数:{}", new Object[] { traceId, localReadPosi, localWritePosi, localWritePosi - localReadPosi });
        // The new snapshot's lsn is the write offset seen at the start; records committed during
        // archive wait for the next snapshot.
        long lsn = localWritePosi;
        
        // 得到物理读取位置和写入位置
        int physicsReadPosi = (int) (localReadPosi & SHIFT);
        int physicsWritePosi = (int) (localWritePosi & SHIFT);
        // With 8 MiB, read offset 8388000 and write offset 8389000 give physical 8388000 and 392,
        // a wrapped span of 608 + 392 = 1000 bytes.
        readBuffer.resetStartAndEnd(physicsReadPosi, physicsWritePosi);
        V archive = archive(snapshot, readBuffer);
        // 构建快照内容
        byte[] content = buildSnapshotContentFromArchive(archive);
        short crc16 = Crc16.calcCrc16(content);
        // 写入到快照Buffer
        writeToSnapshotBuffer(lsn, content, crc16);
        // 更新读取开始的偏移量
        metadataReadPosi.putLong(0, lsn);
        readPosi = lsn;
        LOGGER.debug("traceId:{} 快照成功，读取偏移量更新为:{}", traceId, readPosi);
        
        // 再次调整写入buffer的指针
        int end = (int) ((readPosi + SHIFT) & SHIFT);
        // The cursor resumes after the in-progress record, e.g. writePosi 1000 and writeCount 30
        // give physical 1030; the end moves one byte before the new read position.
        int start = (int) ((localWritePosi + writeCount) & SHIFT);
        writeBuffer.resetStartAndEnd(start, end);
        return archive;
    }
    
    /**
     * 将快照数据写入到快照所使用的buffer中
     * 
     * @param lsn
     * @param content
     * @param crc16
     */
    private void writeToSnapshotBuffer(long lsn, byte[] content, short crc16)
    {
        String traceId = TRACEID.currentTraceId();
        LOGGER.debug("traceId:{} 准备写入快照文件，lsn:{},crc16:{},len:{}", new Object[] { traceId, lsn, crc16, content.length });
        snapshotBuffer.clear();
        // Layout: 8-byte lsn, 2-byte CRC16, 4-byte length, then the content; content longer than
        // RECORDS_FILE_SIZE − 14 makes put throw BufferOverflowException.
        snapshotBuffer.putLong(lsn);
        snapshotBuffer.putShort(crc16);
        snapshotBuffer.putInt(content.length);
        snapshotBuffer.put(content);
    }
    
    /**
     * 读取现存的快照文件，快照不存在或crc校验失败时返回的快照不合法
     */
    @SuppressWarnings("unchecked")
    private Snapshot<V> readExistSnapshot()
    {
        String traceId = TRACEID.currentTraceId();
        snapshotBuffer.position(0);
        long lsn = snapshotBuffer.getLong();
        if (lsn == 0)
        {
            LOGGER.debug("traceId:{} 快照文件尚未记录数据，直接返回", traceId);
            Snapshot snapshot = new Snapshot();
            snapshot.legal = false;
            return snapshot;
        }
        short crc16 = snapshotBuffer.getShort();
        int len = snapshotBuffer.getInt();
        // The mark and temporary limit confine the CRC to the content bytes; reset returns to the
        // content start but keeps that limit for doReadSnapshotBuffer.
        snapshotBuffer.mark();
        snapshotBuffer.limit(snapshotBuffer.position() + len);
        short calcCrc16 = Crc16.calcCrc16(snapshotBuffer);
        snapshotBuffer.reset();
        if (calcCrc16 != crc16)
        {
            LOGGER.debug("traceId:{} 快照文件crc校验失败", traceId);
            Snapshot snapshot = new Snapshot();
            snapshot.legal = false;
            return snapshot;
        }
        LOGGER.debug("traceId:{} 快照文件crc校验成功，准备读取快照内容", traceId);
        Snapshot snapshot = new Snapshot();
        V data = doReadSnapshotBuffer(snapshotBuffer);
        snapshot.lsn = lsn;
        snapshot.legal = true;
        snapshot.data = data;
        return snapshot;
    }
    
    /**
     * 文件归档实现
     * 
     * @param snapshot 现存的快照，不合法时legal为false
     * @param readBuffer 待归档的日志内容
     */
    protected abstract V archive(Snapshot<V> snapshot, CycleBuffer readBuffer);
    
    /**
     * 从快照数据缓冲区中读取快照数据，缓冲区的位置处于快照内容的开始处
     * 
     * @param snapshotBuffer
     */
    protected abstract V doReadSnapshotBuffer(ByteBuffer snapshotBuffer);
    
    /**
     * These bytes follow the snapshot header, and readExistSnapshot later hands the same bytes to
     * doReadSnapshotBuffer, so the two formats must match.
     */
    protected abstract byte[] buildSnapshotContentFromArchive(V archive);
}
