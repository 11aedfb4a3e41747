package weblogic.rmi.internal;

/** Test stand-in named like the base class of WebLogic's generated stubs (not served). */
public class Stub {
}
