package com.sellalin.delegator.test;

import com.sellalin.delegator.InternalError;
import com.sellalin.delegator.ThunkHelper;

import java.lang.reflect.InvocationHandler;

/**
 * The hand-written counterpart of the class ByteCodeGenerator writes for TestItf: each method
 * hands its call, the arguments boxed, to the handler and returns the result unboxed.
 */
public class TestImpl implements TestItf {
	/**
	 * Receives every call made through this object; set once by the constructor.
	 */
	private final InvocationHandler h;

	public TestImpl(InvocationHandler h) {
		this.h = h;
	}

	/**
	 * A checked exception the method does not declare becomes InternalError, as in the generated
	 * code.
	 */
	private Object call(String name, String desc, Object[] args) {
		// RuntimeException and Error are caught first and rethrown unchanged, so only checked
		// throwables reach the last clause.
		try {
			// Methods without parameters pass null here rather than an empty array.
			return ThunkHelper.makeMethodCall(h, this, "com.sellalin.delegator.test.TestItf", name, desc, args);
		} catch (RuntimeException e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new InternalError(t);
		}
	}

	public void VoidReturnsVoid() {
		call("VoidReturnsVoid", "()V", null);
	}

	public int VoidReturnsInt() {
		// A null result throws NullPointerException when unwrapped, and a result of another
		// wrapper class throws ClassCastException.
		return ((Integer) call("VoidReturnsInt", "()I", null)).intValue();
	}

	public int IntReturnsInt(int i) {
		// Each primitive argument is wrapped in its wrapper class before it goes into the argument
		// array.
		return ((Integer) call("IntReturnsInt", "(I)I", new Object[] { new Integer(i) })).intValue();
	}

	public TestItf VoidReturnsTestItf() {
		return (TestItf) call("VoidReturnsTestItf", "()Lcom/sellalin/delegator/test/TestItf;", null);
	}

	public TestItf TestItfReturnsTestItf(TestItf itf) {
		return (TestItf) call("TestItfReturnsTestItf",
				"(Lcom/sellalin/delegator/test/TestItf;)Lcom/sellalin/delegator/test/TestItf;", new Object[] { itf });
	}

	public int IntIntReturnsInt(int i, int j) {
		return ((Integer) call("IntIntReturnsInt", "(II)I", new Object[] { new Integer(i), new Integer(j) })).intValue();
	}

	public int IntTestItfReturnsInt(int i, TestItf itf) {
		return ((Integer) call("IntTestItfReturnsInt", "(ILcom/sellalin/delegator/test/TestItf;)I",
				new Object[] { new Integer(i), itf })).intValue();
	}

	public void RankThreeItf(TestItf[][][] itfs) {
		// The whole array goes in as one element of the argument array; its contents are not
		// spread out.
		call("RankThreeItf", "([[[Lcom/sellalin/delegator/test/TestItf;)V", new Object[] { itfs });
	}

	public void RankThreeInt(int[][][] ints) {
		call("RankThreeInt", "([[[I)V", new Object[] { ints });
	}

	public long LongReturnsLong(long l) {
		return ((Long) call("LongReturnsLong", "(J)J", new Object[] { new Long(l) })).longValue();
	}

	public float FloatReturnsFloat(float f) {
		return ((Float) call("FloatReturnsFloat", "(F)F", new Object[] { new Float(f) })).floatValue();
	}

	public double DoubleReturnsDouble(double d) {
		return ((Double) call("DoubleReturnsDouble", "(D)D", new Object[] { new Double(d) })).doubleValue();
	}

	public short ShortReturnsShort(short s) {
		return ((Short) call("ShortReturnsShort", "(S)S", new Object[] { new Short(s) })).shortValue();
	}

	public int[] DoubleReturnsRankOneInt(double d) {
		// An array result is cast straight to its type, so a null result comes back as null.
		return (int[]) call("DoubleReturnsRankOneInt", "(D)[I", new Object[] { new Double(d) });
	}

	public double[] IntReturnsRankOneDouble(int i) {
		return (double[]) call("IntReturnsRankOneDouble", "(I)[D", new Object[] { new Integer(i) });
	}

	public TestItf[] VoidReturnsRankOneItf() {
		return (TestItf[]) call("VoidReturnsRankOneItf", "()[Lcom/sellalin/delegator/test/TestItf;", null);
	}
}
