package kz.fentabex.iola.exception;

/**
 * A token-specific exception type that adds no behaviour; it exists so callers can catch failures
 * from this token separately.
 */
public class EToken72KException extends IOLACardException{
    static final String CN = EToken72KException.class.getSimpleName();

    /**
     * Constructor with using explicit parameters
     * @param errCode
     * @param classname
     * @param method
     * @param message
     * @param previous
     */
    public EToken72KException (String errCode,
                            String classname,
                            String method,
                            String message,
                            GeneralException previous)
    {
        // previous may be null; a null previous marks the end of the chain.
        super(errCode, classname, method, message, previous);
    }

    /**
     * Constructor with using one parameter - array containing 2 strings (error code and message)
     * @param errArr
     * @param classname
     * @param method
     * @param previous
     */
    public EToken72KException (String[] errArr,
                          String classname,
                          String method,
                          GeneralException previous)
    {
        // errArr must hold at least two entries, code first and message second, or the superclass
        // constructor throws.
        super(errArr, classname, method, previous);
    }
}
