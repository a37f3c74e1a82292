package com.calralia.tools.servlet.multipart;

/**
 * One part of a multipart/form-data body: a form parameter (ParamPart) or a file (FilePart).
 */
public abstract class Part {

    /** The name of the form field.
     */
    private String name;

    public String getName() {
        return name;
    }

    /**
     * A subclass returns true for its own kind.
     */
    public boolean isFile() {
        return false;
    }

    public boolean isParam() {
        return false;
    }

    /**
     * Package-private, so only classes of this package can make parts.
     */
    Part(String name) {
        this.name = name;
    }
}
