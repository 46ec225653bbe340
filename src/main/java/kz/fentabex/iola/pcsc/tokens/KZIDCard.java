package kz.fentabex.iola.pcsc.tokens;

import kz.fentabex.iola.exception.IOLACardException;
import kz.fentabex.iola.exception.KZIDCardException;

/**
 * A KZ ID card over PC/SC; its failures are KZIDCardExceptions.
 */
public class KZIDCard extends AKPCSCToken {

    /**
     * The class name recorded in every error this token raises.
     */
    static final String CN = KZIDCard.class.getSimpleName();

    public KZIDCard(String tName, String pin) throws IOLACardException {
        super(tName, pin);
    }

    @Override
    protected IOLACardException error(String errCode, String method, String message) {
        return new KZIDCardException(errCode, CN, method, message, null);
    }

    /**
     * The ID card keeps its entries, as its store does.
     */
    @Override
    public void deleteEntry(String alias) {
        // This is unchecked, not the declared IOLACardException, so a caller that catches only the
        // declared exceptions does not catch it.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
