/*
 * Stand-in for a PC/SC card reader with its cards, which can't be had here: a javax.smartcardio
 * TerminalFactory of type "StandIn", chosen by settings alone (see README):
 *   -Djava.security.properties=stubs/standin.security   (installs this provider)
 *   -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn
 * Its readers "Reader 0" to "Reader 7" each hold an in-memory ISO 7816 card with PIN "1234"
 * (three tries). A card knows files by id, its PIN, random bytes and key pairs by key id; it
 * knows nothing of aliases or map files. Its commands (CLA 00):
 *   A4 SELECT file id -> FCP 62 04 80 02 size     B0 READ BINARY      D6 UPDATE BINARY
 *   E0 CREATE FILE (FCP 62 08 80 02 size 83 02 id, selects it)        E4 DELETE FILE id
 *   20 VERIFY PIN      84 GET CHALLENGE
 *   46 P1=80 P2=key id: generate, data 01 length(2) for RSA (exponent 65537), 02 for GOST
 *   46 P1=81 P2=key id: read the public key -> algorithm byte, then RSA modulus or GOST X||Y
 *   2A P1=9E P2=key id: sign the hash in the data -> RSA PKCS#1 v1.5 with the SHA-1 DigestInfo,
 *      or GOST R 34.10-2001 r||s (32 bytes each)
 * UPDATE, CREATE, DELETE, generating and signing ask for the PIN verified on this connection.
 */
