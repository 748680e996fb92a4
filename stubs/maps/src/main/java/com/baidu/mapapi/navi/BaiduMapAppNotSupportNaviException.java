// Stand-in for the Baidu map SDK BaiduMapAppNotSupportNaviException: thrown when no Baidu map app is installed to navigate.
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {

    private static final long serialVersionUID = 1L;

    public BaiduMapAppNotSupportNaviException() {
        super();
    }

    public BaiduMapAppNotSupportNaviException(String message) {
        super(message);
    }
}
