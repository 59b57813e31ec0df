/*
 * Wraps a handle value: the int constructor sets both hd and lhd, while the long constructor sets
 * only lhd and leaves hd at zero.
 */
package com.selnonex.drm;

public class PRODRM_DESCHANDLE
{
    public PRODRM_DESCHANDLE(int phd)
    {
        this.hd = phd;
        this.lhd = phd;
    }

    public PRODRM_DESCHANDLE(long phd)
    {
        this.lhd = phd;
    }

    @Override
    public String toString()
    {
        return hd + "___" + lhd;
    }

    public int hd;
    public long lhd;
}
