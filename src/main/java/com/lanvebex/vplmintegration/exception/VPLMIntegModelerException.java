package com.lanvebex.vplmintegration.exception;

import matrix.util.MatrixException;

/**
* Class for exception
*/
public class VPLMIntegModelerException extends MatrixException
{

    private static final long serialVersionUID = 7777777L;
    private Throwable         _father          = null;
    private String            _component       = null;
    private String            _msgId           = null;

    /**
     * new exception
     * 
     * @param i_msgException
     */
    public  VPLMIntegModelerException(String i_msgException)
    {
        // With this constructor the component and message id stay null, so their getters return
        // null.
        super("Error:  \"" + i_msgException + "\"");
    }

    /**
     * new exception
     * 
     * @param i_location
     * @param i_msgException
     */
    public  VPLMIntegModelerException(String i_location, 
                               String i_msgException)
    {
        super("Error  from  " + "[" + i_location + "]:  \"" + i_msgException + "\"");
        _component = i_location;
        // Here the message text itself is kept as the message id.
        _msgId = i_msgException;
    }

    /**
     * new exception
     * 
     * @param i_originalError
     * @param i_location
     * @param i_msgId
     */
    public VPLMIntegModelerException(Throwable i_originalError,
                               String i_location,
                               String i_msgId)
    {
        // i_originalError must not be null, since its message is read here; a null message shows
        // up as "null" in the text.
        super("Error  from  " + "[" + i_location + "]  Id  [" + i_msgId + "] : " + i_originalError.getMessage());
        _father = i_originalError;
        _component = i_location;
        _msgId = i_msgId;
    }

    /**
     * Father error
     * 
     * @return : Root error
     */
    public final Throwable getFatherError()
    {
        // Null unless the three-argument constructor was used.
        return _father;
    }

    /**
     * Exception component
     * 
     * @return component which raise exception
     */
    public final String getComponent()
    {
        return _component;
    }

    /**
     * getMsgId
     * 
     * @return : Message of context
     */
    public final String getMsgId()
    {
        return _msgId;
    }
}
