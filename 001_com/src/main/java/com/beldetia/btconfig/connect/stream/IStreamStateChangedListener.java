package com.beldetia.btconfig.connect.stream;

//数据流状态变更的监听接口.
public interface IStreamStateChangedListener {
	//流状态变更的回调.
	void onStreamStateChanged(IStreamable s, int state);
}
