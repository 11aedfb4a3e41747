package com.eg.agent.visitor.factory;

public class JndiCreateException extends RuntimeException {
}
