/*
 * Exception that holds the numeric response code from a pin lookup, together with the error kind
 * derived from that code.
 */
package com.zalreto;

public class GetItemByPinException extends Exception {
	public int code;
	public PinErrorType pinErrorType;
	
	public enum PinErrorType {
		ItemDoesNotExist,
		ItemPrivate,
		ItemProtected,
		InvalidPassword,
		WrongPinFormat
	}
	
	public GetItemByPinException( int responseCode ) {
		code = responseCode;
		// Codes 1 to 5 each map to one kind; any other code, for example 7, leaves pinErrorType
		// null.
		switch ( code ) {
		case 1:
			pinErrorType = PinErrorType.WrongPinFormat;
			break;
		case 2:
			pinErrorType = PinErrorType.ItemDoesNotExist;
			break;
		case 3:
			pinErrorType = PinErrorType.ItemPrivate;
			break;
		case 4:
			pinErrorType = PinErrorType.ItemProtected;
			break;
		case 5:
			pinErrorType = PinErrorType.InvalidPassword;
			break;
		}
	}
}
