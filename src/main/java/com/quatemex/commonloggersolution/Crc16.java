/*
 * Each byte is XORed into the register's high byte, and the register then shifts eight times,
 * XORing the polynomial whenever bit 15 was set; the byte[] overload wraps the array and
 * delegates.
 */
package com.quatemex.commonloggersolution;

import java.nio.ByteBuffer;

/**
 * CRC-16/CCITT-FALSE校验（多项式0x1021，初始值0xFFFF）
 */
public class Crc16
{
    public static short calcCrc16(byte[] content)
    {
        return calcCrc16(ByteBuffer.wrap(content));
    }
    
    /**
     * 计算buffer从position到limit之间内容的crc16，计算后position位于limit处
     */
    public static short calcCrc16(ByteBuffer buffer)
    {
        int crc = 0xFFFF;
        while (buffer.hasRemaining())
        {
            crc ^= (buffer.get() & 0xff) << 8;
            for (int i = 0; i < 8; i++)
            {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // After shifting, the int keeps bits above 16; the cast drops them.
        return (short) crc;
    }
}
