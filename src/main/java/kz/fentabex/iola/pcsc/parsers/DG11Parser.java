/*
 * Extracts three name fields from a TLV byte block. After checking the outer tag 0x6b and a
 * one-byte length, it finds a fixed five-byte marker. It then reads each field as a 5f 0e or 5f 0f
 * tag, a length byte and that many UTF-8 bytes. If the outer check fails, all three names stay
 * empty strings.
 */
package kz.fentabex.iola.pcsc.parsers;

import java.io.UnsupportedEncodingException;

import kz.obsaren.util.ByteUtils;

/**
 * Парсер для получения данных о личности владельца документа
 */
public class DG11Parser {
    
    private String lastname = "";
    private String firstname = "";
    private String secondname = "";
    
    public DG11Parser(byte[] tlv) {
        if (tlv!=null) {
            // The total must equal tlv[1]+2; for example, 6b 20 plus 32 content bytes gives 34.
            // Because tlv[1] is a signed byte, only declared lengths from 0 to 127 can match.
            if ((tlv.length>2) && (tlv[0]==0x6b) && (tlv.length==tlv[1]+2)) {
                int i = ByteUtils.indexOf(tlv, new byte[]{0x5f, 0x0e, 0x5f, 0x2B, (byte)0xa0}, 0);
                try {
                    i = ByteUtils.indexOf(tlv, new byte[]{0x5f, 0x0e}, i+5);
                    lastname = new String(tlv, i+3, tlv[i+2], "UTF-8");
                    // The first 5f 0f after the last name fills secondname and the next one fills
                    // firstname. Each search starts just past the previous tag and its length
                    // byte.
                    i = ByteUtils.indexOf(tlv, new byte[]{0x5f, 0x0f}, i+3);
                    secondname = new String(tlv, i+3, tlv[i+2], "UTF-8");
                    i = ByteUtils.indexOf(tlv, new byte[]{0x5f, 0x0f}, i+3);
                    firstname = new String(tlv, i+3, tlv[i+2], "UTF-8");
                } catch(UnsupportedEncodingException ex) {}
            }
        }
    }

    public String getLastname() {
        return lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getSecondname() {
        return secondname;
    }
    
}
