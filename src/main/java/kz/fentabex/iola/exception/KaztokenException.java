package kz.fentabex.iola.exception;

/**
 * Marks failures from this token type; it adds no behaviour to the base class.
 */
public class KaztokenException extends IOLACardException{
    static final String CN = KaztokenException.class.getSimpleName();

    /**
     * Constructor with using explicit parameters
     * @param errCode
     * @param classname
     * @param method
     * @param message
     * @param previous
     */
    public KaztokenException (String errCode,
                            String classname,
                            String method,
                            String message,
                            GeneralException previous)
    {
        super(errCode, classname, method, message, previous);
    }

    /**
     * Constructor with using one parameter - array containing 2 strings (error code and message)
     * @param errArr
     * @param classname
     * @param method
     * @param previous
     */
    public KaztokenException (String[] errArr,
                          String classname,
                          String method,
                          GeneralException previous)
    {
        // errArr must hold at least two strings, code then message.
        super(errArr, classname, method, previous);
    }
}
