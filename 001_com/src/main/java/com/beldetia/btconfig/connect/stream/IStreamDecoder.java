package com.beldetia.btconfig.connect.stream;

//数据流解包工具的接口.
//在简单的数据流处理中, IStreamDecoder 可从任意 IStreamable 对象中逐帧地解包/解码数据.
public interface IStreamDecoder {

//************************************************************************************
//以下函数为工具设置接口.
//************************************************************************************

	//设置解码参数 (依赖具体实现类的实现).
	IStreamDecoder setDecodeArgs(int arg0, int arg1);
	//释放资源.
	void recycle();

//************************************************************************************
//以下函数为数据获取接口.
//************************************************************************************

	//从 IStreamDecoder 中获取当前已解码的数据 (依赖于具体实现类的实现).
	void getDecodedBuffer(BufferPointer p);
	//从 IStreamable 产生的数据流中, 解析合法数据包 (依赖于具体实现类的实现).
	//数据解析结果可以通过	getDecodedBuffer()  接口进行获取.
	boolean decodeStream(IStreamable s);

}
