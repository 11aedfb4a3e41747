package com.eg.agent.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Where the RUM script goes into a written chunk. */
class JspWriterAdapterTest {

	@Test
	void scriptGoesAfterTheHeadTagElseBeforeTheBodyEnd() {
		assertEquals("<html><head>".length(), JspWriterAdapter.insertionPoint("<html><head><title>"));
		assertEquals("<HEAD lang=\"en\">".length(), JspWriterAdapter.insertionPoint("<HEAD lang=\"en\">x"));
		// <header> is no head; without a head the end of the body takes it
		assertEquals("<header>a</header>".length(), JspWriterAdapter.insertionPoint("<header>a</header></body>"));
		assertEquals(-1, JspWriterAdapter.insertionPoint("{\"a\":\"<heading>\"}"));
		assertEquals(-1, JspWriterAdapter.insertionPoint("<hea"));
	}
}
