package com.huawei.PEPlayerInterface;

/**
 * A subtitle font: its name, its file and its type.
 */
public class PEFontStyle {
    public final String name;
    public final String path;
    public final int type;

    /**
     * All three fields are final, so a font never changes once it is built.
     */
    public PEFontStyle(String name, String path, int type) {
        this.name = name;
        this.path = path;
        this.type = type;
    }
}
