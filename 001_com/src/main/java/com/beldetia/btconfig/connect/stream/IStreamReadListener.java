package com.beldetia.btconfig.connect.stream;

//数据流的读取监听接口.
public interface IStreamReadListener {

	//数据流的读取回调.
	//需注意, 本回调可能运行在非 main 线程中.
	void onStreamRead(IStreamable s);

}
