package com.taldalin.hybrid.pos.reader;

import android.util.Log;

import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.application.AFApplication;
import com.taldalin.hybrid.pos.device.VerifoneDevice;
import com.smartpos.syncard.BytesValue;
import com.smartpos.syncard.IntValue;

/**
 * Card reader backed by the shared VerifoneDevice. Only chip type 1 is handled; every other chip
 * type returns false, and the CPU, RF and PSAM calls return an empty array.
 */
public class VerifoneReader implements ICardReader{

    final String TAG = getClass().getName();
    /** Cast at construction, or on first use when the device was not yet set. */
    VerifoneDevice device = (VerifoneDevice) AFApplication.device;

    @Override
    public boolean openDevice(Chip chip){
        if (device == null) device = (VerifoneDevice) AFApplication.device;
        // The service is initialised only on first use. This returns false only if the one-second
        // wait is interrupted; the result of initDevice is not checked.
        if(device.deviceService == null){
            device.initDevice(MainActivity.context);
            try {
                Thread.sleep(1000);
                return true;
            }catch (Exception e){
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean closeDevice(Chip chip) {
        return true;
    }

    @Override
    public boolean read(Chip chip) {
        if(chip.chipName == Chip.CHIP_4442){
            return read4442(chip);
        }
        return false;
    }

    @Override
    public boolean write(Chip chip, int block, int addr, int length, byte[] value, byte[] secret) {
        if(chip.chipName == Chip.CHIP_4442){
            // Only addr and value reach the card; block, length and secret are not used.
            return write4442(addr,value);
        }
        return false;
    }

    @Override
    public boolean verifyPwd(Chip chip, int block, byte[] secret) {
        if(chip.chipName == Chip.CHIP_4442){
            // secret is a run of 3-byte keys tried in order until one verifies. For example, 6
            // bytes gives two attempts. A length that is not a multiple of 3 throws on the last
            // partial key.
            for(int i=0; i < secret.length; i+= 3){
                byte[] key = {secret[i],secret[i+1],secret[i+2]};
                boolean ret =verify4442Pwd(key);
                if(ret){
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean changePwd(Chip chip, int block, byte[] oldSecret, byte[] newSecret) {
        if(chip.chipName == Chip.CHIP_4442){
            // Only newSecret is passed to changeKey; oldSecret and block are not used.
            return change4442Pwd(newSecret);
        }
        return false;
    }

    @Override
    public Chip getNvlChip() {
        Chip chip = null;
        boolean ret;
        try {
            ret = VerifoneDevice.isim4442CardReaderManager.exist();
            if(!ret){
                return null;
            }
            // Any card that is present is reported as chip type 1.
            chip = new Chip(Chip.CHIP_4442);
        } catch (Exception e) {
            Log.e(TAG,"getNvlChip: ",e);
            return null;
        }
        return chip;
    }

    @Override
    public boolean hasCard() {
        try {
            return VerifoneDevice.isim4442CardReaderManager.exist();
        } catch (Exception e) {
            Log.e(TAG,"hasCard: ",e);
            return false;
        }
    }

    @Override
    public byte[] resetCPUCard() {
        // unsupported
        return new byte[0];
    }

    @Override
    public byte[] resetRFCard() {
        // unsupported
        return new byte[0];
    }

    @Override
    public byte[] resetPSAMCard() {
        // unsupported
        return new byte[0];
    }

    @Override
    public byte[] CPUsendAPDU(byte[] apdu) {
        // unsupported
        return new byte[0];
    }

    @Override
    public byte[] RFsendAPDU(byte[] apdu) { // unsupported
        return new byte[0];
    }

    @Override
    public byte[] PSAMsendAPDU(byte[] apdu) {
        // unsupported
        return new byte[0];
    }

    private boolean read4442(Chip chip){
        BytesValue bytes;
        try {
            // The card is powered up before every read, and a failed power-up aborts without
            // reading.
            boolean ret = VerifoneDevice.isim4442CardReaderManager.powerUp(5,new BytesValue());
            if (ret != true) {
                Log.d(TAG,"read4442: 上电失败");
                return false;
            }
            bytes = new BytesValue();
            // Reads 256 bytes from address 0, and any non-zero result is failure. chip.buf must
            // hold at least 256 bytes, otherwise arraycopy throws and the read returns false.
            int read = VerifoneDevice.isim4442CardReaderManager.read(0, 256, bytes);
            if(read != 0){
                return false;
            }
            System.arraycopy(bytes.getData(),0,chip.buf,0,256);
            return true;
        } catch (Exception e) {
            Log.e(TAG,"read4442: ",e);
            return false;
        }
    }

    private boolean verify4442Pwd(byte[] secret){
        try {
            return VerifoneDevice.isim4442CardReaderManager.verify(secret,new IntValue()) == 0;
        } catch (Exception e) {
            Log.e(TAG,"verifyPwd4442: ",e);
            return false;
        }
    }

    private boolean write4442(int addr, byte[] value) {
        int result;
        try {
            result = VerifoneDevice.isim4442CardReaderManager.write(addr, value);
            return result == 0;
        } catch (Exception e) {
            Log.e(TAG,"read4442: ",e);
            return false;
        }
    }

    private boolean change4442Pwd(byte[] value) {
        int result;
        try {
            result = VerifoneDevice.isim4442CardReaderManager.changeKey(value);
            return result == 0;
        } catch (Exception e) {
            Log.e(TAG,"read4442: ",e);
            return false;
        }
    }
}
