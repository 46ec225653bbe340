package kz.fentabex.iola.exception;

/**
 * Helper class for storing different kinds of exceptions (checked or runtime) as a chain of related messages.
 * Used to create an exception and rethrow it in lower layers with the possibility of digging out which layer,
 * class and method caused particular exception.
 */
public class GeneralException extends Exception {
    private String errCode = null; // errCode expressed as string
    private String classname = null; // class name, where exception (or its predecessor) happened
    private String method = null; // method name, where exception (or its predecessor) happened
    private String message = null; // the  associated message string
    private GeneralException previous = null; // the predecessor exception (message)
    private String separator = "\n"; // default value to separate output lines
     /**
     * Constructor with exactly one string argument
     * @param message - message string
    */
    public GeneralException (String message) {
       
        this.message = message;
    }

    /**
     * Constructor with using actual parameters
     * @param errCode
     * @param classname
     * @param method
     * @param message
     * @param previous
     */
    public GeneralException (String errCode,
                             String classname,
                             String method,
                             String message,
                             GeneralException previous) {
        
        this.errCode = errCode;
        this.classname = classname;
        this.method = method;
        this.message = message;
        this.previous = previous;
    }
    
    /**
     * Constructor with one array variable holding two strings (error code and message)
     * @param errArr
     * @param classname
     * @param method
     * @param previous
     */
    public GeneralException (String[] errArr,
                             String classname,
                             String method,
                             GeneralException previous ) {
        
        // errArr needs at least two elements; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        this.errCode = errArr[0];
        this.classname = classname;
        this.method = method;
        this.message = errArr[1];
        this.previous = previous;
       
    }
    
    /**
     * Method to return mesage tracing back to the beginning, processing errCode, classname, method, message values.
     * Line separator employed is set by default to be '\n'.
     * Result is returned as a single string.
     * @return - single string showing in lines chain of exceptions (beginning with the latest)
     */
    public String traceBack () {
        
        // Delegates to the bottom-to-top form, not to traceBack(String), so the default output
        // lists the earliest exception first.
        return traceBackToTop("\n");
    }
    
    /**
     * Method to return mesage tracing back to the beginning, processing errCode, classname, method, message values.
     * Line separator should be set while calling the mathod as an argument.
     * Result is returned as a single string.
     * @param sep - explicitly specified line separator
     * @return - single string showing in lines chain of exceptions (beginning with the latest)
     */
    public String traceBack (String sep) {
        
        // Stores the separator in a field, so one call changes the output of later line calls on
        // this instance only.
        separator = sep;
        int level = 0;
        String text = line ("Calling sequence (top to bottom)");
        GeneralException g = this;
        
        // Walks from this exception to the earliest one, numbering the newest as level 1.
        while (g != null) {
          level++;
          text +=
          line ("--level " + level + "--------------------------------------");
          
          text += line ("Class/Method: " + g.classname + "/" + g.method);
          text += line ("Error code  : " + g.getErrCode());
          text += line ("Message     : " + g.getMessage());
        
          g = g.previous;
        }
        
        return text;
    }
    
    /**
     * Method to return mesage tracing back to the beginning, processing errCode, classname, method, message values.
     * Line separator should be set while calling the method as an argument.
     * Result is returned as a single string.
     * @param sep - explicitly specified line separator
     * @return - single string showing in lines chain of exceptions (beginning with the top exception up to the latest)
     */
    public String traceBackToTop (String sep) {
        
        separator = sep;
        String text = "";
        GeneralException g = this;
        
        while (g != null) {
      
          // Each entry is put in front of the text so far, so the earliest exception prints first
          // and this one last.
          text = line ("at " + g.classname + "." + g.method + ", " +
                       "code " + g.getErrCode() + ", " +
                       "\"" + g.getMessage() + "\"") + text;
        
          g = g.previous;
        }
        
        // Headers are prepended after the loop so they end up above every entry.
        text = line ("----------------------------------------------") + text;
        text = line ("Calling sequence (from bottom to top)") + text;
        
        return text;
    }
    
    private String line (String s) {
      
        return (s + separator);
    }
    
   /**
    * Method to fetch actual exceprion code (error)
    * @return errCode
    */
    
    public String getErrCode () {
        
        return this.errCode;
    }
    
    @Override
    /**
     * Overridden method to fetch actual exception message
     * @ ReturnedValue: actual exception message
     */
    public String getMessage () {
        
        return this.message;
    }
    
    /**
     * Method of tracing back through the stack (list) of encapsulated exceptions to find the latest exception
     * @return - latest exception in the stack
     */
    public GeneralException getTopException(){
        
        GeneralException g = this;
        GeneralException ret = null;
        
        // Returns the last element of the chain, the earliest wrapped exception, never null since
        // the loop runs at least once.
        while (g != null) {
          ret = g;          
          g = g.previous;
        }
        
        return ret;
    }

    /**
     * Method of tracing back through the stack (list) of encapsulated exceptions to find error code of the latest one
     * @return - errCode of the latest exception in the stack
     */
    public String getTopErrCode() {

        GeneralException g = this;
        String ret = null;

        // The result comes from the end of the chain, so an intermediate code is never returned.
        while (g != null) {
            ret = g.getErrCode();

            g = g.previous;
        }
        return ret;
    }

    /**
     * Method to get message of the top ( latest ) exception
     * @return message (string)
     */
    public String getTopMessage(){
        
        GeneralException g = this;
        String ret = null;
        
        // Like getTopErrCode, the message comes from the deepest exception in the chain.
        while (g != null) {
          ret = g.getMessage();          
          g = g.previous;
        }
        
        return ret;
    }
}
