/*
 * Holds three public byte flags set by one constructor, with no other behaviour.
 */
package com.selnonex.drm;

public class PRODRM_CONTENTPROPERTY
{
    public byte Hdcp;
    public byte FingerPrint;
    public byte Macrovision;

    public PRODRM_CONTENTPROPERTY(byte Hdcp, byte FingerPrint, byte Macrovision)
    {
        this.Hdcp         = Hdcp;
        this.FingerPrint  = FingerPrint;
        this.Macrovision  = Macrovision;
    }
}
