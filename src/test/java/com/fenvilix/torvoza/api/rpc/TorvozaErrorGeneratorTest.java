/*
 * Sets the RecordingServer's reply status and body, calls Invoker.invoke with one fixed RPC, and
 * checks what comes back. answer() returns the TorvozaException thrown for a reply and fails when
 * none is thrown. error() builds a JSON body with an "HB-EXCEPTION" object holding ecode and
 * message. The tests cover how each ecode maps to an exception class, the message text, which
 * status counts as success, and the observers told of errors.
 */
package com.fenvilix.torvoza.api.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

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

import info.fastpace.utils.Observer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * How an error answer of the server reaches the caller of Invoker.invoke.
 */
public class TorvozaErrorGeneratorTest {

	private RecordingServer server;
	/**
	 * Both are made fresh for each test, and the invoker targets this test's own server.
	 */
	private Invoker invoker;

	@Before
	public void setUp() throws Exception {
		server = new RecordingServer();
		invoker = new Invoker(server.url("/svc/api/"), Invoker.Output.json);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Only TorvozaException is caught, so any other throwable fails the test. A call that returns
	 * normally ends in an AssertionError naming the body.
	 */
	private TorvozaException answer(int status, String body) throws Exception {
		server.status = status;
		server.body = body;
		try {
			invoker.invoke(new ListDevicesRpc("t"));
		} catch (TorvozaException e) {
			return e;
		}
		throw new AssertionError("no exception for " + body);
	}

	/**
	 * The message is inserted unescaped, so it must not hold quotes or backslashes. Example:
	 * error(606, "x") gives {"HB-EXCEPTION":{"ecode":606,"message":"x"}}.
	 */
	private static String error(int ecode, String message) {
		return "{\"HB-EXCEPTION\":{\"ecode\":" + ecode + ",\"message\":\"" + message + "\"}}";
	}

	@Test
	public void eachErrorCodeBecomesItsException() throws Exception {
		// Each row pairs a code with the class its error must become. The last row's code has no
		// class of its own here and must give the base TorvozaException.
		Object[][] table = {
				{ 601, IndexOutOfRangeException.class }, { 606, NotAuthorizedException.class },
				{ 800, NoSuchUserException.class }, { 801, NoSuchDeviceException.class },
				{ 802, NoSuchServiceException.class }, { 803, NoSuchSpaceException.class },
				{ TorvozaErrorGenerator.NO_SUCH_FILE, NoSuchFileException.class },
				{ 805, InsufficientPermissiosException.class }, { 806, NotAvailableException.class },
				{ 808, FileAlreadyExistsException.class }, { 809, FileDoesNotExistException.class },
				{ 811, EmailNotValidatedException.class }, { 825, UsersLimitReachedException.class },
				{ 827, TrialExpiredException.class }, { 833, AccountDisabledException.class },
				{ 838, BillingInvalidReceiptException.class }, { 839, BillingNeedValidationException.class },
				{ 700, TorvozaException.class } };
		for (Object[] row : table) {
			int ecode = (Integer) row[0];
			// Status 500 is used for every row, so the class has to be picked from the body's
			// ecode, not from the status.
			TorvozaException e = answer(500, error(ecode, "m"));
			assertEquals("ecode " + ecode, row[1], e.getClass());
			// getCode() must return the ecode taken from the body.
			assertEquals(ecode, e.getCode());
		}
		// Pins the constant used in the table, so that its row checks 804 like the other rows
		// check their literals.
		assertEquals(804, TorvozaErrorGenerator.NO_SUCH_FILE);
	}

	@Test
	public void messageCarriesCodeServerTextAndDescription() throws Exception {
		// Message format: "Code:", the ecode, ". " and the server's text, then, for 606 only, ": "
		// and a fixed description. Codes 808 and 700 show no description.
		assertEquals("Code:606. expired: The session is not valid or has expired",
				answer(400, error(606, "expired")).getMessage());
		assertEquals("Code:808. taken", answer(400, error(808, "taken")).getMessage());
		assertEquals("Code:700. odd", answer(400, error(700, "odd")).getMessage());
	}

	@Test
	public void onlyStatus200IsSuccessAndItsBodyIsReturnedAsIs() throws Exception {
		server.body = "{\"a\":1}";
		// The body is returned as the raw string, not parsed.
		assertEquals("{\"a\":1}", invoker.invoke(new ListDevicesRpc("t")));
		// any other status is an error, even with a body that is no error
		server.status = 201;
		// Any RuntimeException passes, so the test does not fix which exception a non-error body
		// produces.
		try {
			invoker.invoke(new ListDevicesRpc("t"));
			fail("201 taken as success");
		} catch (RuntimeException expected) {
			// no HB-EXCEPTION object in the body
		}
	}

	@Test
	public void observersSeeTheExceptionBeforeItIsThrown() throws Exception {
		final List<TorvozaException> seen = new ArrayList<TorvozaException>();
		Observer<TorvozaException> observer = new Observer<TorvozaException>() {
			@Override
			public void update(TorvozaException e) {
				seen.add(e);
			}
		};
		// EXCEPTION_OBSERVABLE is shared static state; removing the observer in finally keeps it
		// from seeing errors from later tests.
		HTTPUtils.EXCEPTION_OBSERVABLE.addObserver(observer);
		try {
			TorvozaException thrown = answer(500, error(606, "expired"));
			assertEquals(1, seen.size());
			// assertSame: observers receive the very instance that is thrown, and exactly one
			// notification is sent per error.
			assertSame(thrown, seen.get(0));
		} finally {
			HTTPUtils.EXCEPTION_OBSERVABLE.removeObserver(observer);
		}
	}
}
