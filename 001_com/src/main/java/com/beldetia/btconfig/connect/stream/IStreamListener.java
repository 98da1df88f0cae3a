package com.beldetia.btconfig.connect.stream;

//数据流的监听接口, 同时监听数据流读取及状态变更事件.
public interface IStreamListener
		extends IStreamStateChangedListener, IStreamReadListener {

}
