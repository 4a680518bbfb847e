/*
 * Drives contact memory cards through the static 1604, 4442 and 24C01 drivers held by LDDevice,
 * answering each ICardReader call by branching on chip.chipName. getCardType probes the three
 * drivers in turn and getNvlChip wraps its result in a Chip; openDevice powers the card, verifyPwd
 * or a non-null key checks access, read and write move bytes, and closeDevice powers down. Each
 * static helper turns a driver status of 0 into true and caught exceptions into false or -1. A run
 * of several keys, and any 4442 write, read or key change, first consults the remaining-attempt
 * counter. The contactless and CPU entry points return fixed arrays without touching a driver.
 */
package com.taldalin.hybrid.pos.reader;

import com.taldalin.hybrid.pos.device.LDDevice;
import com.taldalin.hybrid.util.HexDump;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

/**
 * Contact-card reader over the LDDevice drivers: chipName 0 is the 1604, 1 the 4442, 2 the 24C01.
 */
public class LDNativeReader implements ICardReader{

    @Override
    public boolean openDevice(Chip chip){       
        int result = -1;
        BytesBuffer atr = new BytesBuffer();
        try{
            if(chip.chipName == Chip.CHIP_102){
                // The reset answer lands in atr and is dropped; only the status decides the
                // result.
                result = LDDevice.driverFor1604.powerUp(0, atr);
            }else if(chip.chipName == Chip.CHIP_4442){
                result = LDDevice.driverFor4442.powerUp(0, atr);
            }else if(chip.chipName == Chip.CHIP_24C01){
                result = LDDevice.driverFor24C01.powerUp();
            }else{
                // There is no contactless power-up here, so the contactless card and unknown types
                // report false.
                return false;
            }
        }catch(Exception e){
            return false;
        }

        return (result == 0);
    }

    @Override
    public boolean closeDevice(Chip chip){       
        int result = -1;       
        try{       		   
            if(chip.chipName == Chip.CHIP_102){
                result = LDDevice.driverFor1604.powerDown();
            }else if(chip.chipName == Chip.CHIP_4442){
                result = LDDevice.driverFor4442.powerDown();
            }else if(chip.chipName == Chip.CHIP_24C01){
                result = LDDevice.driverFor24C01.powerDown();
            }else{
                // Unknown types cannot be powered down and report false.
                return false;
            }

        }catch(Exception e){
            return false;
        }  

        return (result == 0);
    }

    @Override
    public boolean read(Chip chip){      	
        try{       			
            if(chip.chipName == Chip.CHIP_4442){
                // Reads 256 bytes into chip.buf, which must be at least that long or read4442
                // returns false.
                return read4442(0,256,chip.buf);
            }else if(chip.chipName == Chip.CHIP_102){            	
                // chip.secret is hex text holding four-character keys end to end; for example
                // twelve characters give three candidates.
                if(chip.secret != null ) {                
                    
                	// 卡密码					
                    for(int i = 0 ; i < chip.secret.length() ;i += 4) {    // 一次四个字符
                        // A single key skips the counter; with several, a count of 1, 0 or -1
                        // before any key ends the loop.
                        if(chip.secret.length() > 4 && get102PwdAttemptCnt() <= 1) return false;    // no guess among several keys may use the last attempt
                               			
						// A final group shorter than four characters makes substring throw, caught
						// below as false.
						String pwd = chip.secret.substring(i, i+4);
										
						if(verify102Pwd(HexDump.hexStringToByteArray(pwd))){  // 校验通过
										    // The matching key replaces the candidate list so the
										    // caller knows which one the card accepted.
										    chip.secret = pwd;
                                            // null is passed so read102 skips a second
                                            // verification; 178 bytes are read from address 0.
                                            return read102(0,178,chip.buf,null);
						 }
					}
                       return false;
                    }else {
                       // No secret means the read is unverified.
                       return read102(0,178,chip.buf,null);
                    }
            }else if(chip.chipName == Chip.CHIP_24C01){
                // chip.buf must hold the 128 bytes read here.
                return read24C01(0,128,chip.buf);
            }else{
                return false;
            } 

        }catch(Exception e){
            return false;
        }  
        
    }

    @Override
    public boolean write(Chip chip,int block, int offset, int len, byte[] buf,byte[] secret){ 
    	
    	// block is not used; secret reaches the CHIP_102 and CHIP_4442 writes only.
    	if(chip.chipName == Chip.CHIP_102){   		
    		return write102(offset,len,buf,secret);
    	}else if(chip.chipName == Chip.CHIP_4442){
    		return write4442(offset,len,buf,secret);
    	}else if(chip.chipName == Chip.CHIP_24C01){
    		return write24c01(offset,len,buf);
    	}else {
            return false;
    	}
    	
    } 
    
