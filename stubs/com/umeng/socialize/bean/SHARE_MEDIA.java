package com.umeng.socialize.bean;

/**
 * Stand-in for the umeng share SDK's list of share platforms.
 */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    SINA
}
