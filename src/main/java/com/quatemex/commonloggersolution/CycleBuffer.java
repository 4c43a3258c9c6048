/*
 * Treats a ByteBuffer as a ring and exposes the region from start up to, not including, end, which
 * may wrap past the capacity back to index 0. While wrapped, the limit is the capacity until the
 * cursor reaches it; then position 0 and limit end take over. Multi-byte values are split across
 * the wrap most significant byte first, matching ByteBuffer's default big-endian layout.
 */
package com.quatemex.commonloggersolution;

import com.quatemex.baseutil.TRACEID;

import java.nio.ByteBuffer;

public class CycleBuffer
{
    ByteBuffer      buffer;
    /**
     * Physical bounds of the ring region, set only by resetStartAndEnd; the cursor itself is the
     * buffer's position.
     */
    volatile int    start;
    volatile int    end;
    BufferMode mode;
    
    public CycleBuffer(ByteBuffer buffer, int start, int end, BufferMode mode)
    {
        this.buffer = buffer;
        this.mode = mode;
        this.resetStartAndEnd(start, end);
    }
    
    /**
     * Equal start and end give an empty region, so a full ring cannot be expressed and a writer
     * must stop one byte short of the reader.
     */
    public void resetStartAndEnd(int start, int end)
    {
        // Wrapped: expose start through the capacity first; the front part 0 to end is reached
        // once the cursor hits the capacity.
        if (start > end)
        {
            CommonFileLoggerImpl.LOGGER.debug("traceId:{} 设置Buffer的起止位置，buffer的实际开始位置是:{},实际结束位置是:{}。该Buffer为{}模式", new Object[] { TRACEID.currentTraceId(), start, end, mode });
            buffer.limit(buffer.capacity()).position(start);
        }
        else
        {
            CommonFileLoggerImpl.LOGGER.debug("traceId:{} 设置Buffer的起止位置，buffer的实际开始位置是:{},实际结束位置是:{}。该Buffer为{}模式", new Object[] { TRACEID.currentTraceId(), start, end, mode });
            buffer.limit(end).position(start);
        }
        this.start = start;
        this.end = end;
    }
    
    public byte get()
    {
        if (mode == BufferMode.write)
        {
            throw new IllegalStateException("模式错误");
        }
        // Besides checking, remaining() turns the window to the front when the cursor sits at the
        // capacity, which lets the plain get continue past the wrap.
        if (this.remaining() < 1)
        {
            throw new IllegalStateException();
        }
        return buffer.get();
    }
    
    public long getLong()
    {
        if (mode == BufferMode.write)
        {
            throw new IllegalStateException("模式错误");
        }
        if (this.remaining() < 8)
        {
            throw new IllegalStateException();
        }
        if (start < end)
        {
            return buffer.getLong();
        }
        else
        {
            if (buffer.remaining() >= 8)
            {
                return buffer.getLong();
            }
            else
            {
                // Capacity 16, end 4, cursor 13: three tail bytes fill shifts 56, 48 and 40, then
                // the cursor moves to 0 with limit 4 and five more fill 32 down to 0.
                int left = buffer.remaining();
                long result = 0;
                for (int i = 0; i < left; i++)
                {
                    result = result | ((buffer.get() & 0xffL) << ((7 - i) * 8));
                }
                buffer.position(0).limit(end);
                for (int i = left; i < 8; i++)
                {
                    result = result | ((buffer.get() & 0xffL) << ((7 - i) * 8));
                }
                return result;
            }
        }
        
    }
    
    public void get(byte[] value)
    {
        if (mode == BufferMode.write)
        {
            throw new IllegalStateException("模式错误");
        }
        if (this.remaining() < value.length)
        {
            throw new IllegalStateException();
        }
        if (buffer.remaining() >= value.length)
        {
            buffer.get(value);
        }
        else
        {
            int left = buffer.remaining();
            buffer.get(value, 0, left);
            buffer.position(0).limit(end);
            buffer.get(value, left, value.length - left);
        }
    }
    
