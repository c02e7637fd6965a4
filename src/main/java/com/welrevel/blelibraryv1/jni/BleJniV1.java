package com.welrevel.blelibraryv1.jni;

public class BleJniV1 {
	private static BleJniV1 instance = null;
	
	static{
		// Runs once at class initialization; if the native library can't load,
		// UnsatisfiedLinkError is thrown and none of the native methods below can be used.
		System.loadLibrary("bleLibraryV1");
	}
	
	public static BleJniV1 getInstance(){
		if(instance == null){
			synchronized (BleJniV1.class) {
				if(instance == null){
					instance = new BleJniV1();
				}
			}
		}
		return instance;
	}
	
	/**
	 * 查看jni so库的版本
	 * @return 版本号
	 */
	public native String version();
	
	/**
	 * 校验组包
	 * @param in 输入待校验的数组
	 * @param size 数组的长度
	 * @param out 输出打包后的数组
	 * @return 打包的数组长度
	 */
	public native int pack(byte[] in, int size, byte[] out);
	
	/**
	 * 校验解包
	 * @param src 输入待解包的数组源
	 * @param len 数组的长度
	 * @param dst 输出不完整包数据
	 * @return 不完整包长度
	 */
	public native int unpack(byte[] src, int len, byte[] dst);
	
	/**
	 * 数据加密
	 * @param data 待加密的数组源
	 * @param size 数组的长度
	 */
	public native int des(byte[] data, int size, byte[] key);
}
