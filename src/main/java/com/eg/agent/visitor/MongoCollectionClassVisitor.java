/*
 * Instruments a fixed set of collection methods, identified by exact name and descriptor, with
 * MongoCollectionAdapter. A static table maps "name_descriptor" keys to an operation label.
 * visitMethod builds the key for each concrete method, and a hit sets either the drop flag or the
 * find flag passed to the adapter.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.MongoCollectionAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;

public class MongoCollectionClassVisitor extends AbstractClassVisitor {

    /**
     * Each key is the method name, an underscore, then the JVM descriptor, built the same way in
     * visitMethod; only the "drop" label is treated differently.
     */
    private static final HashMap<String, String> ALIAS_MAP;

    static{
        ALIAS_MAP = new HashMap<String, String>();
        // Each find overload needs its own entry; an overload not listed here gets no adapter.
        ALIAS_MAP.put("find_(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;III)Lcom/mongodb/DBCursor;", "find");
        ALIAS_MAP.put("find_(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;II)Lcom/mongodb/DBCursor;", "find");
        ALIAS_MAP.put("find_(Lcom/mongodb/DBObject;)Lcom/mongodb/DBCursor;", "find");
        ALIAS_MAP.put("find_(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;)Lcom/mongodb/DBCursor;", "find");
        ALIAS_MAP.put("find_(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionFindOptions;)Lcom/mongodb/DBCursor;", "find");
        ALIAS_MAP.put("insert_(Ljava/util/List;Lcom/mongodb/InsertOptions;)Lcom/mongodb/WriteResult;", "insert");
        ALIAS_MAP.put("update_(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionUpdateOptions;)Lcom/mongodb/WriteResult;", "update");
        ALIAS_MAP.put("remove_(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionRemoveOptions;)Lcom/mongodb/WriteResult;", "remove");
        ALIAS_MAP.put("drop_()V", "drop");
        ALIAS_MAP.put("distinct_(Ljava/lang/String;Lcom/mongodb/client/model/DBCollectionDistinctOptions;)Ljava/util/List;", "distinct");
        ALIAS_MAP.put("getCount_(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionCountOptions;)J", "getCount");
    }

    public MongoCollectionClassVisitor() {
        super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String method, String signature, String[] exceptions) {
        try {
            MethodVisitor mv = cv.visitMethod(access, name, method, signature, exceptions);

            if ((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0) {
                return mv;
            }
            if (name.equals("<clinit>") || name.equals("<init>") || name.indexOf("$") > 0) {
                return mv;
            }

            boolean find = false;
            boolean drop = false;

            // For example, drop()V builds "drop_()V", which maps to "drop" and sets drop. The
            // listed insert overload maps to "insert", which sets find.
            String aliasedName = name + "_" + method;
            String alias = ALIAS_MAP.get(aliasedName);
            if (alias != null) {
                // Every label other than "drop" (find, insert, update, remove, distinct, getCount)
                // sets find, so the adapter sees only two cases.
                if (alias.equals("drop")) {
                    drop = true;
                } else {
                    find = true;
                }
            }

            // A method not in the table has both flags false and passes through unwrapped.
            if (mv != null&&(find || drop)) {
                mv = new MongoCollectionAdapter(access, mv, name, method, className, level, find, drop);
            }
            return mv;
        }catch (QueryFailure e){

        }
        return null;
    }

}