    /**
     * Counts bytes left in the ring; when a wrapped cursor has reached the capacity it moves the
     * window to the front as a side effect.
     */
    public int remaining()
    {
        if (start <= end)
        {
            return buffer.remaining();
        }
        else if (start > end && buffer.position() == buffer.capacity())
        {
            // 已到达缓冲区末尾，回绕到开头
            buffer.position(0).limit(end);
            return buffer.remaining();
        }
        else
        {
            if (buffer.position() > end)
            {
                // Still before the wrap: bytes up to the capacity plus end bytes at the front,
                // e.g. capacity 16, cursor 12, end 4 gives 4 + 4 = 8.
                return buffer.remaining() + end;
            }
            else
            {
                return buffer.remaining();
            }
        }
        
    }
    
    public int getInt()
    {
        if (mode == BufferMode.write)
        {
            throw new IllegalStateException("模式错误");
        }
        if (this.remaining() < 4)
        {
            throw new IllegalStateException();
        }
        if (buffer.remaining() >= 4)
        {
            return buffer.getInt();
        }
        else
        {
            // Same split as getLong with four bytes: cursor 14 of 16 puts two tail bytes at shifts
            // 24 and 16 and two front bytes at 8 and 0.
            int remaining = buffer.remaining();
            int result = 0;
            for (int i = 0; i < remaining; i++)
            {
                result = result | ((buffer.get() & 0xff) << ((3 - i) * 8));
            }
            buffer.position(0).limit(end);
            for (int i = remaining; i < 4; i++)
            {
                result = result | ((buffer.get() & 0xff) << ((3 - i) * 8));
            }
            return result;
        }
        
    }
    
    public void put(byte value)
    {
        if (mode == BufferMode.read)
        {
            throw new IllegalStateException("模式错误");
        }
        if (this.remaining() < 1)
        {
            throw new IllegalStateException();
        }
        buffer.put(value);
    }
    
    public void putLong(long value)
    {
        if (mode == BufferMode.read)
        {
            throw new IllegalStateException("模式错误");
        }
        if (this.remaining() < 8)
        {
            throw new IllegalStateException();
        }
        // Writes whole when the part before the capacity fits; otherwise the leading bytes go to
        // the tail and the rest to index 0, mirroring getLong.
        if (buffer.remaining() >= 8)
        {
            buffer.putLong(value);
        }
        else
        {
            int remaining = buffer.remaining();
            for (int i = 0; i < remaining; i++)
            {
                buffer.put((byte) ((value >>> (8 * (7 - i))) & 0xff));
            }
            buffer.position(0).limit(end);
            for (int i = remaining; i < 8; i++)
            {
                buffer.put((byte) ((value >>> (8 * (7 - i))) & 0xff));
            }
        }
        
    }
    
    public void putInt(int value)
    {
        if (mode == BufferMode.read)
        {
            throw new IllegalStateException("模式错误");
        }
        if (this.remaining() < 4)
        {
            throw new IllegalStateException();
        }
        if (buffer.remaining() >= 4)
        {
            buffer.putInt(value);
        }
        else
        {
            int remaining = buffer.remaining();
            for (int i = 0; i < remaining; i++)
            {
                buffer.put((byte) ((value >>> (8 * (3 - i))) & 0xff));
            }
            buffer.position(0).limit(end);
            for (int i = remaining; i < 4; i++)
            {
                buffer.put((byte) ((value >>> (8 * (3 - i))) & 0xff));
            }
        }
        
    }
    
    public void put(byte[] value)
    {
        if (mode == BufferMode.read)
        {
            throw new IllegalStateException("模式错误");
        }
        if (this.remaining() < value.length)
        {
            throw new IllegalStateException();
        }
        // A 10-byte array with 4 bytes left before the capacity puts 4 at the tail and 6 from
        // index 0.
        if (buffer.remaining() >= value.length)
        {
            buffer.put(value);
        }
        else
        {
            int remaining = buffer.remaining();
            buffer.put(value, 0, remaining);
            buffer.position(0).limit(end);
            buffer.put(value, remaining, value.length - remaining);
        }
    }
    
}
