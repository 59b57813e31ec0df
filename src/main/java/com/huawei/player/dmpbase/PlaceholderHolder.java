package com.huawei.player.dmpbase;

/**
 * Has no members.
 */
public class PlaceholderHolder {
    // 
    // This class is designed as placeholder.
    //
}
