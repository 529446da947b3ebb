/*
 * Holds a 64-bit flag word and reads single bits from it, falling back to the default while the
 * whole word is zero.
 */
package com.lt.plugin;

/**
 * 位索引
 */

public class BitFlags {

    /**
     * 配置 bit 位
     */
    public long flags;

    /**
     * 获取指定bit为,如果flag为0则返回默认值
     */
    public boolean getFlag(int bit, boolean defVal) {
        if (this.flags != 0) {
            long mask = 1L << bit;
            defVal = (this.flags & mask) == mask;
        }
        return defVal;
    }
}
