package com.sellalin.delegator;

/**
 * This error is thrown when the proxy generated code catches a throwable
 * that is not a declared thrown type for the method in question.
 */
 

public class InternalError extends java.lang.Error{

	public Throwable t;
	
	public InternalError(String s) {
		super(s);
	}

	/**
	 * The cause is kept in t; T must not be null, since the message reads its class.
	 */
	public InternalError(Throwable T) {
		super("Delegator internal error "+T.getClass().getName()+" "+T.getMessage());
		t=T;
	}

}
