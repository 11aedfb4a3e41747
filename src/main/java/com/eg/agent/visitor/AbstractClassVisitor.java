/*
 * Base class for the agent's ASM class visitors. It holds per-class settings (name, level, loader,
 * exclusion map, enabled flag, superclasses, custom target methods) that callers set before the
 * class is visited. It also supplies wrapMethod, which subclasses call from visitMethod to choose
 * a method adapter. Subclasses fill targetMethods and useTargetMethods in visit or in their
 * constructor, so both must be ready before the first wrapMethod call.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.AliasedMethodAdapter;
import com.eg.agent.adapter.PojoMethodAdapter;
import com.eg.agent.ux.PropertiesHandler;
import com.eg.tracing.CustomPointCutRegistry;
import com.eg.tracing.InstrumentationLevel;
import com.eg.tracing.PropsManager;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractClassVisitor extends ClassVisitor {

    protected String className = null;
    protected int level = 0;
    protected ClassLoader classLoader = null;
    /**
     * Keyed by method name; the subclasses read each value as an ArrayList of descriptors, while
     * wrapMethod itself checks only the key.
     */
    protected HashMap methodExclusions = null;
    protected boolean enabled = false;
    protected ArrayList<String> superClasses = null;
    /**
     * Read by wrapMethod only while useTargetMethods is true, so a null list is harmless as long
     * as the flag stays false.
     */
    protected ArrayList<String> targetMethods = null;
    protected boolean useTargetMethods = false;

    public AbstractClassVisitor(int api) {
        super(api);
    }

    public AbstractClassVisitor(int api, ClassVisitor cv) {
        super(api, cv);
    }

    /**
     * Lets an instance built with the one-argument constructor be chained later; subclass
     * visitMethod calls cv directly, so this must run before visiting.
     */
    public void setClassVisitor(ClassVisitor cv) {
        try {
            this.cv = cv;
        }catch (AccessorFailure e){

        }
    }

    public void setClassName(final String className) {
        try {
            this.className = className;
        }catch (AccessorFailure e){

        }
    }

    public void setLevel(final int level) {
        try {
            this.level = level;
        }catch (AccessorFailure e){

        }
    }


    public void setClassLoader(ClassLoader loader) {
        try {
            this.classLoader = loader;
        }catch (AccessorFailure e){

        }
    }

    public HashMap getMethodExclusions() {
        return methodExclusions;
    }

    public void setMethodExclusions(HashMap methodExclusions) {
        try {
            this.methodExclusions = methodExclusions;
        }catch (AccessorFailure e){

        }
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        try {
            this.enabled = enabled;
        }catch (AccessorFailure e){

        }
    }

    public ArrayList<String> getSuperClasses() {
        return superClasses;
    }

    public void setSuperClasses(ArrayList<String> names) {
        try {
            this.superClasses = names;
        }catch (AccessorFailure e){

        }
    }

    /**
     * The alias starts as the "POJO" marker, and only a name found in targetMethods gets a
     * resolved alias for this class, name and descriptor. A POJO method is wrapped by
     * PojoMethodAdapter, flagged as an exception when its name is a key of methodExclusions. Any
     * other alias gets AliasedMethodAdapter. In every case the result passes through
     * PropertiesHandler.wrapMethodVisitor.
     */
    protected MethodVisitor wrapMethod(final int access, MethodVisitor mv, final String name, final String method) {
        String alias = "POJO";
        if(useTargetMethods && targetMethods.contains(name)) {
            alias = CustomPointCutRegistry.resolveCustomName(className, name, method);
        }
        if(alias.equals("POJO")) {
            // At any level other than ONE, a POJO method gets no adapter here, only the
            // PropertiesHandler wrap below.
            if(PropsManager.getInstrumentationLevel() == InstrumentationLevel.ONE) {
                boolean isException = false;
                if (methodExclusions != null && methodExclusions.containsKey(name)) {
                    isException = true;
                }
                mv = new PojoMethodAdapter(access, mv, name, method, className, level, isException);
            }
        }else {
            mv = new AliasedMethodAdapter(access, mv, name, method, className, level, alias);
        }
        return PropertiesHandler.wrapMethodVisitor(access, mv, name, method, className);
    }
}