    /*
     	返回成功 -> true
     	返回出错 -> false
     */
    @Override
    public boolean verifyPwd(Chip chip,int block, byte[] secret){
    	// For CHIP_102, secret is split into two-byte keys, so bytes 0–1 are tried before 2–3, and
    	// the first accepted key returns true.
    	if(chip.chipName == Chip.CHIP_102){
            // 多个卡密码循环校验
            for(int i = 0 ; i < secret.length ;i += 2) { 
            	// The counter is read only when there is more than one key, and 1, 0 or -1 stops
            	// before the next key is sent.
            	if(secret.length > 2 && get102PwdAttemptCnt() <= 1) return false;    // no guess among several keys may use the last attempt
            	
            	if(verify102Pwd(new byte[]{secret[i],secret[i+1]})){        		
            		return true;	
            	}               		
            }
    		return false;    		
    	}else if(chip.chipName == Chip.CHIP_4442){   		
            // 多个卡密码循环校验
            for(int i = 0 ; i < secret.length ;i += 3) { 
            		// 4442 keys are three bytes, so six bytes give two tries under the same
            		// counter guard.
            		if(secret.length > 3 && get4442PwdAttemptCnt() <= 1) return false;    // no guess among several keys may use the last attempt
            		if(verify4442Pwd(new byte[]{secret[i],secret[i+1],secret[i+2]})){  
                        return true;
                    }
            	}
            	return false;    		
    	}else if(chip.chipName == Chip.CHIP_1608){
    		// CHIP_1608 verification always fails.
    		return false;    		
    	}else{
            // Any other type passes without contacting the card.
            return true;
        }
    }
    
    @Override
    public boolean changePwd(Chip chip, int block, byte[] oldSecret, byte[] newSecret) {
    	if(chip.chipName == Chip.CHIP_102){
    		return change102Pwd(oldSecret,newSecret);
    	}else if(chip.chipName == Chip.CHIP_4442){
    		return change4442Pwd(oldSecret,newSecret);
    	}else if(chip.chipName == Chip.CHIP_1608){
    		// CHIP_1608 key changes fail, and any unlisted type reports success with no driver
    		// call.
    		return false;
    	}else{
            return true;
        }
    }

    @Override
    public Chip getNvlChip(){  
        // getCardType catches its own exceptions and returns CHIP_102, CHIP_4442, CHIP_24C01 or
        // -1.
        int ct = getCardType();
        if (ct == Chip.CHIP_4442) {
            return new Chip(Chip.CHIP_4442);
        } else if (ct == Chip.CHIP_102) {
            return new Chip(Chip.CHIP_102);
        } else if (ct == Chip.CHIP_24C01) {
            return new Chip(Chip.CHIP_24C01);
        } else if (ct == Chip.CHIP_24C02) {
            return new Chip(Chip.CHIP_24C02);
        } else if (ct == Chip.CHIP_1608) {
            return new Chip(Chip.CHIP_1608);
        } else {
            // An unrecognised card gives null, with no contactless fallback.
            return null;
        }
    }

    @Override
    public byte[] resetCPUCard() {
        // Returns eight zero bytes without resetting anything.
        byte[] data = new byte[8];
        return data;
    }

    @Override
    public byte[] resetRFCard() {
        // This reader has no contactless path, so an empty array comes back.
        return new byte[0];
    }

    @Override
    public byte[] resetPSAMCard() {
        // Returns eight zero bytes without resetting anything.
        byte[] data = new byte[8];
        return data;
    }

    @Override
    public byte[] CPUsendAPDU(byte[] apdu) {
        byte[] data = new byte[8];
        // apdu is ignored and eight zero bytes are returned.
        return data;
    }

    @Override
    public byte[] RFsendAPDU(byte[] apdu) {
        // apdu is ignored and an empty array is returned.
        return new byte[0];
    }

    @Override
    public byte[] PSAMsendAPDU(byte[] apdu) {
        byte[] data = new byte[8];
        // apdu is ignored and eight zero bytes are returned.
        return data;
    }

