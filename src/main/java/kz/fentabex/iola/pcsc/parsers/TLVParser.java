/*
 * Reads a two-byte big-endian file length from a 0x62 template whose first element is tag 0x80.
 * For example, 62 04 80 02 01 00 gives 256. Input that fails the checks leaves -1.
 */
package kz.fentabex.iola.pcsc.parsers;

import java.nio.ByteBuffer;

/**
 * Парсер для длины файла, расположенной в TLV-структуре
 */
public class TLVParser {
    
    private short fileLen = -1;
    
    public TLVParser(byte[] tlv) {
        if ((tlv!=null)
                && (tlv.length>2) && (tlv[0]==0x62) 
                && (tlv.length==tlv[1]+2) && (tlv[2]==(byte)0x80)) {
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.put(tlv[4]);
            bb.put(tlv[5]);
            fileLen = bb.getShort(0);
        }
    }
    
    public short getFileLen() {
        return fileLen;
    }
    
}
