package com.eg.agent.visitor.factory;

public class WorkerCreateException extends RuntimeException {
}
