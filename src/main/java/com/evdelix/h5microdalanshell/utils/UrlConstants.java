/*
 * Fixed HTTPS endpoints the shell requests: the multiple-domain API, the X5 device-model list, the
 * TXD version file and the H5 game address.
 */
package com.evdelix.h5microdalanshell.utils;

public class UrlConstants {

    /**多域名请求接口地址*/
    public static final String MULTIPLE_DOMAIN = "https://api.example/v1/multipleDomain";

    /**后台配置使用x5内核的机型*/
    public static final String GET_USE_X5_MOBILE = "https://api.example/v1/game/mobileModel";

    /**TXD游戏版本文件地址*/
    public static final String TXD_VERSION = "https://cdn.example/txd/txd_dapu/assets/update/oldFileVersion.json";

    /**获取h5游戏地址*/
    public static final String GET_H5_GAME_NAME = "https://api.example/v1/getGameUrl";


}
