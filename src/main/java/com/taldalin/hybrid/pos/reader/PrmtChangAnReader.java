/*
 * Implements ICardReader with no device behind it: every method returns false, null or an empty
 * array without looking at its arguments.
 */
package com.taldalin.hybrid.pos.reader;

public class PrmtChangAnReader implements ICardReader{

    @Override
    public boolean openDevice(Chip chip) {
        // Every boolean operation, opening included, reports failure.
        return false;
    }

    @Override
    public boolean closeDevice(Chip chip) {
        return false;
    }

    @Override
    public boolean read(Chip chip) {
        return false;
    }

    @Override
    public boolean write(Chip chip, int block, int offset, int len, byte[] buf,byte[] secret) {
        return false;
    }

    @Override
    public boolean verifyPwd(Chip chip, int block, byte[] secret) {
        return false;
    }

    @Override
    public boolean changePwd(Chip chip, int block, byte[] oldSecret, byte[] newSecret) {
        return false;
    }

    @Override
    public Chip getNvlChip() {
        // Null matches what the other readers return when no card is recognised.
        return null;
    }

    @Override
    public boolean hasCard() {
        return false;
    }

    @Override
    public byte[] resetCPUCard() {
        // Byte-returning methods give a non-null array of length 0 rather than null.
        return new byte[0];
    }

    @Override
    public byte[] resetRFCard() {
        return new byte[0];
    }

    @Override
    public byte[] resetPSAMCard() {
        return new byte[0];
    }

    @Override
    public byte[] CPUsendAPDU(byte[] apdu) {
        return new byte[0];
    }

    @Override
    public byte[] RFsendAPDU(byte[] apdu) {
        return new byte[0];
    }

    @Override
    public byte[] PSAMsendAPDU(byte[] apdu) {
        return new byte[0];
    }
}
