package com.eg.jtm.learning;

import java.util.ArrayList;
import java.util.List;

/** The learned rules of one class: a list of LearnedEntry. */
public class LearnedRuleSet {

	private final List entries = new ArrayList();

	public List getEntries() {
		return entries;
	}
}
