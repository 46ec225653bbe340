package kz.fentabex.iola.pcsc.tokens;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import kz.obsaren.util.encoders.Hex;
import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.exception.IOLACardException.ICCodes;
import kz.fentabex.iola.pcsc.AKGOST3410PrivateKey;
import kz.fentabex.iola.pcsc.AKRSAPrivateKey;
import kz.fentabex.iola.pcsc.parsers.MapFileParser;
import kz.fentabex.iola.pcsc.parsers.TLVParser;

/**
 * The token logic that the PC/SC tokens share, through ISO 7816 commands to the card in the
 * terminal named tName. The alias of each key is kept in the map file (MapFileParser) under the
 * key's id, and the certificate of a key in a file of its own.
 */
public abstract class AKPCSCToken extends AKToken {

    /**
     * This file holds the aliases of all keys by id, and is read whole and rewritten whole.
     */
    private static final int MAP_FILE = 0x5F00;
    /**
     * The certificate of key id i is the file CERT_FILE + i.
     */
    private static final int CERT_FILE = 0x5E00;
    /**
     * The algorithm byte in the GENERATE spec, and the first byte of the public key the card
     * returns.
     */
    private static final byte RSA = 1;
    private static final byte GOST = 2;
    /**
     * Le asking for all the bytes the card has.
     */
    private static final int ALL = 65536;
    private static final int SW_OK = 0x9000;
    private static final int SW_FILE_NOT_FOUND = 0x6A82;

    private Card card;
    private CardChannel channel;

    /**
     * Connects to the card with any protocol and names the token by the hex of its ATR. The card
     * is verified with the PIN before any other command.
     */
    protected AKPCSCToken(String tName, String pin) throws IOLACardException {
        super(tName, pin);
        CardTerminal terminal = TerminalFactory.getDefault().terminals().getTerminal(tName);
        if (terminal == null) {
            // An unknown terminal raises the CONSTRUCTOR code, which PcscKeyStoreTest checks.
            throw error(ICCodes.CONSTRUCTOR.name(), "constructor", "No terminal " + tName);
        }
        try {
            card = terminal.connect("*");
        } catch (CardException ex) {
            throw error(ICCodes.CONSTRUCTOR.name(), "constructor", ex.getMessage());
        }
        channel = card.getBasicChannel();
        tokenId = Hex.encodeStr(card.getATR().getBytes());
        try {
            verifyPin(pin);
        } catch (IOLACardException ex) {
            // On a wrong PIN the card is disconnected before the error is rethrown, so it is not
            // left connected.
            disconnect();
            throw ex;
        }
    }

    /**
     * The token's own exception class, carrying the code errCode.
     */
    protected abstract IOLACardException error(String errCode, String method, String message);

    @Override
    protected void verifyPin(String pin) throws IOLACardException {
        // The PIN goes as its bytes in the default charset. A status other than 9000 fails with
        // VERIFYPIN.
        command(0x20, 0, 0, pin.getBytes(), 0, ICCodes.VERIFYPIN, "verifyPin");
    }

    /**
     * The key pair is made under the map file's next id (2048 bits for RSA when keyLength is 0),
     * then the alias is added to the map file under that id.
     */
    @Override
    public byte generateKeyPair(String algName, String alias, boolean isXch, int keyLength) throws IOLACardException {
        MapFileParser map = readMap();
        // The id is taken before the card makes the key. If GENERATE fails, the map file is left
        // as it was.
        byte id = map.getNewId();
        int length = keyLength == 0 ? 2048 : keyLength;
        // Example: RSA with length 2048 gives {1, 0x08, 0x00}. The GOST spec is the algorithm byte
        // alone.
        byte[] spec = algName.equals("GOST") ? new byte[]{GOST} : new byte[]{RSA, (byte) (length >> 8), (byte) length};
        // The key id goes in P2 as an unsigned value from 0 to 255.
        command(0x46, 0x80, id & 0xff, spec, 0, ICCodes.GENKEY, "generateKeyPair");
        writeMap(map, alias, false, "generateKeyPair");
        return id;
    }

    @Override
    public byte[] getPublicKey(String algName, byte keyId) throws CardException {
        try {
            byte[] key = readPublicKey(keyId);
            // Drops the leading algorithm byte.
            return Arrays.copyOfRange(key, 1, key.length);
        } catch (IOLACardException ex) {
            throw new CardException(ex.getMessage(), ex);
        }
    }

    /**
     * The card's answer: the key's algorithm byte, then its public key.
     */
    private byte[] readPublicKey(byte keyId) throws IOLACardException {
        return command(0x46, 0x81, keyId & 0xff, null, ALL, ICCodes.CARDEXCEPTION, "getPublicKey");
    }

    @Override
    public byte[] sign(String algName, byte[] data, byte keyId) throws CardException {
        try {
            // Failures come out as CardException, which AKPCSCSignature turns into
            // SignatureException.
            return command(0x2A, 0x9E, keyId & 0xff, data, ALL, ICCodes.CARDEXCEPTION, "sign");
        } catch (IOLACardException ex) {
            throw new CardException(ex.getMessage(), ex);
        }
    }

    @Override
    public void setCertificate(String alias, byte[] certificate) throws IOLACardException {
        Byte id = readMap().getRevMapFile().get(alias);
        if (id == null) {
            throw error(ICCodes.CARDEXCEPTION.name(), "setCertificate", "No key " + alias);
        }
        // A file length is read back as a signed short (TLVParser).
        if (certificate.length > Short.MAX_VALUE) {
            throw error(ICCodes.TOOBIGCERTSIZE.name(), "setCertificate", certificate.length + " bytes");
        }
        // Example: key id 3 keeps its certificate in file 0x5E03.
        writeFile(CERT_FILE + (id & 0xff), certificate, "setCertificate");
    }

