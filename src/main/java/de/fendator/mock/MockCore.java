package de.fendator.mock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The run-time that generated mocks call. A method is known by the key its mock builds: the
 * mock's class, its id and the method's signature. Parameters match when the expected list
 * equals the actual one, so an expected argument's own equals decides.
 */
public class MockCore {

	public static final int OPT_DEFAULT = 0;
	public static final int OPT_UNEXPECTED_VOID_OKAY = 1;

	private static int lastId = 0;
	/** Oldest first: { id, mockClass, params or null for any, Throwable or null }. */
	private static List expectedCtors = new ArrayList();
	/** The id enteredMethodBody handed out while no constructor was expected. */
	private static String pendingId = null;
	/** Oldest first: { method, params, result }. */
	private static List expectedCalls = new ArrayList();
	/** method to a list of { params or null for any, result }, newest first. */
	private static Map dummies = new HashMap();
	private static Set delegates = new HashSet();

	public static MockException makeException(String message) {
		return new MockException(message);
	}

	private static String newId() {
		return String.valueOf(++lastId);
	}

	public static String addExpectedCtor(String id, String mockClass, List params) {
		if (id == null)
			id = newId();
		expectedCtors.add(new Object[] { id, mockClass, params, null });
		return id;
	}

	public static String addExpectedAnyCtor(String id, String mockClass, Throwable th) {
		if (id == null)
			id = newId();
		expectedCtors.add(new Object[] { id, mockClass, null, th });
		return id;
	}

	/**
	 * The id of the mock being constructed, or the Throwable its constructor must throw.
	 */
	public static Object generateId(String mockClass, List params) {
		for (Iterator i = expectedCtors.iterator(); i.hasNext();) {
			Object[] ctor = (Object[]) i.next();
			if (ctor[1].equals(mockClass) && (ctor[2] == null || ctor[2].equals(params))) {
				i.remove();
				return ctor[3] != null ? ctor[3] : ctor[0];
			}
		}
		String id = pendingId != null ? pendingId : newId();
		pendingId = null;
		return id;
	}

	/**
	 * A mock's id is null only while its super constructor runs: it then gets the id its
	 * construction will get.
	 */
	public static String enteredMethodBody(String id) {
		if (id != null)
			return id;
		if (!expectedCtors.isEmpty())
			return (String) ((Object[]) expectedCtors.get(0))[0];
		if (pendingId == null)
			pendingId = newId();
		return pendingId;
	}

	public static void addExpectedMethodCall(Object method, List params) {
		addExpectedMethodCall(method, params, null);
	}

	public static void addExpectedMethodCall(Object method, List params, Object result) {
		expectedCalls.add(new Object[] { method, params, result });
	}

	public static void setDummy(Object method, List params, Object result) {
		List list = (List) dummies.get(method);
		if (list == null)
			dummies.put(method, list = new ArrayList());
		list.add(0, new Object[] { params, result });
	}

	public static void setDelegate(Object method) {
		delegates.add(method);
	}

	public static boolean isDelegate(Object method) {
		return delegates.contains(method);
	}

	/**
	 * The oldest expected call that matches is used up; else a dummy for these params, else one
	 * for any params answers. A Throwable is returned, for the mock to throw.
	 */
	public static Object getReturnValue(Object method, List params, int option) {
		for (Iterator i = expectedCalls.iterator(); i.hasNext();) {
			Object[] call = (Object[]) i.next();
			if (call[0].equals(method) && call[1].equals(params)) {
				i.remove();
				return call[2];
			}
		}
		List list = (List) dummies.get(method);
		if (list != null) {
			for (Iterator i = list.iterator(); i.hasNext();) {
				Object[] dummy = (Object[]) i.next();
				if (dummy[0] != null && dummy[0].equals(params))
					return dummy[1];
			}
			for (Iterator i = list.iterator(); i.hasNext();) {
				Object[] dummy = (Object[]) i.next();
				if (dummy[0] == null)
					return dummy[1];
			}
		}
		if (option == OPT_UNEXPECTED_VOID_OKAY)
			return null;
		throw makeException("unexpected call " + method + " with " + params);
	}
}
