/*
 * Detects whether a card sits in the contact reader or on the contactless reader, powers that
 * reader up, runs an opening command exchange, and then hands the readers to BlueRW for the actual
 * read, write or clear. Each public operation follows the same order. First, prelude picks the
 * reader through isCPU and findTheSlotThatHasCardOn, opens it and exchanges a command. Next, the
 * static rfReader and icReader, defaultReaderNo and the reader choice are copied into blueRW.
 * Finally the call is delegated and the chosen reader is closed. The readers are static, so every
 * instance shares them, and a null reader counts as absent.
 */
package com.taldalin.hybrid.pos.plugin;

import android.os.RemoteException;
import android.util.Log;

import com.taldalin.hybrid.pos.reader.CTChangAnReader;
import com.taldalin.hybrid.util.HexDump;
import com.centerm.smartpos.aidl.iccard.AidlICCard;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;

/**
 * 读M1总类
 */
public class CTCAReader {

    //default reader no
    public int defaultReaderNo = 0;
    //M1 related method
    private BlueRW blueRW = new BlueRW();

    /**
     * Static, so all instances share one reader; when null, the detection methods report that side
     * as empty (-1).
     */
    public static AidlRFCard rfReader;
    public static AidlICCard icReader;

    /**
     * @return current slots status
     */
    public SlotCard findTheSlotThatHasCardOn() {
        SlotCard sc = new SlotCard();

        byte[] data = new byte[256];
        int rfCardSlot = ifCardOnContactlessSlot(data);

        int icCardSlot = ifCardInSlot(data);

        // Cases are tried in order. Example: rf -1 with ic 3 gives CARD_SLOT with cardType 3.
        // Example: rf 2 with ic -1 reaches the last branch, giving CONTACTLESS_SLOT with cardType
        // 2. Example: rf -1 with ic -2 matches no earlier case and also ends in the last branch,
        // with cardType -1.
        if ((rfCardSlot == -2) && icCardSlot < 0) {
            sc.slot = SlotCard.WRONG_SLOT;
        } else if ((rfCardSlot == -1) && icCardSlot == -1) {
            sc.slot = SlotCard.NO_SLOT;
        } else if (rfCardSlot >= 0 && icCardSlot >= 0) {
            sc.slot = SlotCard.DOUBLE_SLOT;
        } else if (icCardSlot >= 0) {
            sc.slot = SlotCard.CARD_SLOT;
            sc.cardType = icCardSlot;
        } else if (rfCardSlot == 1) {
            sc.slot = SlotCard.CONTACTLESS_SLOT;
            sc.cardType = 0;
        } else {
            sc.slot = SlotCard.CONTACTLESS_SLOT;
            sc.cardType = rfCardSlot;
        }

        return sc;
    }

    /**
     * 取接触卡卡类型
     * 卡类型为7时返回9,否则返回该卡类型
     *
     * @param data
     * @return 卡类型, -1:无读卡器, -2:读卡器异常
     */
    private int ifCardInSlot(byte[] data) {
        // The type comes from CTChangAnReader.getCardType after icReader is opened; a
        // RemoteException from open gives -2.
        if (icReader != null) {
            try {
                icReader.open();

                int cardType = CTChangAnReader.getCardType();
                if (cardType == 7) {
                    return 9;
                }
                return cardType;
            } catch (RemoteException e) {
                return -2;
            }
        }

        return -1;
    }

    /**
     * if have mifare card
     *
     * @param data
     * @return
     */
    private int ifCardOnContactlessSlot(byte[] data) {
        if (rfReader != null) {
            try {
                rfReader.open();
                // A status of 0 is taken as no card present, giving -1 just like a missing reader.
                if (rfReader.status() == 0) {
                    return -1;
                }
                return rfReader.readCardType();

            } catch (RemoteException e) {
                return -2;
            }
        }
        return -1;
    }

    /**
     * able to switch between rf card and CPU card spontaneously
     *
     * @param readerType
     * @param command
     * @param ret
     * @return
     */
    private int oneRound(int readerType, String command, byte[] ret) {
        byte[] cmdBytes = HexDump.hexStringToByteArray(command);

        byte[] result = null;
        try {
            if (readerType == 0) {
                result = rfReader.send(cmdBytes);
            } else {
                result = icReader.send(cmdBytes);
            }

            if (result == null) {
                return -1;
            }
            // ret must be large enough for the response. A longer response throws inside the try
            // and is reported as -1, as are a null reader and remote failures.
            System.arraycopy(result, 0, ret, 0, result.length);
            return result.length;
        } catch (Exception e) {

        }
        return -1;
    }

