// Stand-in for the Centerm SmartPOS SDK: the Mifare (M1) reader. Holds the card on it: its UID
// and a block image of 16-byte blocks, four per sector, the last block of each sector the trailer
// with key A (bytes 0-5) and key B (bytes 10-15). 0 means success.

package com.centerm.smartpos.service;

import com.centerm.smartpos.aidl.mifare.AidlMifare;

import java.util.Arrays;

public class MifareDevice extends AidlMifare.Stub {

    private static final int BLOCK = 16;

    public byte[] uid;
    public byte[] blocks;
    // Sector opened by the last successful auth, -1 when none.
    public int authSector = -1;

    public void insert(byte[] uid, byte[] blocks) {
        this.uid = uid;
        this.blocks = blocks;
        this.authSector = -1;
    }

    public void remove() {
        uid = null;
        blocks = null;
        authSector = -1;
    }

    @Override
    public boolean open() {
        return true;
    }

    @Override
    public boolean close() {
        authSector = -1;
        return true;
    }

    @Override
    public int status() {
        return blocks != null ? 1 : 0;
    }

    @Override
    public byte[] reset() {
        authSector = -1;
        return uid == null ? null : uid.clone();
    }

    @Override
    public int auth(int keyType, byte block, byte[] key, byte[] resetData) {
        int sector = (block & 0xFF) / 4;
        int trailer = (sector * 4 + 3) * BLOCK;
        authSector = -1;
        if (blocks == null || trailer + BLOCK > blocks.length) {
            return -1;
        }
        int keyOff = keyType == 0 ? 0 : 10;
        if (!Arrays.equals(Arrays.copyOfRange(blocks, trailer + keyOff, trailer + keyOff + 6), key)) {
            return -1;
        }
        authSector = sector;
        return 0;
    }

    @Override
    public int readBlock(byte block, byte[] out) {
        int b = block & 0xFF;
        if (blocks == null || authSector != b / 4) {
            return -1;
        }
        // Copies all 16 bytes, keys in the trailer included, and ignores the trailer's access
        // bits. A real MIFARE Classic card never reads key A back: it reads as zeros. Its access
        // bits also limit what each key may read.
        System.arraycopy(blocks, b * BLOCK, out, 0, BLOCK);
        return 0;
    }

    @Override
    public int writeBlock(byte block, byte[] data) {
        int b = block & 0xFF;
        if (blocks == null || authSector != b / 4 || data.length < BLOCK) {
            return -1;
        }
        System.arraycopy(data, 0, blocks, b * BLOCK, BLOCK);
        return 0;
    }
}
