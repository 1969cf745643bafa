package com.sellalin.delegator.test;

/**
 * The interface that test.TestByteCodeGenerator delegates: one method for each shape of
 * parameters and return value.
 */
public interface TestItf {
	void VoidReturnsVoid();

	int VoidReturnsInt();

	int IntReturnsInt(int i);

	TestItf VoidReturnsTestItf();

	TestItf TestItfReturnsTestItf(TestItf itf);

	int IntIntReturnsInt(int i, int j);

	int IntTestItfReturnsInt(int i, TestItf itf);

	void RankThreeItf(TestItf[][][] itfs);

	void RankThreeInt(int[][][] ints);

	long LongReturnsLong(long l);

	float FloatReturnsFloat(float f);

	double DoubleReturnsDouble(double d);

	short ShortReturnsShort(short s);

	int[] DoubleReturnsRankOneInt(double d);

	double[] IntReturnsRankOneDouble(int i);

	TestItf[] VoidReturnsRankOneItf();
}