package stubs.pcsc;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public class StandInProvider extends Provider {

    private static final Terminals TERMINALS = new Terminals();

    public StandInProvider() {
        super("StandInPCSC", "1.0", "Stand-in PC/SC readers with in-memory cards");
        put("TerminalFactory.StandIn", Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return TERMINALS;
        }
    }

    static class Terminals extends CardTerminals {

        private final Map<String, CardTerminal> readers = new LinkedHashMap<>();

        Terminals() {
            for (int i = 0; i < 8; i++) {
                readers.put("Reader " + i, new Reader("Reader " + i, new Chip((byte) i)));
            }
        }

        @Override
        public List<CardTerminal> list(State state) {
            // Only ALL and CARD_PRESENT list readers, all eight. CARD_INSERTION and CARD_REMOVAL
            // always give an empty list, and waitForChange throws, whereas javax.smartcardio
            // reports changes seen since the last waitForChange.
            return state == State.ALL || state == State.CARD_PRESENT ? new ArrayList<>(readers.values()) : new ArrayList<>();
        }

        @Override
        public boolean waitForChange(long timeout) {
            throw new UnsupportedOperationException();
        }
    }

    static class Reader extends CardTerminal {

        private final String name;
        private final Chip chip;

        Reader(String name, Chip chip) {
            this.name = name;
            this.chip = chip;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) {
            // The protocol argument is ignored here and every connection reports T=1.
            // javax.smartcardio throws IllegalArgumentException for a protocol other than "T=0",
            // "T=1", "T=CL" or "*".
            return new Connection(chip);
        }

        @Override
        public boolean isCardPresent() {
            // A card is always present and never leaves, so no removal can be seen.
            return true;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * What a card keeps between connections.
     */
    static class Chip {

        final ATR atr;
        final Map<Integer, byte[]> files = new HashMap<>();
        final Map<Integer, Key> keys = new HashMap<>();
        final byte[] pin = "1234".getBytes();
        int tries = 3;

        Chip(byte serial) {
            atr = new ATR(new byte[]{0x3B, 0x02, 0x53, serial});
        }
    }

    static class Key {

        final byte alg;
        final byte[] publicKey;
        final Object privateKey;

        Key(byte alg, byte[] publicKey, Object privateKey) {
            this.alg = alg;
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    /**
     * One connection to a card: its channel, the selected file and whether the PIN is verified.
     */
    static class Connection extends Card {

        private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E,
                                                        0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
        private static final ECDomainParameters GOST_CURVE =
                new ECDomainParameters(ECGOST3410NamedCurves.getByNameX9("GostR3410-2001-CryptoPro-A"));
        private static final SecureRandom RANDOM = new SecureRandom();

        private final Chip chip;
        private final Channel channel = new Channel(this);
        private boolean connected = true;
        private boolean verified = false;
        private Integer selected = null;

        Connection(Chip chip) {
            this.chip = chip;
        }

        @Override
        public ATR getATR() {
            return chip.atr;
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public void disconnect(boolean reset) {
            // Here reset is ignored and only this connection is marked closed; the card's files,
            // keys and PIN tries stay. javax.smartcardio resets the card when reset is true.
            connected = false;
        }

        @Override
        public CardChannel openLogicalChannel() {
            // Logical channels, exclusive access and control commands all throw
            // UnsupportedOperationException here, though javax.smartcardio terminals offer them.
            throw new UnsupportedOperationException();
        }

        @Override
        public void beginExclusive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endExclusive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException();
        }

        ResponseAPDU process(CommandAPDU c) throws GeneralSecurityException {
            if (!connected) {
                throw new IllegalStateException("Card disconnected");
            }
            byte[] data = c.getData();
            int ins = c.getINS();
            int offset = (c.getP1() << 8) | c.getP2();
            boolean needsPin = ins == 0xD6 || ins == 0xE0 || ins == 0xE4 || ins == 0x2A || (ins == 0x46 && c.getP1() == 0x80);
            if (needsPin && !verified) {
                return status(0x6982);
            }
            byte[] file = selected == null ? null : chip.files.get(selected);
            switch (ins) {
                case 0x20:
                    if (chip.tries == 0) {
                        return status(0x6983);
                    }
                    verified = Arrays.equals(data, chip.pin);
                    chip.tries = verified ? 3 : chip.tries - 1;
                    return status(verified ? 0x9000 : 0x63C0 | chip.tries);
                case 0xA4:
                    file = chip.files.get(word(data, 0));
                    if (file == null) {
                        return status(0x6A82);
                    }
                    selected = word(data, 0);
                    return answer(new byte[]{0x62, 0x04, (byte) 0x80, 0x02, (byte) (file.length >> 8), (byte) file.length});
                case 0xB0:
                    if (file == null) {
                        return status(0x6986);
                    }
                    int n = Math.max(0, Math.min(c.getNe(), file.length - offset));
                    return answer(Arrays.copyOfRange(file, offset, offset + n));
                case 0xD6:
                    if (file == null || offset + data.length > file.length) {
                        return status(file == null ? 0x6986 : 0x6700);
                    }
                    System.arraycopy(data, 0, file, offset, data.length);
                    return status(0x9000);
                case 0xE0:
                    if (chip.files.containsKey(word(data, 8))) {
                        return status(0x6A89);
                    }
                    selected = word(data, 8);
                    chip.files.put(selected, new byte[word(data, 4)]);
                    return status(0x9000);
                case 0xE4:
                    return status(chip.files.remove(word(data, 0)) == null ? 0x6A82 : 0x9000);
                case 0x84:
                    byte[] random = new byte[c.getNe()];
                    RANDOM.nextBytes(random);
                    return answer(random);
                case 0x46:
                    return c.getP1() == 0x80 ? generate(c.getP2(), data) : readPublicKey(c.getP2());
                case 0x2A:
                    return sign(chip.keys.get(c.getP2()), data);
                default:
                    return status(0x6D00);
            }
        }

        private ResponseAPDU generate(int keyId, byte[] spec) throws GeneralSecurityException {
            if (spec.length == 3 && spec[0] == 1) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(new RSAKeyGenParameterSpec(word(spec, 1), RSAKeyGenParameterSpec.F4), RANDOM);
                java.security.KeyPair pair = generator.generateKeyPair();
                byte[] modulus = BigIntegers.asUnsignedByteArray(((RSAPublicKey) pair.getPublic()).getModulus());
                chip.keys.put(keyId, new Key((byte) 1, modulus, pair.getPrivate()));
            } else if (spec.length == 1 && spec[0] == 2) {
                ECKeyPairGenerator generator = new ECKeyPairGenerator();
                generator.init(new ECKeyGenerationParameters(GOST_CURVE, RANDOM));
                AsymmetricCipherKeyPair pair = generator.generateKeyPair();
                ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
                byte[] point = new byte[64];
                BigIntegers.asUnsignedByteArray(q.getAffineXCoord().toBigInteger(), point, 0, 32);
                BigIntegers.asUnsignedByteArray(q.getAffineYCoord().toBigInteger(), point, 32, 32);
                chip.keys.put(keyId, new Key((byte) 2, point, pair.getPrivate()));
            } else {
                return status(0x6A80);
            }
            return status(0x9000);
        }

        private ResponseAPDU readPublicKey(int keyId) {
            Key key = chip.keys.get(keyId);
            if (key == null) {
                return status(0x6A88);
            }
            byte[] answer = new byte[key.publicKey.length + 1];
            answer[0] = key.alg;
            System.arraycopy(key.publicKey, 0, answer, 1, key.publicKey.length);
            return answer(answer);
        }

        private ResponseAPDU sign(Key key, byte[] hash) throws GeneralSecurityException {
            if (key == null) {
                return status(0x6A88);
            }
            if (key.alg == 1) {
                if (hash.length != 20) {
                    return status(0x6700);
                }
                Signature rsa = Signature.getInstance("NONEwithRSA");
                rsa.initSign((PrivateKey) key.privateKey);
                rsa.update(SHA1_DIGEST_INFO);
                rsa.update(hash);
                return answer(rsa.sign());
            }
            ECGOST3410Signer gost = new ECGOST3410Signer();
            gost.init(true, (ECPrivateKeyParameters) key.privateKey);
            BigInteger[] rs = gost.generateSignature(hash);
            byte[] signature = new byte[64];
            BigIntegers.asUnsignedByteArray(rs[0], signature, 0, 32);
            BigIntegers.asUnsignedByteArray(rs[1], signature, 32, 32);
            return answer(signature);
        }

        private static int word(byte[] data, int at) {
            return ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
        }

        private static ResponseAPDU status(int sw) {
            return new ResponseAPDU(new byte[]{(byte) (sw >> 8), (byte) sw});
        }

        private static ResponseAPDU answer(byte[] data) {
            byte[] apdu = Arrays.copyOf(data, data.length + 2);
            apdu[data.length] = (byte) 0x90;
            return new ResponseAPDU(apdu);
        }
    }

    static class Channel extends CardChannel {

        private final Connection connection;

        Channel(Connection connection) {
            this.connection = connection;
        }

        @Override
        public Card getCard() {
            return connection;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) {
            try {
                return connection.process(command);
            } catch (GeneralSecurityException ex) {
                return Connection.status(0x6F00);
            }
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) {
            // Only the CommandAPDU form of transmit works; the ByteBuffer form throws here instead
            // of transmitting.
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            throw new IllegalStateException("The basic channel cannot be closed");
        }
    }
}
