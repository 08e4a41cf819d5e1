/* Part of the replacement core interpreter (com.aussom.*) written for this project; see stubs/aussom-core/README.md. */
package com.aussom.types;

import com.aussom.ast.astClass;

/**
 * An instance of a script class. For extern classes it holds the Java object that backs it.
 */
public class AussomObject extends AussomType {
    private final astClass classDef;
    private final Members members = new Members();
    private volatile Object externObject;

    public AussomObject(astClass classDef) {
        super(cType.cObject);
        this.classDef = classDef;
    }

    /** The object's class. */
    public astClass getClassDef() {
        return this.classDef;
    }

    /** The member variables. */
    public Members getMembers() {
        return this.members;
    }

    /** The Java extern instance behind the object, or null for a plain script object. */
    public Object getExternObject() {
        return this.externObject;
    }

    public void setExternObject(Object externObject) {
        this.externObject = externObject;
    }

    @Override
    public String getValueString() {
        return this.classDef.getName() + " object";
    }
}