    public static boolean write24c01(int offset, int len, byte[] buf){
    	 
    	int ret = -1;
    	try {         	  
           	// The first len bytes of buf are written from offset.
           	ret = LDDevice.driverFor24C01.write(offset, buf, 0, len);
              		   
			// Success needs a status of 0; an exception is printed and the method returns false.
			return (ret == 0);	 
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
     }
    
    /**
     * 4442写
     */
    public static boolean write4442(int offset, int len, byte[] buf,byte[] key){
    	int result = -1;
        
    	// A counter of 0, or -1 when unreadable, refuses the write before any key is sent.
    	if(get4442PwdAttemptCnt() <= 0) {
    		return false;
    	}
    	
    	// With a null key the write proceeds unverified.
    	if(key != null && !verify4442Pwd(key)) {    		   		
    		return false;
    	}
    	    	
		try {			
			// Only RequestException is caught, so result stays -1 and false is returned.
			result = LDDevice.driverFor4442.write(offset, buf, 0, len);
		} catch (RequestException e) {
			e.printStackTrace();
		}
      
        return (result == 0);
    }
    
    
    /**
     *  写设备 
     */
    public static boolean write102(int offset , int len, byte[] buf ,byte[] key) {

        int ret = -1;

        // No attempt counter is consulted on this path, only the optional key.
        if (key != null && ! verify102Pwd(key)) {
            return false;
        }

        try {
            ret = LDDevice.driverFor1604.write(offset, buf, 0, len);
        } catch (RequestException e) {			
            e.printStackTrace();
        }
        return (ret == 0);
    }
    
    public static boolean read24C01(int offset, int len, byte[] buf) {
    	// The driver fills a temporary array first, so buf changes only after a 0 status.
    	byte[] data = new byte[len];
    	
    	int result = -1;
		try {
			
			result = LDDevice.driverFor24C01.read(0, data, offset, len);

            if(result != 0) {
            	return false;
            }
            
            // buf must be at least len bytes or arraycopy throws, returned as false.
            System.arraycopy(data, 0, buf, 0, data.length);
            		
			return true;
		} catch (Exception e) {
			return false;
		}

    }

    /**
     * 校验4442卡密码，返回码为0时校验通过
     */
    public static boolean verify4442Pwd(byte[] key) {   	
    	int result = -1;
    	// Only the status is used; integerBuffer's contents are ignored.
    	IntegerBuffer integerBuffer = new IntegerBuffer();
		try {
			result = LDDevice.driverFor4442.verify(key, integerBuffer);
			return (result == 0);
		} catch (Exception e) {			
			return false;
		}
    }
    
    public static boolean  change4442Pwd(byte[] oldKey, byte[] newKey) {
    	int result = -1;
        
    	// A zero or unreadable counter refuses, and a non-null old key must verify before the
    	// change.
    	if(get4442PwdAttemptCnt() <= 0) {
    		return false;
    	}
    	
    	if(oldKey != null && !verify4442Pwd(oldKey)) {    		   		
    		return false;
    	}
    	
    	try {
			result = LDDevice.driverFor4442.changeKey(newKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return (result == 0);
    }

    
    /**
     * 修改密码
     */
   public static boolean change102Pwd(byte[] oldKey, byte[] newKey) {
    	   	    	
		// With a null oldKey the new key is set without verification.
		if (oldKey != null && !verify102Pwd(oldKey)) {
			return false;
		}
      
		int ret = -1;
        try {
            ret = LDDevice.driverFor1604.changeKey(0, newKey);
        } catch (RequestException e) {
            e.printStackTrace();
        }
        return (ret == 0);
    }
       
    
    @Override
    public boolean hasCard() {
    	
    	boolean has4442Card = false;
    	boolean has102Card = false;
    	
    	try {
			// A throw from the 4442 query skips the 1604 query, leaving both flags false.
			has4442Card = LDDevice.driverFor4442.exists();
			has102Card = LDDevice.driverFor1604.exists();
		} catch (RequestException e) {
			e.printStackTrace();
		}
    	
    	// logout runs whether or not the queries threw.
    	LDDevice.logout();
    	
    	// A 24C01 card alone is not detected here, since only two drivers are asked.
    	return (has4442Card || has102Card);
    }
    
    /**
     * 读
     */
    public static boolean read4442(int offset, int len, byte[] buf){
        
    	byte[] data = new byte[len];
    	
        int result = -1;
        
        // Reading also stops when no attempts remain or the counter is unreadable.
        if(get4442PwdAttemptCnt() <= 0) {
        	return false;
        }
		try {
			
			result = LDDevice.driverFor4442.read(0, data, offset, len);
			
            if(result != 0) {
            	return false;
            }
                      
            System.arraycopy(data, 0, buf, 0, data.length);
            		
			return true;
		} catch (Exception e) {
			return false;
		}
    }
    
    private static int get4442PwdAttemptCnt() {
    	int result = -1;
    	IntegerBuffer intBuff = new IntegerBuffer();
    	try {
			result = LDDevice.driverFor4442.readErrorCount(intBuff);
		} catch (Exception e) {			
			return -1;
		}
    	// Remaining attempts are 3 minus the driver's failure count, so a count of 2 gives 1; a
    	// non-zero status yields 0 and an exception -1.
    	return (result == 0) ?  (3 - intBuff.getData()) : 0;
    }
    
    //返回剩余的密码尝试次数
    public static int get102PwdAttemptCnt() {   	
    	int result = -1;
    	byte[] data = new byte[1];
    	String errorCount;
    	try {
			// Reads the byte at address 0x0C and keeps the first character of its text from
			// HexDump.decBytesToHex.
			result = LDDevice.driverFor1604.read(0x0C, data, 0, 1);
			
			//处理返回数据
			errorCount = HexDump.decBytesToHex(data).substring(0, 1);
		} catch (Exception e) {
			return -1;
		}
    	
    	// F maps to 4, 7 to 3, 3 to 2, 1 to 1, and any other first character to 0; for example
    	// text starting with 3 returns 2.
    	if(errorCount.equals("F")) {
    		return 4;
    	}else if(errorCount.equals("7")) {
    		return 3;
    	}else if(errorCount.equals("3")) {
    		return 2;
    	}else if(errorCount.equals("1")) {
    		return 1;
    	}else {
    		return 0;
    	}
    }
    
    /**
     * 校验密码
     */
    public static boolean verify102Pwd(byte[] key) {   	
    	int result = -1;
    	IntegerBuffer intBuff = new IntegerBuffer();
		try {
			// A 0 status is the only pass; intBuff is left unread.
			result = LDDevice.driverFor1604.verify(0, key, intBuff);
			return (result == 0);
		} catch (Exception e) {			
			return false;
		}
    }
    
    /**
     * 读设备
     */
    public static boolean read102(int offset , int len, byte[] buf ,byte[] key) {

        int result = -1;

        byte[] data = new byte[len];

        // A non-null key must verify before the read starts.
        if (key != null && ! verify102Pwd(key)) {
            return false;
        }
		try {
			
			result = LDDevice.driverFor1604.read(0, data, offset, len);
			
            if(result != 0) {
            	return false;
            }
            
            System.arraycopy(data, 0, buf, 0, data.length);
            		
			return true;
		} catch (Exception e) {
			return false;
		}
        		
    }
    
    /**
     * 获得卡的类型
     *
     * @return 卡的类型，无法识别时返回 -1
     */
    public static int getCardType() {
        BytesBuffer atr = new BytesBuffer();
        // buf starts zeroed and each check reads its bytes rather than ret, so an empty read
        // matches no signature.
        byte[] buf = new byte[20];
        try {
            // 测试1604卡
            int ret = LDDevice.driverFor1604.powerUp(0, atr);

            ret = LDDevice.driverFor1604.read(0, buf, 0, 2);

            // CHIP_102 is chosen when the first two bytes equal one of three fixed pairs.
            if ((buf[0] == 0x0F && buf[1] == 0x0F)
                    || (buf[0] == 0x71 && buf[1] == 0x55)
                    || (buf[0] == 0x17 && buf[1] == (byte) 0xAA)) {
                return Chip.CHIP_102;
            }

            // 测试 4442
            buf = new byte[20];

            // buf was replaced with zeros so bytes from the 1604 probe cannot carry over; the 4442
            // driver then reads 8 bytes.
            ret = LDDevice.driverFor4442.powerUp(0, atr);
            ret = LDDevice.driverFor4442.read(0, buf, 0, 8);

            // Only bytes 6 and 7 decide the 4442 match.
            if (buf[6] == (byte) 0x81 && buf[7] == 0x15) {
                return Chip.CHIP_4442;
            }

            // 测试 24c01
            buf = new byte[128];
            // The 24C01 probe reads 128 bytes and accepts only a 0 status with at least one
            // non-zero byte, so an all-zero 24C01 is reported as -1.
            ret = LDDevice.driverFor24C01.powerUp();
            ret = LDDevice.driverFor24C01.read(0, buf, 0, buf.length);
            if (ret != 0 || isAllZero(buf)) {
                return -1;
            } else {
                return Chip.CHIP_24C01;
            }
        } catch (Exception e) {

            // Any exception during probing gives -1.
            e.getMessage();
        }

        return -1;
    }

    /**
     * Used by the 24C01 probe; true when every byte is 0, and also for an empty array.
     */
    private static boolean isAllZero(final byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
