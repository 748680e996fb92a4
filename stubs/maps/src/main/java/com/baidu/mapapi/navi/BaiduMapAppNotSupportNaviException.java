// Stand-in for the Baidu map SDK BaiduMapAppNotSupportNaviException: thrown when no Baidu map app is installed to navigate.
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {
}
