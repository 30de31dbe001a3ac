/*
 * Wraps a failed request or parse in one checked exception whose type byte decides what the user
 * is told. Static factories pick the type: network() sorts an exception by its class, http()
 * carries a non-200 status code, and parse() marks bad server data. makeToast maps the type to a
 * string resource and shows it as a short toast, so it must be called where a toast can be shown.
 */
package com.talrenex.app;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.io.IOException;

import android.content.Context;
import android.widget.Toast;

import com.app.cqcb.activity.R;

/**
 * 应用异常: what failed, shown to the user with makeToast.
 */
public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the factories below set these; any value not matched in makeToast, TYPE_RUN included,
	 * gets the generic run-error message.
	 */
	private static final byte TYPE_NETWORK = 1;
	private static final byte TYPE_SOCKET = 2;
	private static final byte TYPE_HTTP_CODE = 3;
	private static final byte TYPE_HTTP_ERROR = 4;
	private static final byte TYPE_IO = 5;
	private static final byte TYPE_PARSE = 6;
	private static final byte TYPE_RUN = 7;

	private final byte type;
	private final int code;

	/**
	 * Private, so every instance comes from a factory; code is only meaningful for TYPE_HTTP_CODE
	 * and is 0 otherwise.
	 */
	private AppException(byte type, int code, Exception cause) {
		super(cause);
		this.type = type;
		this.code = code;
	}

	/** 网络请求失败, typed by its cause */
	public static AppException network(Exception e) {
		// Order matters: ConnectException is itself a SocketException, so it must be tested first
		// to report not-connected rather than a socket error, and IOException, the parent of all
		// these, comes last to catch other I/O failures.
		if (e instanceof UnknownHostException || e instanceof ConnectException)
			return new AppException(TYPE_NETWORK, 0, e);
		if (e instanceof SocketException || e instanceof SocketTimeoutException)
			return new AppException(TYPE_SOCKET, 0, e);
		if (e instanceof ProtocolException || e instanceof MalformedURLException)
			return new AppException(TYPE_HTTP_ERROR, 0, e);
		if (e instanceof IOException)
			return new AppException(TYPE_IO, 0, e);
		// Anything that is not an IOException, such as a runtime error from the request, gets the
		// generic type.
		return new AppException(TYPE_RUN, 0, e);
	}

	/** 服务器返回了200以外的状态码 */
	public static AppException http(int code) {
		// No cause is attached; only the status code is kept for the message.
		return new AppException(TYPE_HTTP_CODE, code, null);
	}

	/** 服务器数据解析失败 */
	public static AppException parse(Exception e) {
		return new AppException(TYPE_PARSE, 0, e);
	}

	/** 显示异常信息 */
	public void makeToast(Context ctx) {
		String msg;
		switch (type) {
		case TYPE_NETWORK:
			msg = ctx.getString(R.string.network_not_connected);
			break;
		case TYPE_SOCKET:
			msg = ctx.getString(R.string.socket_exception_error);
			break;
		case TYPE_HTTP_CODE:
			// The status code fills the resource's format argument, e.g. 404 appears in the HTTP
			// status message.
			msg = ctx.getString(R.string.http_status_code_error, code);
			break;
		case TYPE_HTTP_ERROR:
			msg = ctx.getString(R.string.http_exception_error);
			break;
		case TYPE_IO:
			msg = ctx.getString(R.string.io_exception_error);
			break;
		case TYPE_PARSE:
			msg = ctx.getString(R.string.xml_parser_failed);
			break;
		default:
			msg = ctx.getString(R.string.app_run_code_error);
		}
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
}
