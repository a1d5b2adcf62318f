/*
 * Test bean whose context ID is set by the caller, so several beans can be merged into one
 * template under different names.
 */
package com.bea.wlw.template;

/**
 * A bean with a name, under a context ID of its choice.
 */
public class TestBean extends TemplateBeanAdapter {

    private final String _contextID;
    private final String _name;

    public TestBean(String contextID, String name) {
        _contextID = contextID;
        _name = name;
    }

    public String getContextID() {
        return _contextID;
    }

    public String getName() {
        return _name;
    }
}
