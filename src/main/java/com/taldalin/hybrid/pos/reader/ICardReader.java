/*
 * Contract for driving a card reader. It covers device open and close, reads, writes and password
 * checks or changes per block for a Chip, and reset and APDU exchange for CPU, RF and PSAM cards.
 * The reset and exchange methods return response bytes.
 */
package com.taldalin.hybrid.pos.reader;

/**
 * 读卡器接口，CardAgent 通过它读写各种卡
 */
public interface ICardReader {
    boolean openDevice(Chip chip);

    boolean closeDevice(Chip chip);

    boolean read(Chip chip);

    boolean write(Chip chip, int block, int offset, int len, byte[] data, byte[] secret);

    boolean verifyPwd(Chip chip, int block, byte[] secret);

    boolean changePwd(Chip chip, int block, byte[] oldSecret, byte[] newSecret);

    Chip getNvlChip();

    boolean hasCard();

    byte[] resetCPUCard();

    byte[] resetRFCard();

    byte[] resetPSAMCard();

    byte[] CPUsendAPDU(byte[] apdu);

    byte[] RFsendAPDU(byte[] apdu);

    byte[] PSAMsendAPDU(byte[] apdu);
}