    /**
     * Identify CPU card & M1 card
     *
     * @return slot status if below 0
     * 1: CPU card
     * 0: M1 card
     * -1: otherwise
     */
    private int isCPU() {
        SlotCard sc = findTheSlotThatHasCardOn();
        // Negative slot states (NO_SLOT, DOUBLE_SLOT, WRONG_SLOT) pass straight through, and
        // prelude turns each of them into -9999.
        if (sc.slot < 0) {
            return sc.slot;
        } else if (sc.slot == SlotCard.CONTACT_SLOT && sc.cardType == 1) {
            return 1;//RW_STATUS_CPU;
        } else if (sc.slot == SlotCard.CONTACTLESS_SLOT && sc.cardType == 0) {
            return 0;//RW_STATUS_M1;
        } else {
            return -1;//RW_STATUS_NOCARD;
        }
    }

    /**
     * Returns the reader choice (0 contactless, 1 contact) or a negative error: -9999 means no
     * usable card slot, -9998 means power-up failed, and -1 means a command exchange failed.
     */
    public int prelude() {
        byte[] ret = new byte[64];

        String cmd = "";

        int r = isCPU();
        if (r < 0) {
            return -9999;
        }

        //给卡片上电
        if (openDevice(r) < 0) {
            return -9998;
        }

        if (r == 1) {//RW_STATUS_CPU = 1
            cmd = "";
        }

        int n = oneRound(r, cmd, ret);
        if (n < 0) {
            return -1;
        }

        // 判断返回码
        if (n > 2 && ret[n - 2] == 0x61) {
            cmd = "" + HexDump.toHexString(ret, n - 1, 1);
            n = oneRound(r, cmd, ret);
            if (n < 0) {
                return -1;
            }
        }
        return r;
    }

    /**
     * A negative prelude result is returned as is, before blueRW is touched. Otherwise the
     * BlueRW.readRfCard result is returned, after the chosen reader is closed.
     */
    public int readCard(ReadCard rc) {
        int r = prelude();
        if (r < 0) {
            return r;
        }
        //copy self data to blueRW.
        blueRW.icReader = icReader;
        // The reader references are copied again on every call, so blueRW always uses the current
        // static readers and the reader chosen by this prelude.
        blueRW.rfReader = rfReader;
        blueRW.defaultReaderNo = defaultReaderNo;
        blueRW.isRfOrCpu = r;

        int n = blueRW.readRfCard(rc);

        closeDevice(r);
        return n;
    }

    //给卡片上电
    private int openDevice(int ic) {
        // ic is the reader choice from isCPU. A value of 0 opens rfReader and requires a non-null
        // reset response, else -1. Any other value only opens icReader. A RemoteException gives
        // -2, which prelude treats like -1 and maps to -9998.
        byte ret[] = null;

        try {
            if (ic == 0) {
                rfReader.open();
                ret = rfReader.reset();
                if (ret != null) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                icReader.open();
            }
        } catch (RemoteException e) {
            return -2;
        }
        return 0;
    }

    //给卡片下电
    private void closeDevice(int r) {
        // Close failures are only logged, so callers still receive the BlueRW result.
        try {
            if (r == 0) {
                rfReader.close();
            } else {
                icReader.close();
            }
        } catch (RemoteException e) {
            Log.e("closeDevice", "ERROR:" + e.getMessage());
        }
    }

    /**
     * Same sequence as readCard, delegating to writeRfCard with both the read and the write
     * structures.
     */
    public int writeCard(ReadCard rc, WriCard wc) {

        int r = prelude();
        if (r < 0) {
            return r;
        }

        //copy self data to blueRW.
        blueRW.icReader = icReader;
        blueRW.rfReader = rfReader;
        blueRW.defaultReaderNo = defaultReaderNo;
        blueRW.isRfOrCpu = r;
        int n = blueRW.writeRfCard(rc, wc);

        closeDevice(r);
        return n;
    }


    /**
     * Same sequence as readCard, delegating to clearRfCard.
     */
    public int clearCard(ReadCard rc, WriCard wc) {

        int r = prelude();
        if (r < 0) {
            return r;
        }
        //copy self data to blueRW.
        blueRW.icReader = icReader;
        blueRW.rfReader = rfReader;
        blueRW.defaultReaderNo = defaultReaderNo;
        blueRW.isRfOrCpu = r;

        int n = blueRW.clearRfCard(rc, wc);

        closeDevice(r);
        return n;
    }
}
