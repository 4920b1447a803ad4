/*
 * Reads the server's JSON error body and takes the numeric ecode and the message from its
 * HB-EXCEPTION member. Known codes map to specific TorvozaException subclasses, and most of those
 * also get a fixed English description as a third argument.
 */
package com.fenvilix.torvoza.api.rpc;

import com.fenvilix.torvoza.api.exception.AccountDisabledException;
import com.fenvilix.torvoza.api.exception.BillingInvalidReceiptException;
import com.fenvilix.torvoza.api.exception.BillingNeedValidationException;
import com.fenvilix.torvoza.api.exception.EmailNotValidatedException;
import com.fenvilix.torvoza.api.exception.FileAlreadyExistsException;
import com.fenvilix.torvoza.api.exception.IndexOutOfRangeException;
import com.fenvilix.torvoza.api.exception.InsufficientPermissiosException;
import com.fenvilix.torvoza.api.exception.NoSuchSpaceException;
import com.fenvilix.torvoza.api.exception.NoSuchUserException;
import com.fenvilix.torvoza.api.exception.NotAuthorizedException;
import com.fenvilix.torvoza.api.exception.NotAvailableException;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.exception.TrialExpiredException;
import com.fenvilix.torvoza.api.exception.UsersLimitReachedException;
import com.fenvilix.torvoza.api.fs.FileDoesNotExistException;
import com.fenvilix.torvoza.api.fs.NoSuchDeviceException;
import com.fenvilix.torvoza.api.fs.NoSuchFileException;
import com.fenvilix.torvoza.api.fs.NoSuchServiceException;
import com.google.gson.JsonObject;

/**
 * Turns a server error body into a typed TorvozaException, which callers then throw themselves.
 */
class TorvozaErrorGenerator {

	/**
	 * Public so that callers can compare an exception's code with the no-such-file case without
	 * repeating 804.
	 */
	public static final int NO_SUCH_FILE = 804;

	protected static TorvozaException parseError(String text) {
		TorvozaException toThrow;
		// The body must parse as a JSON object; Gson's get returns null for an absent member, so a
		// body without HB-EXCEPTION, ecode or message ends in an exception here instead of a
		// result.
		JsonObject json = HTTPUtils.parser.parse(text).getAsJsonObject();
		JsonObject error = json.get("HB-EXCEPTION").getAsJsonObject();
		// The value is read as an int, so a non-numeric ecode makes Gson throw.
		int ecode = error.get("ecode").getAsInt();
		String message = error.get("message").getAsString();
		// For example, {"HB-EXCEPTION":{"ecode":804,"message":"gone"}} matches NO_SUCH_FILE and
		// returns a NoSuchFileException carrying 804 and "gone".
		switch (ecode) {
		case 601:
			toThrow = new IndexOutOfRangeException(ecode, message,
					"Index into list out of range (e.g. page offset)");
			break;

		case 606:
			toThrow = new NotAuthorizedException(ecode, message,
					"The session is not valid or has expired");
			break;

		case 800:
			toThrow = new NoSuchUserException(ecode, message,
					"User does not exist");
			break;

		case 801:
			toThrow = new NoSuchDeviceException(ecode, message,
					"The referenced device does not exist");
			break;

		case 802:
			toThrow = new NoSuchServiceException(ecode, message,
					"The referenced service does not exist");
			break;

		case 803:
			toThrow = new NoSuchSpaceException(ecode, message,
					"The referenced space does not exist");
			break;

		// The named constant and the literal labels share one switch, so a duplicate value would
		// not compile.
		case NO_SUCH_FILE:
			toThrow = new NoSuchFileException(ecode, message,
					"The referenced file does not exist");
			break;

		case 805:
			toThrow = new InsufficientPermissiosException(ecode, message,
					"The user does not have permission to do this");
			break;

		case 806:
			toThrow = new NotAvailableException(ecode, message,
					"Email is not available");
			break;

		// Codes 808, 827, 838 and 839 use the two-argument constructors, so they carry no extra
		// description.
		case 808:
			toThrow = new FileAlreadyExistsException(ecode, message);
			break;

		case 809:
			toThrow = new FileDoesNotExistException(ecode, message,
					"The user does not have permission to do this");
			break;

		case 811:
			toThrow = new EmailNotValidatedException(ecode, message,
					"User hasn't validate email");
			break;

		case 825:
			toThrow = new UsersLimitReachedException(ecode, message,
					"User has reached the limit of managed users");
			break;

		case 827:
			toThrow = new TrialExpiredException(ecode, message);
			break;

		case 833:
			toThrow = new AccountDisabledException(ecode, message,
					"This account has been disabled");
			break;

		case 838:
			toThrow = new BillingInvalidReceiptException(ecode, message);
			break;

		case 839:
			toThrow = new BillingNeedValidationException(ecode, message);
			break;

		// Unlisted codes still yield a TorvozaException with the server's code and message, so
		// the result is never null.
		default:
			toThrow = new TorvozaException(ecode, message);
		}

		return toThrow;
	}

}
