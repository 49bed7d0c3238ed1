/*
 * Enumerates match modes, each carrying an integer code returned by both toString and GetNum; None
 * uses -1.
 */
package com.lanletix.rfid;

// 比较模式
public enum eMatchCode
{
	None(-1),
    EPC(0),
    epc(1),
    TID(3),
    UserData(2);
	
	private int nCode;
	private eMatchCode(int nCode) {
		this.nCode = nCode;
	}
	
    @Override  
    public String toString() {  
        return String.valueOf(this.nCode);  
    }  
    
    public int GetNum() {
    	return nCode;
    }
}
