/*
 * Holds one shared constant giving the client version number.
 */
package net.zenviren.httpdeploy;

public class Const {
    /**
     * 客户端版本号
     * yyyyMMddNN，NN从01到99
     */
    public static final long ClientVersion = 2020082201L;
}
