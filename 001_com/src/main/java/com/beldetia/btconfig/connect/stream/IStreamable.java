package com.beldetia.btconfig.connect.stream;

import android.content.Context;

//本接口根据 Android 中 Bluetooth, USB, Socket 等信息流读取方式的不同, 做信息流读取的抽象接口.
//便于主控设备通过不同方式, 与外设进行通信.
public interface IStreamable {

//******************************************************************************
//以下函数为流对象的基本流操作, 控制 接口.
//******************************************************************************

	//返回本数据流对象的地址: BT Mac, USB 命令码等. 具体实现类定义.
	String getAddress();
	//设置本数据流的地址 (BT Mac, USB 命令码等, 具体实现类定义), 设置后需要执行 open() 才能生效.
	void setAddress(String address);
	//关闭并释放数据流资源.
	void close();
	//打开数据流 (在本接口规定中, 打开流为异步操作).
	// 在打开流操作未完成前, 请勿提交数据读写请求.
	//流打开的结果可通过 setOnStreamStateChangedListener 的 onStreamStateChanged 回调返回.
	void open();
	//返回本数据流对象是否是可读取状态的 (被打开).
	boolean isOpen();
	//返回本数据流当前是否是启用状态的 (为 false 时, 禁止 read/write 调用).
	boolean isEnabled();
	//获取本数据流的 Context 对象.
	Context getContext();
	//设置本数据流的使能状态 (为 false 时, 禁止 read/write 调用).
	void setEnabled(boolean e);

//******************************************************************************
//以下函数为流对象的数据读写 接口, 回调接口, 数据缓存空间等.
//******************************************************************************

	//数据流的读操作: 将外设最近发来的数据流读入 buffer, 并返回读入数据总数.
	int read(byte[] buffer, int offset, int count);
	//数据流的写操作: 将 buffer 中的数据写入本数据流, 并返回写入数据总数.
	int write(byte[] buffer, int offset, int count);
	//设置数据流状态改变的外部回调接口.
	void setOnStreamStateChangedListener(IStreamStateChangedListener l);
	//数据流的读操作回调接口.
	void setOnStreamReadListener(IStreamReadListener l);
	//将数据流读取缓冲区的相关信息写入 output_info.
	void getReadBuffer(BufferPointer output_info);
}
