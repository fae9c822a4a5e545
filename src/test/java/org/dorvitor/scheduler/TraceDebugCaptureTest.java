/*
 * Checks TraceDebugCapture: each message keeps the depth set by push and pop, capacity grows as
 * messages are added, and cloneFrom gives a copy that is independent of the original.
 */
package org.dorvitor.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TraceDebugCaptureTest
{
	@Test
	void messagesKeepTheirDepthGrowAndCloneIntoTheirOwnArrays()
	{
		TraceDebugCapture capture = new TraceDebugCapture();
		capture.add("top");
		capture.push();
		capture.add("inside");
		capture.pop();
		// Adds 200 more messages, 202 in all, to force growth while the earlier depths are kept.
		for (int i = 0; i < 200; i++)
		{
			capture.add("m" + i);
		}
		assertEquals(202, capture.getCount());
		assertEquals(0, capture.getDepth(0));
		assertEquals(1, capture.getDepth(1));
		assertEquals(0, capture.getDepth(2));
		assertEquals("m199", capture.getDebug(201));

		TraceDebugCapture clone = new TraceDebugCapture();
		clone.cloneFrom(capture);
		clone.add("clone");
		capture.add("original");
		// Each capture adds at index 202 without affecting the other, while the clone keeps the
		// earlier messages.
		assertEquals("clone", clone.getDebug(202));
		assertEquals("original", capture.getDebug(202));
		assertEquals("inside", clone.getDebug(1));
	}
}
