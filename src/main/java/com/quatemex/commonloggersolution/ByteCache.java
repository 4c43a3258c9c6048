/*
 * Growable byte array that appends raw bytes, single bytes and big-endian ints, then copies the
 * filled part out with toBytes.
 */
package com.quatemex.commonloggersolution;

public class ByteCache
{
    byte[] array = new byte[256];
    int len;
    
    public void put(byte[] value)
    {
        ensureCapacity(value.length);
        System.arraycopy(value, 0, array, len, value.length);
        len += value.length;
    }
    
    private void ensureCapacity(int write)
    {
        if (len + write > array.length)
        {
            // Grows to twice the old size, or to exactly the needed size if that is larger: at 256
            // bytes with len 250, writing 10 needs 260, so it doubles to 512.
            int newLen = array.length * 2 > (write + len) ? array.length * 2 : write + len;
            byte[] newArray = new byte[newLen];
            System.arraycopy(array, 0, newArray, 0, len);
            array = newArray;
        }
    }
    
    public void put(byte value)
    {
        ensureCapacity(1);
        array[len] = value;
        len++;
    }
    
    public void put(int value)
    {
        ensureCapacity(4);
        // Most significant byte first, so 0x01020304 is stored as 01 02 03 04.
        array[len++] = (byte) (value >> 24);
        array[len++] = (byte) (value >> 16);
        array[len++] = (byte) (value >> 8);
        array[len++] = (byte) (value);
    }
    
    /**
     * 将数据以二进制的形式返回，注意，该方法会将所有的数据组合起来在堆上创建一个byte数组
     */
    public byte[] toBytes()
    {
        byte[] result = new byte[len];
        System.arraycopy(array, 0, result, 0, len);
        return result;
    }
    
}
