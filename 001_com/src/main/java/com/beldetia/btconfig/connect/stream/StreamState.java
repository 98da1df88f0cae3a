package com.beldetia.btconfig.connect.stream;

//本结构体定义了数据流状态.
//SCANNING   : 数据流处于搜索状态, 尚无法连接设备.
//OPENING    : 数据流处于打开状态.
//OPEN_SUCCESS : 数据流成功启动 (SPP 等通信连接建立).
//OPENED : 数据流已连接设备, 且可读/写数据.
//OPEN_FAILURE : 数据流启动失败.
public class StreamState {
	//流关闭状态.
	public static final int CLOSE = -2;
	//流打开失败状态.
	public static final int OPEN_FAILURE = -1;
	//流搜索状态.
	public static final int SCANNING = 1;
	//流正在打开中.
	public static final int OPENING = 2;
	//流打开成功.
	public static final int OPEN_SUCCESS = 3;
	//流已可用，可读/写.
	public static final int OPENED = 4;
}