    @Override
    public byte[] getCertificate(String alias) throws IOLACardException {
        Byte id = readMap().getRevMapFile().get(alias);
        // Null both for an unknown alias and for a key with no certificate file, since readFile
        // answers 6A82 with null.
        return id == null ? null : readFile(CERT_FILE + (id & 0xff), "getCertificate");
    }

    @Override
    public Set<String> getAliases() throws IOLACardException {
        // A copy, so callers can change the set without touching the parser's map.
        return new HashSet<String>(readMap().getRevMapFile().keySet());
    }

    @Override
    public PrivateKey getKey(String alias) throws IOLACardException {
        Byte id = readMap().getRevMapFile().get(alias);
        if (id == null) {
            return null;
        }
        // Costs one card exchange. Any algorithm byte other than GOST gives an RSA key.
        return readPublicKey(id)[0] == GOST ? new AKGOST3410PrivateKey(this, id) : new AKRSAPrivateKey(this, id);
    }

    @Override
    public byte[] getRandom(int lc) {
        try {
            return command(0x84, 0, 0, null, lc, ICCodes.CARDEXCEPTION, "getRandom");
        } catch (IOLACardException ex) {
            // Any card failure gives null, as the AKToken contract allows.
            return null;
        }
    }

    /**
     * Removes the alias from the map file and the certificate of its key.
     */
    @Override
    public void deleteEntry(String alias) throws CardException, IOLACardException {
        MapFileParser map = readMap();
        Byte id = map.getRevMapFile().get(alias);
        if (id != null) {
            // The status of DELETE is not checked, so an alias whose key has no certificate is
            // still removed.
            transmit(0xE4, 0, 0, fileId(CERT_FILE + (id & 0xff)), 0, "deleteEntry");
        }
        // The map is rewritten even when the alias is not in it.
        writeMap(map, alias, true, "deleteEntry");
    }

    @Override
    public void disconnect() {
        try {
            // false leaves the card without a reset. A failure is only printed, so this never
            // throws.
            card.disconnect(false);
        } catch (CardException ex) {
            System.err.println(ex.getMessage());
        }
    }

    private MapFileParser readMap() throws IOLACardException {
        return new MapFileParser(readFile(MAP_FILE, "readMap"));
    }

    private void writeMap(MapFileParser map, String alias, boolean isRemoval, String method) throws IOLACardException {
        try {
            writeFile(MAP_FILE, map.updateData(alias, isRemoval), method);
        } catch (IOException ex) {
            throw error(ICCodes.IOEXCEPTION.name(), method, ex.getMessage());
        }
    }

    /**
     * The whole file, sized from the FCP that SELECT answers, or null where the card has no such
     * file.
     */
    private byte[] readFile(int fid, String method) throws IOLACardException {
        // SELECT by file id. Ne 256 asks for the FCP, which holds the file's length.
        ResponseAPDU r = transmit(0xA4, 0, 0, fileId(fid), 256, method);
        if (r.getSW() == SW_FILE_NOT_FOUND) {
            return null;
        }
        short length = new TLVParser(r.getData()).getFileLen();
        // A negative length means a file over 32767 bytes, which is why setCertificate refuses
        // larger certificates.
        if (r.getSW() != SW_OK || length < 0) {
            throw error(ICCodes.SELECT.name(), method, "SELECT " + Integer.toHexString(fid) + ": SW " + Integer.toHexString(r.getSW()));
        }
        // READ BINARY from offset 0 for the whole length. A length over 256 makes the APDU
        // extended.
        return command(0xB0, 0, 0, null, length, ICCodes.READBINARY, method);
    }

    /**
     * Replaces the file: DELETE FILE (no old file is fine), CREATE FILE of the data's size, which
     * selects it, then UPDATE BINARY.
     */
    private void writeFile(int fid, byte[] data, String method) throws IOLACardException {
        // The status of DELETE FILE is ignored, so a file that does not exist yet is fine.
        transmit(0xE4, 0, 0, fileId(fid), 0, method);
        // Example: 300 bytes for file 0x5E03 give 62 08 80 02 01 2C 83 02 5E 03.
        byte[] fcp = {0x62, 0x08, (byte) 0x80, 0x02, (byte) (data.length >> 8), (byte) data.length,
                      (byte) 0x83, 0x02, (byte) (fid >> 8), (byte) fid};
        command(0xE0, 0, 0, fcp, 0, ICCodes.CARDEXCEPTION, method);
        // The whole file goes in one UPDATE BINARY at offset 0 of the file that CREATE selected.
        // Data over 255 bytes makes the APDU extended.
        command(0xD6, 0, 0, data, 0, ICCodes.CARDEXCEPTION, method);
    }

    private static byte[] fileId(int fid) {
        // Example: 0x5F00 gives {0x5F, 0x00}.
        return new byte[]{(byte) (fid >> 8), (byte) fid};
    }

    /**
     * Sends the command and returns the response data; a status other than 9000 fails with
     * errCode.
     */
    private byte[] command(int ins, int p1, int p2, byte[] data, int ne, ICCodes errCode, String method) throws IOLACardException {
        ResponseAPDU r = transmit(ins, p1, p2, data, ne, method);
        if (r.getSW() != SW_OK) {
            throw error(errCode.name(), method, "SW " + Integer.toHexString(r.getSW()));
        }
        return r.getData();
    }

    private ResponseAPDU transmit(int ins, int p1, int p2, byte[] data, int ne, String method) throws IOLACardException {
        try {
            // CLA 0 on the basic channel.
            return channel.transmit(new CommandAPDU(0, ins, p1, p2, data, ne));
        } catch (CardException ex) {
            throw error(ICCodes.CARDEXCEPTION.name(), method, ex.getMessage());
        }
    }
}
