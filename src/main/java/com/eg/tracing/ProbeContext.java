package com.eg.tracing;
// TODO(skeleton): placeholder, replaced by issue 6

class ProbeContext {
}
