package com.eg.jtm.learning;
// TODO(skeleton): placeholder, replaced by issue 3

import java.util.Collections;
import java.util.List;

public class LearnedRuleSet {

	public List getEntries() {
		return Collections.EMPTY_LIST;
	}
}
