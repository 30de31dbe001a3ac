/*
 * Fixed folders for downloaded paper archives and for the page images unpacked from them.
 */
package com.talrenex.app.bean;

/**
 * 读报文件目录: 下载的zip和解压后的版面图片
 */
public class FilePath {
	public static final String dubaozip = "/mnt/sdcard/cqcb/dubao/zip";
	public static final String dubaoimage = "/mnt/sdcard/cqcb/dubao/image";
}
