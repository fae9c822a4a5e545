/*
 * Records debug messages in insertion order, each tagged with the nesting depth current when it
 * was added; push and pop raise and lower that depth, and the parallel arrays double in size when
 * full.
 */
package org.dorvitor.scheduler;

public class TraceDebugCapture
{
	private int mDepth = 0;
	private int mCount = 0;
	private int[] mDepths = new int[128];
	private String[] mDebugs = new String[128];
		
	public void add(String aMessage)
	{
		// Both arrays always share one length, so checking one covers both; 128 entries grow to
		// 256 on the 129th add.
		if (mCount == mDepths.length)
		{
			// then it is full
			
			int newSize = mDepths.length * 2;
			
			int[] newDepths = new int[newSize];
			System.arraycopy(mDepths, 0, newDepths, 0, mDepths.length);
			
			String[] newDebugs = new String[newSize];
			System.arraycopy(mDebugs, 0, newDebugs, 0, mDebugs.length);
			
			mDepths = newDepths;
			mDebugs = newDebugs;
		}
		
		mDepths[mCount] = mDepth;
		mDebugs[mCount] = aMessage;
		
		mCount++;
	}
	
	public void push()
	{
		++mDepth;
	}
	
	public void pop()
	{
		--mDepth;
	}
	
	public int getCount()
	{
		return mCount;
	}
	
	public int getDepth(int aIndex)
	{
		return mDepths[aIndex];
	}
	
	public String getDebug(int aIndex)
	{
		return mDebugs[aIndex];
	}
	
	public void cloneFrom(TraceDebugCapture aOther)
	{
	  mDepth = aOther.mDepth;
	  mCount = aOther.mCount;
	  
	  // Array copies keep later adds on either capture from changing the other.
	  mDepths = aOther.mDepths.clone();
	  mDebugs = aOther.mDebugs.clone();
	}
}
