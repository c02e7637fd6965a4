/*
 * Maps 16-bit ids whose two bytes contain '[', '\\' or ']' to substitutes counted down from
 * 0xffff, and back. getmInstance must run first, because its constructor fills the shared static
 * table.
 */
package com.sydelin.utils;

import android.util.SparseIntArray;

import com.sydelin.blebaselib.DataFormatUtils;

public class IdMapUtils {
	private static IdMapUtils mInstance;
	private static SparseIntArray map;
	public static IdMapUtils getmInstance(){
		if(mInstance==null){
			synchronized (IdMapUtils.class) {
				if(mInstance==null){
					mInstance = new IdMapUtils();
				}
			}
		}
		return mInstance;
	}
	private IdMapUtils(){
		// replacement ids are taken from the top of the range downwards, shared across all ids
		int index = 0;
		map = new SparseIntArray();
		for(int i=0;i<65536;i++){
			byte[] code = DataFormatUtils.intToByteArray(i, 2);
			// Repeats until the substitute's bytes also avoid those characters; each rejected
			// substitute still uses up one value.
			while(code[0]=='['||code[0]=='\\'||code[0]==']'||code[1]=='['||code[1]=='\\'||code[1]==']'){
				code = DataFormatUtils.intToByteArray(0xffff-index, 2);
				map.append(i, 0xffff-index);
				index++;
			}
		}
	}
	public static int fromId(int id){
		return map.get(id, id);
	}
	public static int toId(int id){
		// Reverse lookup scans values linearly; unmapped ids return unchanged.
		int index = map.indexOfValue(id);
		if(index<0)return id;
		return map.keyAt(index);
	}
}
